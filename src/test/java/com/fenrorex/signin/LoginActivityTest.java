/*
 * Covers the phone login screen: the country picker, the digit-count rule for numbers, the
 * code-sending step that opens the OTP screen, the links in the terms text, the switch to email
 * sign-in, and the redirect for a user who is already signed in. send reads the status line right
 * after the tap without idling, so it sees only what the tap set at once. Tests call idle()
 * themselves to let verification finish.
 */
package com.fenrorex.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenrorex.R;
import com.fenrorex.TestSupport;
import com.fenrorex.ui.EmailSignInActivity;
import com.fenrorex.ui.HomeActivity;
import com.fenrorex.ui.LoginActivity;
import com.fenrorex.ui.OtpActivity;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() {
        TestSupport.startFirebase();
    }

    /** Types the number, presses Send OTP and returns the status line shown at once. */
    private static String send(LoginActivity a, String number) {
        ((TextView) a.findViewById(R.id.etPhone)).setText(number);
        a.findViewById(R.id.btnSendOtp).performClick();
        return ((TextView) a.findViewById(R.id.tvStatus)).getText().toString();
    }

    @Test
    public void goodNumberSendsACodeAndOpensOtpWithTheFullNumber() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Spinner country = a.findViewById(R.id.spCountry);
        // Eight countries are offered. The selected view shows a flag and +91 only, while list
        // items also spell out a name, as at position 3 with "UAE (+971)".
        assertEquals(8, country.getCount());
        assertEquals("\uD83C\uDDEE\uD83C\uDDF3 +91", ((TextView) country.getSelectedView()).getText().toString());
        assertEquals("\uD83C\uDDE6\uD83C\uDDEA UAE (+971)", country.getItemAtPosition(3).toString());

        // "98765 43210" keeps its ten digits and gets the +91 dial code, so after idle the OTP
        // screen receives "+919876543210", along with a verification id and a resend token.
        assertEquals("Sending OTP…", send(a, "98765 43210"));
        TestSupport.idle();
        Intent otp = shadowOf(a).getNextStartedActivity();
        assertEquals(OtpActivity.class.getName(), otp.getComponent().getClassName());
        assertEquals("+919876543210", otp.getStringExtra(OtpActivity.EXTRA_PHONE));
        assertNotNull(otp.getStringExtra(OtpActivity.EXTRA_VERIFICATION_ID));
        assertNotNull(otp.getParcelableExtra(OtpActivity.EXTRA_RESEND_TOKEN));
        // The first entry logged under the FenroRexAuth tag names the full number.
        assertTrue(ShadowLog.getLogsForTag("FenroRexAuth").get(0).msg.contains("+919876543210"));
    }

    @Test
    public void numbersOutsideEightToFifteenDigitsAreRefused() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextInputLayout til = a.findViewById(R.id.tilPhone);
        // These have 7, 16 and 0 digits. Each is refused with an empty status and a field error,
        // and nothing is started or logged.
        for (String bad : new String[]{"123 45-67", "1234567890123456", "abc"}) {
            assertEquals("", send(a, bad));
            assertEquals("Enter a valid number", String.valueOf(til.getError()));
        }
        TestSupport.idle();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(ShadowLog.getLogsForTag("FenroRexAuth").isEmpty());

        // Eight digits pass, with the dial code of the country picked.
        ((Spinner) a.findViewById(R.id.spCountry)).setSelection(2);
        send(a, "1234-5678");
        TestSupport.idle();
        assertEquals("+4412345678", shadowOf(a).getNextStartedActivity().getStringExtra(OtpActivity.EXTRA_PHONE));
    }

    @Test
    public void termsLinksEmailButtonAndSignedInRedirect() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Spanned terms = (Spanned) ((TextView) a.findViewById(R.id.tvTerms)).getText();
        ClickableSpan[] links = terms.getSpans(0, terms.length(), ClickableSpan.class);
        // The terms text carries exactly two links, and each one is found by the span covering the
        // first character of its word.
        assertEquals(2, links.length);
        String[] urls = {a.getString(R.string.terms_url), a.getString(R.string.privacy_url)};
        String[] words = {"Terms", "Privacy Policy"};
        for (int i = 0; i < 2; i++) {
            ClickableSpan link = terms.getSpans(terms.toString().indexOf(words[i]),
                    terms.toString().indexOf(words[i]) + 1, ClickableSpan.class)[0];
            // Clicking a link starts an ACTION_VIEW intent for the matching URL from string
            // resources.
            link.onClick(a.findViewById(R.id.tvTerms));
            Intent view = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(urls[i], view.getDataString());
        }

        a.findViewById(R.id.btnShowEmail).performClick();
        assertEquals(EmailSignInActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        TestSupport.signInPhone("+919876543210");
        // With a user already signed in, a new login screen goes straight to home and finishes
        // itself.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(HomeActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }
}
