// Stand-in for Firebase Authentication's FirebaseAuthRecentLoginRequiredException (the stand-in never throws it).
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthRecentLoginRequiredException extends FirebaseException {

    public FirebaseAuthRecentLoginRequiredException(String message) {
        super(message);
    }
}
