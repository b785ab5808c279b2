/*
 * Callback for the three outcomes of a FirebaseUpdater run: success, no signed-in user, or a data
 * error.
 */
package com.melvofen.nonsmokingonline.caching;

import com.google.firebase.auth.FirebaseUser;

public interface OnFirebaseUpdateListener {
    void onFirebaseUpdateSuccessful(FirebaseUser user);
    void onFirebaseNoUserSignedIn();
    void onFirebaseDataError(Exception exception);
}
