// Stand-in for FirebaseUI Auth's AuthUI: the sign-in intent opens the stand-in SignInActivity.
package com.firebase.ui.auth;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class AuthUI {

    private static final AuthUI INSTANCE = new AuthUI();

    private AuthUI() {
    }

    /**
     * One shared instance with no FirebaseApp; the real getInstance() uses the default
     * FirebaseApp, which must be initialised.
     */
    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    /** A sign-in provider; the stand-in screen offers e-mail sign-in whatever is configured. */
    public static final class IdpConfig {

        private final String providerId;

        private IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public String getProviderId() {
            return providerId;
        }

        public static final class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig("password");
            }
        }

        public static final class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig("google.com");
            }
        }
    }

    public static final class SignInIntentBuilder {

        /**
         * Stored here only; build() leaves the providers out of the intent.
         */
        private final List<IdpConfig> providers = new ArrayList<>();
        private String tosUrl;
        private String privacyPolicyUrl;
        private int theme;

        private SignInIntentBuilder() {
        }

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> idpConfigs) {
            providers.clear();
            providers.addAll(idpConfigs);
            return this;
        }

        public SignInIntentBuilder setTosAndPrivacyPolicyUrls(String tosUrl, String privacyPolicyUrl) {
            this.tosUrl = tosUrl;
            this.privacyPolicyUrl = privacyPolicyUrl;
            return this;
        }

        public SignInIntentBuilder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        /**
         * An implicit intent with SignInActivity.ACTION_SIGN_IN (AuthUI has no Context to name the
         * app's package); the manifest gives SignInActivity a matching intent filter.
         */
        public Intent build() {
            Intent intent = new Intent(SignInActivity.ACTION_SIGN_IN);
            intent.putExtra(SignInActivity.EXTRA_THEME, theme);
            intent.putExtra(SignInActivity.EXTRA_TOS_URL, tosUrl);
            intent.putExtra(SignInActivity.EXTRA_PRIVACY_POLICY_URL, privacyPolicyUrl);
            return intent;
        }
    }
}
