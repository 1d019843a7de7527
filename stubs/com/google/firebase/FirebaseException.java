/* Stand-in for Firebase (the sign-in service is not served here): base of its exceptions. */
package com.google.firebase;

public class FirebaseException extends Exception {
    public FirebaseException(String message) {
        super(message);
    }
}
