// Stand-in for FirebaseUI Auth's IdpResponse: the result of the stand-in SignInActivity.
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {

    static final String EXTRA_EMAIL = "com.firebase.ui.auth.extra.IDP_EMAIL";
    static final String EXTRA_NEW_USER = "com.firebase.ui.auth.extra.IDP_NEW_USER";

    private final String email;
    private final boolean newUser;

    IdpResponse(String email, boolean newUser) {
        this.email = email;
        this.newUser = newUser;
    }

    /** Null when the flow was cancelled (no result data). */
    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null || !resultIntent.hasExtra(EXTRA_EMAIL)) {
            return null;
        }
        return new IdpResponse(resultIntent.getStringExtra(EXTRA_EMAIL), resultIntent.getBooleanExtra(EXTRA_NEW_USER, false));
    }

    Intent toIntent() {
        return new Intent().putExtra(EXTRA_EMAIL, email).putExtra(EXTRA_NEW_USER, newUser);
    }

    public String getEmail() {
        return email;
    }

    public boolean isNewUser() {
        return newUser;
    }

    /** The stand-in sign-in never fails, so there is no error. */
    public Exception getError() {
        return null;
    }

    @Override
    public String toString() {
        return "IdpResponse{email=" + email + ", newUser=" + newUser + "}";
    }
}
