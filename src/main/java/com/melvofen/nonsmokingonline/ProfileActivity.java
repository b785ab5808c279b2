/*
 * Shows another user's profile, picked by the UID in the launch intent, as three tabbed pages. On
 * the first start with a signed-in user, it chains asynchronous reads: the user's Firestore
 * document, then that user's custom achievements, then their transfers. Each step starts the next
 * only on success. The results fill a ProfileDataHolder that the page fragments read through
 * getProfileDataHolder. Once the transfers are summed into it, the pager and tabs are built and
 * the requested start page is selected; a failed read offers a retry from the user document or
 * closes the screen.
 */
package com.melvofen.nonsmokingonline;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melvofen.nonsmokingonline.caching.FirebaseUpdater;
import com.melvofen.nonsmokingonline.caching.ProfileDataCacheHolder;
import com.melvofen.nonsmokingonline.data.CustomAchievementData;
import com.melvofen.nonsmokingonline.data.CustomAchievementsDbHelper;
import com.melvofen.nonsmokingonline.data.DynamicProfileData;
import com.melvofen.nonsmokingonline.data.FixedProfileData;
import com.melvofen.nonsmokingonline.data.LocaleProfileData;
import com.melvofen.nonsmokingonline.data.OnCustomAchievementDataResultListener;
import com.melvofen.nonsmokingonline.data.OnTransferDataResultListener;
import com.melvofen.nonsmokingonline.data.ProfileDataHolder;
import com.melvofen.nonsmokingonline.data.RootDbHelper;
import com.melvofen.nonsmokingonline.data.SettingsData;
import com.melvofen.nonsmokingonline.data.TransferData;
import com.melvofen.nonsmokingonline.data.TransfersDbHelper;
import com.melvofen.nonsmokingonline.data.UsersDbHelper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;

import java.util.List;

public class ProfileActivity extends AppCompatActivity {

    private static final String TAG = "ProfileActivity";

    /**
     * Index of the custom achievements page in MainPagerAdapter, usable as the start page passed
     * to launch.
     */
    public static final int FRAGMENT_INDEX_CUSTOM_ACHIEVEMENT = 2;

    /**
     * Intent extra key for the shown profile's UID; launch also uses the same string as the shared
     * element transition name.
     */
    private static final String INTENT_EXTRA_UID = "UID";

    /**
     * Filled piece by piece by the read callbacks, so pages may only rely on it after
     * startInitialFragment has run; each retry overwrites its fields again.
     */
    private ProfileDataHolder profileDataHolder;
    private String uid;

    /**
     * Guards the read chain so it starts on the first onStart only; later starts, e.g. after
     * returning from another screen, just re-enable the layout.
     */
    private boolean alreadyStarted;
    /**
     * True once the pager is built; selectItem uses it to decide whether a request for page 0 must
     * first load the data.
     */
    private boolean alreadyInitialized;

    private FirebaseAuth mAuth;

    // UI
    private CoordinatorLayout mCoordinatorLayout;
    /**
     * Both views stay null until startInitialFragment runs, which is why selectItem checks them
     * before use.
     */
    private ViewPager mViewPager;
    private TabLayout mTabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A recreated screen (e.g. turned) loads its data and builds its pages anew: restored pages
        // would be drawn from the new, still empty profileDataHolder.
        super.onCreate(null);
        Log.d(TAG, "onCreate");

        setContentView(R.layout.activity_profile);

        // Set toolbar
        Toolbar toolbar = findViewById(R.id.activity_profile_toolbar);
        setSupportActionBar(toolbar);

        alreadyStarted = false;
        alreadyInitialized = false;
        profileDataHolder = new ProfileDataHolder(); // Needed for fragments

        // Init UI
        mCoordinatorLayout = findViewById(R.id.activity_profile_coordinator);
        findViewById(R.id.activity_profile_tablayout).setVisibility(View.GONE);
        mCoordinatorLayout.setEnabled(false);
        findViewById(R.id.activity_profile_viewpager).setSaveEnabled(false); // no restored pages to hand to the new adapter

        ActionBar actionBar = getSupportActionBar(); // back button in action bar
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Init Firebase
        FirebaseUpdater.initFirestore(); // init if needed
        mAuth = FirebaseAuth.getInstance();

