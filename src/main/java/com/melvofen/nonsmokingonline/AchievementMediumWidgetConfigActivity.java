/*
 * Configures the medium achievement home-screen widget through the hooks of
 * AchievementWidgetConfigActivityBase: the preferences name that keys its saved colors and
 * opacity, the preview item layout, the binding of the preview and the redraw of the widget after
 * configuration.
 */
package com.melvofen.nonsmokingonline;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.util.Pair;
import android.view.View;

import com.melvofen.nonsmokingonline.achievements.AchievementBase;

public class AchievementMediumWidgetConfigActivity extends AchievementWidgetConfigActivityBase {
    private static final String PREFS_NAME = "com.melvofen.nonsmokingonline.WidgetAchievementMediumProvider";

    @Override
    protected void updateAppWidget(Pair<Integer, Integer> prefPair, AppWidgetManager appWidgetManager) {
        // Redraws this widget through the medium provider with the chosen colors and the inherited
        // selectedOpacity and appWidgetId.
        WidgetAchievementMediumProvider.updateAppWidget(this, appWidgetManager, appWidgetId, prefPair, selectedOpacity);
    }

    @Override
    protected void bindViewHolder(AchievementBase achievementBase, View itemView) {
        // Mapping of data to view
        MyWidgetAchievementMediumRecyclerViewAdapter.bindViewHolder(
                new MyWidgetAchievementMediumRecyclerViewAdapter.ViewHolder(itemView), achievementBase,
                new Pair<>(selectedForegroundColor, selectedBackgroundColor), selectedOpacity,
                getResources().getString(R.string.widget_config_preview), null);
    }

    /**
     * Static so code without an instance can read a medium widget's saved colors by widget id
     * under this PREFS_NAME.
     */
    public static Pair<Integer, Integer> loadDatabaseColorPrefStatic(Context context, int appWidgetId) {
        return loadDatabaseColorPref(context, PREFS_NAME, appWidgetId);
    }

    public static int loadDatabaseOpacityStatic(Context context, int appWidgetId) {
        return loadDatabaseOpacity(context, PREFS_NAME, appWidgetId);
    }

    @Override
    protected String getPreferencesName() {
        return PREFS_NAME;
    }

    @Override
    protected int getPreviewLayoutId() {
        return R.layout.fragment_widget_achievement_medium_item;
    }

    @Override
    protected boolean initializeCustomAchievementViews() {
        return false;
    }
}
