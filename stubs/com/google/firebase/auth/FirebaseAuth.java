/*
 * Stand-in for Firebase Auth (the sign-in service is not served here): signs in with a phone
 * credential only when its code is the one sent for that verification id; a code signs in once.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        String sent = credential.verificationId == null ? null : PhoneAuthProvider.sentCodes.get(credential.verificationId);
        if (sent == null || !sent.equals(credential.smsCode)) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE",
                    "The SMS verification code is invalid."));
        }
        PhoneAuthProvider.sentCodes.remove(credential.verificationId);
        return Tasks.forResult(new AuthResult(new FirebaseUser()));
    }

    /** Each sign-in answers its own user; no signed-in state is held to clear. */
    public void signOut() {
    }
}
