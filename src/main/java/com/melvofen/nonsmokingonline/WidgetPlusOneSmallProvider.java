/*
 * Drives a home-screen widget with one button that triggers a plus-one action. onUpdate first
 * refreshes the Firebase user and cache through FirebaseUpdater. Only on success does
 * onFirebaseSuccess bind the button to a broadcast aimed back at this provider. onReceive picks
 * that broadcast out by its action, refreshes the user and cache again, then calls
 * PlusOneHelper.performPlusOneAction with a callback that refreshes the cache and then runs
 * CacheUpdater.updateCacheFromWidget. With no signed-in user or on a data error, neither path does
 * anything, and the widget keeps its previous views.
 */
package com.melvofen.nonsmokingonline;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.melvofen.nonsmokingonline.caching.CacheUpdater;
import com.melvofen.nonsmokingonline.caching.FirebaseUpdater;
import com.melvofen.nonsmokingonline.caching.OnFirebaseUpdateListener;
import com.google.firebase.auth.FirebaseUser;

public class WidgetPlusOneSmallProvider extends AppWidgetProvider {

    /**
     * Action string set on the click intent; onReceive compares against it to tell a button press
     * apart from the framework's own widget broadcasts.
     */
    private static final String BTN_CLICKED = "PlusOneSmallWidgetButtonClicked";

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        // An empty ID array skips the Firebase refresh altogether.
        if(appWidgetIds.length > 0) {
            FirebaseUpdater.updateFirebaseUserAndCache(context, false, new OnFirebaseUpdateListener() {
                @Override
                public void onFirebaseUpdateSuccessful(FirebaseUser user) {
                    onFirebaseSuccess(context, appWidgetManager, appWidgetIds);
                }

                @Override
                public void onFirebaseNoUserSignedIn() {

                }

                @Override
                public void onFirebaseDataError(Exception ex) {

                }
            });
        }
    }

    public void onFirebaseSuccess(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int widgetId: appWidgetIds) {
            // A fresh RemoteViews per widget that holds only the click binding; updateAppWidget
            // replaces whatever views the widget showed before.
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_plusone_small);
            remoteViews.setOnClickPendingIntent(R.id.widget_button_plusone_small,
                    getPendingSelfIntent(context, BTN_CLICKED));

            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // super.onReceive still dispatches the standard widget broadcasts, such as updates to
        // onUpdate, before the custom action is checked.
        super.onReceive(context, intent);

        if (BTN_CLICKED.equals(intent.getAction())) {
            FirebaseUpdater.updateFirebaseUserAndCache(context, false, new OnFirebaseUpdateListener() {
                @Override
                public void onFirebaseUpdateSuccessful(FirebaseUser user) {
                    PlusOneHelper.performPlusOneAction(context, new PlusOneHelper.CacheUpdateAction() {
                        @Override
                        public void updateCacheOnDirectTransfer(Context context) {
                            CacheUpdater.refreshCache(context);
                            CacheUpdater.updateCacheFromWidget();
                        }
                    }, null);
                }

                @Override
                public void onFirebaseNoUserSignedIn() {

                }

                @Override
                public void onFirebaseDataError(Exception ex) {

                }
            });
        }
    }

    /**
     * Explicit intent to getClass(), so the broadcast returns to whichever provider class built
     * it. It carries only the action and no widget ID, so every widget of this provider shares one
     * PendingIntent and a press does not say which widget was tapped.
     */
    protected PendingIntent getPendingSelfIntent(Context context, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }
}
