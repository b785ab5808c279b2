// Stand-in for FirebaseUI Auth's sign-in screens: a plain form with an e-mail address and a display name.
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;

/**
 * OK signs in with the typed address (FirebaseAuth.getInstance().getCurrentUser() then returns
 * that user) and finishes with RESULT_OK and an IdpResponse; an empty address only shows an
 * error. Back finishes with RESULT_CANCELED and no data. The views carry the fixed ids below.
 */
public class SignInActivity extends Activity {

    public static final String ACTION_SIGN_IN = "com.firebase.ui.auth.action.SIGN_IN";

    static final String EXTRA_THEME = "com.firebase.ui.auth.extra.THEME";
    static final String EXTRA_TOS_URL = "com.firebase.ui.auth.extra.TOS_URL";
    static final String EXTRA_PRIVACY_POLICY_URL = "com.firebase.ui.auth.extra.PRIVACY_POLICY_URL";

    /** View ids, outside the ranges aapt gives (0x7f......) and the platform's (0x01......). */
    public static final int ID_EMAIL = 0x00fa0001;
    public static final int ID_DISPLAY_NAME = 0x00fa0002;
    public static final int ID_OK = 0x00fa0003;

    private EditText emailText;
    private EditText displayNameText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(EXTRA_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        emailText = new EditText(this);
        emailText.setId(ID_EMAIL);
        emailText.setHint("E-mail");
        emailText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(emailText);

        displayNameText = new EditText(this);
        displayNameText.setId(ID_DISPLAY_NAME);
        displayNameText.setHint("Name");
        displayNameText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        layout.addView(displayNameText);

        Button okButton = new Button(this);
        okButton.setId(ID_OK);
        okButton.setText(android.R.string.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        layout.addView(okButton);

        setContentView(layout);
        setResult(RESULT_CANCELED);
    }

    private void signIn() {
        String email = emailText.getText().toString().trim();
        if (email.isEmpty()) {
            emailText.setError("E-mail");
            return;
        }
        boolean newUser = FirebaseAuth.getInstance().signInForStandIn(email, displayNameText.getText().toString());
        setResult(RESULT_OK, new IdpResponse(email, newUser).toIntent());
        finish();
    }
}
