package com.melvofen.nonsmokingonline;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.TaskStackBuilder;

import com.melvofen.nonsmokingonline.achievements.AchievementBase;
import com.melvofen.nonsmokingonline.achievements.AchievementCustom;
import com.melvofen.nonsmokingonline.caching.FirebaseUpdater;
import com.melvofen.nonsmokingonline.caching.OnFirebaseUpdateListener;
import com.google.firebase.auth.FirebaseUser;

import java.util.Date;

/**
 * Home screen widget which displays an achievement with a larger font informing the user about his current progress
 */
public class WidgetAchievementBigProvider extends AppWidgetProvider {

    /**
     * Updates all app widgets of this type corresponding to the given app widget ids
     * @param context Context from which this method is called
     * @param appWidgetManager AppWidgetManager responsible for managing these app widgets
     * @param appWidgetIds The app widgets to be updated
     */
    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {

        // An empty id array skips the cache refresh. Data errors and the no-user case draw
        // nothing, so widgets keep what they showed before.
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
            // Colour and opacity are stored per widget id, so both are loaded inside the loop.
            updateAppWidget(context, appWidgetManager, widgetId,
                    AchievementBigWidgetConfigActivity.loadDatabaseColorPrefStatic(context, widgetId),
                    AchievementBigWidgetConfigActivity.loadDatabaseOpacityStatic(context, widgetId));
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
        // A fresh RemoteViews starts from the layout defaults, so each pass must set every value
        // it relies on. The updateAppWidget call at the end replaces the whole widget view.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_achievement_big);
        if(ShareActivity.isBackgroundImage(colorPreference.second)) {
            views.setImageViewResource(R.id.widget_achievement_big_background, ShareActivity.getDrawableIdForBackgroundImage(colorPreference.second));
            // For image backgrounds, the opacity becomes the ImageView alpha, where 0 is
            // transparent and 255 is opaque.
            views.setInt(R.id.widget_achievement_big_background, "setImageAlpha", (opacityInteger));
        } else {
            // Sets the alpha byte from opacityInteger and keeps the RGB of colorPreference.second.
            // The result alpha is opacityInteger bitwise-ANDed with the colour's own alpha byte,
            // so it equals opacityInteger only when that byte is 0xFF. Example: opacity 128 with
            // 0xFF336699 gives 0x80336699.
            views.setInt(R.id.widget_achievement_big_background, "setBackgroundColor", ((opacityInteger << 24) | (0x00FFFFFF)) & colorPreference.second);
        }
        views.setTextColor(R.id.widget_achievement_big_title, colorPreference.first);
        views.setTextColor(R.id.widget_achievement_big_message, colorPreference.first);
        views.setTextColor(R.id.widget_achievement_big_amount, colorPreference.first);
        views.setTextColor(R.id.widget_achievement_big_date_reached, colorPreference.first);

        // Get and display the achievement using the highest amount of money saved (and reached)
        AchievementBase achievement = ShareActivity.getHighestAmountBasedAchievement();
        if(achievement!=null) {
            views.setViewVisibility(R.id.widget_achievement_big_parent, View.VISIBLE);
            views.setViewVisibility(R.id.widget_achievement_big_image, View.VISIBLE);
            views.setViewVisibility(R.id.widget_achievement_big_amount, View.VISIBLE);
            views.setViewVisibility(R.id.widget_achievement_big_message, View.VISIBLE);

            // Display the amount needed to reach this achievement
            String currencyString = StringFormatHelper.formatCurrencyValue(achievement.getThresholdMoneyValue());
            views.setTextViewText(R.id.widget_achievement_big_amount, currencyString);

            // Measure the text width and shrink the font size until it fits
            Paint paint = new Paint();
            // density converts dp to px. On a density 2.0 screen, 15 dp is drawn at 30 px.
            float scale = context.getResources().getDisplayMetrics().density;
            float bounds = 96F - 8; /* Maximum text width in dp */
            int fontSizeDP = 15;
            float valueWidth;
            // Starts at 15 dp and steps down 1 dp per pass until the width, converted back to dp,
            // is below 88 dp. At least one pass always runs. The decrement runs after measuring,
            // so fontSizeDP leaves the loop one below the size that passed, and fontSizeDP + 1 is
            // applied. For example, if 13 dp fits, 13 dp is applied.
            do {
                paint.setTextSize(fontSizeDP * scale);
                valueWidth = paint.measureText(currencyString);
                fontSizeDP--;
            } while ((valueWidth / scale) >= bounds);
            views.setTextViewTextSize(R.id.widget_achievement_big_amount, TypedValue.COMPLEX_UNIT_DIP, fontSizeDP + 1);

            // Display the reached date for balance based achievements
            if(achievement.getReachedDate()>0) {
                // getReachedDate is in seconds and Date takes milliseconds. The 1000L literal
                // makes the product a long, so it cannot overflow an int.
                String reachedDateStr = StringFormatHelper.formatDateValue(new Date(achievement.getReachedDate() * 1000L));
                views.setViewVisibility(R.id.widget_achievement_big_date_reached, View.VISIBLE);
                views.setTextViewText(R.id.widget_achievement_big_date_reached, reachedDateStr);
            } else {
                views.setViewVisibility(R.id.widget_achievement_big_date_reached, View.GONE);
            }

            // Display the star icon based on the type (balance) and the level (bronze-gold)
            switch (achievement.getType()) {
                case TotalAmountSaved:
                    switch (achievement.getLevel()) {
                        case Bronze:
                            views.setImageViewResource(R.id.widget_achievement_big_star_image, R.drawable.bronze_star_savings_big);
                            break;
                        case Silver:
                            views.setImageViewResource(R.id.widget_achievement_big_star_image, R.drawable.silver_star_savings_big);
                            break;
                        case Gold:
                            views.setImageViewResource(R.id.widget_achievement_big_star_image, R.drawable.gold_star_savings_big);
                            break;
                    }
                    break;
                case Custom:
                    switch (achievement.getLevel()) {
                        case Bronze:
                            views.setImageViewResource(R.id.widget_achievement_big_star_image, R.drawable.bronze_star_custom_big);
                            break;
                        case Silver:
                            views.setImageViewResource(R.id.widget_achievement_big_star_image, R.drawable.silver_star_custom_big);
                            break;
                        case Gold:
                            views.setImageViewResource(R.id.widget_achievement_big_star_image, R.drawable.gold_star_custom_big);
                            break;
                    }
                    break;
            }

            // Only custom achievements may have an own image added - else display the default achievement image
            if(achievement instanceof AchievementCustom) {
                AchievementCustom achievementCustom = (AchievementCustom)achievement;
                views.setImageViewBitmap(R.id.widget_achievement_big_image, achievementCustom.getBitmap());
                CharSequence prefix = context.getResources().getText(R.string.achievement_custom_prefix);
                views.setTextViewText(R.id.widget_achievement_big_title, prefix + " " + achievementCustom.getTitle());
                // Custom achievements have no message. The empty string blanks the view while it
                // stays visible.
                views.setTextViewText(R.id.widget_achievement_big_message, "");
            } else {
                views.setImageViewResource(R.id.widget_achievement_big_image, achievement.getImageDrawableId());
                views.setTextViewText(R.id.widget_achievement_big_title, context.getResources().getText(achievement.getTitleStringId()));
                views.setTextViewText(R.id.widget_achievement_big_message, context.getResources().getText(achievement.getMessageStringId()));
            }

        // Display a hint text if no achievement was reached yet
        } else {
            // With no achievement, the launcher logo replaces the star and all detail views are
            // hidden.
            views.setImageViewResource(R.id.widget_achievement_big_star_image, R.drawable.launcher_logo);
            views.setTextViewText(R.id.widget_achievement_big_title, context.getResources().getText(R.string.summary_highest_achievement_header));
            views.setViewVisibility(R.id.widget_achievement_big_image, View.GONE);
            views.setViewVisibility(R.id.widget_achievement_big_amount, View.GONE);
            views.setViewVisibility(R.id.widget_achievement_big_message, View.GONE);
            views.setViewVisibility(R.id.widget_achievement_big_date_reached, View.GONE);
        }

        // Intent which is open MainActivity, which will then directly display the achievements fragment

        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("widget"); //Action field for differentiation
        intent.putExtra("FragmentIndex", MainActivity.FRAGMENT_INDEX_ACHIEVEMENTS); // Open achievements fragment (2)

        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
        // Back navigation
        taskStackBuilder.addNextIntentWithParentStack(intent);

        // Every instance uses request code 2 with an equal intent, so all instances share one
        // PendingIntent. FLAG_UPDATE_CURRENT rewrites its extras on each update.
        views.setOnClickPendingIntent(R.id.widget_achievement_big_parent,
                taskStackBuilder.getPendingIntent(2, PendingIntent.FLAG_UPDATE_CURRENT));

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
