/*
 * Tests FamilyViewModel's invite-code helpers directly and its family rules through
 * FamilyActivity, which each test opens after writing users and families to Firestore. An empty
 * invite code opens the signed-in user's own family, while a code makes the screen file a pending
 * join request for that user. Signing a user in again through FamilyTests.user switches which
 * member a newly launched screen acts for.
 */
package com.fenrorex.family;

import static com.fenrorex.TestSupport.doc;
import static com.fenrorex.TestSupport.ref;
import static com.fenrorex.family.FamilyTests.row;
import static com.fenrorex.family.FamilyTests.user;
import static com.fenrorex.vm.FamilyViewModel.isValidInviteCode;
import static com.fenrorex.vm.FamilyViewModel.normalizeInviteCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.fenrorex.R;
import com.fenrorex.TestSupport;
import com.fenrorex.ui.FamilyActivity;
import com.google.firebase.firestore.FieldValue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The rules the family jobs rest on: the invite code, admin resolution and the member cap. */
@RunWith(RobolectricTestRunner.class)
public class FamilyViewModelTest {

    @Before
    public void setUp() {
        FamilyTests.start();
    }

    private static FamilyActivity launch(String inviteCode) {
        // The code travels in the "invite_code" extra; the empty string opens the screen without a
        // join request.
        Intent i = new Intent(Intent.ACTION_MAIN).putExtra("invite_code", inviteCode);
        FamilyActivity a = Robolectric.buildActivity(FamilyActivity.class, i).setup().get();
        TestSupport.idle();
        return a;
    }

    @Test
    public void inviteCodeIsEightHexCharactersInEitherCase() {
        assertTrue(isValidInviteCode("0a1b2c3d"));
        assertTrue(isValidInviteCode("0A1B2C3D"));
        assertTrue(isValidInviteCode(" 0a1b2c3d "));
        assertFalse(isValidInviteCode("0a1b2c3"));
        assertFalse(isValidInviteCode("0a1b2c3d4"));
        assertFalse(isValidInviteCode("0a1b2c3g"));
        assertFalse(isValidInviteCode("0a1b 2c3"));
        assertFalse(isValidInviteCode(null));
        assertEquals("0a1b2c3d", normalizeInviteCode(" 0A1B2C3D\n"));
        assertEquals("", normalizeInviteCode(null));
    }

    @Test
    public void withoutStoredAdminTheFirstMemberIsAdminAndWrittenBack() {
        String ravi = user(2, "Ravi");
        // Asha signs in last, so the screen is hers while Ravi is listed first.
        String asha = user(1, "Asha");
        FamilyTests.family("0a1b2c3d", ravi, asha);
        // With adminUid removed, the screen has to resolve the admin on its own.
        ref("families/0a1b2c3d").update("adminUid", FieldValue.delete());
        TestSupport.idle();

        FamilyActivity a = launch("");
        // The first member in the list, Ravi, becomes admin and is stored back on the family
        // document.
        assertEquals(ravi, doc("families/0a1b2c3d").getString("adminUid"));
        // Only the admin's row shows the badge, and that row has no remove button.
        assertEquals(View.VISIBLE, row(a, 0).findViewById(R.id.tvAdminBadge).getVisibility());
        assertEquals(View.GONE, row(a, 1).findViewById(R.id.tvAdminBadge).getVisibility());
        assertEquals(View.GONE, row(a, 0).findViewById(R.id.btnRemoveMember).getVisibility());
    }

    @Test
    public void anOlderMemberLoadDoesNotOverwriteTheNewerList() {
        String asha = user(1, "Asha");
        // m2 and m3 have no user documents, yet each one still gets a row.
        FamilyTests.family("0a1b2c3d", asha, "m2", "m3");
        FamilyActivity a = launch("");
        assertEquals(3, FamilyTests.rowCount(a));
        // Two snapshots come at once; the first one's longer load ends last and must not win.
        ref("families/0a1b2c3d").update("members", Arrays.asList(asha, "m2", "m3", "m4"));
        ref("families/0a1b2c3d").update("members", Arrays.asList(asha));
        TestSupport.idle();
        // The later one-member list must be what stays on screen.
        assertEquals(1, FamilyTests.rowCount(a));
    }

    @Test
    public void anApprovedRequestDoesNotJoinAFamilyThatFilledUp() {
        String asha = user(1, "Asha");
        // Four members before Ravi asks to join.
        FamilyTests.family("0a1b2c3d", asha, "m2", "m3", "m4");
        String ravi = user(2, "Ravi");
        // Ravi's screen stays open so the test can see how it reacts when the approval fails.
        FamilyActivity raviScreen = launch("0a1b2c3d");
        assertEquals("pending", doc("families/0a1b2c3d/joinRequests/" + ravi).getString("status"));

        // A fifth member is added while the request is still pending, so the family is full by the
        // time it is approved.
        ref("families/0a1b2c3d").update("members", FieldValue.arrayUnion("m5"));
        // Signs Asha back in, so the next screen is the admin's.
        user(1, "Asha");
        launch("").findViewById(R.id.btnAcceptJoin).performClick();
        TestSupport.idle();

        // The member list is unchanged, Ravi gets no familyId, and his open screen falls back to
        // the no-family layout.
        assertEquals(Arrays.asList(asha, "m2", "m3", "m4", "m5"), doc("families/0a1b2c3d").get("members"));
        assertNull(doc("users/" + ravi).getString("familyId"));
        assertEquals(View.VISIBLE, raviScreen.findViewById(R.id.layoutNoFamily).getVisibility());
    }
}
