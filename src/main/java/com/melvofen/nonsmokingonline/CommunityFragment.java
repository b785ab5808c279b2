/*
 * Shows a list of community user entries, filtered by a spinner choice that persists in the
 * default shared preferences under CommunityFilter. Both onCreateView and onResume first ask
 * FirebaseUpdater to refresh the signed-in user and the cache. Only after that succeeds does
 * onCreateView set up the spinner and list, and does onResume load the entries for the stored
 * filter. A missing user or a data error shows a database-error toast and closes the hosting
 * activity, and tapping an entry opens that user's profile.
 */
package com.melvofen.nonsmokingonline;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvofen.nonsmokingonline.caching.FirebaseUpdater;
import com.melvofen.nonsmokingonline.caching.OnFirebaseUpdateListener;
import com.melvofen.nonsmokingonline.controls.CommunitySpinnerAdapter;
import com.melvofen.nonsmokingonline.data.OnUserDataResultListener;
import com.melvofen.nonsmokingonline.data.UserData;
import com.melvofen.nonsmokingonline.data.UsersDbHelper;
import com.melvofen.nonsmokingonline.util.LocaleHelper;
import com.google.firebase.auth.FirebaseUser;

import java.util.List;

public class CommunityFragment extends Fragment implements IMenuFragment, OnCommunityItemListInteractionListener
{
    private static final String TAG = "CommFragment";

    private static final String PREFERENCE_COMMUNITY_FILTER = "CommunityFilter";

    /**
     * Set only in initRecyclerView, while updateView writes results into it, so the list must be
     * set up before any update's results arrive.
     */
    private MyCommunityRecyclerViewAdapter adapter;

    public CommunityFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate, enter");

        FirebaseUpdater.initFirestore();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.d(TAG, "onResume, enter");

        // Make sure the user and the cache are up to date before loading the community data

        FirebaseUpdater.updateFirebaseUserAndCache(getActivity(), false, new OnFirebaseUpdateListener()
        {
            @Override
            public void onFirebaseUpdateSuccessful(FirebaseUser firebaseUser)
            {
                if (getActivity() == null) return; // the user has left the screen meanwhile
                int selection = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(PREFERENCE_COMMUNITY_FILTER, 0);
                updateView(selection);
            }

            @Override
            public void onFirebaseNoUserSignedIn()
            {
                if (getActivity() == null) return; // the user has left the screen meanwhile
                CustomAchievementsFragment.showDatabaseErrorToast(getActivity());
                // A missing user closes the whole hosting activity, not only this fragment.
                getActivity().finish();
            }

            @Override
            public void onFirebaseDataError(Exception e)
            {
                if (getActivity() == null) return; // the user has left the screen meanwhile
                CustomAchievementsFragment.showDatabaseErrorToast(getActivity());
                getActivity().finish();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreateView, enter");

        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_community, container, false);

        // Make sure the user and the cache are up to date before initializing the views

        FirebaseUpdater.updateFirebaseUserAndCache(getActivity(), false, new OnFirebaseUpdateListener()
        {
            @Override
            public void onFirebaseUpdateSuccessful(FirebaseUser firebaseUser)
            {
                if (getActivity() == null) return; // the user has left the screen meanwhile
                Log.d(TAG, "onCreateView, onFirebaseUpdateSuccessful");

                initSpinner(rootView);
                initRecyclerView(rootView);
            }

            @Override
            public void onFirebaseNoUserSignedIn()
            {
                if (getActivity() == null) return; // the user has left the screen meanwhile
                CustomAchievementsFragment.showDatabaseErrorToast(getActivity());
                getActivity().finish();
            }

            @Override
            public void onFirebaseDataError(Exception e)
            {
                if (getActivity() == null) return; // the user has left the screen meanwhile
                CustomAchievementsFragment.showDatabaseErrorToast(getActivity());
                getActivity().finish();
            }
        });

        return rootView;
    }

    private void initSpinner(View rootView)
    {
        Spinner spinner = rootView.findViewById(R.id.community_spinner);

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int selection = sharedPref.getInt(PREFERENCE_COMMUNITY_FILTER, 0);

        CommunitySpinnerAdapter communitySpinnerAdapter = new CommunitySpinnerAdapter(getActivity());
        spinner.setAdapter(communitySpinnerAdapter);
        // Position 0 is the default when no filter has been stored yet.
        spinner.setSelection(selection);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Compares with the stored preference rather than a field, so reselecting the
                // saved filter never triggers a reload.
                if (position == sharedPref.getInt(PREFERENCE_COMMUNITY_FILTER, 0))
                {
                    // Nothing changed, item was probably selected by initialization
                    return;
                }

                // Write back filter selection into settings
                SharedPreferences.Editor sharedPrefEdit = sharedPref.edit();
                sharedPrefEdit.putInt(PREFERENCE_COMMUNITY_FILTER, position);
                // commit() writes synchronously, so the new filter is already stored when the
                // reload starts and when a later onResume reads it.
                sharedPrefEdit.commit();

                refreshCommunityItems(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
    }

    private void refreshCommunityItems(int selection)
    {
        updateView(selection);
    }

    private void initRecyclerView(View rootView)
    {
        final Context context = rootView.getContext();
        RecyclerView recyclerView = rootView.findViewById(R.id.community_recycler_view);

        adapter = new MyCommunityRecyclerViewAdapter(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        recyclerView.setAdapter(adapter);

    }

    private void updateView(int selection)
    {
        Log.d(TAG, "updateView, enter");

        // The spinner position is passed unchanged as the filter, so the item order in
        // CommunitySpinnerAdapter has to match the filter values readAllUserData expects.
        UsersDbHelper.getInstance().readAllUserData(selection, LocaleHelper.getLocaleWrapper(getActivity()), new OnUserDataResultListener()
        {
            @Override
            public void onSuccess(List<UserData> entries)
            {
                Log.d(TAG, "updateView, onSuccess, entriesCount=" + entries.size());

                adapter.setAdapterData(entries);
                // notifyDataSetChanged redraws every row after the new list is set.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Exception e)
            {
                Log.w(TAG, "updateView, onError", e);
                // The warning is logged even after the screen is gone; only the toast needs the
                // activity.
                if (getActivity() == null) return; // the user has left the screen meanwhile

                // Finished with nothing to show
                CustomAchievementsFragment.showDatabaseErrorToast(getActivity());
            }
        });
    }

    @Override
    public void onListFragmentInteraction(View transitionView, UserData userData)
    {
        // The cast requires the hosting activity to be a BaseActivity, or it throws
        // ClassCastException. The clicked row's view goes along as the transition source together
        // with the user's id.
        ProfileActivity.launch((BaseActivity)getActivity(), transitionView, userData.getUserId(), 0);
    }

    @Override
    public int getFragmentTitleId()
    {
        return R.string.title_community;
    }
}
