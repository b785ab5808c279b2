/*
 * Lists the cache's evaluated achievements in a RecyclerView. The list is built once
 * FirebaseUpdater finishes refreshing the cache after the view is created, and is rebuilt each
 * time the tab is selected. Tapping an item opens AchievementDetailsActivity with the tapped view
 * as the shared element; either refresh failure shows an error toast and closes the host activity.
 */
package com.melvofen.nonsmokingonline;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvofen.nonsmokingonline.achievements.AchievementBase;
import com.melvofen.nonsmokingonline.caching.AchievementsCacheHolder;
import com.melvofen.nonsmokingonline.caching.FirebaseUpdater;
import com.melvofen.nonsmokingonline.caching.OnFirebaseUpdateListener;
import com.google.firebase.auth.FirebaseUser;

import java.util.List;

/**
 * A fragment representing a list of Items.
 */
public class AchievementItemsFragment extends TabFragment implements OnAchievementItemListInteractionListener {

    public AchievementItemsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_achievements_itemlist, container, false);

        // The refresh is asynchronous: the view is returned at once and stays empty until the
        // success callback fills it.
        FirebaseUpdater.updateFirebaseUserAndCache(getActivity(), false, new OnFirebaseUpdateListener() {
            @Override
            public void onFirebaseUpdateSuccessful(FirebaseUser firebaseUser) {
                //Firebase successfully updated the cache
                updateView(view);
            }

            @Override
            public void onFirebaseNoUserSignedIn() {
                //This should never happen - user is already signed in.
                if (getActivity() == null)
                    return;
                CustomAchievementsFragment.showDatabaseErrorToast(getActivity());
                getActivity().finish();
            }

            @Override
            public void onFirebaseDataError(Exception e) {
                //Uh oh! Lost connection to the database when trying to update it
                //just close the activity and warn the user...
                if (getActivity() == null)
                    return;
                CustomAchievementsFragment.showDatabaseErrorToast(getActivity());
                getActivity().finish();
            }
        });
        return view;
    }

    @Override
    protected void updateOnTabSelected() {
        // getView is null before onCreateView or after the view is destroyed, so tab selection
        // then does nothing.
        final View view = getView();
        if (view != null && this.getActivity() != null) {
            updateView(view);
        }
    }

    private void updateView(View view) {
        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            // Each call installs a fresh layout manager and adapter, replacing the previous list
            // with the current cache contents.
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            // Uses getEvaluated here, while the details screen looks items up in getAll.
            List<AchievementBase> achievementsList = AchievementsCacheHolder.Instance.Container.getEvaluated();
            recyclerView.setAdapter(new MyAchievementsRecyclerViewAdapter(achievementsList,
                    this));
        }
    }

    @Override
    public void onListFragmentInteraction(View transitionView, AchievementBase item) {
        Log.d("AchItemsFragment", "Showing Achievement Details for: " + item.getTitleStringId());
        // The cast requires a BaseActivity host even though launch accepts any Activity.
        AchievementDetailsActivity.launch((BaseActivity)getActivity(), transitionView, item);
    }
}
