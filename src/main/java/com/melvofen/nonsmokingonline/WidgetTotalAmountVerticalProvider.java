package com.melvofen.nonsmokingonline;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.RemoteViews;

import com.melvofen.nonsmokingonline.caching.DatabaseCacheHolder;
import com.melvofen.nonsmokingonline.caching.FirebaseUpdater;
import com.melvofen.nonsmokingonline.caching.OnFirebaseUpdateListener;
import com.google.firebase.auth.FirebaseUser;

/**
 * Widget showing the cached total paid amount stacked with an image. The text size shrinks until
 * it fits both the width and the height.
 */
public class WidgetTotalAmountVerticalProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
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
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_totalamount_vertical);
            // Options are read per widget, since each instance can be sized differently.
            Bundle extras = appWidgetManager.getAppWidgetOptions(widgetId);
            adjustTextWidth(context, remoteViews, extras);

            String savingsText = StringFormatHelper.formatCurrencyValue(DatabaseCacheHolder.Instance.DatabaseCache.aggregatedTotalPaidAmounts.sum);
            remoteViews.setTextViewText(R.id.widget_text_savings_vertical, savingsText);

            Intent intent = new Intent(context, MainActivity.class);
            // With request code 0, all instances share one PendingIntent to MainActivity, set on
            // both the text and the image.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            remoteViews.setOnClickPendingIntent(R.id.widget_text_savings_vertical, pendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.widget_image_savings_vertical, pendingIntent);

            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId,
                                          final Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        // No signed-in user or a data error leaves the widget unchanged.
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

    private void appWidgetOptionsChangeSuccess(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_totalamount_vertical);
        // Only the text size is applied on a resize.
        adjustTextWidth(context, remoteViews, newOptions);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, remoteViews);
    }

    private void adjustTextWidth(Context context, RemoteViews remoteViews, Bundle extras) {
        int minWidth = extras.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int minHeight = extras.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

        // Both options must be present, and getInt returns 0 for a missing key, which this check
        // covers.
        if(minWidth <= 1 || minHeight <= 1) {
            // Widget had not been added to a widget spot --> no extra modifications possible
            return;
        }

        Paint paint = new Paint();
        final float scale = context.getResources().getDisplayMetrics().density;

        String amountText = StringFormatHelper.formatCurrencyValue(
                DatabaseCacheHolder.Instance.DatabaseCache.aggregatedTotalPaidAmounts.sum);

        // Starts at 38 and steps down one size per pass. The text must be narrower than the min
        // width minus 3 dp and shorter than the min height minus 83 dp. For 100 x 150 dp, that
        // means under 97 dp wide and 67 dp tall. textSize is decremented after measuring, so the
        // applied size is textSize + 1, the last size measured. Size 1 is the smallest, for a
        // widget too low for any size.
        int textSize = 38; // initial text size
        float textWidthInDP;
        float textHeightInDP;
        Rect textBounds = new Rect();
        do {
            paint.setTextSize(textSize * scale);

            // getTextBounds gives the smallest box around the drawn glyphs, which supplies the
            // height check as well as the width.
            paint.getTextBounds(amountText, 0, amountText.length(), textBounds);

            // get the pixels from bounds, then change them to dps
            int textWidthInPx = textBounds.width();
            int textHeightInPx = textBounds.height();

            // Dividing by density converts to dp to match the option values.
            textWidthInDP = textWidthInPx / scale;
            textHeightInDP = textHeightInPx / scale;

            textSize--;
            // Substract some space in the width for image and invisible padding to the borders
        } while ((textWidthInDP >= minWidth - 3 || textHeightInDP >= minHeight - 83) && textSize > 0);

        remoteViews.setTextViewTextSize(R.id.widget_text_savings_vertical, TypedValue.COMPLEX_UNIT_DIP, textSize + 1);
    }
}
