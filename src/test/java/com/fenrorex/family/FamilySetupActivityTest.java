/*
 * Robolectric tests that drive the family setup screen against Firebase state rebuilt before each
 * test: creating a family, keeping the member slots live across a stop and restart, and asking to
 * join by invite code. Users come from FamilyTests.user, which signs each one in, so the last user
 * created is the one the screen acts for. Each step that clicks or writes is followed by
 * TestSupport.idle, so pending Firestore work has landed before Prefs, documents or views are
 * read.
 */
package com.fenrorex.family;

import static com.fenrorex.TestSupport.doc;
import static com.fenrorex.TestSupport.ref;
import static com.fenrorex.family.FamilyTests.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.fenrorex.R;
import com.fenrorex.TestSupport;
import com.fenrorex.storage.Prefs;
import com.fenrorex.ui.FamilySetupActivity;
import com.fenrorex.ui.HomeActivity;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FamilySetupActivityTest {

    @Before
    public void setUp() {
        // Runs before every test, so each one begins from TestSupport's Firebase start rather than
        // from the users and families an earlier test wrote.
        FamilyTests.start();
    }

    private static FamilySetupActivity launch() {
        // setup() takes the activity through create, start and resume, and the idle call then lets
        // the screen's first loads finish, so callers see the settled screen.
        FamilySetupActivity a = Robolectric.buildActivity(FamilySetupActivity.class).setup().get();
        TestSupport.idle();
        return a;
    }

    @Test
    public void createShowsCodeMemberSlotsAndSharesInvite() {
        String uid = FamilyTests.user(1, "Asha Rao");
        FamilySetupActivity a = launch();
        // The signed-in user has no family yet, so the card for an existing family starts hidden.
        assertEquals(View.GONE, a.findViewById(R.id.cardExistingFamily).getVisibility());

        a.findViewById(R.id.btnCreateFamily).performClick();
        TestSupport.idle();

        // The stored family id doubles as the invite code, which must be eight lowercase hex
        // characters.
        String code = Prefs.getFamilyId(a);
        assertTrue(code, code.matches("[0-9a-f]{8}"));
        DocumentSnapshot fam = doc("families/" + code);
        // The creator is the only member and the admin, and their user document is bound to the
        // new family.
        assertEquals(Collections.singletonList(uid), fam.get("members"));
        assertEquals(uid, fam.getString("adminUid"));
        assertEquals(code, doc("users/" + uid).getString("familyId"));
        assertEquals(a.getString(R.string.family_created), text(a, R.id.tvStatus));
        assertEquals(View.VISIBLE, a.findViewById(R.id.cardExistingFamily).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btnCreateFamily).getVisibility());
        assertEquals(code, text(a, R.id.tvInviteCodeHero));
        // One member: the first slot has its initials avatar, the other four keep their placeholder.
        assertEquals(View.GONE, a.findViewById(R.id.ph1).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ph2).getVisibility());

        a.findViewById(R.id.btnInviteFlow).performClick();
        // Sharing goes through a chooser, so the actual ACTION_SEND intent is read from the
        // chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("FenroRex invite code: " + code));

        a.findViewById(R.id.btnContinueHome).performClick();
        // Continuing opens Home and finishes this screen.
        assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void memberSlotsFollowTheFamilyAgainAfterTheScreenComesBack() {
        // User 1 is signed in and already bound to this family, so the screen opens on the
        // existing family.
        FamilyTests.family("0a1b2c3d", FamilyTests.user(1, "Asha"));
        ActivityController<FamilySetupActivity> c = Robolectric.buildActivity(FamilySetupActivity.class).setup();
        TestSupport.idle();
        // A full pause, stop, start and resume cycle; the member slots must still follow Firestore
        // afterwards.
        c.pause().stop().start().resume();
        // Adding a second member after the restart must empty the second slot's placeholder.
        ref("families/0a1b2c3d").update("members", FieldValue.arrayUnion("m2"));
        TestSupport.idle();
        assertEquals(View.GONE, c.get().findViewById(R.id.ph2).getVisibility());
    }

    @Test
    public void joinNeedsACodeThenSendsARequest() {
        String admin = FamilyTests.user(1, "Asha");
        FamilyTests.family("0a1b2c3d", admin);
        // Ravi signs in last, so he is the user asking to join Asha's family.
        String requester = FamilyTests.user(2, "Ravi");
        FamilySetupActivity a = launch();

        // With the code field empty the screen reports the missing code.
        a.findViewById(R.id.btnJoinFamily).performClick();
        TestSupport.idle();
        assertEquals("Enter invite code.", text(a, R.id.tvStatus));

        ((EditText) a.findViewById(R.id.etJoinCode)).setText("0A1B2C3D ");
        // The code is typed in upper case with a trailing space, yet the request must land under
        // the lowercase family id.
        a.findViewById(R.id.btnJoinFamily).performClick();
        TestSupport.idle();
        assertEquals(a.getString(R.string.family_join_request_sent), text(a, R.id.tvStatus));
        // The request document is keyed by the requester's uid and starts as pending.
        assertEquals("pending", doc("families/0a1b2c3d/joinRequests/" + requester).getString("status"));

        // Skipping still goes to Home while the request is pending.
        a.findViewById(R.id.btnSkip).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
