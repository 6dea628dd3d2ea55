package com.fenrorex.family;

import static com.fenrorex.TestSupport.doc;
import static com.fenrorex.TestSupport.ref;
import static com.fenrorex.family.FamilyTests.row;
import static com.fenrorex.family.FamilyTests.rowCount;
import static com.fenrorex.family.FamilyTests.text;
import static com.fenrorex.family.FamilyTests.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fenrorex.R;
import com.fenrorex.TestSupport;
import com.fenrorex.storage.Prefs;
import com.fenrorex.ui.FamilyActivity;
import com.fenrorex.ui.LoginActivity;
import com.fenrorex.ui.WidgetCustomizeActivity;
import com.fenrorex.ui.family.FamilyMemberUi;
import com.fenrorex.ui.family.FamilyMembersAdapter;
import com.fenrorex.vm.FamilyViewModel;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FamilyActivityTest {

    /**
     * An eight-character hex code. Each test uses it as the family id, which is also the invite
     * code the screen shows.
     */
    private static final String CODE = "0a1b2c3d";

    /**
     * FamilyTests.start gives each test a fresh environment before any user or family is written.
     */
    @Before
    public void setUp() {
        FamilyTests.start();
    }

    /**
     * With an invite_code extra, the screen starts with that code. Idling afterwards lets its
     * Firestore reads and view updates finish before the test looks at it.
     */
    private static FamilyActivity launch(String inviteCode) {
        Intent i = new Intent(Intent.ACTION_MAIN);
        if (inviteCode != null) i.putExtra("invite_code", inviteCode);
        FamilyActivity a = Robolectric.buildActivity(FamilyActivity.class, i).setup().get();
        TestSupport.idle();
        return a;
    }

    /**
     * Sets the code text and then clicks join, so each call runs both the field's checks and the
     * join attempt.
     */
    private static void typeCode(FamilyActivity a, String code) {
        ((EditText) a.findViewById(R.id.etFamilyCode)).setText(code);
        a.findViewById(R.id.btnJoin).performClick();
        TestSupport.idle();
    }

    /** Clicks the given button of the dialog on screen. */
    private static void answer(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        TestSupport.idle();
    }

    @Test
    public void withoutFamilyJoinChecksTheCodeAndCreateWorks() {
        // Each step of this test checks one kind of code. Seven characters is rejected by the
        // field. deadbeef is well formed but has no family. ffff0000 belongs to a full family.
        // Create then makes a new family of one.
        String admin = user(1, "Asha");
        // Five members fills the family, since the count format below shows 5 as the limit.
        FamilyTests.family("ffff0000", admin, "m2", "m3", "m4", "m5");
        user(2, "Ravi");
        FamilyActivity a = launch(null);
        View join = a.findViewById(R.id.btnJoin);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutNoFamily).getVisibility());
        assertFalse(join.isEnabled());

        // The code has seven characters, one short, so the field shows the invalid-code error and
        // join stays disabled.
        typeCode(a, "0a1b2c3");
        assertFalse(join.isEnabled());
        assertEquals(a.getString(R.string.family_code_helper), text(a, R.id.tvJoinHelper));
        assertEquals(a.getString(R.string.family_err_invalid_code),
                ((TextInputLayout) a.findViewById(R.id.tilJoin)).getError().toString());

        typeCode(a, "deadbeef");
        assertTrue(join.isEnabled());
        assertEquals(a.getString(R.string.family_code_ready), text(a, R.id.tvJoinHelper));
        // The code is well formed but no family document exists for it, so the join attempt
        // reports not found.
        assertEquals(a.getString(R.string.family_err_not_found), text(a, R.id.tvStatus));

        typeCode(a, "ffff0000");
        assertEquals(a.getString(R.string.family_err_full), text(a, R.id.tvStatus));

        a.findViewById(R.id.btnCreate).performClick();
        TestSupport.idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutHasFamily).getVisibility());
        // The screen's invite code is the new family id that was saved to Prefs.
        assertEquals(Prefs.getFamilyId(a), text(a, R.id.tvInviteCode));
        assertEquals(a.getString(R.string.family_member_count_fmt, 1, 5), text(a, R.id.tvMemberCount));
    }

    @Test
    public void joinRequestsAreAcceptedOrDeniedByTheAdmin() {
        String asha = user(1, "Asha");
        FamilyTests.family(CODE, asha);
        String ravi = user(2, "Ravi");
        // The spaces are trimmed, but the field keeps the capitals. The request is still filed
        // under the lower-case CODE, with status pending and the requester's profile name.
        FamilyActivity raviScreen = launch(" 0A1B2C3D ");
        assertEquals("0A1B2C3D", text(raviScreen, R.id.etFamilyCode));
        DocumentSnapshot req = doc("families/" + CODE + "/joinRequests/" + ravi);
        assertEquals("pending", req.getString("status"));
        assertEquals("Ravi", req.getString("requesterName"));
        assertEquals(raviScreen.getString(R.string.family_join_request_sent), text(raviScreen, R.id.tvStatus));

        String mira = user(3, "Mira");
        // Mira's request is made 1000 ms later than Ravi's, so the oldest-first order on the
        // admin's card is fixed.
        FamilyActivity miraScreen = launch(CODE);
        // Mira asked a second later than Ravi (the admin's card shows the oldest request first).
        ref("families/" + CODE + "/joinRequests/" + mira).update("createdAtMs", req.getLong("createdAtMs") + 1000);

        // Switches back to the admin before her screen is launched.
        user(1, "Asha");
        FamilyActivity ashaScreen = launch(null);
        assertEquals(View.VISIBLE, ashaScreen.findViewById(R.id.cardJoinRequest).getVisibility());
        assertEquals(ashaScreen.getString(R.string.family_join_request_pending_fmt, "Ravi"),
                text(ashaScreen, R.id.tvJoinRequestText));

        // Accepting adds Ravi to the end of members, sets his user familyId and deletes his
        // request. Ravi's already open screen updates to joined without being relaunched.
        ashaScreen.findViewById(R.id.btnAcceptJoin).performClick();
        TestSupport.idle();
        assertEquals(Arrays.asList(asha, ravi), doc("families/" + CODE).get("members"));
        assertEquals(CODE, doc("users/" + ravi).getString("familyId"));
        assertFalse(doc("families/" + CODE + "/joinRequests/" + ravi).exists());
        assertEquals(raviScreen.getString(R.string.family_joined), text(raviScreen, R.id.tvStatus));
        assertEquals(View.VISIBLE, raviScreen.findViewById(R.id.layoutHasFamily).getVisibility());
        assertEquals(2, rowCount(ashaScreen));

        // The next pending request takes the card.
        assertEquals(ashaScreen.getString(R.string.family_join_request_pending_fmt, "Mira"),
                text(ashaScreen, R.id.tvJoinRequestText));
        // Denying tells Mira's open screen that she was denied and leaves members unchanged. No
        // requests are left, so the card hides.
        ashaScreen.findViewById(R.id.btnDenyJoin).performClick();
        TestSupport.idle();
        assertEquals(miraScreen.getString(R.string.family_join_request_denied), text(miraScreen, R.id.tvStatus));
        assertEquals(Arrays.asList(asha, ravi), doc("families/" + CODE).get("members"));
        assertEquals(View.GONE, ashaScreen.findViewById(R.id.cardJoinRequest).getVisibility());

        // A member whose account lost its family id joins again without a request.
        user(2, "Ravi");
        // Ravi is still listed in members, but his user document has lost the family id. Joining
        // with the code restores it with a welcome-back message and creates no new request.
        ref("users/" + ravi).update("familyId", null);
        FamilyActivity again = launch(CODE);
        assertEquals(again.getString(R.string.family_welcome_back), text(again, R.id.tvStatus));
        assertEquals(CODE, doc("users/" + ravi).getString("familyId"));
    }

    @Test
    public void familyScreenShowsMembersAndItsActions() {
        String asha = user(1, "Asha Rao");
        String ravi = user(2, "Ravi");
        FamilyTests.family(CODE, asha, ravi);
        user(1, "Asha Rao");
        FamilyActivity a = launch(null);

        // The family tab is selected in the bottom navigation.
        assertEquals(R.id.nav_family, ((BottomNavigationView) a.findViewById(R.id.bottomNav)).getSelectedItemId());
        assertEquals(CODE, text(a, R.id.tvInviteCode));
        // Two members against the limit of 5 that the earlier test shows.
        assertEquals("2/5 members", text(a, R.id.tvMemberCount));
        // Row 0 is the signed-in admin and row 1 is the other member, so the you and admin badges
        // show only on row 0.
        View me = row(a, 0), other = row(a, 1);
        assertEquals("Asha Rao", text(me, R.id.tvName));
        // No nickname is set, so the second line offers to add one. The avatar still has a
        // drawable without any photo.
        assertEquals(a.getString(R.string.family_nickname_add), text(me, R.id.tvNickname));
        assertEquals(View.VISIBLE, me.findViewById(R.id.tvYouBadge).getVisibility());
        assertEquals(View.VISIBLE, me.findViewById(R.id.tvAdminBadge).getVisibility());
        assertNotNull(((ImageView) me.findViewById(R.id.ivAvatar)).getDrawable());
        assertEquals("Ravi", text(other, R.id.tvName));
        assertEquals(View.GONE, other.findViewById(R.id.tvYouBadge).getVisibility());
        assertEquals(View.GONE, other.findViewById(R.id.tvAdminBadge).getVisibility());

        a.findViewById(R.id.btnCopyCode).performClick();
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(CODE, cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(a.getString(R.string.family_copied), ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.btnInvite).performClick();
        // The invite opens a chooser, and the share intent itself travels as the chooser's
        // EXTRA_INTENT.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(a.getString(R.string.family_share_message, CODE), share.getStringExtra(Intent.EXTRA_TEXT));

        a.findViewById(R.id.btnWidgetLook).performClick();
        assertEquals(WidgetCustomizeActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // Pull to refresh re-reads the user's family id: removed elsewhere, the screen shows no family.
        ref("users/" + asha).update("familyId", null);
        // The family id is removed from the user document outside the screen. A pull-to-refresh
        // must then show no family and clear Prefs.
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipeRefresh);
        swipe.setRefreshing(true);
        // The listener is read from SwipeRefreshLayout's private mListener field and called
        // directly, which runs the same refresh a pull would. setRefreshing(true) comes first so
        // the test can see that the refresh turns it off.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        TestSupport.idle();
        assertFalse(swipe.isRefreshing());
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutNoFamily).getVisibility());
        assertNull(Prefs.getFamilyId(a));

        // Once signed out, a newly launched screen starts LoginActivity and finishes itself.
        FirebaseAuth.getInstance().signOut();
        FamilyActivity out = launch(null);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(out).getNextStartedActivity().getComponent().getClassName());
        assertTrue(out.isFinishing());
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void aRowReboundToAMemberWithoutPhotoKeepsTheInitials() throws Exception {
        // Only one real member exists. The rows below are submitted straight to the adapter, so no
        // view model is involved.
        FamilyTests.family(CODE, user(1, "Asha"));
        FamilyActivity a = launch(null);
        // Writes a real 40 by 40 JPEG to the cache directory, so the first bind starts an actual
        // image load from a file Uri.
        File photo = new File(a.getCacheDir(), "m2.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        RecyclerView rv = a.findViewById(R.id.rvMembers);
        RecyclerView.Adapter ad = rv.getAdapter();
        RecyclerView.ViewHolder h = ad.createViewHolder(rv, 0);
        // The row starts loading one member's photo and is then bound to a member without one.
        ((FamilyMembersAdapter) ad).submit(Collections.singletonList(new FamilyMemberUi("m2", "Mo", Uri.fromFile(photo).toString(), false, false)));
        ad.bindViewHolder(h, 0);
        ((FamilyMembersAdapter) ad).submit(Collections.singletonList(new FamilyMemberUi("m3", "Nia", null, false, false)));
        ad.bindViewHolder(h, 0);
        ImageView iv = h.itemView.findViewById(R.id.ivAvatar);
        Drawable initials = iv.getDrawable();
        // Gives the earlier photo load about a second to finish. assertSame then shows that its
        // result never replaced the initials on the rebound row.
        for (int i = 0; i < 100; i++) {
            TestSupport.idle();
            Thread.sleep(10);
        }
        assertSame(initials, iv.getDrawable());
    }

    @Test
    public void nicknamesAreSavedClearedAndSwapped() {
        String asha = user(1, "Asha");
        String ravi = user(2, "Ravi");
        FamilyTests.family(CODE, asha, ravi);
        user(1, "Asha");
        FamilyActivity a = launch(null);

        // A long press on the other member's row opens the nickname dialog, and the Papa chip
        // fills the field.
        row(a, 1).performLongClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.findViewById(R.id.chipPapa).performClick();
        assertEquals("Papa", ((EditText) d.findViewById(R.id.etNickname)).getText().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        DocumentSnapshot nick = doc("families/" + CODE + "/memberNicknames/" + ravi);
        assertEquals("Papa", nick.getString("nickname"));
        // The nickname document records its target uid along with the nickname.
        assertEquals(ravi, nick.getString("targetUid"));
        // With nicknames shown, the nickname takes the name line and the profile name moves to the
        // second line.
        assertEquals("Papa", text(row(a, 1), R.id.tvName));
        assertEquals("Ravi", text(row(a, 1), R.id.tvNickname));

        row(a, 0).findViewById(R.id.btnEditNickname).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etNickname))
                .setText("  Our wonderful big sister  ");
        // The input is trimmed and cut to 20 characters: "Our wonderful big sister", 24 characters
        // after trimming, becomes "Our wonderful big si".
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Our wonderful big si",
                doc("families/" + CODE + "/memberNicknames/" + asha).getString("nickname"));
        assertEquals("Our wonderful big si", text(row(a, 0), R.id.tvName));
        // The widget's uid,nickname cache picks up the saved nickname.
        assertTrue(Prefs.getWidgetMemberNicknames(a).contains(ravi + ",Papa"));

        // The switch puts the profile name first and keeps the choice.
        a.<View>findViewById(R.id.switchShowNicknames).performClick();
        // Turning the switch off is saved to Prefs and swaps the lines: the profile name comes
        // first and the nickname is shown through the value format.
        assertFalse(Prefs.isWidgetUseNicknames(a));
        assertEquals("Ravi", text(row(a, 1), R.id.tvName));
        assertEquals(a.getString(R.string.family_nickname_value_fmt, "Papa"), text(row(a, 1), R.id.tvNickname));

        row(a, 1).findViewById(R.id.btnEditNickname).performClick();
        // The neutral button clears the nickname. Afterwards the stored field reads as null and
        // the row offers to add one again.
        answer(AlertDialog.BUTTON_NEUTRAL);
        assertNull(doc("families/" + CODE + "/memberNicknames/" + ravi).getString("nickname"));
        assertEquals(a.getString(R.string.family_nickname_add), text(row(a, 1), R.id.tvNickname));
    }

    @Test
    public void leavingHandsAdminOnAndTheLastOneDeletesTheFamily() {
        // Asha is admin. When she leaves, admin passes to the next member in order. When the last
        // member leaves, the family document is deleted.
        String asha = user(1, "Asha");
        String ravi = user(2, "Ravi");
        String mira = user(3, "Mira");
        FamilyTests.family(CODE, asha, ravi, mira);

        user(1, "Asha");
        FamilyActivity a = launch(null);
        a.findViewById(R.id.btnLeave).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        DocumentSnapshot fam = doc("families/" + CODE);
        assertEquals(Arrays.asList(ravi, mira), fam.get("members"));
        assertEquals(ravi, fam.getString("adminUid"));
        assertNull(doc("users/" + asha).getString("familyId"));
        assertNull(Prefs.getFamilyId(a));
        assertEquals(a.getString(R.string.family_left), text(a, R.id.tvStatus));
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutNoFamily).getVisibility());

        // Mira leaves first, which leaves Ravi as the only member and still admin. Ravi leaves
        // last.
        for (int n : new int[]{3, 2}) {
            user(n, n == 3 ? "Mira" : "Ravi");
            FamilyActivity s = launch(null);
            s.findViewById(R.id.btnLeave).performClick();
            answer(AlertDialog.BUTTON_POSITIVE);
            if (n == 3) {
                assertEquals(Collections.singletonList(ravi), doc("families/" + CODE).get("members"));
                assertEquals(ravi, doc("families/" + CODE).getString("adminUid"));
            }
        }
        assertFalse(doc("families/" + CODE).exists());
        assertNull(doc("users/" + ravi).getString("familyId"));
    }

    @Test
    public void onlyTheAdminRemovesMembers() {
        String asha = user(1, "Asha");
        String ravi = user(2, "Ravi");
        String mira = user(3, "Mira");
        FamilyTests.family(CODE, asha, ravi, mira);

        user(1, "Asha");
        FamilyActivity a = launch(null);
        assertEquals(View.GONE, row(a, 0).findViewById(R.id.btnRemoveMember).getVisibility());
        View remove = row(a, 1).findViewById(R.id.btnRemoveMember);
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(asha, mira), doc("families/" + CODE).get("members"));
        assertNull(doc("users/" + ravi).getString("familyId"));
        assertEquals(a.getString(R.string.family_member_removed), text(a, R.id.tvStatus));
        assertEquals(2, rowCount(a));

        user(3, "Mira");
        FamilyActivity m = launch(null);
        for (int i = 0; i < 2; i++) {
            assertEquals(View.GONE, row(m, i).findViewById(R.id.btnRemoveMember).getVisibility());
        }
        // ViewModelProvider scoped to the activity returns the same FamilyViewModel the screen
        // uses. This calls removeMember directly, going around the hidden button, and the call
        // must be refused with members unchanged.
        new ViewModelProvider(m).get(FamilyViewModel.class).removeMember(asha);
        TestSupport.idle();
        assertEquals(m.getString(R.string.family_err_not_admin), text(m, R.id.tvStatus));
        assertEquals(Arrays.asList(asha, mira), doc("families/" + CODE).get("members"));
    }
}
