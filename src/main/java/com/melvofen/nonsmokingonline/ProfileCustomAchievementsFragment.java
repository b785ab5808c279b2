package com.melvofen.nonsmokingonline;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvofen.nonsmokingonline.caching.FirebaseUpdater;
import com.melvofen.nonsmokingonline.caching.OnFirebaseUpdateListener;
import com.melvofen.nonsmokingonline.data.CustomAchievementData;
import com.melvofen.nonsmokingonline.data.CustomAchievementsDbHelper;
import com.melvofen.nonsmokingonline.data.OnCustomAchievementDataResultListener;
import com.melvofen.nonsmokingonline.data.ProfileDataHolder;
import com.melvofen.nonsmokingonline.data.TransferData;
import com.google.firebase.auth.FirebaseUser;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

/**
 * A fragment showing the custom achievements of the user with the passed UID. Each entry is shown as a separate list item
 * which is accessed via a separate {@link CustomAchievementData} class, together with the date it was reached.
 *
 */
public class ProfileCustomAchievementsFragment extends TabFragment {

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
        View view = inflater.inflate(R.layout.fragment_custom_achievements_itemlist, container, false);

        // The view is returned at once; the list is filled after the asynchronous user and cache
        // update succeeds.
        FirebaseUpdater.updateFirebaseUserAndCache(getActivity(), false, new OnFirebaseUpdateListener() {
            @Override
            public void onFirebaseUpdateSuccessful(FirebaseUser firebaseUser) {
                if (getActivity() == null) return; // the user has left the screen meanwhile
                updateView(view);
            }
            @Override
            public void onFirebaseNoUserSignedIn() {
                if (getActivity() == null) return; // the user has left the screen meanwhile
                CustomAchievementsFragment.showDatabaseErrorToast(getActivity());
                getActivity().finish();
            }
            @Override
            public void onFirebaseDataError(Exception ex) {
                if (getActivity() == null) return; // the user has left the screen meanwhile
                CustomAchievementsFragment.showDatabaseErrorToast(getActivity());
                getActivity().finish();
            }
        });
        return view;
    }

    @Override
    protected void updateOnTabSelected() {
        View view = getView();
        if(view == null || getActivity() == null) {
            return;
        }

        updateView(view);
    }

    private void updateView(View view) {
        // Entries are only bound when the inflated root view is itself the RecyclerView.
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            recyclerView.setLayoutManager(new LinearLayoutManager(context));

            // The cast requires a ProfileActivity host; the achievements and profile data are read
            // for its UID.
            ProfileActivity activity = (ProfileActivity) getActivity();
            CustomAchievementsDbHelper.getInstance(activity).readAllEntries(activity.getUid(), false,
                    new OnCustomAchievementDataResultListener() {
                @Override
                public void onSuccess(List<CustomAchievementData> achievementList) {
                    ProfileDataHolder profileDataHolder = activity.getProfileDataHolder();

                    long firstSavingsTimestamp = profileDataHolder.firstSavingsDate;
                    float totalSavings = profileDataHolder.aggregatedTotalPaidAmounts.sum;

                    NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance();
                    // Currency.getInstance throws IllegalArgumentException for a code that is not
                    // a valid ISO 4217 currency code.
                    Currency currency = Currency.getInstance(profileDataHolder.localeProfile.getCurrencyCode());
                    currencyFormatter.setCurrency(currency);

                    //calculate the according reach date for each achievement
                    List<Long> achievementReachedTimestamps = new ArrayList<>();
                    for (CustomAchievementData achievement : achievementList) {
                        // A value of -1 means the achievement amount is never reached by the
                        // summed transfers.
                        long reachedTimestamp = getReachedDateFromProfileData(profileDataHolder, achievement);
                        achievementReachedTimestamps.add(reachedTimestamp);
                    }
                    MyCustomAchievementsRecyclerViewAdapter adapter = new MyCustomAchievementsRecyclerViewAdapter(achievementList, achievementReachedTimestamps, firstSavingsTimestamp, totalSavings, currencyFormatter, null, null);
                    recyclerView.setAdapter(adapter);
                }
                @Override
                public void onError(Exception e) {
                    if (getActivity() == null) return; // the user has left the screen meanwhile
                    showDatabaseErrorToast(getActivity());
                }
            });
        }
    }

    /**
     * Returns the reach date, or -1 when the list is empty or its summed values stay below the
     * achievement amount. Each entry is worth packageAmount * pricePerPackage. The walk starts at
     * the last index, and the "next" entry is index i - 1. Only entries with transferType 0, a
     * positive date and i > 0 are interpolated with the amount still missing: entry date 1000,
     * next date 2000, achievement 30, earlier entries worth 10 and entry worth 40 give
     * 1000 + 1000 * (30 - 10) / 40 = 1500.
     */
    public static long getReachedDateFromProfileData(ProfileDataHolder profileDataHolder, CustomAchievementData achievementData) {
        //go from end of list to start and sum up the entry amounts until the achievement amount is reached
        float currentReachedAmount = 0;
        long reachedTimestamp = -1;

        for (int i = profileDataHolder.transferEntries.size() - 1; i >= 0; i--) {
            TransferData entry = profileDataHolder.transferEntries.get(i);

            // Entries that do not reach the amount only add their value, and the walk moves on.
            if (!(entry.packageAmount * entry.pricePerPackage + currentReachedAmount >= achievementData.amount)) {
                currentReachedAmount += entry.packageAmount * entry.pricePerPackage;
                continue;
            }

            if (entry.transferType == 0 && entry.transferDate > 0 && i > 0) {
                TransferData nextEntry = profileDataHolder.transferEntries.get(i - 1);
                //interpolate between this entry's and the next entry's transfer date
                reachedTimestamp = entry.transferDate + (long) ((nextEntry.transferDate - entry.transferDate) * (achievementData.amount - currentReachedAmount) / (entry.packageAmount * entry.pricePerPackage));
            } else {
                //return this entry's transferDate
                reachedTimestamp = entry.transferDate;
            }
            break;
        }
        return reachedTimestamp;
    }

    /**
     * The context must be non-null, since its resources supply the message text.
     */
    public static void showDatabaseErrorToast(Context context) {
        //show toast with the database read error message
        Toast toast = Toast.makeText(context, context.getResources().getString(R.string.firebase_db_read_error_toast_text), Toast.LENGTH_LONG);
        toast.show();
    }
}
