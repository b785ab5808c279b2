package com.melvofen.nonsmokingonline;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.TaskStackBuilder;

import com.melvofen.nonsmokingonline.achievements.AchievementBase;
import com.melvofen.nonsmokingonline.achievements.AchievementCustom;
import com.melvofen.nonsmokingonline.caching.FirebaseUpdater;
import com.melvofen.nonsmokingonline.caching.OnFirebaseUpdateListener;
import com.google.firebase.auth.FirebaseUser;

/**
 * Home screen widget which displays an achievement
 */
public class WidgetAchievementMediumProvider extends AppWidgetProvider {

    /**
     * Updates all app widgets of this type corresponding to the given app widget ids
     * @param context Context from which this method is called
     * @param appWidgetManager AppWidgetManager responsible for managing these app widgets
     * @param appWidgetIds The app widgets to be updated
     */
    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {

        // An empty id array skips the cache refresh. Data errors and the no-user case draw
        // nothing, so widgets keep their previous content.
        if(appWidgetIds.length > 0) {  // One cache update serves all instances
            FirebaseUpdater.updateFirebaseUserAndCache(context, false, new OnFirebaseUpdateListener() {
                @Override
                public void onFirebaseUpdateSuccessful(FirebaseUser firebaseUser) {
                    onFirebaseSuccess(context, appWidgetManager, appWidgetIds);
                }

                @Override
                public void onFirebaseDataError(Exception exception) {}

                @Override
                public void onFirebaseNoUserSignedIn() {}
            });
        }
    }

    /**
     * Called when the firebase user was updated e.g. the cache is up-to-date.
     * Updates every widget instance individually
     * @param context context from which this method was called
     * @param appWidgetManager AppWidgetManager responsible for managing these app widgets
     * @param appWidgetIds The app widgets to be updated
     */
    public void onFirebaseSuccess(Context context, AppWidgetManager appWidgetManager, int [] appWidgetIds) {
        // Each widget instance has an own color preference
        // Update with individual font color and background color preference
        for (int widgetId : appWidgetIds) {
            // Colour and opacity are stored per widget id, so both are loaded for each id.
            updateAppWidget(context, appWidgetManager, widgetId,
                    AchievementMediumWidgetConfigActivity.loadDatabaseColorPrefStatic(context, widgetId),
                    AchievementMediumWidgetConfigActivity.loadDatabaseOpacityStatic(context, widgetId));
        }
    }

    /**
     * Updates an single app widget instance
     * @param context Context from which this method is called
     * @param appWidgetManager AppWidgetManager responsible for managing this app widget
     * @param appWidgetId The widget to be updated
     * @param colorPreference Font and background color to be used for this widget
     * @param opacityInteger Transparency [0-255] of the background color (255 is full opac and 0 is full transparent)
     */
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                                       Pair<Integer, Integer> colorPreference, int opacityInteger) {
        // Each call starts from layout defaults, and updateAppWidget at the end replaces the whole
        // widget view.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_achievement_medium);
        if(ShareActivity.isBackgroundImage(colorPreference.second)) {
            views.setImageViewResource(R.id.widget_achievement_background, ShareActivity.getDrawableIdForBackgroundImage(colorPreference.second));
            // For image backgrounds, the opacity is applied as ImageView alpha in the range 0 to
            // 255.
            views.setInt(R.id.widget_achievement_background, "setImageAlpha", (opacityInteger));
        } else {
            // Sets the alpha byte from opacityInteger and keeps the colour's RGB. The alpha is the
            // bitwise AND with the colour's own alpha byte. Example: opacity 128 with 0xFF336699
            // gives 0x80336699.
            views.setInt(R.id.widget_achievement_background, "setBackgroundColor", ((opacityInteger << 24) | (0x00FFFFFF)) & colorPreference.second);
        }
        views.setTextColor(R.id.widget_achievement_title, colorPreference.first);

        // Get and display the achievement using the highest amount of money saved (and reached)
        AchievementBase achievement = ShareActivity.getHighestAmountBasedAchievement();
        if(achievement!= null) {
            views.setViewVisibility(R.id.widget_achievement_parent, View.VISIBLE);
            views.setViewVisibility(R.id.widget_achievement_image, View.VISIBLE);
            // Display the star icon based on the type (balance) and the level (bronze-gold)
            switch (achievement.getType()) {
                case TotalAmountSaved:
                    switch (achievement.getLevel()) {
                        case Bronze:
                            views.setImageViewResource(R.id.widget_achievement_star_image, R.drawable.bronze_star_savings_big);
                            break;
                        case Silver:
                            views.setImageViewResource(R.id.widget_achievement_star_image, R.drawable.silver_star_savings_big);
                            break;
                        case Gold:
                            views.setImageViewResource(R.id.widget_achievement_star_image, R.drawable.gold_star_savings_big);
                            break;
                    }
                    break;
                case Custom:
                    switch (achievement.getLevel()) {
                        case Bronze:
                            views.setImageViewResource(R.id.widget_achievement_star_image, R.drawable.bronze_star_custom_big);
                            break;
                        case Silver:
                            views.setImageViewResource(R.id.widget_achievement_star_image, R.drawable.silver_star_custom_big);
                            break;
                        case Gold:
                            views.setImageViewResource(R.id.widget_achievement_star_image, R.drawable.gold_star_custom_big);
                            break;
                    }
                    break;
            }

            // Only custom achievements may have an own image added - else display the default achievement image
            if(achievement instanceof AchievementCustom) {
                CharSequence prefix = context.getResources().getText(R.string.achievement_custom_prefix);
                AchievementCustom achievementCustom = (AchievementCustom)achievement;
                views.setTextViewText(R.id.widget_achievement_title, prefix + " " + achievementCustom.getTitle());
                views.setImageViewBitmap(R.id.widget_achievement_image, achievementCustom.getBitmap());
            } else {
                views.setTextViewText(R.id.widget_achievement_title, context.getResources().getText(achievement.getTitleStringId()));
                views.setImageViewResource(R.id.widget_achievement_image, achievement.getImageDrawableId());
            }

        // Display a hint text if no achievement was reached yet
        } else {
            // With no achievement, the launcher logo replaces the star and the achievement image
            // is removed.
            views.setImageViewResource(R.id.widget_achievement_star_image, R.drawable.launcher_logo);
            views.setTextViewText(R.id.widget_achievement_title, context.getResources().getText(R.string.summary_highest_achievement_header));
            views.setViewVisibility(R.id.widget_achievement_image, View.GONE);
        }

        // Intent which is open MainActivity, which will then directly display the achievements fragment
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("widget"); //Action field for differentiation
        intent.putExtra("FragmentIndex", MainActivity.FRAGMENT_INDEX_ACHIEVEMENTS); // Open achievements fragment (2)

        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
        // Back navigation
        taskStackBuilder.addNextIntentWithParentStack(intent);

        // Request code 2 and an intent equal to the big achievement widget's mean both widget
        // types resolve to the same PendingIntent. FLAG_UPDATE_CURRENT rewrites its extras on each
        // update.
        views.setOnClickPendingIntent(R.id.widget_achievement_parent,
                taskStackBuilder.getPendingIntent(2, PendingIntent.FLAG_UPDATE_CURRENT));

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
