// Stand-in for Firebase Auth (com.google.firebase.auth.FirebaseUser): an account of the local
// sign-in stand-in, signed in by phone or by email.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {
    private final FirebaseAuth auth;
    private final String uid;
    private final String phoneNumber;
    private final String email;

    FirebaseUser(FirebaseAuth auth, String uid, String phoneNumber, String email) {
        this.auth = auth;
        this.uid = uid;
        this.phoneNumber = phoneNumber;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    /** Deletes the account and signs it out. */
    public Task<Void> delete() {
        return auth.deleteUser(this);
    }
}
