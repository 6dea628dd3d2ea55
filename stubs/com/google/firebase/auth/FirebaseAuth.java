// Stand-in for Firebase Auth (com.google.firebase.auth.FirebaseAuth): a local sign-in service, no
// server. Phone codes are "sent" to the Android log (see PhoneAuthProvider); accounts live for the
// process, one set per default FirebaseApp.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.StandInTasks;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseApp instanceApp;
    private static FirebaseAuth instance;

    /** Codes sent and the phone each was sent to, by verification id. */
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> phones = new HashMap<>();
    /** Accounts by phone number and by (lower-case) email; passwords by email. */
    private final Map<String, FirebaseUser> phoneUsers = new HashMap<>();
    private final Map<String, FirebaseUser> emailUsers = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    /** One instance per default FirebaseApp; throws IllegalStateException when there is none. */
    public static synchronized FirebaseAuth getInstance() {
        // FirebaseApp.equals compares names only, so a re-initialised default app is told apart by
        // identity.
        FirebaseApp app = FirebaseApp.getInstance();
        if (app != instanceApp) {
            instance = new FirebaseAuth();
            instanceApp = app;
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public String getUid() {
        FirebaseUser user = currentUser;
        return user == null ? null : user.getUid();
    }

    public void signOut() {
        currentUser = null;
    }

    /** Signs in when the credential's code is the one sent for its verification id. */
    public synchronized Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        String sent = codes.get(credential.verificationId);
        if (sent == null || !sent.equals(credential.smsCode)) {
            return StandInTasks.complete(null, new FirebaseAuthException("ERROR_INVALID_VERIFICATION_CODE",
                    "The verification code is invalid."));
        }
        String phone = phones.get(credential.verificationId);
        FirebaseUser user = phoneUsers.computeIfAbsent(phone, p -> new FirebaseUser(this, newUid(), p, null));
        currentUser = user;
        return StandInTasks.complete(new AuthResult(user), null);
    }

    /** An email's first sign-in creates its account with this password; later ones must match it. */
    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String key = email.trim().toLowerCase(Locale.ROOT);
        String known = passwords.putIfAbsent(key, password);
        if (known != null && !known.equals(password)) {
            return StandInTasks.complete(null, new FirebaseAuthException("ERROR_WRONG_PASSWORD",
                    "The password is wrong for this email."));
        }
        FirebaseUser user = emailUsers.computeIfAbsent(key, e -> new FirebaseUser(this, newUid(), null, e));
        currentUser = user;
        return StandInTasks.complete(new AuthResult(user), null);
    }

    /** Records a code sent to a phone and returns its new verification id. */
    synchronized String codeSent(String phone, String code) {
        String verificationId = UUID.randomUUID().toString();
        codes.put(verificationId, code);
        phones.put(verificationId, phone);
        return verificationId;
    }

    /** Removes the account, so the next sign-in with its phone or email creates a new one. */
    synchronized Task<Void> deleteUser(FirebaseUser user) {
        phoneUsers.values().remove(user);
        emailUsers.values().remove(user);
        if (user.getEmail() != null) {
            passwords.remove(user.getEmail());
        }
        if (currentUser == user) {
            currentUser = null;
        }
        return StandInTasks.complete(null, null);
    }

    private static String newUid() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
