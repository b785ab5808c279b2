/*
 * Shows the cached total paid amount in a horizontal widget and sizes its text to fit the widget's
 * width. Every entry point, whether a regular update or an options change, first refreshes the
 * Firebase user and cache through FirebaseUpdater and acts only when that succeeds, so the amount
 * is read from DatabaseCacheHolder after the refresh. A full update sets the size, the amount text
 * and a tap target that opens MainActivity. An options change recomputes only the text size and
 * merges it into the existing views. With no signed-in user or on a data error nothing is changed.
 */
package com.melvofen.nonsmokingonline;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.RemoteViews;

import com.melvofen.nonsmokingonline.caching.DatabaseCacheHolder;
import com.melvofen.nonsmokingonline.caching.FirebaseUpdater;
import com.melvofen.nonsmokingonline.caching.OnFirebaseUpdateListener;
import com.google.firebase.auth.FirebaseUser;

public class WidgetTotalAmountHorizontalProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        if(appWidgetIds.length > 0) {
            FirebaseUpdater.updateFirebaseUserAndCache(context, false, new OnFirebaseUpdateListener() {
                @Override
                public void onFirebaseUpdateSuccessful(FirebaseUser user) {
                    onFirebaseSuccess(context, appWidgetManager, appWidgetIds);
                }

                @Override
                public void onFirebaseDataError(Exception exception) {

                }

                @Override
                public void onFirebaseNoUserSignedIn() {

                }
            });
        }
    }

    protected void onFirebaseSuccess(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int widgetId: appWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_totalamount_horizontal);
            // The widget's current options carry its minimum width in dp, which adjustTextWidth
            // uses to choose the text size.
            Bundle extras = appWidgetManager.getAppWidgetOptions(widgetId);

            // Sizing measures the same formatted cache sum that is set as text below, so the
            // chosen size fits the value actually shown.
            adjustTextWidth(context, remoteViews, extras);

            String savingsText = StringFormatHelper.formatCurrencyValue(DatabaseCacheHolder.Instance.DatabaseCache.aggregatedTotalPaidAmounts.sum);
            remoteViews.setTextViewText(R.id.widget_text_savings_horizontal, savingsText);

            Intent intent = new Intent(context, MainActivity.class);
            // One PendingIntent opening MainActivity, shared by the text and the image so that
            // tapping either one starts the app.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            remoteViews.setOnClickPendingIntent(R.id.widget_text_savings_horizontal, pendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.widget_image_savings_horizontal, pendingIntent);

            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }

    }

    /**
     * Called when the widget's options change, for example after a resize, to refit the text to
     * the new width.
     */
    @Override
    public void onAppWidgetOptionsChanged(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId,
                                          final Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        FirebaseUpdater.updateFirebaseUserAndCache(context, false, new OnFirebaseUpdateListener() {
            @Override
            public void onFirebaseUpdateSuccessful(FirebaseUser user) {
                appWidgetOptionsChangeSuccess(context, appWidgetManager, appWidgetId, newOptions);
            }

            @Override
            public void onFirebaseDataError(Exception exception) {

            }

            @Override
            public void onFirebaseNoUserSignedIn() {

            }
        });


    }

    private void appWidgetOptionsChangeSuccess(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                                               Bundle newOptions) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_totalamount_horizontal);

        adjustTextWidth(context, remoteViews, newOptions);

        // A partial update merges only the new text size into the views already shown, keeping the
        // amount text and click targets; a full update with this bare RemoteViews would drop them.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, remoteViews);
    }

    private void adjustTextWidth(Context context, RemoteViews remoteViews, Bundle extras) {
        int minWidth = extras.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);

        if(minWidth <= 1) {
            // Widget had not been added to a widget spot --> no extra modifications possible
            return;
        }

        Paint paint = new Paint();
        // Screen density converts between dp and pixels: Paint sizes and measures in pixels, while
        // the min-width option is in dp.
        final float scale = context.getResources().getDisplayMetrics().density;

        String amountText = StringFormatHelper.formatCurrencyValue(
                DatabaseCacheHolder.Instance.DatabaseCache.aggregatedTotalPaidAmounts.sum);

        // Steps down one size per pass until the text is narrower than the min width minus 67 dp.
        // textSize is decremented after measuring, so the applied size is textSize + 1, the last
        // size measured. With a min width of 200 dp the text must be under 133 dp; if it first
        // fits at 30, size 30 is set. Size 1 is the smallest, for a widget too narrow for any size.
        int textSize = 33; // initial text size
        float textWidthInDP;
        do {
            paint.setTextSize(textSize * scale);

            float textWidthInPx = paint.measureText(amountText);

            textWidthInDP = textWidthInPx / scale;

            textSize--;
            // Substract some space in the width for image and invisible padding to the borders
        } while (textWidthInDP >= minWidth - 67 && textSize > 0);

        // COMPLEX_UNIT_DIP keeps the applied size in the same dp units the loop measured in, so
        // the device density does not change the fit.
        remoteViews.setTextViewTextSize(R.id.widget_text_savings_horizontal, TypedValue.COMPLEX_UNIT_DIP, textSize + 1);
    }
}
