/*
 * Signs a user in by phone number. A user who is already signed in goes straight to HomeActivity.
 * Otherwise the screen shows a country picker and a number field, checks and joins the number, and
 * starts Firebase phone verification. Each verification callback turns the two buttons back on,
 * which stay disabled while a request is running. It then shows the error, or opens OtpActivity
 * with either the verification ID and resend token, or an already verified credential and the
 * "__AUTO__" marker. A second button opens EmailSignInActivity, and the footer words open the
 * terms and privacy pages.
 */
package com.fenrorex.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.fenrorex.R;

import io.writeopia.loadingbutton.customViews.CircularProgressButton;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LoginActivity extends BaseConnectivityActivity {
    private Spinner spCountry;

    /**
     * Built once in onCreate and read by the adapter callbacks and the Send button, so a spinner
     * position is also an index into this list.
     */
    private List<Country> countries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // The check runs before any listener or adapter is set, so a returning user never gets a
        // working form; return keeps the rest of onCreate from running after finish().
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
            return;
        }

        TextInputEditText etPhone = findViewById(R.id.etPhone);
        CircularProgressButton btnSendOtp = findViewById(R.id.btnSendOtp);
        TextView tvStatus = findViewById(R.id.tvStatus);
        TextInputLayout tilPhone = findViewById(R.id.tilPhone);
        spCountry = findViewById(R.id.spCountry);

        View phoneForm = findViewById(R.id.phoneForm);
        MaterialButton btnShowEmail = findViewById(R.id.btnShowEmail);
        View dividerOr = findViewById(R.id.dividerOr);
        TextView tvTerms = findViewById(R.id.tvTerms);

        countries = defaultCountries();
        ArrayAdapter<Country> adapter =
                new ArrayAdapter<Country>(this, R.layout.item_country, R.id.tvCountry, countries) {
                    @Override
                    public View getView(int position, View convertView,
                                        ViewGroup parent) {
                        // super fills tvCountry from Country.toString(), the long label; that text
                        // is then replaced with the short flag and dial code label, e.g. the
                        // Indian flag and "+91", which the closed spinner shows.
                        View v = super.getView(position, convertView, parent);
                        TextView tv = v.findViewById(R.id.tvCountry);
                        tv.setText(countries.get(position).label());
                        return v;
                    }

                    @Override
                    public View getDropDownView(int position, View convertView,
                                                ViewGroup parent) {
                        // The open list shows the long form, e.g. the flag followed by "India
                        // (+91)".
                        View v = super.getDropDownView(position, convertView, parent);
                        TextView tv = v.findViewById(R.id.tvCountry);
                        tv.setText(countries.get(position).labelLong());
                        return v;
                    }
                };
        spCountry.setAdapter(adapter);
        // Stays 0 if no entry has ISO code "IN". The loop does not stop at a match, so among
        // duplicate entries the last one would win; with the default list it picks index 0.
        int defaultIndex = 0;
        for (int i = 0; i < countries.size(); i++) {
            if ("IN".equals(countries.get(i).iso)) {
                defaultIndex = i;
            }
        }
        spCountry.setSelection(defaultIndex);

        // Show the phone form together with the email option.
        phoneForm.setVisibility(View.VISIBLE);
        dividerOr.setVisibility(View.VISIBLE);
        btnShowEmail.setVisibility(View.VISIBLE);

        // Any edit clears the field error and status text left by an earlier attempt.
        if (etPhone != null) {
            etPhone.addTextChangedListener(simpleWatcher(() -> {
                if (tilPhone != null) tilPhone.setError(null);
                if (tvStatus != null) tvStatus.setText("");
            }));
        }

        btnSendOtp.setOnClickListener(v -> {
            if (tilPhone != null) tilPhone.setError(null);
            // getText() can be null, in which case the input is treated as empty.
            String raw = etPhone.getText() == null ? "" : etPhone.getText().toString().trim();
            // Every non-digit is removed: "98765 43210" becomes "9876543210", 10 digits, which
            // passes the 8 to 15 digit check. For input starting with "+", the country code digits
            // count toward that range too.
            String localDigits = raw.replaceAll("[^0-9]", "");
            // A rejected number shows an error on the field and clears the status; no request is
            // sent and both buttons stay enabled.
            if (TextUtils.isEmpty(localDigits) || localDigits.length() < 8 || localDigits.length() > 15) {
                if (tilPhone != null) {
                    tilPhone.setError("Enter a valid number");
                }
                tvStatus.setText("");
                return;
            }

            // With no selection the first list entry is used. The number is the dial code followed
            // by the digits, e.g. "+91" + "9876543210" = "+919876543210"; a number typed with its
            // own "+" country code is taken as it is.
            Country selected = (Country) spCountry.getSelectedItem();
            if (selected == null) selected = countries.get(0);
            // Input such as "+1 (555) 123-4567" becomes "+15551234567" whatever country is
            // selected, since only its digits are kept after the "+".
            String fullPhone = raw.startsWith("+") ? "+" + localDigits : selected.dialCode + localDigits;

            tvStatus.setText("Sending OTP…");
            // Both buttons stay disabled until one of sendOtp's callbacks enables them again, so a
            // second tap cannot start a parallel verification.
            btnSendOtp.startAnimation();
            btnSendOtp.setEnabled(false);
            btnShowEmail.setEnabled(false);
            sendOtp(fullPhone, tvStatus, btnSendOtp, btnShowEmail);
        });

        btnShowEmail.setOnClickListener(v -> startActivity(new Intent(this, EmailSignInActivity.class)));

        setupTermsLinks(tvTerms);
    }

    /**
     * Wraps a Runnable as a TextWatcher that runs it after each change; the other two callbacks do
     * nothing, and a null Runnable is skipped.
     */
    private static TextWatcher simpleWatcher(Runnable afterTextChanged) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (afterTextChanged != null) afterTextChanged.run();
            }
        };
    }

    /**
     * Turns the words "Terms" and "Privacy Policy" in the fixed sentence into links to URLs from
     * string resources. Both words must stay in the sentence, because indexOf returns -1 for a
     * missing word and setSpan rejects such a range.
     */
    private void setupTermsLinks(TextView tv) {
        if (tv == null) return;
        String full = "By continuing, you agree to our Terms and Privacy Policy.";
        SpannableString ss = new SpannableString(full);
        String terms = getString(R.string.terms_url);
        String privacy = getString(R.string.privacy_url);

        // "Terms" starts at index 32, so its span covers 32 to 37. "Privacy Policy" starts at 42
        // and ends at 56, just before the full stop.
        int termsStart = full.indexOf("Terms");
        int termsEnd = termsStart + "Terms".length();
        int privacyStart = full.indexOf("Privacy Policy");
        int privacyEnd = privacyStart + "Privacy Policy".length();

        ss.setSpan(linkSpan(terms), termsStart, termsEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(linkSpan(privacy), privacyStart, privacyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(ss);
        // Without LinkMovementMethod the TextView does not route taps to the ClickableSpans; a
        // highlight color of 0 keeps a tapped link from being shaded.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setHighlightColor(0);
    }

    private ClickableSpan linkSpan(String url) {
        return new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                try {
                    // With no app able to handle ACTION_VIEW for the URL, the tap is swallowed and
                    // the screen stays as it is.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException ignored) {
                    // If the user has no browser, do nothing.
                }
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
                // Links are drawn underlined in the theme's sg_primary color instead of the
                // TextView's default link color.
                ds.setColor(getResources().getColor(R.color.sg_primary, getTheme()));
            }
        };
    }

    /**
     * Expects a number that already carries its "+" country code, and lets Firebase wait up to 60
     * seconds for automatic retrieval. Firebase may call onCodeSent and later
     * onVerificationCompleted for one request, so both callbacks may open OtpActivity.
     */
    private void sendOtp(String phone, TextView tvStatus, CircularProgressButton btnSendOtp, MaterialButton btnUseEmail) {
        PhoneAuthOptions options = PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance())
                .setPhoneNumber(phone)
                .setTimeout(60L, TimeUnit.SECONDS)
                .setActivity(this)
                .setCallbacks(new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential credential) {
                        // All three callbacks reset the button spinner and enable both buttons
                        // again before anything else, so the form is usable whatever the outcome.
                        if (btnSendOtp != null) btnSendOtp.revertAnimation();
                        if (btnSendOtp != null) btnSendOtp.setEnabled(true);
                        if (btnUseEmail != null) btnUseEmail.setEnabled(true);
                        // Auto-verification: hand the credential to the OTP screen.
                        Intent i = new Intent(LoginActivity.this, OtpActivity.class);
                        i.putExtra(OtpActivity.EXTRA_PHONE, phone);
                        // "__AUTO__" tells OtpActivity there is no real verification ID to pair
                        // with a typed code; that screen signs in with the credential instead.
                        i.putExtra(OtpActivity.EXTRA_VERIFICATION_ID, "__AUTO__");
                        i.putExtra(OtpActivity.EXTRA_AUTO_CREDENTIAL, credential);
                        // An OTP screen that onCodeSent opened already is replaced, not stacked.
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    }

                    @Override
                    public void onVerificationFailed(FirebaseException e) {
                        if (btnSendOtp != null) btnSendOtp.revertAnimation();
                        if (btnSendOtp != null) btnSendOtp.setEnabled(true);
                        if (btnUseEmail != null) btnUseEmail.setEnabled(true);
                        // The number stays in the field, so the user can correct it and tap Send
                        // again.
                        tvStatus.setText("Failed: " + e.getMessage());
                    }

                    @Override
                    public void onCodeSent(@NonNull String verificationId, @NonNull PhoneAuthProvider.ForceResendingToken token) {
                        if (btnSendOtp != null) btnSendOtp.revertAnimation();
                        if (btnSendOtp != null) btnSendOtp.setEnabled(true);
                        if (btnUseEmail != null) btnUseEmail.setEnabled(true);
                        tvStatus.setText("OTP sent.");
                        Intent i = new Intent(LoginActivity.this, OtpActivity.class);
                        i.putExtra(OtpActivity.EXTRA_PHONE, phone);
                        i.putExtra(OtpActivity.EXTRA_VERIFICATION_ID, verificationId);
                        // The resend token lets OtpActivity force a fresh SMS for the same number
                        // later.
                        i.putExtra(OtpActivity.EXTRA_RESEND_TOKEN, token);
                        startActivity(i);
                    }
                })
                .build();

        PhoneAuthProvider.verifyPhoneNumber(options);
    }

    /**
     * One spinner entry: the ISO code gives the flag, the dial code is put in front of the typed
     * digits, and the name appears only in the long label.
     */
    public static class Country {
        public final String iso; // ISO 3166-1 alpha-2
        public final String dialCode;
        public final String name;

        public Country(String iso, String dialCode, String name) {
            this.iso = iso;
            this.dialCode = dialCode;
            this.name = name;
        }

        /**
         * Short form for the closed spinner: flag, a space, and the dial code.
         */
        public String label() {
            return flagEmoji(iso) + " " + dialCode;
        }

        public String labelLong() {
            return flagEmoji(iso) + " " + name + " (" + dialCode + ")";
        }

        @NonNull
        @Override
        public String toString() {
            return labelLong();
        }

        /**
         * Each letter is moved from 'A' (0x41) onto the Unicode regional indicator letters that
         * start at 0x1F1E6, and a pair of these renders as a flag. For "IN", 'I' (0x49) gives
         * 0x1F1EE and 'N' (0x4E) gives 0x1F1F3. Null, or a code that is not two characters long,
         * gives the white flag.
         */
        private static String flagEmoji(String iso2) {
            if (iso2 == null || iso2.length() != 2) return "🏳️";
            String upper = iso2.toUpperCase();
            int first = Character.codePointAt(upper, 0) - 0x41 + 0x1F1E6;
            int second = Character.codePointAt(upper, 1) - 0x41 + 0x1F1E6;
            return new String(Character.toChars(first)) + new String(Character.toChars(second));
        }
    }

    /**
     * Order matters: index 0 is the fallback when the spinner has no selection. US and Canada
     * share "+1", so either one produces the same full number.
     */
    private static List<Country> defaultCountries() {
        ArrayList<Country> list = new ArrayList<>();
        list.add(new Country("IN", "+91", "India"));
        list.add(new Country("US", "+1", "United States"));
        list.add(new Country("GB", "+44", "United Kingdom"));
        list.add(new Country("AE", "+971", "UAE"));
        list.add(new Country("CA", "+1", "Canada"));
        list.add(new Country("AU", "+61", "Australia"));
        list.add(new Country("SG", "+65", "Singapore"));
        list.add(new Country("DE", "+49", "Germany"));
        return list;
    }
}
