/*
 * Stand-in for Firebase Auth's phone verification (the sign-in service is not served here). A
 * number not in international form (+ and 8 to 15 digits) fails with the invalid-credentials
 * exception. Otherwise a code is "sent": written to the log as the SMS, and onCodeSent is called;
 * later, as on a phone that reads its own SMS, onVerificationCompleted comes with that code,
 * unless the code has signed in already. Callbacks come on the main thread.
 */
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {
    /** How long the phone takes to read the SMS by itself. */
    public static final long SMS_READ_MILLIS = 5000;

    /** The codes sent, by verification id, until one signs in. */
    static final Map<String, String> sentCodes = new ConcurrentHashMap<>();
    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();
    private static final SecureRandom RANDOM = new SecureRandom();

    public static PhoneAuthProvider getInstance() {
        return INSTANCE;
    }

    /** As the real service does, an empty verification id or code is refused. */
    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        if (verificationId == null || verificationId.isEmpty() || smsCode == null || smsCode.isEmpty()) {
            throw new IllegalArgumentException("Cannot create PhoneAuthCredential without a verification id and code");
        }
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks) {
        Handler main = new Handler(Looper.getMainLooper());
        if (phoneNumber == null || !phoneNumber.matches("\\+[1-9][0-9]{7,14}")) {
            main.post(() -> callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException(
                    "ERROR_INVALID_PHONE_NUMBER", "The format of the phone number provided is incorrect.")));
            return;
        }
        String verificationId = UUID.randomUUID().toString();
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        sentCodes.put(verificationId, code);
        Log.i("SMS", "To " + phoneNumber + ": your verification code is " + code);
        main.post(() -> callbacks.onCodeSent(verificationId, new ForceResendingToken()));
        main.postDelayed(() -> {
            if (sentCodes.containsKey(verificationId) && !activity.isDestroyed()) {
                callbacks.onVerificationCompleted(getCredential(verificationId, code));
            }
        }, SMS_READ_MILLIS);
    }

    public static class ForceResendingToken {
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }
}
