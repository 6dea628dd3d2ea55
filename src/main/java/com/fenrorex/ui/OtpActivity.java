/*
 * Completes phone sign-in from the values LoginActivity puts in the extras. An auto-verified
 * credential signs in at once. Otherwise Verify pairs the typed code with the verification ID, and
 * Resend asks Firebase for a new code, replacing the ID and token when it arrives and restarting a
 * 30-second lock on the button. Successful sign-ins go through onSignedIn. It merges a user record
 * into Firestore and opens family setup or home, depending on whether a family ID is stored.
 */
package com.fenrorex.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.fenrorex.R;
import com.fenrorex.storage.Prefs;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class OtpActivity extends BaseConnectivityActivity {
    /**
     * Keys that LoginActivity fills in; any of them may be absent, in which case the matching
     * field is null.
     */
    public static final String EXTRA_PHONE = "phone";
    public static final String EXTRA_VERIFICATION_ID = "verificationId";
    public static final String EXTRA_RESEND_TOKEN = "resendToken";
    public static final String EXTRA_AUTO_CREDENTIAL = "autoCredential";

    private String phone;
    private String verificationId;
    private PhoneAuthProvider.ForceResendingToken resendToken;
    /**
     * Non-null only when LoginActivity's auto-verification path opened this screen.
     */
    private PhoneAuthCredential autoCredential;
    private CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);

        phone = getIntent().getStringExtra(EXTRA_PHONE);
        verificationId = getIntent().getStringExtra(EXTRA_VERIFICATION_ID);
        resendToken = getIntent().getParcelableExtra(EXTRA_RESEND_TOKEN);
        autoCredential = getIntent().getParcelableExtra(EXTRA_AUTO_CREDENTIAL);

        TextView tvPhone = findViewById(R.id.tvPhone);
        TextInputEditText etOtp = findViewById(R.id.etOtp);
        MaterialButton btnVerify = findViewById(R.id.btnVerify);
        MaterialButton btnResend = findViewById(R.id.btnResend);
        TextView tvStatus = findViewById(R.id.tvStatus);

        tvPhone.setText(phone == null ? "" : phone);

        // Sign-in starts right away, and the buttons are still wired below, so after a failure
        // Verify and Resend remain usable.
        if (autoCredential != null) {
            tvStatus.setText("Auto-verifying…");
            signIn(autoCredential, tvStatus);
        }

        btnVerify.setOnClickListener(v -> {
            String code = etOtp.getText() == null ? "" : etOtp.getText().toString().trim();
            // Codes shorter than 4 characters are turned away before any request is made.
            if (TextUtils.isEmpty(code) || code.length() < 4) {
                tvStatus.setText("Enter OTP.");
                return;
            }
            // The "__AUTO__" marker is not a real ID, so a typed code cannot be checked against
            // it; a resend fetches a real one.
            if (verificationId == null || "__AUTO__".equals(verificationId)) {
                tvStatus.setText("Resend OTP.");
                return;
            }
            tvStatus.setText("Verifying…");
            signIn(PhoneAuthProvider.getCredential(verificationId, code), tvStatus);
        });

        btnResend.setOnClickListener(v -> {
            // With no number there is nothing to send a code to.
            if (phone == null) return;
            tvStatus.setText("Resending…");
            resendOtp(tvStatus, btnResend);
        });

        // Resend is locked for the first 30 seconds after the screen opens.
        startResendTimer(btnResend);
    }

    private void startResendTimer(MaterialButton btnResend) {
        btnResend.setEnabled(false);
        // Cancelling the old timer keeps two countdowns from writing the same label.
        if (timer != null) timer.cancel();
        timer = new CountDownTimer(30_000, 1_000) {
            @Override
            public void onTick(long ms) {
                // Integer division rounds down, so 29,400 ms left shows "29s".
                long seconds = ms / 1000;
                btnResend.setText("Resend OTP (" + seconds + "s)");
            }

            @Override
            public void onFinish() {
                btnResend.setText("Resend OTP");
                btnResend.setEnabled(true);
            }
        }.start();
    }

    /**
     * Requests a new code for the same number; when a token is stored, it is passed so that
     * Firebase sends a new SMS.
     */
    private void resendOtp(TextView tvStatus, MaterialButton btnResend) {
        PhoneAuthOptions.Builder optionsBuilder = PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance())
                .setPhoneNumber(phone)
                .setTimeout(60L, TimeUnit.SECONDS)
                .setActivity(this)
                .setCallbacks(new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential credential) {
                        tvStatus.setText("Auto-verifying…");
                        signIn(credential, tvStatus);
                    }

                    @Override
                    public void onVerificationFailed(FirebaseException e) {
                        tvStatus.setText("Failed: " + e.getMessage());
                    }

                    @Override
                    public void onCodeSent(@NonNull String newVerificationId, @NonNull PhoneAuthProvider.ForceResendingToken token) {
                        // Later Verify taps use this newest ID, which matches the code from the
                        // latest SMS.
                        verificationId = newVerificationId;
                        resendToken = token;
                        tvStatus.setText("OTP sent.");
                        // The lock restarts only once a code has actually been sent, not when
                        // Resend is tapped.
                        startResendTimer(btnResend);
                    }
                });

        if (resendToken != null) {
            optionsBuilder.setForceResendingToken(resendToken);
        }

        PhoneAuthProvider.verifyPhoneNumber(optionsBuilder.build());
    }

    private void signIn(PhoneAuthCredential credential, TextView tvStatus) {
        // On success the user's phone number becomes the "phone" field of the user record; on
        // failure Firebase's message is shown and the screen stays open.
        FirebaseAuth.getInstance().signInWithCredential(credential)
                .addOnSuccessListener(result -> onSignedIn(this, result, "phone",
                        result.getUser() != null ? result.getUser().getPhoneNumber() : null, tvStatus))
                .addOnFailureListener(e -> tvStatus.setText("Login failed: " + e.getMessage()));
    }

    /**
     * Stores the signed-in user with one sign-in field (EmailSignInActivity passes the email) and
     * routes on. The profile write merges, so other fields in the user document are kept.
     * Navigation does not wait for the write or depend on its outcome.
     */
    static void onSignedIn(Activity activity, AuthResult result, String field, Object value, TextView tvStatus) {
        // A second sign-in that ends after the first one routed on starts no other screen.
        if (activity.isFinishing()) return;
        // With no user in the result nothing is written, but the routing below still runs.
        String uid = result.getUser() != null ? result.getUser().getUid() : null;
        if (uid != null) {
            HashMap<String, Object> data = new HashMap<>();
            data.put("userId", uid);
            data.put(field, value);
            // Milliseconds since the epoch from the device clock at the time of the write.
            data.put("updatedAt", System.currentTimeMillis());
            FirebaseFirestore.getInstance()
                    .collection("users")
                    .document(uid)
                    .set(data, SetOptions.merge());
        }

        tvStatus.setText("Success");
        // A null family ID means this device has none stored, so the user goes to
        // FamilySetupActivity first.
        String familyId = Prefs.getFamilyId(activity);
        if (familyId == null) {
            activity.startActivity(new Intent(activity, FamilySetupActivity.class));
        } else {
            activity.startActivity(new Intent(activity, HomeActivity.class));
        }
        // This screen is finished after routing, so Back from the next screen does not lead back
        // here.
        activity.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so that its ticks no longer update the button of a destroyed screen.
        if (timer != null) timer.cancel();
    }
}