        //Get UID from Intent
        uid = getIntent().getStringExtra(INTENT_EXTRA_UID);
    }

    @Override
    protected void onStart() {
        // The layout is disabled in onCreate and only enabled here on later starts, or by
        // startInitialFragment once the data is shown.
        super.onStart();
        if (alreadyStarted) {
            mCoordinatorLayout.setEnabled(true);
            return;
        }
        alreadyStarted = true;

        // Firebase is set up before the signed-in user is queried, since the auth state decides
        // whether to load anything.
        FirebaseApp.initializeApp(this);
        FirebaseUser currentUser = mAuth.getCurrentUser();

        // The profile is only readable for a signed-in user; without one the screen closes at
        // once.
        if (currentUser != null) {
            Log.d(TAG, "User already logged in onStart: " + MainActivity.formatFirebaseUserString(currentUser));

            // Read user profile from database
            executeInitialDatabaseOperations(currentUser);
        } else {
            // No logged in user ... close activity now
            finish();
        }
    }

    /**
     * Called only from the transfers success callback, when every part of profileDataHolder is
     * filled, so the fragments the adapter creates find their data ready.
     */
    private void startInitialFragment(){
        // Init fragments
        Log.d(TAG, "Initialize view pager / tab layout ...");
        MainPagerAdapter pagerAdapter = new MainPagerAdapter(this, getSupportFragmentManager());
        mViewPager = findViewById(R.id.activity_profile_viewpager);
        mTabLayout = findViewById(R.id.activity_profile_tablayout);

        mViewPager.setAdapter(pagerAdapter);
        mTabLayout.setupWithViewPager(mViewPager);

        // Make view visible
        mViewPager.setVisibility(View.VISIBLE);
        mTabLayout.setVisibility(View.VISIBLE);

        // Read profile picture async
        if(ProfileDataCacheHolder.Instance.getDynamicProfileData().getImageThumbnailBlob() != null && ProfileDataCacheHolder.Instance.getDynamicProfileData().getImageThumbnailBlob().toBytes().length > 0){
            Log.d(TAG, "Read full profile picture async...");
            UsersDbHelper.getInstance().readFullProfileImageAsync();
        }

        Log.d(TAG, "Start initial fragment...");
        // Must be set before selectItem: otherwise selectItem(0) would take the not-initialized
        // branch and restart the whole read chain instead of showing page 0.
        alreadyInitialized = true;

        // Select start fragment (get fragment index from intent)
        Intent callIntent = getIntent();
        // The start page comes from the extra set by launch; without it page 0 is shown.
        if (callIntent.hasExtra("FragmentIndex"))
            selectItem(callIntent.getIntExtra("FragmentIndex", 0));
        else
            selectItem(0);

        mCoordinatorLayout.setEnabled(true);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // The home arrow acts like back, so closing goes through the same path, including the
        // reverse shared element transition.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Page 0 before initialization starts the data load, which then selects the start page itself.
     * Any other call before the views exist is ignored, and after that the pager is shown and
     * moved to the position.
     */
    public void selectItem(int position) {
        Log.d(TAG, "selectFragment: Position=" + position);

        if(position == 0 && !alreadyInitialized){
            // Not initialized yet -> read data first, which selects the start fragment afterwards
            executeInitialDatabaseOperations(mAuth.getCurrentUser());
        }else if(mViewPager != null && mTabLayout != null){
            mTabLayout.setVisibility(View.VISIBLE);
            mViewPager.setVisibility(View.VISIBLE);
            mViewPager.setCurrentItem(position);
        }
    }

    /**
     * Reads the document of the shown uid, not of the signed-in user; firebaseUser is only used
     * for the failure log.
     */
    private void executeInitialDatabaseOperations(final FirebaseUser firebaseUser){

        // initFirestore is called again here because retries from the dialogs re-enter this method
        // directly.
        final DocumentReference userDocument = RootDbHelper.getUserDocument(FirebaseUpdater.initFirestore(), uid);

        // Get UserData from Firebase (async)
        userDocument.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {

                    DocumentSnapshot documentSnapshot = task.getResult(); // data loaded asynchronously here

                    Log.d(TAG, "User DocumentSnapshot data: " + (documentSnapshot.exists() ? documentSnapshot.getData() : "-"));

                    // Each part is mapped from its own field in the document; a missing field or a
                    // missing document gives null for that part.
                    profileDataHolder.settings = documentSnapshot.get("settings", SettingsData.class);
                    profileDataHolder.fixedProfile = documentSnapshot.get("profilefixed", FixedProfileData.class);
                    profileDataHolder.dynamicProfileData = documentSnapshot.get("profiledynamic", DynamicProfileData.class);
                    profileDataHolder.localeProfile = documentSnapshot.get("profilelocale", LocaleProfileData.class);

                    // A deleted account leaves no document, and so no profile, to show
                    if (profileDataHolder.dynamicProfileData == null) {
                        CustomAchievementsFragment.showDatabaseErrorToast(ProfileActivity.this);
                        finish();
                        return;
                    }

                    // The screen title shows the profile's display name once the dynamic data is
                    // known to exist.
                    setTitle(profileDataHolder.dynamicProfileData.getDisplayName()); // Set title to username

                    // Read achievements
                    readCustomAchievements();

                } else {
                    Log.d(TAG, "Get user failed, user: " + firebaseUser.getUid(), task.getException());

                    AlertDialog.Builder alertBox = new AlertDialog.Builder(ProfileActivity.this);

                    // Not cancelable, so the user has to choose: retry re-runs the read with the
                    // current signed-in user, abort closes the screen.
                    alertBox.setTitle(R.string.firebase_db_read_error_header).setMessage(R.string.firebase_db_read_error_text).setIcon(R.drawable.baseline_person_white_24).setCancelable(false)
                            .setPositiveButton(R.string.firebase_db_write_question_try_again_button_repeat, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    executeInitialDatabaseOperations(mAuth.getCurrentUser());
                                }
                            })
                            .setNegativeButton(R.string.firebase_db_write_question_try_again_button_abort, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ProfileActivity.this.finish();
                                }
                            });
                    alertBox.create().show();
                }
            }
        });
    }

    /**
     * Second step of the chain: stores the achievements of uid and only then reads the transfers;
     * an error shows the retry dialog instead.
     */
    private void readCustomAchievements(){
        CustomAchievementsDbHelper dbHelper = CustomAchievementsDbHelper.getInstance(this);
        dbHelper.readAllEntries(uid,false, new OnCustomAchievementDataResultListener() {
            @Override
            public void onSuccess(List<CustomAchievementData> customAchievementData) {
                profileDataHolder.customAchievements = customAchievementData;
                readTransfersDataFromDatabase();
            }

            @Override
            public void onError(Exception e) {
                showErrorDialogForFetchingData();
            }
        });
    }

    /**
     * Third step: after the transfers are stored, they are summed into the holder before the pages
     * are built, so the pages see the totals.
     */
    private void readTransfersDataFromDatabase(){
        TransfersDbHelper dbHelper = TransfersDbHelper.getInstance(this);
        dbHelper.readAllEntries(uid,false, new OnTransferDataResultListener() {
            @Override
            public void onSuccess(List<TransferData> transferData) {
                profileDataHolder.transferEntries = transferData;
                fillProfileHolderWithTransferData();

                startInitialFragment();
            }

            @Override
            public void onError(Exception e) {
                showErrorDialogForFetchingData();
            }
        });
    }

    /**
     * Sums all transfers into the holder's aggregate fields. Example: entries (type 0, date 100,
     * price 5, amount 2), (type 1, date 300, price 5, amount 1), (type 2, date 200, price 4,
     * amount 1) give a total paid of 19 over 3 entries, 4 packages, a regular sum of 5 over 1
     * entry and a first savings date of 100. An empty list gives zeros throughout and a first
     * savings date of 0.
     */
    private void fillProfileHolderWithTransferData(){

        // Create sum over all data
        float totalPaidAmount = 0f;
        // -1 marks "no entry with a type of 0 or below seen"; for firstSavingsTransferDate, 0
        // marks "no savings entry seen yet".
        long lastNonSavingTransferDate = -1;
        long firstSavingsTransferDate = 0;

        float totalPackageAmount = 0f;
        float regularTotalPaidAmount  = 0f;
        int regularAmountEntries = 0;

        for(TransferData transfer : profileDataHolder.transferEntries){
            // Each entry adds price per package times package amount, whatever its type.
            totalPaidAmount += transfer.pricePerPackage * transfer.packageAmount;
            totalPackageAmount += transfer.packageAmount;

            // Only entries of type exactly 1 count toward the regular sum and its entry count,
            // while every type above 0 counts toward the earliest savings date.
            if(transfer.transferType == 1){
                regularTotalPaidAmount += transfer.pricePerPackage * transfer.packageAmount;
                regularAmountEntries++;
            }

            if(transfer.transferType > 0) {
                if(firstSavingsTransferDate == 0){
                    firstSavingsTransferDate = transfer.transferDate;
                }else{
                    firstSavingsTransferDate = Math.min(transfer.transferDate, firstSavingsTransferDate);
                }
            }else {
                // Overwritten on each such entry, so the one last in list order wins, not the
                // latest date.
                lastNonSavingTransferDate = transfer.transferDate;
            }
        }

        profileDataHolder.aggregatedTotalPaidAmounts = TransfersDbHelper.TransfersAggregatedValue.fromValue(totalPaidAmount, profileDataHolder.transferEntries.size());

        profileDataHolder.aggregatedPaidPackageAmount = totalPackageAmount;

        profileDataHolder.aggregatedRegularAmounts = TransfersDbHelper.TransfersAggregatedValue.fromValue(regularTotalPaidAmount, regularAmountEntries);

        // A non-saving entry's date, when positive, takes precedence over the earliest savings
        // date.
        profileDataHolder.firstSavingsDate = (lastNonSavingTransferDate > 0 ? lastNonSavingTransferDate : firstSavingsTransferDate);
    }

    private void showErrorDialogForFetchingData(){
        AlertDialog.Builder alertBox = new AlertDialog.Builder(this);

        // Same choice as the user document error: retry restarts from the user document, not from
        // the failed step, so every part of the holder is read again.
        alertBox.setTitle(R.string.firebase_db_read_error_header).setMessage(R.string.firebase_db_read_error_text).setIcon(R.mipmap.ic_launcher_adaptive_round).setCancelable(false)
                .setPositiveButton(R.string.firebase_db_write_question_try_again_button_repeat, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        executeInitialDatabaseOperations(mAuth.getCurrentUser());
                    }
                })
                .setNegativeButton(R.string.firebase_db_write_question_try_again_button_abort, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ProfileActivity.this.finish();
                    }
                });
        alertBox.create().show();
    }

    public String getUid(){
        return uid;
    }

    public ProfileDataHolder getProfileDataHolder(){
        return profileDataHolder;
    }

    /**
     * Opens the profile of uid at the given start page, animating uidTransitionView as a shared
     * element into the new screen.
     */
    public static void launch(AppCompatActivity fromActivity, View uidTransitionView, String uid, int startFragmentIndex){
        ActivityOptionsCompat options = ActivityOptionsCompat
                .makeSceneTransitionAnimation(fromActivity, uidTransitionView, INTENT_EXTRA_UID);

        Intent intent = new Intent(fromActivity, ProfileActivity.class);
        intent.putExtra(INTENT_EXTRA_UID, uid);
        intent.putExtra("FragmentIndex", startFragmentIndex);

        // start the new activity
        ActivityCompat.startActivity(fromActivity, intent, options.toBundle());
    }

    /**
     * Builds the three profile pages on demand and gives the tab titles.
     */
    private static class MainPagerAdapter extends FragmentStatePagerAdapter {

        private ProfileActivity profileActivity;

        /**
         * Holds each page once created, so getItem returns the same instance for a position
         * instead of making a new one.
         */
        private Fragment[] fragments;

        public MainPagerAdapter(ProfileActivity profileActivity, FragmentManager fm) {
            // Only the visible page is moved to the resumed state; the other loaded pages stay
            // started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.profileActivity = profileActivity;
            fragments = new Fragment[3];
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 to 2 map to home, board and custom achievements; anything else returns
            // null.
            if(position < fragments.length){
                if(fragments[position] == null) {
                    Fragment newFragment = null;

                    if (position == 0) {
                        newFragment = new ProfileHomeFragment();
                    } else if (position == 1) {
                        newFragment = new ProfileBoardFragment();
                    } else if (position == 2) {
                        newFragment = new ProfileCustomAchievementsFragment();
                    }
                    fragments[position] = newFragment;
                }
                return fragments[position];
            }
            return null;
        }

        @Override
        public int getCount() {
            // Always three pages, matching the size of the fragments array.
            return fragments.length;
        }

        @Override
        public CharSequence getPageTitle(int position){
            switch (position) {
                case 0:
                    return profileActivity.getResources().getString(R.string.title_profile_home);
                case 1:
                    return profileActivity.getResources().getString(R.string.title_profile_board);
                case 2:
                    return profileActivity.getResources().getString(R.string.title_profile_custom_achievements);
            }
            // Positions without a page get an empty title.
            return "";
        }
    }
}
