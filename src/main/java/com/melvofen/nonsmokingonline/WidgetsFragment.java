/*
 * Lists every widget instance the app currently has placed, across six provider classes, and opens
 * a widget's configure activity when its row is tapped. The list is built only after
 * FirebaseUpdater has refreshed the user and cache. Until then the adapter field stays null and
 * every refresh call returns at once. Each refresh asks AppWidgetManager for the IDs of each
 * provider class, merges and sorts them, looks up a provider info for each ID and hands both lists
 * to the adapter. The list is rebuilt on resume and through updateViewOnWidgetConfigChange.
 */
package com.melvofen.nonsmokingonline;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvofen.nonsmokingonline.caching.FirebaseUpdater;
import com.melvofen.nonsmokingonline.caching.OnFirebaseUpdateListener;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WidgetsFragment extends Fragment implements IMenuFragment, OnWidgetItemListInteractionListener {

    /**
     * Request code passed with the configure activity launch so that its result can be matched to
     * that launch.
     */
    public static int REQUEST_CODE_CONFIG_ACTIVITY = 150;

    /**
     * Null until initRecyclerView runs in the Firebase success callback; updateView checks it to
     * skip refreshes before then.
     */
    private MyWidgetsRecyclerViewAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * On the first resume the adapter may not exist yet; updateView then does nothing and
     * initRecyclerView fills the list later.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Populate recycler view with the currently placed widgets
        updateView(getView());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_widgets_itemlist, container, false);

        // The view is returned below without data; rows appear only when this callback reports
        // success.
        FirebaseUpdater.updateFirebaseUserAndCache(getActivity(), false, new OnFirebaseUpdateListener() {
            @Override
            public void onFirebaseUpdateSuccessful(FirebaseUser user) {
                initRecyclerView(rootView);
            }

            // Without a signed-in user, or with a data error, the list cannot be built. A toast is
            // shown and the hosting activity is closed. A fragment detached by then does nothing.
            @Override
            public void onFirebaseNoUserSignedIn() {
                if(getActivity() == null)
                    return;
                CustomAchievementsFragment.showDatabaseErrorToast(getActivity());
                getActivity().finish();
            }

            @Override
            public void onFirebaseDataError(Exception ex) {
                if(getActivity() == null)
                    return;
                CustomAchievementsFragment.showDatabaseErrorToast(getActivity());
                getActivity().finish();
            }
        });


        return rootView;
    }

    private void initRecyclerView(View rootView) {
        // The layout's root view must itself be the RecyclerView; otherwise no adapter is created
        // and the list stays empty.
        if(rootView instanceof RecyclerView) {
            Context context = rootView.getContext();
            adapter = new MyWidgetsRecyclerViewAdapter(this);
            RecyclerView recyclerView = (RecyclerView) rootView;
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setAdapter(adapter);
            updateView(rootView);
        }
    }

    /**
     * Does nothing until initRecyclerView has set the adapter after the cache update succeeded;
     * initRecyclerView then calls it. Rebuilds both lists and redraws the whole list.
     */
    private void updateView(View rootView) {
        if (adapter == null) {
            return;
        }
        Context context = rootView.getContext();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // The two lists are parallel: the provider info at each index belongs to the widget ID at
        // the same index.
        List<Integer> allAppWidgetIds = getAllAppWidgetIds(context, appWidgetManager);
        List<AppWidgetProviderInfo> allAppWidgetProviderInfos = getAllProviderInfos(appWidgetManager, allAppWidgetIds);
        adapter.setAdapterData(allAppWidgetIds, allAppWidgetProviderInfos);
        // notifyDataSetChanged redraws every row, since the new lists are not compared with the
        // old ones.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onListFragmentInteraction(View view, AppWidgetProviderInfo item, int widgetId) {
        if(item.configure != null) { // Is null if no configure activity exists
            Intent configIntent = new Intent();
            configIntent.setComponent(item.configure);
            // The widget ID tells the configure activity which placed widget to edit.
            configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            startActivityForResult(configIntent, REQUEST_CODE_CONFIG_ACTIVITY);
        }
        else {
            Toast.makeText(getActivity(), getResources().getString(R.string.widget_fragment_no_configure_activity), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Public hook for refreshing the list after a widget's configuration has changed; like
     * onResume, it does nothing before the adapter exists.
     */
    public void updateViewOnWidgetConfigChange() {
        updateView(getView());
    }

    private List<AppWidgetProviderInfo> getAllProviderInfos(AppWidgetManager appWidgetManager, List<Integer> allAppWidgetIds) {
        List<AppWidgetProviderInfo> providers = new ArrayList<>();
        for (int i = 0; i < allAppWidgetIds.size(); i++) {
            // One lookup per ID, in the same order, so the result has as many entries as the ID
            // list.
            AppWidgetProviderInfo providerInfo = appWidgetManager.getAppWidgetInfo(allAppWidgetIds.get(i));
            providers.add(providerInfo);
        }
        return providers;
    }

    private List<Integer> getAllAppWidgetIds(Context context, AppWidgetManager appWidgetManager) {
        List<Integer> allAppWidgetIdsAsList = new ArrayList<>();

        int[][] allAppWidgetIdsFromAllProviders = getAllAppWidgetIdsFromAllProviders(context, appWidgetManager);

        for (int providerIndex = 0; providerIndex < allAppWidgetIdsFromAllProviders.length; providerIndex++) {
            for (int widgetIdIndex = 0; widgetIdIndex < allAppWidgetIdsFromAllProviders[providerIndex].length; widgetIdIndex++) {
                int widgetId = allAppWidgetIdsFromAllProviders[providerIndex][widgetIdIndex];
                allAppWidgetIdsAsList.add(widgetId);
            }
        }

        // Sorting orders widgets by ascending ID across all providers, not grouped by provider,
        // and duplicates are kept. For example, rows [7] and [3, 9] become [3, 7, 9].
        Collections.sort(allAppWidgetIdsAsList);

        return allAppWidgetIdsAsList;
    }

    /**
     * Returns the all AppWidget identifiers for each AppWidget provider of all types
     * @return array from index in order as providers - array of widget ids for each provider type
     */
    private int[][] getAllAppWidgetIdsFromAllProviders(Context context, AppWidgetManager appWidgetManager) {
        // Only these six provider classes are queried; a widget from any other provider would not
        // appear in the list.
        Class[] providerClasses = {WidgetAchievementBigProvider.class, WidgetAchievementMediumProvider.class,
                WidgetCustomAchievementProvider.class, WidgetPlusOneSmallProvider.class,
                WidgetTotalAmountHorizontalProvider.class, WidgetTotalAmountVerticalProvider.class};

        // Jagged array: row i holds the IDs for providerClasses[i], with its length set by what
        // AppWidgetManager returns.
        int[][] allAppWidgetIds = new int[providerClasses.length][];

        for (int i = 0; i < providerClasses.length; i++) {
            int[] appWidgetIdsForProvider = getAllAppWidgetIdsFromProviderType(context, appWidgetManager, providerClasses[i]);
            allAppWidgetIds[i] = appWidgetIdsForProvider;
        }

        return allAppWidgetIds;
    }

    private int[] getAllAppWidgetIdsFromProviderType(Context context, AppWidgetManager appWidgetManager, Class<?> receiver) {
        // The component name pairs this app's package with the provider class, which is how
        // AppWidgetManager identifies that provider's widgets.
        ComponentName componentName = new ComponentName(context, receiver);
        return appWidgetManager.getAppWidgetIds(componentName);
    }

    @Override
    public int getFragmentTitleId() {
        return R.string.title_widgets;
    }
}
