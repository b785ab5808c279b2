/*
 * Refreshes the achievement cache and then spreads the change: registered listeners are called,
 * the widgets of five providers get an update broadcast, and newly reached achievements may be
 * posted as notifications. All state is static, so listeners stay registered until removed and the
 * widget flag is shared across the app. The achievement list from before the refresh must be read
 * first, because refresh replaces the container it comes from.
 */
package com.melvofen.nonsmokingonline.caching;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.melvofen.nonsmokingonline.WidgetAchievementBigProvider;
import com.melvofen.nonsmokingonline.WidgetAchievementMediumProvider;
import com.melvofen.nonsmokingonline.WidgetCustomAchievementProvider;
import com.melvofen.nonsmokingonline.WidgetTotalAmountHorizontalProvider;
import com.melvofen.nonsmokingonline.WidgetTotalAmountVerticalProvider;
import com.melvofen.nonsmokingonline.achievements.AchievementBase;
import com.melvofen.nonsmokingonline.notifications.NotificationPoster;

import java.util.ArrayList;
import java.util.List;

public class CacheUpdater {


    /**
     * Listeners are called in registration order; a listener registered twice is called twice and
     * needs two unregister calls.
     */
    private static List<OnCacheUpdateListener> cacheUpdateListeners = new ArrayList<>();

    public static void registerCacheUpdateListener(OnCacheUpdateListener listener) {
        cacheUpdateListeners.add(listener);
    }

    public static void unregisterCacheUpdateListener(OnCacheUpdateListener listener) {
        cacheUpdateListeners.remove(listener);
    }

    public static void refreshCache(Context currentContext) {
        // Defaults to treating the refresh as started inside the app.
        refreshCache(currentContext, true);
    }

    // notify cache has been updated
    public static void refreshCache(Context currentContext, boolean triggeredInApp) {
        // refresh achievements cache
        boolean achievementsEvaluated = AchievementsCacheHolder.Instance.isEvaluationExecuted();
        // Both the flag and the list are read before refresh replaces the container.
        List<AchievementBase> lastAchievements = AchievementsCacheHolder.Instance.getEvaluatedAchievements();

        AchievementsCacheHolder.Instance.refresh(currentContext);

        // notify activity about cache being updated
        notifyActivity();

        // notify widget about cache being updated
        notifyWidgets(currentContext);

        // check last achievements against new evaluations, find differences
        if (achievementsEvaluated
                && AchievementsCacheHolder.Instance.Container != null
                && AchievementsCacheHolder.Instance.Container.isEvaluationExecuted()) {
            // Notifications need an evaluation both before and after the refresh, so a first
            // build, or a build without transfers, posts nothing.
            showNotificationInCaseOfNewAchievement(currentContext, lastAchievements, triggeredInApp);
        }
    }

    public static void clearCache() {
        // Swaps each of the three holders for a fresh instance, dropping all cached data.
        AchievementsCacheHolder.clear();
        DatabaseCacheHolder.clear();
        ProfileDataCacheHolder.clear();
    }

    private static void notifyActivity() {
        for (OnCacheUpdateListener listener : cacheUpdateListeners) {
            listener.onCacheUpdated();
        }
    }

    private static void showNotificationInCaseOfNewAchievement(Context currentContext,
            List<AchievementBase> evaluationsBeforeCacheRefresh, boolean triggeredInApp) {

        NotificationPoster.showNotificationsInCaseOfNewAchievements(currentContext,
                evaluationsBeforeCacheRefresh, triggeredInApp);
    }

    private static void notifyWidgets(Context currentContext) {
        notifyWidgetFromProvider(currentContext, WidgetTotalAmountHorizontalProvider.class);
        notifyWidgetFromProvider(currentContext, WidgetTotalAmountVerticalProvider.class);
        notifyWidgetFromProvider(currentContext, WidgetAchievementMediumProvider.class);
        notifyWidgetFromProvider(currentContext, WidgetAchievementBigProvider.class);
        notifyWidgetFromProvider(currentContext, WidgetCustomAchievementProvider.class);
    }

    private static void notifyWidgetFromProvider(Context currentContext, Class<?> widgetProvider) {
        // Targets the provider class directly with the standard widget update action and the ids
        // of all its placed widgets, so the provider redraws each one; with none placed the id
        // array is empty.
        Intent appWidgetIntent = new Intent(currentContext, widgetProvider);
        appWidgetIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] widgetIds = AppWidgetManager.getInstance(currentContext)
                .getAppWidgetIds(new ComponentName(currentContext, widgetProvider));
        appWidgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
        currentContext.sendBroadcast(appWidgetIntent);
    }

    /**
     * Set by updateCacheFromWidget and consumed by isCacheUpdatedFromWidget.
     */
    private static boolean cacheUpdatedFromWidget;

    public static void updateCacheFromWidget() {
        cacheUpdatedFromWidget = true;
    }

    public static boolean isCacheUpdatedFromWidget() {
        // Reading clears the flag, so only the first check after an update returns true.
        if (cacheUpdatedFromWidget) {
            cacheUpdatedFromWidget = false;
            return true;
        }
        return false;
    }
}
