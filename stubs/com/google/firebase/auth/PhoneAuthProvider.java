// Stand-in for Firebase Auth (com.google.firebase.auth.PhoneAuthProvider): phone verification of the
// local sign-in stand-in. The "SMS" is a line in the Android log (tag FenroRexAuth) carrying a random
// 6-digit code.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;

public class PhoneAuthProvider {
    private static final String TAG = "FenroRexAuth";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Sends a new code to the options' phone, then calls onCodeSent on the main thread. */
    public static void verifyPhoneNumber(PhoneAuthOptions options) {
        String code = String.format(java.util.Locale.US, "%06d", RANDOM.nextInt(1_000_000));
        String verificationId = options.auth.codeSent(options.phoneNumber, code);
        Log.i(TAG, "SMS to " + options.phoneNumber + ": your verification code is " + code);
        new Handler(Looper.getMainLooper()).post(
                () -> options.callbacks.onCodeSent(verificationId, new ForceResendingToken()));
    }

    public static PhoneAuthCredential getCredential(String verificationId, String code) {
        return new PhoneAuthCredential(verificationId, code);
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }

    /** Lets a later request resend a code; Parcelable, as it travels in Intents. */
    public static class ForceResendingToken implements Parcelable {
        ForceResendingToken() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }

        public static final Creator<ForceResendingToken> CREATOR = new Creator<ForceResendingToken>() {
            @Override
            public ForceResendingToken createFromParcel(Parcel in) {
                return new ForceResendingToken();
            }

            @Override
            public ForceResendingToken[] newArray(int size) {
                return new ForceResendingToken[size];
            }
        };
    }
}
