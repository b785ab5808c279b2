package com.melvofen.nonsmokingonline;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.melvofen.nonsmokingonline.achievements.AchievementBase;
import com.melvofen.nonsmokingonline.caching.FirebaseUpdater;
import com.melvofen.nonsmokingonline.caching.OnFirebaseUpdateListener;
import com.melvofen.nonsmokingonline.controls.ColorAndBackgroundSpinnerAdapter;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;

/**
 * Base screen for configuring an achievement widget. Settings are stored per widget in the
 * SharedPreferences file named by getPreferencesName(). Each key is a prefix followed by the
 * widget id; for widget 12 the opacity key is "opacity_12".
 */
public abstract class AchievementWidgetConfigActivityBase extends BaseActivity {
    public static final String PREF_COLOR_BACKGROUND_KEY = "color_background_";
    public static final String PREF_COLOR_TEXT_KEY = "color_text_";
    public static final String PREF_OPACITY_KEY = "opacity_";

    protected int appWidgetId;
    protected int selectedForegroundColor;
    protected int selectedBackgroundColor;
    protected int selectedOpacity;

    protected abstract String getPreferencesName();

    protected abstract int getPreviewLayoutId();

    protected abstract boolean initializeCustomAchievementViews();

    protected abstract void bindViewHolder(AchievementBase achievement, View achievementView);

