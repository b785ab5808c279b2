package com.melvofen.nonsmokingonline;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.melvofen.nonsmokingonline.achievements.AchievementCustom;
import com.melvofen.nonsmokingonline.caching.DatabaseCacheHolder;
import com.melvofen.nonsmokingonline.caching.FirebaseUpdater;
import com.melvofen.nonsmokingonline.caching.OnFirebaseUpdateListener;
import com.melvofen.nonsmokingonline.data.CustomAchievementData;
import com.melvofen.nonsmokingonline.data.CustomAchievementsDbHelper;
import com.google.firebase.auth.FirebaseUser;

/**
 * Home screen widget which displays a custom achievement entry
 */
public class WidgetCustomAchievementProvider extends AppWidgetProvider {

    /**
     * Updates all app widgets of this type corresponding to the given app widget ids
     * @param context Context from which this method is called
     * @param appWidgetManager AppWidgetManager responsible for managing these app widgets
     * @param appWidgetIds The app widgets to be updated
     */
    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {

        // An empty id array skips the cache refresh. Errors and the no-user case leave widgets as
        // they were.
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
            // Each widget id stores its own entry id, colour and opacity, so all three are loaded
            // per id.
            updateAppWidget(context, appWidgetManager, widgetId,
                    CustomAchievementWidgetConfigActivity.loadDatabaseIdPref(context,widgetId),
                    CustomAchievementWidgetConfigActivity.loadDatabaseColorPrefStatic(context, widgetId),
                    CustomAchievementWidgetConfigActivity.loadDatabaseOpacityStatic(context, widgetId));
        }
    }

    /**
     * Updates an single app widget instance
     * @param context Context from which this method is called
     * @param appWidgetManager AppWidgetManager responsible for managing this app widget
     * @param appWidgetId The widget to be updated
     * @param customAchievementDatabaseId Id of the custom achievement to be displayed in this widget
     * @param colorPreference Font and background color to be used for this widget
     * @param opacityInteger Transparency [0-255] of the background color (255 is full opac and 0 is full transparent)
     */
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                                       String customAchievementDatabaseId, Pair<Integer, Integer> colorPreference, int opacityInteger) {
        // Each call starts from layout defaults, and updateAppWidget at the end replaces the whole
        // widget view.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_custom_achievement);
        if(ShareActivity.isBackgroundImage(colorPreference.second)) {
            views.setImageViewResource(R.id.widget_custom_achievement_background, ShareActivity.getDrawableIdForBackgroundImage(colorPreference.second));
            views.setInt(R.id.widget_custom_achievement_background, "setImageAlpha", (opacityInteger));
        } else {
            // Sets the alpha byte from opacityInteger and keeps the colour's RGB. The alpha is the
            // bitwise AND with the colour's own alpha byte. Example: 128 and 0xFF336699 give
            // 0x80336699.
            views.setInt(R.id.widget_custom_achievement_background, "setBackgroundColor", ((opacityInteger << 24) | (0x00FFFFFF)) & colorPreference.second);
        }

        views.setTextColor(R.id.widget_custom_achievement_title, colorPreference.first);
        views.setTextColor(R.id.widget_custom_achievement_amount, colorPreference.first);
        views.setTextColor(R.id.widget_custom_achievement_progress_value, colorPreference.first);
        views.setTextColor(R.id.widget_custom_achievement_time, colorPreference.first);

        // Read custom achievement values and display them
        CustomAchievementData item = CustomAchievementsDbHelper.getInstance(context).readEntry(customAchievementDatabaseId);
        if(item != null) {
            views.setViewVisibility(R.id.widget_custom_achievement_parent, View.VISIBLE);
            views.setViewVisibility(R.id.widget_custom_achievement_image, View.VISIBLE);
            views.setViewVisibility(R.id.widget_custom_achievement_amount, View.VISIBLE);
            views.setViewVisibility(R.id.widget_custom_achievement_time, View.VISIBLE);

            // Display the amount needed to reach this achievement
            String currencyString = StringFormatHelper.formatCurrencyValue(item.amount);
            views.setTextViewText(R.id.widget_custom_achievement_amount, currencyString);

            // Measure the text width and shrink the font size until it fits
            Paint paint = new Paint();
            float scale = context.getResources().getDisplayMetrics().density;
            float bounds = 96F - 8; /* Maximum text width in dp */
            int fontSizeDP = 15;
            float valueWidth;
            // The loop steps down from 15 dp until the width is below 88 dp. Because of the
            // decrement after measuring, the size that fit is fontSizeDP + 1.
            do {
                paint.setTextSize(fontSizeDP * scale);
                valueWidth = paint.measureText(currencyString);
                fontSizeDP--;
            } while ((valueWidth / scale) >= bounds);
            views.setTextViewTextSize(R.id.widget_custom_achievement_amount, TypedValue.COMPLEX_UNIT_DIP, fontSizeDP + 1);

            // Display the custom achievement title/description
            views.setTextViewText(R.id.widget_custom_achievement_title, item.description);

            // Display the star icon based on the level (bronze-gold)
            switch (AchievementCustom.calculateLevel(item.amount)) {
                case Bronze:
                    views.setImageViewResource(R.id.widget_custom_achievement_star_image, R.drawable.bronze_star_custom_big);
                    break;
                case Silver:
                    views.setImageViewResource(R.id.widget_custom_achievement_star_image, R.drawable.silver_star_custom_big);
                    break;
                case Gold:
                    views.setImageViewResource(R.id.widget_custom_achievement_star_image, R.drawable.gold_star_custom_big);
                    break;
            }

            // If an own image was added for this achievement - display it - else no image is displayed
            if (item.image != null && item.image.toBytes().length > 0) {
                views.setViewVisibility(R.id.widget_custom_achievement_image, View.VISIBLE);
                views.setImageViewBitmap(R.id.widget_custom_achievement_image, BitmapFactory.decodeByteArray(item.image.toBytes(), 0, item.image.toBytes().length));
            } else {
                views.setViewVisibility(R.id.widget_custom_achievement_image, View.GONE);
            }

            // Display the current achievement progress and display the reached date (if reached)
            AchievementCustom evaluatedAchievementData = CustomAchievementDetailsActivity.getAchievementCustomFromDatabaseId(item.id);
            // evaluatedAchievementData may be null. Both helpers then fall back to showing only
            // current progress and remaining time.
            setAchievementProgress(views, context, item, evaluatedAchievementData);
            setAchievementTime(views, context, item, evaluatedAchievementData);

        } else {
            // Display a hint text if the entry could not been found
            views.setImageViewResource(R.id.widget_custom_achievement_star_image, R.drawable.launcher_logo);
            views.setTextViewText(R.id.widget_custom_achievement_title, context.getResources().getText(R.string.customachievements_widget_entrynotfound));
            // INVISIBLE keeps the image's space in the layout, unlike the GONE used for amount and
            // time.
            views.setViewVisibility(R.id.widget_custom_achievement_image, View.INVISIBLE);
            views.setViewVisibility(R.id.widget_custom_achievement_amount, View.GONE);
            views.setViewVisibility(R.id.widget_custom_achievement_time, View.GONE);
        }

        // Intent which is open the details activity for this custom achievement
        Intent intent = new Intent(context, CustomAchievementDetailsActivity.class);
        intent.putExtra("CustomAchievementDetailsActivity:databaseId", customAchievementDatabaseId);

        // Request code derived from the database id so each entry gets its own pending intent
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
        // Back navigation
        taskStackBuilder.addNextIntentWithParentStack(intent);

        // Extras are not part of Intent equality. Without distinct request codes,
        // FLAG_UPDATE_CURRENT would rewrite one shared PendingIntent, and every widget would open
        // the last entry updated. Ids with equal hash codes still share one.
        // customAchievementDatabaseId must be non-null here.
        views.setOnClickPendingIntent(R.id.widget_custom_achievement_parent,
                taskStackBuilder.getPendingIntent(customAchievementDatabaseId.hashCode(), PendingIntent.FLAG_UPDATE_CURRENT));

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Displays the reached date if the custom achievement goal has been reached - else display the remaining time which would be (in average) needed
     * @param remoteViews View on which the informations will be written
     * @param context Context from which this method is called
     * @param data The custom achievement entry to be displayed
     * @param achievementCustom The evaluated achievement data containing all the needed information (such as reached date, if reached)
     */
    private static void setAchievementTime(RemoteViews remoteViews, Context context, CustomAchievementData data, AchievementCustom achievementCustom) {
        // A sum exactly equal to the amount counts as reached.
        // The sum comes from the cache that onUpdate refreshes before drawing.
        boolean isAchievementReached = data.amount <= DatabaseCacheHolder.Instance.DatabaseCache.aggregatedTotalPaidAmounts.sum;
        // Without evaluated data, only the remaining time is shown. Otherwise the reached date
        // string is shown, followed on a new line by the remaining time while not reached.
        remoteViews.setTextViewText(R.id.widget_custom_achievement_time, (achievementCustom==null)
                ? CustomAchievementDetailsActivity.getRemainingTimeString(context, data.amount)
                : CustomAchievementDetailsActivity.getReachedDateString(context, achievementCustom, true, isAchievementReached) + ((isAchievementReached) ? "" : "\n" +
                        CustomAchievementDetailsActivity.getRemainingTimeString(context, data.amount)));
    }

    /**
     * Displays the current progress in percent and in case of the past
     * progress was already reached the highest paid amount multiplier
     * @param remoteViews View on which the informations will be written
     * @param context Context from which this method is called
     * @param data The custom achievement entry to be displayed
     * @param evaluatedAchievement The evaluated achievement data containing all the needed information (such as whether the past progress was reached and how many times)
     */
    private static void setAchievementProgress(RemoteViews remoteViews, Context context, CustomAchievementData data, AchievementCustom evaluatedAchievement) {
        float progressGoal = data.amount;
        float currentProgress = DatabaseCacheHolder.Instance.DatabaseCache.aggregatedTotalPaidAmounts.sum;
        // Example: goal 50 and sum 120 give 240. This is clamped to 100 below, and
        // progressMultiplier 2 makes the text "100.0% [2x]".
        float percentage = (currentProgress * 100F) / progressGoal;
        percentage = Math.max(0, Math.min(percentage, 100)); // Bound to be in [0, 100]
        // This is the highest paid amount divided by the goal, truncated. Example: 130 against a
        // goal of 50 gives 2, shown as " [2x]".
        int pastProgressMultiplier = (int) (((evaluatedAchievement!=null) ? (evaluatedAchievement.getHighestPaidAmount() * 100F) / progressGoal : 0F) / 100F);
        remoteViews.setProgressBar(R.id.widget_custom_achievement_progress_bar, 100, (int)percentage, false);
        boolean hidePastProgress = evaluatedAchievement==null || CustomAchievementDetailsActivity.shouldPastProgressBeHidden(data.amount, evaluatedAchievement);
        StringBuilder progressResultStringBuilder = new StringBuilder();
        // When past progress is shown, the text reads "100% [Nx] / " followed by the current
        // progress.
        if(!hidePastProgress) {
            progressResultStringBuilder.append("100%");
            progressResultStringBuilder.append((pastProgressMultiplier>1) ? String.format(" [%dx]", pastProgressMultiplier) :"");
            progressResultStringBuilder.append(" / ");
        }
        // This is the whole number of times the sum covers the goal, truncated. The suffix appears
        // only from 2x upward.
        int progressMultiplier = (int) (((currentProgress * 100F) / progressGoal) / 100F);
        // String.format uses the default locale, so the decimal separator follows the device
        // setting.
        String progressString = (progressMultiplier>1) ? String.format("%.01f%% [%dx]", percentage, progressMultiplier): String.format("%.01f%%",percentage);
        progressResultStringBuilder.append(progressString);
        remoteViews.setTextViewText(R.id.widget_custom_achievement_progress_value, progressResultStringBuilder.toString());
        // The threshold is above 99, so 99.5% is already shown green.
        if(percentage > 99) {
            remoteViews.setTextColor(R.id.widget_custom_achievement_progress_value, ContextCompat.getColor(context, R.color.colorIndicatorGreen));
        } else {
            remoteViews.setTextColor(R.id.widget_custom_achievement_progress_value, ContextCompat.getColor(context, R.color.colorAccent));
        }
    }
}
