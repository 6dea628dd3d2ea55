/*
 * Exercises the email sign-in screen against the Firebase Auth and Firestore that startFirebase
 * sets up, with no user signed in at the start. submit fills both fields, taps Continue and idles
 * so the auth call and any follow-up write finish. The tests check the user document written on
 * success, the field errors that stop a request before it is sent, and which screen comes next:
 * family setup when no family id is stored, home when one is.
 */
package com.fenrorex.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.fenrorex.R;
import com.fenrorex.TestSupport;
import com.fenrorex.storage.Prefs;
import com.fenrorex.ui.EmailSignInActivity;
import com.fenrorex.ui.FamilySetupActivity;
import com.fenrorex.ui.HomeActivity;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmailSignInActivityTest {

    @Before
    public void setUp() {
        TestSupport.startFirebase();
    }

    /** Types the pair into the form, presses Continue and lets the sign-in finish. */
    private static void submit(EmailSignInActivity a, String email, String password) {
        ((TextView) a.findViewById(R.id.etEmailAuth)).setText(email);
        ((TextView) a.findViewById(R.id.etPasswordAuth)).setText(password);
        a.findViewById(R.id.btnContinueEmailAuth).performClick();
        TestSupport.idle();
    }

    private static String error(EmailSignInActivity a, int tilId) {
        CharSequence e = ((TextInputLayout) a.findViewById(tilId)).getError();
        // Returns null when the layout shows no error, so a cleared error can be asserted.
        return e == null ? null : e.toString();
    }

    private static String nextScreen(EmailSignInActivity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        // Returns null when nothing was started, so a refused submit can be asserted.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void goodPairSignsInStoresTheUserAndOpensFamilySetup() {
        EmailSignInActivity a = Robolectric.buildActivity(EmailSignInActivity.class).setup().get();
        // The email is typed with spaces around it, and the stored email must be trimmed.
        submit(a, " asha@example.com ", "secret1");
        String uid = FirebaseAuth.getInstance().getUid();
        assertNotNull(uid);
        DocumentSnapshot user = TestSupport.doc("users/" + uid);
        // The user document carries the auth uid as userId, the trimmed email and an updatedAt
        // value.
        assertEquals(uid, user.getString("userId"));
        assertEquals("asha@example.com", user.getString("email"));
        assertNotNull(user.get("updatedAt"));
        assertEquals(FamilySetupActivity.class.getName(), nextScreen(a));
        assertTrue(a.isFinishing());
    }

    @Test
    public void badInputIsRefusedBeforeSending() {
        EmailSignInActivity a = Robolectric.buildActivity(EmailSignInActivity.class).setup().get();
        // A blank email, an email with nothing after "@", and a password of only 5 characters are
        // each refused with their own field error. Once the email is valid, its error is cleared.
        submit(a, "  ", "secret1");
        assertEquals("Enter your email", error(a, R.id.tilEmail));
        submit(a, "asha@", "secret1");
        assertEquals("Enter a valid email", error(a, R.id.tilEmail));
        submit(a, "asha@example.com", "12345");
        assertNull(error(a, R.id.tilEmail));
        assertEquals(a.getString(R.string.auth_password_min_hint), error(a, R.id.tilPassword));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(nextScreen(a));
    }

    @Test
    public void wrongPasswordForAKnownEmailShowsTheFailure() {
        // Signs this email and password in once and then out, so the email is known with the first
        // password when the screen starts signed out.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("asha@example.com", "secret1");
        TestSupport.idle();
        FirebaseAuth.getInstance().signOut();

        EmailSignInActivity a = Robolectric.buildActivity(EmailSignInActivity.class).setup().get();
        submit(a, "asha@example.com", "secret2");
        TextView status = a.findViewById(R.id.tvEmailAuthStatus);
        // The failure text follows a "Login failed: " prefix, and Continue is enabled again so the
        // user can retry.
        assertTrue(status.getText().toString().startsWith("Login failed: "));
        assertTrue(a.findViewById(R.id.btnContinueEmailAuth).isEnabled());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(nextScreen(a));

        // The right password then signs in; with a family stored, the route is Home.
        Prefs.setFamilyId(a, "fam1");
        submit(a, "asha@example.com", "secret1");
        assertEquals(HomeActivity.class.getName(), nextScreen(a));
    }
}