    protected abstract void updateAppWidget(Pair<Integer, Integer> colorPair, AppWidgetManager appWidgetManager);

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.widget_config_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.widget_config_save) {
            return false;
        }

        // Get activity context
        final Context context = this;

        // Get intent from which the widget configuration was launched
        Intent launchIntent = getIntent();

        // Only save when the configuration was launched with extras
        Bundle extras = launchIntent.getExtras();
        if (extras != null) {
            // Without a valid widget id nothing is stored and no result is set before closing.
            if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                finish();
                return true;
            }

            // Save the color pair in the shared preferences
            Pair<Integer, Integer> colorPair = new Pair<>(selectedForegroundColor, selectedBackgroundColor);
            // commit() writes synchronously, so the values are on disk before the widget update
            // and finish().
            saveDatabaseColorPref(context, appWidgetId, colorPair);
            saveDatabaseOpacity(context, appWidgetId, selectedOpacity);

            // Push widget update to surface immediately
            updateAppWidget(colorPair, AppWidgetManager.getInstance(context));

            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            // The widget host expects RESULT_OK together with the same widget id in the result.
            // Without them the widget is not placed.
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_OK, resultValue);
            finish();
        }

        // The save item is consumed even when there are no extras. In that case nothing is saved
        // and the screen stays open.
        return true;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_widget_config;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The UI is built only after the user and cache update succeed. With no signed-in user or
        // a data error, the screen shows a toast and closes without configuring anything.
        FirebaseUpdater.updateFirebaseUserAndCache(this, false, new OnFirebaseUpdateListener() {
            @Override
            public void onFirebaseUpdateSuccessful(FirebaseUser firebaseUser) {
                updateView();
            }

            @Override
            public void onFirebaseNoUserSignedIn() {
                CustomAchievementsFragment.showDatabaseErrorToast(AchievementWidgetConfigActivityBase.this);
                finish();
            }

            @Override
            public void onFirebaseDataError(Exception error) {
                CustomAchievementsFragment.showDatabaseErrorToast(AchievementWidgetConfigActivityBase.this);
                finish();
            }
        });
    }

    private void updateView() {
        // Set back button in toolbar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        setTitle(R.string.widget_config_title);

        // Default for our launch
        appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

        // Get intent from which the widget configuration was launched
        Intent launchIntent = getIntent();

        // Read the widget id from the launch intent
        Bundle extras = launchIntent.getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        final AchievementBase achievement = ShareActivity.getHighestAmountBasedAchievement();

        // Populate spinner with color choices
        Spinner backgroundSpinner = findViewById(R.id.widget_config_background_spinner);
        ArrayList<Pair<Integer,Integer>> colorPairs = ShareActivity.createSupportedColorPairs(this);
        // Load only when something is stored. Otherwise currentPair stays null and the fallback
        // index is used.
        Pair<Integer,Integer> currentPair = containsDatabaseColorPref(this, appWidgetId) ? loadDatabaseColorPref(this, appWidgetId) : null;

        // First pass, try to find the exact same color pair in the list
        int currentIndex = -1;
        if (currentPair != null) {
            for (int i = 0; i < colorPairs.size(); i++) {
                Pair<Integer,Integer> pair = colorPairs.get(i);
                if (pair.first.equals(currentPair.first) && pair.second.equals(currentPair.second)) {
                    currentIndex = i;
                    break;
                }
            }
        }
        // Second pass, try to find a pair with the same text color but possibly another background
        if (currentPair != null && currentIndex < 0) {
            for (int i = 0; i < colorPairs.size(); i++) {
                Pair<Integer,Integer> pair = colorPairs.get(i);
                if (!ShareActivity.isBackgroundImage(pair.second) && pair.first.equals(currentPair.first)) {
                    currentIndex = i;
                    break;
                }
            }
        }
        // If nothing found or not loadable, fall back to the default entry
        if (currentIndex < 0)
            currentIndex = 4;

        // Set adapter and selection
        backgroundSpinner.setAdapter(new ColorAndBackgroundSpinnerAdapter(this, colorPairs));
        backgroundSpinner.setSelection(currentIndex);

        // Set listener for currently active selected color
        backgroundSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Get color from color selection and save them
                Pair<Integer,Integer> colors = (Pair<Integer, Integer>) parent.getItemAtPosition(position);
                selectedForegroundColor = colors.first;
                selectedBackgroundColor = colors.second;

                refreshPreviewImage(achievement);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Set default selected colors
        selectedForegroundColor = colorPairs.get(currentIndex).first;
        selectedBackgroundColor = colorPairs.get(currentIndex).second;

        // Hide the header and spinner when the subclass reports it has no custom achievement
        // views.
        if (!initializeCustomAchievementViews()) {
            findViewById(R.id.widget_config_custom_achievement_header).setVisibility(View.GONE);
            findViewById(R.id.widget_config_custom_achievement_spinner).setVisibility(View.GONE);
        }

        // Set opacity value
        selectedOpacity = loadDatabaseOpacity(this, appWidgetId);
        final SeekBar opacitySeekBar = findViewById(R.id.widget_config_opacity_seekbar);
        opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                selectedOpacity = progress;

                refreshPreviewImage(achievement);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Called after the listener is attached, so onProgressChanged draws the label and preview.
        // This happens only when the loaded value differs from the bar's current progress.
        opacitySeekBar.setProgress(selectedOpacity);
    }

    protected void refreshPreviewImage(AchievementBase achievement) {
        // Update text which shows the value
        TextView opacityValueTextView = findViewById(R.id.widget_config_opacity_value);
        // Integer percent of the 0..255 alpha, truncated: 128 gives 12800 / 255 = 50%, and 255
        // gives 100%.
        opacityValueTextView.setText((selectedOpacity * 100 / 255) + "%");

        // Get parent view to the preview card view
        LinearLayout previewLayout = findViewById(R.id.widget_config_card_preview_placeholder);

        // Create new view based on the color pair
        int previewId = getPreviewLayoutId();
        // Inflated against the placeholder for its layout params but not attached. It is added
        // below, after the old preview is removed.
        View achievementView = LayoutInflater.from(this).inflate(previewId, previewLayout, false);

        bindViewHolder(achievement, achievementView);

        // Replace the previous view in the placeholder layout
        previewLayout.removeAllViews();
        previewLayout.addView(achievementView);
    }

    // Write the color pair to the SharedPreferences object for this widget
    public void saveDatabaseColorPref(Context context, int appWidgetId, Pair<Integer,Integer> colorPair) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE).edit();
        // pair.first is the text color and pair.second is the background; the keys are named after
        // these roles.
        prefs.putInt(PREF_COLOR_BACKGROUND_KEY + appWidgetId, colorPair.second);
        prefs.putInt(PREF_COLOR_TEXT_KEY + appWidgetId, colorPair.first);
        prefs.commit();
    }

    // Write the opacity to the SharedPreferences object for this widget
    public void saveDatabaseOpacity(Context context, int appWidgetId, int opacity) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE).edit();
        prefs.putInt(PREF_OPACITY_KEY + appWidgetId, opacity);
        prefs.commit();
    }

    // Check whether a color pair is stored in the SharedPreferences object for this widget
    public boolean containsDatabaseColorPref(Context context, int appWidgetId) {
        // Presence is checked only on the background key. saveDatabaseColorPref always writes both
        // keys together.
        return context.getSharedPreferences(getPreferencesName(), Context.MODE_PRIVATE).contains(PREF_COLOR_BACKGROUND_KEY + appWidgetId);
    }

    // Read the color pair from the SharedPreferences object for this widget.
    // If there is no preference saved, use the transparent / bright text default
    public Pair<Integer,Integer> loadDatabaseColorPref(Context context, int appWidgetId) {
        return loadDatabaseColorPref(context, getPreferencesName(), appWidgetId);
    }

    // Read the opacity from the SharedPreferences object for this widget.
    // If there is no preference saved, use full opacity
    public int loadDatabaseOpacity(Context context, int appWidgetId) {
        return loadDatabaseOpacity(context, getPreferencesName(), appWidgetId);
    }

    // Read the color pair from the SharedPreferences object for this widget.
    // If there is no preference saved, use the transparent / bright text default
    protected static Pair<Integer,Integer> loadDatabaseColorPref(Context context, String preferencesName, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        int foregroundColor = prefs.getInt(PREF_COLOR_TEXT_KEY + appWidgetId, ShareActivity.COLOR_PAIR_TRANSPARENT_BRIGHT_TEXT.first);
        int backgroundColor = prefs.getInt(PREF_COLOR_BACKGROUND_KEY + appWidgetId, ShareActivity.COLOR_PAIR_TRANSPARENT_BRIGHT_TEXT.second);

        return new Pair<>(foregroundColor, backgroundColor);
    }

    // Read the opacity from the SharedPreferences object for this widget.
    // If there is no preference saved, use full opacity
    protected static int loadDatabaseOpacity(Context context, String preferencesName, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        // 255 means full opacity when nothing is stored.
        return prefs.getInt(PREF_OPACITY_KEY + appWidgetId, 255);
    }
}
