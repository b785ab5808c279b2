/*
 * Shows the user's custom achievements as a list on a tab of the main activity and opens the
 * screens to add or view them. When the view is created, the signed-in user and the caches are
 * refreshed first, and the list is built only after that; selecting the tab again rebuilds the
 * list from the same caches. Each rebuild passes a copy of the cached custom achievements, the
 * first savings date and the summed paid amounts to the list adapter. This fragment is the
 * adapter's listener for item interactions, and each rebuild also points the main activity's add
 * button at the custom achievement editor.
 */
package com.melvofen.nonsmokingonline;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvofen.nonsmokingonline.caching.AchievementsCacheHolder;
import com.melvofen.nonsmokingonline.caching.DatabaseCacheHolder;
import com.melvofen.nonsmokingonline.caching.FirebaseUpdater;
import com.melvofen.nonsmokingonline.caching.OnFirebaseUpdateListener;
import com.melvofen.nonsmokingonline.data.CustomAchievementData;
import com.google.firebase.auth.FirebaseUser;

import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * A fragment representing a list of Items.
 */
public class CustomAchievementsFragment extends TabFragment implements OnChangeCustomAchievementListener
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_custom_achievements_itemlist, container, false);

        // The list is filled only after the user and cache refresh succeeds. Until then the
        // returned view stays empty. When no user is signed in or on a data error, a toast is
        // shown and the hosting activity is closed. A fragment detached by then does nothing.
        FirebaseUpdater.updateFirebaseUserAndCache(getActivity(), false, new OnFirebaseUpdateListener() {
            @Override
            public void onFirebaseUpdateSuccessful(FirebaseUser firebaseUser) {
                if(getActivity() == null)
                    return;
                updateView(view);
            }

            @Override
            public void onFirebaseNoUserSignedIn() {
                if(getActivity() == null)
                    return;
                showDatabaseErrorToast(getActivity());
                getActivity().finish();
            }

            @Override
            public void onFirebaseDataError(Exception e) {
                if(getActivity() == null)
                    return;
                showDatabaseErrorToast(getActivity());
                getActivity().finish();
            }
        });

        return view;
    }

    /**
     * Rebuilds only when the view exists and the fragment is attached, since updateView casts
     * getActivity() to MainActivity.
     */
    @Override
    protected void updateOnTabSelected()
    {
        View fragmentView = getView();
        if(fragmentView != null && getActivity() != null)
            updateView(fragmentView);
    }

    /**
     * Creates a new layout manager and adapter on every call instead of updating the existing
     * ones, so each call reflects the current cache contents. The list part runs only when the
     * inflated root is itself a RecyclerView; the add button is set up in either case.
     */
    private void updateView(View view)
    {
        // Set the adapter
        if(view instanceof RecyclerView)
        {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            recyclerView.setLayoutManager(new LinearLayoutManager(context));

            // Get the needed variables
            ArrayList<CustomAchievementData> allCustomAchievements = new ArrayList<>(AchievementsCacheHolder.Instance.CustomAchievementCache.allCustomAchievementEntries);
            // Primitive values read from the database cache at this moment, so later cache changes
            // appear only after the next call.
            long firstDate = DatabaseCacheHolder.Instance.DatabaseCache.firstSavingsDate;
            float totalPaid = DatabaseCacheHolder.Instance.DatabaseCache.aggregatedTotalPaidAmounts.sum;
            // Set the adapter
            MyCustomAchievementsRecyclerViewAdapter adapter = new MyCustomAchievementsRecyclerViewAdapter(
                    allCustomAchievements, MyCustomAchievementsRecyclerViewAdapter.getReachedDateValuesFromItems(allCustomAchievements),
                    firstDate, totalPaid, NumberFormat.getCurrencyInstance(), null, this);
            // Replacing the adapter discards the previous one along with its data.
            recyclerView.setAdapter(adapter);
        }

        // Setup fab button
        ((MainActivity)getActivity()).getFloatingActionButtonAddCustomAchievement().setOnClickListener(new View.OnClickListener()
        {
            // Launches the custom achievement editor from the tapped button's view, with no item
            // passed.
            @Override
            public void onClick(View v)
            {
                CustomAchievementActivity.launch((BaseActivity) getActivity(), v, null);
            }
        });
    }

    /**
     * This fragment is given to the adapter as its listener; this callback opens the details
     * screen for the given item, launched from the given view.
     */
    @Override
    public void onChangeCustomAchievementInteraction(View view, CustomAchievementData item)
    {
        CustomAchievementDetailsActivity.launch((BaseActivity) getActivity(), view, item);
    }

    /**
     * Static and public so it works with any Context; it shows the database read error text for a
     * long duration.
     */
    public static void showDatabaseErrorToast(final Context context)
    {
        Toast.makeText(context, context.getResources().getString(R.string.firebase_db_read_error_toast_text), Toast.LENGTH_LONG).show();
    }
}
