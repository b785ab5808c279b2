/*
 * Callback that MyWidgetsRecyclerViewAdapter fires on a row tap, passing the view, the widget's
 * provider info and its app widget id.
 */
package com.melvofen.nonsmokingonline;

import android.appwidget.AppWidgetProviderInfo;
import android.view.View;

public interface OnWidgetItemListInteractionListener {
    void onListFragmentInteraction(View view, AppWidgetProviderInfo widgetProviderInfo, int widgetId);
}
