package com.melvofen.nonsmokingonline;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Common parent of the app's activities. It sets the content view from getLayoutResource() and
 * makes the layout's toolbar (R.id.toolbar) the support action bar, so subclasses can use
 * findViewById and getSupportActionBar right after super.onCreate.
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResource());

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /**
     * The toolbar's up arrow, which the subclasses enable, behaves like the back button.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * @return the layout resource id to use as content view
     */
    protected abstract int getLayoutResource();
}
