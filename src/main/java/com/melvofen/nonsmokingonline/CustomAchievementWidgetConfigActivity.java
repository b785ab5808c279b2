/*
 * Lets the user pick one of the cached custom achievements for a home-screen widget and remembers
 * that choice for each widget. A spinner lists a copy of the cached entries, and its listener
 * tracks the current choice in selectedId and selectedCustomAchievement, which the preview binding
 * and updateAppWidget then read. The choice is kept in a private SharedPreferences file under the
 * key "prefix_" plus the widget id. The static helpers read and write that same key, so code
 * holding only a Context and a widget id can load the choice. Color and opacity lookups reuse the
 * base class with this file's preferences name.
 */
package com.melvofen.nonsmokingonline;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.melvofen.nonsmokingonline.achievements.AchievementBase;
import com.melvofen.nonsmokingonline.caching.AchievementsCacheHolder;
import com.melvofen.nonsmokingonline.controls.CustomAchievementSpinnerAdapter;
import com.melvofen.nonsmokingonline.data.CustomAchievementData;

import java.util.ArrayList;

public class CustomAchievementWidgetConfigActivity extends AchievementWidgetConfigActivityBase
{
    /**
     * Name of the preferences file that holds the id, color and opacity settings of these widgets;
     * the base class reaches it through getPreferencesName.
     */
    private static final String PREFS_NAME = "com.melvofen.nonsmokingonline.WidgetCustomAchievementProvider";
    private static final String PREF_PREFIX_KEY = "prefix_";

    /**
     * Set only by the spinner listener; updateAppWidget stores whatever it holds at that moment.
     */
    private String selectedId = "";
    private CustomAchievementData selectedCustomAchievement;

    public CustomAchievementWidgetConfigActivity()
    {
        super();
    }

    @Override
    protected String getPreferencesName()
    {
        return PREFS_NAME;
    }

    @Override
    protected int getPreviewLayoutId()
    {
        return R.layout.fragment_widget_custom_achievement_item;
    }

    /**
     * The id is saved first and then passed again to the provider, together with the color pair
     * and the opacity chosen in the base class.
     */
    @Override
    protected void updateAppWidget(Pair<Integer, Integer> achievementColor, AppWidgetManager appWidgetManager)
    {
        // hold the selected custom achievement id for this appwidget
        saveDatabaseIdPref(CustomAchievementWidgetConfigActivity.this, appWidgetId, selectedId);

        // get the widget provider associated with this activity for updating the appwidget
        WidgetCustomAchievementProvider.updateAppWidget(CustomAchievementWidgetConfigActivity.this,
                appWidgetManager, appWidgetId, selectedId, achievementColor, selectedOpacity);
    }

    /**
     * The achievement argument is not used; the preview is always bound to
     * selectedCustomAchievement and the current color and opacity choices.
     */
    @Override
    protected void bindViewHolder(AchievementBase achievement, View view)
    {
        MyWidgetCustomAchievementRecyclerViewAdapter.ViewHolder holder = new MyWidgetCustomAchievementRecyclerViewAdapter.ViewHolder(view);
        // First is the foreground color, second the background color.
        Pair<Integer, Integer> selectedColor = new Pair<>(selectedForegroundColor, selectedBackgroundColor);
        MyWidgetCustomAchievementRecyclerViewAdapter.bindViewHolder(holder, selectedCustomAchievement, selectedColor, selectedOpacity,
                getResources().getString(R.string.widget_config_preview), null);
    }

    /**
     * Fills the spinner, preselects the stored choice or the first entry, and keeps the selection
     * fields in step with later picks. It returns true on every path, including the empty-cache
     * path.
     */
    @Override
    protected boolean initializeCustomAchievementViews()
    {
        Spinner spinner = findViewById(R.id.widget_config_custom_achievement_spinner);
        // Shallow copy, so the spinner adapter works on a list that later changes to the cache
        // list do not alter.
        ArrayList<CustomAchievementData> customAchievements = new ArrayList<>(AchievementsCacheHolder.Instance.CustomAchievementCache.allCustomAchievementEntries);
        // With no custom achievements, an empty id is stored for this widget and the spinner gets
        // no adapter.
        if(customAchievements.size() == 0)
        {
            saveDatabaseIdPref(this, appWidgetId, "");
            return true;
        }

        String storedId = null;
        int selectedPos = 0;

        // Checking contains first keeps storedId null when nothing was saved, so the search below
        // is skipped.
        if(containsDatabaseIdPref(this, appWidgetId))
            storedId = loadDatabaseIdPref(this, appWidgetId);
        // Default used when no id was stored or the stored id matches no entry.
        selectedCustomAchievement = customAchievements.get(0);
        if(storedId != null)
        {
            int customAchievementIndex;
            // Linear search where the first match wins: for the list [A, B, C] and a stored id
            // equal to B's id, selectedPos becomes 1 and B is selected.
            for(customAchievementIndex = 0; customAchievementIndex < customAchievements.size(); customAchievementIndex++)
            {
                CustomAchievementData customAchievement = customAchievements.get(customAchievementIndex);
                if(storedId.equals(customAchievement.id))
                {
                    selectedPos = customAchievementIndex;
                    selectedCustomAchievement = customAchievement;
                    break;
                }
            }
        }

        spinner.setAdapter(new CustomAchievementSpinnerAdapter(this, customAchievements));
        // Shows the stored choice, or position 0 when none matched.
        spinner.setSelection(selectedPos);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Get selected item
                CustomAchievementData clickedCustomAchievement = (CustomAchievementData) parent.getItemAtPosition(position);

                // Store selected item
                selectedId = clickedCustomAchievement.id;
                selectedCustomAchievement = clickedCustomAchievement;

                // Update preview
                refreshPreviewImage(null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        return true;
    }

    /**
     * Static wrappers that let callers holding only a Context read this widget's color pair and
     * opacity from this file's preferences name.
     */
    public static Pair<Integer, Integer> loadDatabaseColorPrefStatic(Context context, int appWidgetId)
    {
        return loadDatabaseColorPref(context, PREFS_NAME, appWidgetId);
    }

    public static int loadDatabaseOpacityStatic(Context context, int appWidgetId)
    {
        return loadDatabaseOpacity(context, PREFS_NAME, appWidgetId);
    }

    /**
     * Overwrites any earlier id for the same widget; commit() writes synchronously, so the value
     * is saved before the method returns.
     */
    public static void saveDatabaseIdPref(Context context, int appWidgetId, String data)
    {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putString(PREF_PREFIX_KEY + appWidgetId, data);
        prefs.commit();
    }

    /**
     * Tells an absent key apart from a stored empty id, which loadDatabaseIdPref alone cannot do.
     */
    public static boolean containsDatabaseIdPref(Context context, int appWidgetId)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.contains(PREF_PREFIX_KEY + appWidgetId);
    }

    /**
     * Returns an empty string when nothing is stored for this widget.
     */
    public static String loadDatabaseIdPref(Context context, int appWidgetId)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(PREF_PREFIX_KEY + appWidgetId, "");
    }
}
