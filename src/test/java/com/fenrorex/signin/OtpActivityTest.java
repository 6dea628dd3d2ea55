/*
 * Robolectric tests drive the one-time-code screen through the real login flow. Each test first
 * submits a phone number on the login screen, then builds the code screen from the intent that
 * screen started, so the code screen gets the same extras the app hands it. Codes come from
 * TestSupport.lastSentCode after the main looper is idled. Results are read back through the
 * status line, the signed-in FirebaseAuth user, the stored user document and the next started
 * activity.
 */
package com.fenrorex.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.fenrorex.R;
import com.fenrorex.TestSupport;
import com.fenrorex.storage.Prefs;
import com.fenrorex.ui.FamilySetupActivity;
import com.fenrorex.ui.HomeActivity;
import com.fenrorex.ui.LoginActivity;
import com.fenrorex.ui.OtpActivity;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OtpActivityTest {

    @Before
    public void setUp() {
        // Runs before each test, ahead of any FirebaseAuth or Firestore call made by the screens
        // or by the assertions below.
        TestSupport.startFirebase();
    }

    /** Sends a code from the login screen and opens the OTP screen with the intent it started. */
    private static OtpActivity otpFromLogin() {
        // setup() takes the login screen through create, start and resume, so its views exist and
        // its click handlers are attached.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.etPhone)).setText("9876543210");
        login.findViewById(R.id.btnSendOtp).performClick();
        // Sending is asynchronous; idling lets the send complete and its callback start the next
        // screen, and without it getNextStartedActivity would find nothing.
        TestSupport.idle();
        // Building from the intent the login screen really started means the code screen sees the
        // extras it was given, such as the number checked in the first test.
        return Robolectric.buildActivity(OtpActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    /** Types the code, presses Verify, lets the sign-in finish and returns the status line. */
    private static String verify(OtpActivity otp, String code) {
        ((TextView) otp.findViewById(R.id.etOtp)).setText(code);
        otp.findViewById(R.id.btnVerify).performClick();
        // The status is read only after idling, so it holds the outcome of the sign-in task rather
        // than an interim message.
        TestSupport.idle();
        return ((TextView) otp.findViewById(R.id.tvStatus)).getText().toString();
    }

    /**
     * Returns the class name of the activity the code screen started, or null if it started none;
     * Robolectric removes each entry it returns, so a later call sees only later starts.
     */
    private static String nextScreen(OtpActivity otp) {
        Intent next = shadowOf(otp).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void rightCodeSignsInStoresTheUserAndOpensFamilySetup() {
        OtpActivity otp = otpFromLogin();
        // The ten typed digits arrive with the +91 prefix, so the number reaches this screen
        // already in international form.
        assertEquals("+919876543210", ((TextView) otp.findViewById(R.id.tvPhone)).getText().toString());

        assertEquals("Success", verify(otp, TestSupport.lastSentCode()));
        String uid = FirebaseAuth.getInstance().getUid();
        assertNotNull(uid);
        // Sign-in must also write users/<uid> with the uid, the phone and a numeric updatedAt.
        DocumentSnapshot user = TestSupport.doc("users/" + uid);
        assertEquals(uid, user.getString("userId"));
        assertEquals("+919876543210", user.getString("phone"));
        assertNotNull(user.getLong("updatedAt"));
        // With no family id stored, success leads to family setup, and the code screen finishes so
        // it leaves the back stack.
        assertEquals(FamilySetupActivity.class.getName(), nextScreen(otp));
        assertTrue(otp.isFinishing());
    }

    @Test
    public void shortOrWrongCodesAreRefusedAndAStoredFamilyGoesHome() {
        OtpActivity otp = otpFromLogin();
        String code = TestSupport.lastSentCode();
        // A three-digit entry is refused with the prompt text before any sign-in attempt is made.
        assertEquals("Enter OTP.", verify(otp, "123"));
        // Picks a six-digit code that is sure to differ from the real one: 222222 if the real code
        // is 111111, otherwise 111111.
        String wrong = code.equals("111111") ? "222222" : "111111";
        assertTrue(verify(otp, wrong).startsWith("Login failed: "));
        // A failed attempt leaves nobody signed in and starts no screen, so the same screen can be
        // retried with the right code.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(nextScreen(otp));

        // Storing a family id before the retry switches the destination from family setup to home.
        Prefs.setFamilyId(otp, "fam1");
        assertEquals("Success", verify(otp, code));
        assertEquals(HomeActivity.class.getName(), nextScreen(otp));
    }

    @Test
    public void resendIsLockedFor30sThenANewCodeReplacesTheOldOne() {
        OtpActivity otp = otpFromLogin();
        String firstCode = TestSupport.lastSentCode();
        TextView resend = otp.findViewById(R.id.btnResend);
        // Right after setup the button is disabled and already reads 29s, one second below the
        // 30-second lock.
        assertFalse(resend.isEnabled());
        assertEquals("Resend OTP (29s)", resend.getText().toString());
        // idleFor advances the looper clock and runs the timers due in that span; ten seconds on,
        // the label goes from 29s to 19s, one second per tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("Resend OTP (19s)", resend.getText().toString());
        assertFalse(resend.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // After 30 seconds in all, the button is enabled and the label loses its seconds suffix.
        assertTrue(resend.isEnabled());
        assertEquals("Resend OTP", resend.getText().toString());

        resend.performClick();
        // The status changes at the click, before the request completes; only after idling does it
        // read 'OTP sent.', and the button is locked again.
        assertEquals("Resending…", ((TextView) otp.findViewById(R.id.tvStatus)).getText().toString());
        TestSupport.idle();
        assertEquals("OTP sent.", ((TextView) otp.findViewById(R.id.tvStatus)).getText().toString());
        assertFalse(resend.isEnabled());
        String newCode = TestSupport.lastSentCode();
        // The new code may by chance equal the first one; only when they differ can the old code
        // be shown to fail, proving that the new verification replaced it.
        if (!newCode.equals(firstCode)) {
            assertTrue(verify(otp, firstCode).startsWith("Login failed: "));
        }
        assertEquals("Success", verify(otp, newCode));
        assertEquals(FamilySetupActivity.class.getName(), nextScreen(otp));
    }

    @Test
    public void autoVerifiedCredentialSignsInAtOnce() {
        // A one-element array lets the anonymous callback pass the verification id out, since
        // locals it captures must be effectively final.
        String[] verificationId = new String[1];
        // Requests a code straight through PhoneAuthProvider, so that a verification id and its
        // code exist to build a credential from; only onCodeSent does anything.
        PhoneAuthProvider.verifyPhoneNumber(PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance())
                .setPhoneNumber("+14155550100")
                .setCallbacks(new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override public void onVerificationCompleted(PhoneAuthCredential credential) {}
                    @Override public void onVerificationFailed(FirebaseException e) {}
                    @Override public void onCodeSent(String id, PhoneAuthProvider.ForceResendingToken t) {
                        verificationId[0] = id;
                    }
                })
                .build());
        TestSupport.idle();
        // What LoginActivity hands over when the service verifies the number by itself.
        Intent auto = new Intent(RuntimeEnvironment.getApplication(), OtpActivity.class)
                .putExtra(OtpActivity.EXTRA_PHONE, "+14155550100")
                .putExtra(OtpActivity.EXTRA_VERIFICATION_ID, "__AUTO__")
                .putExtra(OtpActivity.EXTRA_AUTO_CREDENTIAL,
                        PhoneAuthProvider.getCredential(verificationId[0], TestSupport.lastSentCode()));
        // The screen gets a ready credential as an extra, so no code is typed; one idle is enough
        // for it to sign in and move on.
        OtpActivity otp = Robolectric.buildActivity(OtpActivity.class, auto).setup().get();
        TestSupport.idle();
        // The signed-in user has the number the credential was made for, and with no family stored
        // the next screen is family setup.
        assertEquals("+14155550100", FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());
        assertEquals(FamilySetupActivity.class.getName(), nextScreen(otp));
    }
}
