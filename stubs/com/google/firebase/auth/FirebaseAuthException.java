// Stand-in for Firebase Auth (com.google.firebase.auth.FirebaseAuthException): a sign-in failure of
// the local sign-in stand-in, with its error code (e.g. "ERROR_WRONG_PASSWORD").
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {
    private final String errorCode;

    FirebaseAuthException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
