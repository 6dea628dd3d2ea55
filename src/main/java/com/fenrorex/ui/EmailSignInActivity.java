package com.fenrorex.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.fenrorex.R;

/**
 * Email and password sign-in, opened from LoginActivity. The form is checked before anything is
 * sent; after sign-in it routes by the stored family id, as OtpActivity does.
 */
public class EmailSignInActivity extends BaseConnectivityActivity {

    /** The shortest password the form accepts. */
    private static final int MIN_PASSWORD_LENGTH = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_sign_in);

        TextInputLayout tilEmail = findViewById(R.id.tilEmail);
        TextInputLayout tilPassword = findViewById(R.id.tilPassword);
        TextInputEditText etEmail = findViewById(R.id.etEmailAuth);
        TextInputEditText etPassword = findViewById(R.id.etPasswordAuth);
        MaterialButton btnContinue = findViewById(R.id.btnContinueEmailAuth);
        TextView tvStatus = findViewById(R.id.tvEmailAuthStatus);

        btnContinue.setOnClickListener(v -> {
            tilEmail.setError(null);
            tilPassword.setError(null);
            tvStatus.setText("");

            // The email is trimmed; the password is sent exactly as typed.
            String email = etEmail.getText() == null ? "" : etEmail.getText().toString().trim();
            String password = etPassword.getText() == null ? "" : etPassword.getText().toString();
            if (TextUtils.isEmpty(email)) {
                tilEmail.setError("Enter your email");
                return;
            }
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                tilEmail.setError("Enter a valid email");
                return;
            }
            if (password.length() < MIN_PASSWORD_LENGTH) {
                tilPassword.setError(getString(R.string.auth_password_min_hint));
                return;
            }

            // The button stays disabled until the request fails or the screen routes on.
            btnContinue.setEnabled(false);
            tvStatus.setText("Signing in…");
            signIn(email, password, tvStatus, btnContinue);
        });
    }

    /** Stores the user and routes on as phone sign-in does. */
    private void signIn(String email, String password, TextView tvStatus, MaterialButton btnContinue) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password)
                .addOnSuccessListener(result -> OtpActivity.onSignedIn(this, result, "email", email, tvStatus))
                .addOnFailureListener(e -> {
                    btnContinue.setEnabled(true);
                    tvStatus.setText("Login failed: " + e.getMessage());
                });
    }
}
