/*
 * Runs the app's main screen: it signs the user in through FirebaseUI, then walks a chain of
 * asynchronous Firestore reads (user document, custom achievements, donations, transfers, board
 * messages, board users, app-start processing), each step moving the loading bar forward. Only
 * when the chain ends does startInitialFragment build the drawer, the tab ViewPager and the first
 * screen, and only then can tab screens be shown. Screens are addressed by index: 0 to 5 are tabs
 * held by the pager adapter, 6 to 15 are fragments swapped into the content frame. A hand-kept
 * integer stack records visited indices so the back button can return through them. Static helpers
 * show a feedback dialog and push shared-preference reminder timestamps forward.
 */
package com.melvofen.nonsmokingonline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.emoji.bundled.BundledEmojiCompatConfig;
import androidx.emoji.text.EmojiCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.melvofen.nonsmokingonline.caching.CacheUpdater;
import com.melvofen.nonsmokingonline.caching.FirebaseUpdater;
import com.melvofen.nonsmokingonline.caching.OnCacheUpdateListener;
import com.melvofen.nonsmokingonline.caching.ProfileDataCacheHolder;
import com.melvofen.nonsmokingonline.caching.ProfileDataStartupHelper;
import com.melvofen.nonsmokingonline.data.BoardMessagesDbHelper;
import com.melvofen.nonsmokingonline.data.CustomAchievementData;
import com.melvofen.nonsmokingonline.data.CustomAchievementsDbHelper;
import com.melvofen.nonsmokingonline.data.DonationData;
import com.melvofen.nonsmokingonline.data.DonationDataDbHelper;
import com.melvofen.nonsmokingonline.data.OnCustomAchievementDataResultListener;
import com.melvofen.nonsmokingonline.data.OnDonationDataResultListener;
import com.melvofen.nonsmokingonline.data.OnInsertRegularEntriesResultListener;
import com.melvofen.nonsmokingonline.data.OnProfileMessageDataResultListener;
import com.melvofen.nonsmokingonline.data.OnTransferDataResultListener;
import com.melvofen.nonsmokingonline.data.OnUserDataResultListener;
import com.melvofen.nonsmokingonline.data.ProfileMessageData;
import com.melvofen.nonsmokingonline.data.RootDbHelper;
import com.melvofen.nonsmokingonline.data.SettingsData;
import com.melvofen.nonsmokingonline.data.TransferData;
import com.melvofen.nonsmokingonline.data.TransfersDbHelper;
import com.melvofen.nonsmokingonline.data.UserData;
import com.melvofen.nonsmokingonline.data.UsersDbHelper;
import com.melvofen.nonsmokingonline.util.LocaleHelper;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Arrays;
import java.util.List;
import java.util.Stack;

/**
 * Main screen activity; it registers itself as a cache listener in onCreate and unregisters in
 * onDestroy, so background cache refreshes reach onCacheUpdated for exactly that span.
 */
public class MainActivity extends BaseActivity implements OnCacheUpdateListener {

    /**
     * Extra key checked on the launching intent after a successful sign-in; when present, profile
     * deletion for that email is attempted instead of the normal startup chain.
     */
    public static final String INTENT_EXTRA_EMAIL_TO_DELETE = "EmailToDelete";
    /**
     * Extra key carrying a screen index; read from the launching intent in startInitialFragment
     * and from result data of other activities in onActivityResult.
     */
    public static final String INTENT_EXTRA_FRAGMENT_INDEX = "FragmentIndex";
    public static final String INTENT_ACTION_FROM_WIDGET = "widget";
    public static final String INTENT_ACTION_FROM_BOARD_NOTIFICATION = "BoardNotif";
    public static final String INTENT_ACTION_FROM_ACHIEVEMENT_NOTIFICATION = "AchNotif";

    /**
     * Indices 0 to 5 are the ViewPager tabs and must stay below TAB_FRAGMENTS_COUNT; the drawer
     * lookup maps a selected title to its position in the drawer_overview string array, so that
     * array must list screens in this same order.
     */
    public static final int FRAGMENT_INDEX_SUMMARY = 0;
    public static final int FRAGMENT_INDEX_BOARD = 1;
    public static final int FRAGMENT_INDEX_ACHIEVEMENTS = 2;
    public static final int FRAGMENT_INDEX_CUSTOMACHIEVEMENTS = 3;
    public static final int FRAGMENT_INDEX_CHARTS = 4;
    public static final int FRAGMENT_INDEX_TRANSFERS = 5;
    /**
     * Indices from 6 upward are shown in the content frame; selectFragment checks drawer item
     * position - 6 + 1, so profile (6) highlights item 1 and privacy policy (15) item 10.
     */
    public static final int FRAGMENT_INDEX_PROFILE = 6;
    public static final int FRAGMENT_INDEX_COMMUNITY = 7;
    public static final int FRAGMENT_INDEX_DB_MANAGEMENT = 8;
    public static final int FRAGMENT_INDEX_SETTINGS = 9;
    public static final int FRAGMENT_INDEX_DONATE= 10;
    public static final int FRAGMENT_INDEX_WIDGETS = 11;
    public static final int FRAGMENT_INDEX_HELP = 12;
    public static final int FRAGMENT_INDEX_ABOUT = 13;
    public static final int FRAGMENT_INDEX_TERMS_AND_CONDITIONS = 14;
    public static final int FRAGMENT_INDEX_PRIVACY_POLICY = 15;

    /**
     * Sets both the pager adapter's array size and the threshold in selectFragment that separates
     * tab screens from content-frame screens.
     */
    public static final int TAB_FRAGMENTS_COUNT = 6;

    /**
     * Startup steps for the loading bar. setLoadingProgress subtracts PROGRESS_MIN and the bar's
     * max is 11 - 3 = 8, so steps 1 to 3 all show 0, the fetched user document (4) shows 1, custom
     * achievements (5) shows 2 and fragment init (11) fills the bar at 8.
     */
    private static final int PROGRESS_MIN = 3;
    private static final int PROGRESS_START = 1;
    private static final int PROGRESS_USER_LOGIN_REQUEST = 2;
    private static final int PROGRESS_USER_LOGGED_IN = 3;
    private static final int PROGRESS_USER_DOCUMENT_FETCHED = 4;
    private static final int PROGRESS_READ_CUSTOM_ACHIEVEMENTS = 5;
    private static final int PROGRESS_READ_DONATIONS = 6;
    private static final int PROGRESS_READ_TRANSFERS = 7;
    private static final int PROGRESS_READ_BOARD_MESSAGES = 8;
    private static final int PROGRESS_READ_BOARD_USERS = 9;
    private static final int PROGRESS_PROCESS_APP_START = 10;
    private static final int PROGRESS_INIT_FRAGMENT = 11;
    private static final int PROGRESS_MAX = PROGRESS_INIT_FRAGMENT;

    /**
     * Request code that lets onActivityResult tell the sign-in result apart from other activity
     * results.
     */
    private static final int RC_SIGN_IN = 8200;

    private static final String TAG = "MainActivity";

    /**
     * Set by the first onStart so the startup work runs once per activity instance.
     */
    private boolean alreadyStarted;
    /**
     * Set in startInitialFragment; while false, a request for the summary screen restarts the
     * database chain instead of showing a tab.
     */
    private boolean alreadyInitialized;
    private FirebaseAuth mAuth;

    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private NavigationView mDrawerList;
    private String[] mDrawerTitles;
    private CharSequence mTitle;
    private CharSequence mDrawerTitle;
    private FrameLayout mContentFrame;

    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private FloatingActionButton mFloatingActionButton;
    private FloatingActionButton mFloatingActionButtonAddCustomAchievement;
    private FloatingActionButton mFloatingActionButtonAddTransaction;
    private TextView mFloatingButtonDescription;
    private ProgressBar mMainProgress;
    private CoordinatorLayout mCoordinatorLayout;

    /**
     * Indices of previously shown screens, top being the most recent one before the current
     * screen.
     */
    private Stack<Integer> backFragmentStack = new Stack<>();
    /**
     * Index of the screen now shown; -1 means none, and -1 is never pushed onto the stack.
     */
    private int backFragmentCurrent = -1;
    /**
     * When false, saveFragmentPositionToBackStack records nothing; cleared during back navigation
     * and during programmatic tab changes so a screen is not pushed twice.
     */
    private boolean backFragmentSaveEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        alreadyStarted = false;
        alreadyInitialized = false;

        Intent intent = getIntent();

        // Both titles start as the activity title; the drawer toggle shows mDrawerTitle while open
        // and mTitle when closed, and setTitle keeps mTitle current.
        mTitle = mDrawerTitle = getTitle();
        // Used to turn a selected drawer item's title back into a screen index by its position in
        // the array.
        mDrawerTitles = getResources().getStringArray(R.array.drawer_overview);
        mCoordinatorLayout = findViewById(R.id.coordinator);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerList = findViewById(R.id.left_drawer);
        mContentFrame = findViewById(R.id.content_frame);
        mFloatingActionButtonAddCustomAchievement = findViewById(R.id.main_floating_add_customachievement);
        mFloatingActionButtonAddTransaction = findViewById(R.id.main_floating_add_transaction);
        mFloatingActionButton = findViewById(R.id.main_floating_plusone);
        mFloatingButtonDescription = findViewById(R.id.main_floating_description);
        mMainProgress = findViewById(R.id.main_progress_loading);
        // With max 8, the loading steps 3 to 11 span the whole bar once setLoadingProgress shifts
        // them down by 3.
        mMainProgress.setMax(PROGRESS_MAX - PROGRESS_MIN);
        // Tabs stay hidden and the layout disabled until startInitialFragment shows them and
        // re-enables it.
        findViewById(R.id.tablayout).setVisibility(View.GONE);
        mCoordinatorLayout.setEnabled(false);

        setTintOfProgressBar();

        // The accent tint on the two add buttons is applied only where MainFragment reports
        // animation support.
        if (MainFragment.isAnimationSupported()) {
            mFloatingActionButtonAddCustomAchievement.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorAccent)));
            mFloatingActionButtonAddTransaction.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorAccent)));
        }

        // Firebase is initialised before the auth instance is fetched here and before onStart
        // reads the current user from it.
        FirebaseApp.initializeApp(this);
        FirebaseUpdater.initFirestore();
        mAuth = FirebaseAuth.getInstance();

        // Registered for the whole activity lifetime; the matching unregister is in onDestroy.
        CacheUpdater.registerCacheUpdateListener(this);

        // Logs every extra of the launching intent with its value and runtime class, to trace how
        // the activity was opened.
        if(intent.getExtras() == null || intent.getExtras().size() == 0) {
            Log.d(TAG, "Intent: no extras");
        }
        else {
            for(String key : intent.getExtras().keySet()) {
                Object value = intent.getExtras().get(key);
                Log.d(TAG, "Intent, Extra [" + key + "]: " + value.toString() + " / " + value.getClass().getName());
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart, alreadyStarted=" + alreadyStarted);

        // onStart runs again after returning from another activity. Startup work runs only once
        // per activity instance; later calls just hide the progress bar and re-enable the layout,
        // once the startup data is loaded.
        if (alreadyStarted) {
            // Returning from another activity: the progress bar is removed and the layout enabled
            // only if startup already finished; while the chain is still running, nothing changes.
            if (alreadyInitialized) {
                mMainProgress.setVisibility(View.GONE);
                mCoordinatorLayout.setEnabled(true);
            }
            return;
        }

        alreadyStarted = true;

        mMainProgress.setVisibility(View.VISIBLE);
        setLoadingProgress(PROGRESS_START);

        // A user kept from an earlier session skips the sign-in screen and goes straight to data
        // loading.
        FirebaseUser currentUser = mAuth.getCurrentUser();

        if (currentUser != null) {
            Log.d(TAG, "User already logged in onStart: " + formatFirebaseUserString(currentUser));
            setLoadingProgress(PROGRESS_USER_LOGGED_IN);

            // Operations necessary for initializing and starting the application.
            if (FirebaseUpdater.isAllDataLoaded()) {
                // When FirebaseUpdater reports all data already loaded, the read chain is skipped
                // and the UI is built at once; otherwise the chain starts with the user document.
                startInitialFragment();
            } else {
                executeInitialDatabaseOperations(currentUser);
            }
        } else {
            // No signed-in user: the sign-in screen is launched and startup resumes in
            // onActivityResult.
            requestLoginActivity();
        }
    }

    private void setTintOfProgressBar() {
        // The green progress tint is only applied where MainFragment reports animation support.
        if (MainFragment.isAnimationSupported()) {
            mMainProgress.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorIndicatorGreen)));
        }
    }

    private void setLoadingProgress(int progress) {
        // Shifts the step down so the bar starts empty at the logged-in step; step 2 gives max(0,
        // -1) = 0 and step 7 gives 4 of 8.
        progress = Math.max(0, progress - PROGRESS_MIN);

        // The animated setProgress overload exists only from API 24; older devices jump to the
        // value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mMainProgress.setProgress(progress, true);
        } else {
            mMainProgress.setProgress(progress);
        }
    }

    private void fadeOutProgressBar() {
        // Fades the bar from opaque to transparent over one second; fill-after keeps the faded
        // state once the animation ends.
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(1000);
        fadeOut.setFillAfter(true);
        fadeOut.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Alpha is also set on the view itself, so the bar stays invisible even after the
                // finished animation is cleared; later onStart calls then hide it with GONE.
                mMainProgress.setAlpha(0f);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationStart(Animation animation) {}
        });

        mMainProgress.startAnimation(fadeOut);
    }

    private void requestLoginActivity() {
        // Step 2 still maps to 0, so the bar stays empty while the sign-in screen is up.
        setLoadingProgress(PROGRESS_USER_LOGIN_REQUEST);

        // Offers email and Google sign-in only.
        List<AuthUI.IdpConfig> providers = Arrays.asList(
                new AuthUI.IdpConfig.EmailBuilder().build(),
                new AuthUI.IdpConfig.GoogleBuilder().build());

        String urlPrivacyPolicy;
        // Check language of the device. If it is not German, show English.
        if(LocaleHelper.getLocaleWrapper(this).getLanguage().equals("de"))
            urlPrivacyPolicy = "http://policies.example/privacy_policy_de.html";
        else
            urlPrivacyPolicy = "http://policies.example/privacy_policy.html";

        // Create and launch sign-in intent
        startActivityForResult(AuthUI.getInstance().createSignInIntentBuilder()
                        .setAvailableProviders(providers)
                        .setTosAndPrivacyPolicyUrls("https://www.websitepolicies.com/policies/view/POLICY_ID", urlPrivacyPolicy)
                        .setTheme(R.style.FirebaseTheme)
                        .build(),
                RC_SIGN_IN);
    }

    /**
     * Format a full Firebase user to string.
     */
    public static String formatFirebaseUserString(FirebaseUser currentUser) {
        // Used only for log lines; a missing display name or email is printed as "null" by string
        // concatenation, and the photo URL is reduced to whether one exists.
        return "UID=" + currentUser.getUid() + ", " +
                "DisplayName=" + currentUser.getDisplayName() + ", " +
                "Email=" + currentUser.getEmail() + ", " +
                "EmailVerified=" + currentUser.isEmailVerified() + ", " +
                "PhotoUrlAvailable=" + (currentUser.getPhotoUrl() != null);
    }

    /**
     * Start the initial fragment.
     */
    private void startInitialFragment() {
        // The same final step is set again at the end, right before the bar fades out.
        setLoadingProgress(PROGRESS_INIT_FRAGMENT);

        Log.d(TAG, "Initialize drawer / view pager / tab layout / menu ...");

        // Must run before syncState, because initializeDrawer creates mDrawerToggle.
        initializeDrawer();

        mDrawerToggle.syncState();

        // A new adapter starts with an empty fragment cache, so tab fragments are created lazily
        // from here on.
        MainPagerAdapter mPagerAdapter = new MainPagerAdapter(this, getSupportFragmentManager());

        mViewPager = findViewById(R.id.viewpager);
        mTabLayout = findViewById(R.id.tablayout);

        mViewPager.setAdapter(mPagerAdapter);
        // setupWithViewPager builds the tabs from the adapter's page titles and keeps tabs and
        // pages in step.
        mTabLayout.setupWithViewPager(mViewPager);
        mViewPager.setVisibility(View.VISIBLE);
        mTabLayout.setVisibility(View.VISIBLE);
        // Rebuilds the options menu; onCreateOptionsMenu inflates the main menu only now that
        // mViewPager is set.
        invalidateOptionsMenu();

        Log.d(TAG, "Fetch initial data (full profile picture)" +
                " and register snapshot listener for board messages");

        // Start async read of full profile picture if a thumbnail exists.
        if(ProfileDataCacheHolder.Instance.getDynamicProfileData().getImageThumbnailBlob() != null &&
                ProfileDataCacheHolder.Instance.getDynamicProfileData().getImageThumbnailBlob().toBytes().length > 0) {
            Log.d(TAG, "Read full profile picture async...");
            UsersDbHelper.getInstance().readFullProfileImageAsync();
        }

        // getItem creates the board fragment if needed and caches it in the adapter, so the
        // listener is registered on the same instance the pager later shows, keyed by the
        // signed-in user's uid.
        ProfileBoardFragment profileBoardFragment = (ProfileBoardFragment) mPagerAdapter.getItem(FRAGMENT_INDEX_BOARD);
        profileBoardFragment.registerMessagesChangedListener(RootDbHelper.getCurrentUser().getUid());

        Log.d(TAG, "Start initial fragment...");

        // Must be set before selectItem below, otherwise selectFragment would restart the database
        // chain for the summary screen.
        alreadyInitialized = true;

        // Every tab change records the tab on the back stack and shows only the floating button
        // for that tab: summary shows plus-one (when settings are complete) with its description,
        // custom achievements the add button, transfers the add-transaction button, and any other
        // tab hides them all.
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                saveFragmentPositionToBackStack(tab.getPosition());
                if(tab.getPosition() == FRAGMENT_INDEX_SUMMARY) {
                    mFloatingActionButtonAddCustomAchievement.setVisibility(View.GONE);
                    mFloatingActionButtonAddTransaction.setVisibility(View.GONE);
                    mFloatingActionButton.setVisibility(evaluatePlusOneButtonVisibility());
                    mFloatingButtonDescription.setVisibility(View.VISIBLE);
                }
                else if(tab.getPosition() == FRAGMENT_INDEX_CUSTOMACHIEVEMENTS) {
                    mFloatingActionButton.setVisibility(View.GONE);
                    mFloatingActionButtonAddCustomAchievement.setVisibility(View.VISIBLE);
                    mFloatingActionButtonAddTransaction.setVisibility(View.GONE);
                    mFloatingButtonDescription.setVisibility(View.GONE);
                }
                else if(tab.getPosition() == FRAGMENT_INDEX_TRANSFERS) {
                    mFloatingActionButton.setVisibility(View.GONE);
                    mFloatingActionButtonAddTransaction.setVisibility(View.VISIBLE);
                    mFloatingActionButtonAddCustomAchievement.setVisibility(View.GONE);
                    mFloatingButtonDescription.setVisibility(View.GONE);
                }
                else {
                    mFloatingActionButtonAddCustomAchievement.setVisibility(View.GONE);
                    mFloatingActionButtonAddTransaction.setVisibility(View.GONE);
                    mFloatingActionButton.setVisibility(View.GONE);
                    mFloatingButtonDescription.setVisibility(View.GONE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Clears the three buttons as a tab is left; onTabSelected then shows the one that
                // fits the new tab.
                mFloatingActionButtonAddCustomAchievement.setVisibility(View.GONE);
                mFloatingActionButtonAddTransaction.setVisibility(View.GONE);
                mFloatingActionButton.setVisibility(View.GONE);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Starts a fresh history; with current at -1 the first selection pushes nothing.
        backFragmentStack.clear();
        backFragmentCurrent = -1;

        Intent intent = getIntent();
        // An index in the launching intent picks the first screen; without it the summary tab
        // opens.
        if(intent.hasExtra(INTENT_EXTRA_FRAGMENT_INDEX)) {
            // Initialize application with the fragment to show.
            selectItem(intent.getIntExtra(INTENT_EXTRA_FRAGMENT_INDEX, FRAGMENT_INDEX_SUMMARY));
        } else {
            // Start with summary tab.
            selectItem(FRAGMENT_INDEX_SUMMARY);
        }

        // Fills the bar, fades it out and enables the layout, ending the startup sequence.
        setLoadingProgress(PROGRESS_INIT_FRAGMENT);
        fadeOutProgressBar();
        mCoordinatorLayout.setEnabled(true);
    }

    private void initializeDrawer() {
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        mDrawerList.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                // Marks the item and closes the drawer before switching screens.
                menuItem.setChecked(true);
                mDrawerLayout.closeDrawers();

                // The home entry is matched by id rather than title and always opens the summary
                // tab.
                if (menuItem.getItemId() == R.id.navigation_item_home) {
                    selectItem(FRAGMENT_INDEX_SUMMARY);
                    return true;
                }

                // Lookup index of selected item.
                String selectedItem = menuItem.getTitle().toString();
                for (int i = 0; i < mDrawerTitles.length; i++) {
                    if (selectedItem.equals(mDrawerTitles[i])) {
                        selectItem(i);
                        return true;
                    }
                }

                return false;
            }
        });

        ActionBar actionBar = getSupportActionBar();
        // The home button is enabled so onOptionsItemSelected receives android.R.id.home and opens
        // the drawer.
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // While the drawer is open the action bar shows mDrawerTitle; on close it restores mTitle,
        // and both rebuild the options menu.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                actionBar.setTitle(mTitle);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                actionBar.setTitle(mDrawerTitle);
                invalidateOptionsMenu();
            }
        };

        // Without this listener the toggle would not receive drawer open and close events.
        mDrawerLayout.addDrawerListener(mDrawerToggle);
    }

    private void showWelcomeDialog() {
        // Records -1 as the current screen: the previous one is pushed and nothing more is pushed
        // until a real screen is recorded. The welcome result comes back through the non-sign-in
        // branch of onActivityResult.
        saveFragmentPositionToBackStack(-1);
        startActivityForResult(new Intent(this, WelcomeActivity.class), WelcomeActivity.REQUEST);
    }

    @Override
    protected void onDestroy() {
        // Unregisters before the activity is torn down so cache updates stop reaching it.
        CacheUpdater.unregisterCacheUpdateListener(this);
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    protected int getLayoutResource() {
        // Initialises EmojiCompat with the bundled font each time the layout resource is
        // requested.
        EmojiCompat.Config config = new BundledEmojiCompatConfig(this);
        EmojiCompat.init(config);

        return R.layout.activity_main;
    }

    /**
     * Is called when cache was updated (passive refetch of new data in background.)
     */
    @Override
    public void onCacheUpdated() {
        // Posts the refresh onto the UI thread, since the fragments are touched in the worker.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onCacheUpdatedWorker();
            }
        });
    }

    private void onCacheUpdatedWorker() {
        // Before startInitialFragment there is no pager and nothing to refresh.
        if(mViewPager == null) {
            return;
        }

        MainPagerAdapter viewPagerAdapter = (MainPagerAdapter)mViewPager.getAdapter();
        // getItem creates any tab fragment not yet made, so this loop instantiates all six slots
        // and asks every TabFragment to refresh its content.
        for (int i = 0; i < viewPagerAdapter.fragments.length; i++) {
            Fragment fragment = viewPagerAdapter.getItem(i);

            if (fragment instanceof TabFragment) {
                TabFragment tabFragment = (TabFragment) fragment;
                tabFragment.updateOnTabSelected();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The main menu appears only after the pager exists; startInitialFragment calls
        // invalidateOptionsMenu so this runs again then.
        if(mViewPager != null) {
            getMenuInflater().inflate(R.menu.main_menu, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        MainPagerAdapter mainPagerAdapter = (MainPagerAdapter)mViewPager.getAdapter();
        // Permission results are passed to the summary fragment held in the adapter's cache before
        // the default handling.
        Fragment fragment = mainPagerAdapter.getItem(FRAGMENT_INDEX_SUMMARY);
        if(fragment != null && fragment instanceof MainFragment) {
            ((MainFragment)fragment).onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home icon opens the drawer directly instead of going through the drawer
                // toggle.
                mDrawerLayout.openDrawer(GravityCompat.START);
                return true;
            case R.id.action_main_share:
                // Share is given the toolbar view.
                ShareActivity.launch(this, findViewById(R.id.toolbar));
                return true;
            case R.id.action_main_feedback:
                showFeedbackDetailsDialog(this);
                return true;
            default:

                // User didn't trigger an action menu item:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Select the item at the given position and show its fragment.
     *
     * @param position  the id of item to select
     */
    public void selectItem(int position) {
        Log.d(TAG, "selectItem: " + position);
        // Tab indices leave the fragment null because the pager already holds them; content-frame
        // indices get a new fragment instance on each call.
        Fragment selectedFragment = null;

        switch (position)
        {
            // The handling of these fragments happens in selectFragment directly.
            case FRAGMENT_INDEX_SUMMARY:
            case FRAGMENT_INDEX_BOARD:
            case FRAGMENT_INDEX_ACHIEVEMENTS:
            case FRAGMENT_INDEX_CUSTOMACHIEVEMENTS:
            case FRAGMENT_INDEX_CHARTS:
            case FRAGMENT_INDEX_TRANSFERS:
                break;
            case FRAGMENT_INDEX_PROFILE:
                selectedFragment = new ProfileFragment();
                break;
            case FRAGMENT_INDEX_COMMUNITY:
                selectedFragment = new CommunityFragment();
                break;
            case FRAGMENT_INDEX_DB_MANAGEMENT:
                selectedFragment = new DatabaseManagementFragment();
                break;
            case FRAGMENT_INDEX_SETTINGS:
                selectedFragment = new SettingsFragment();
                break;
            case FRAGMENT_INDEX_DONATE:
                selectedFragment = new DonateFragment();
                break;
            case FRAGMENT_INDEX_WIDGETS:
                selectedFragment = new WidgetsFragment();
                break;
            case FRAGMENT_INDEX_HELP:
                selectedFragment = new HelpFragment();
                break;
            case FRAGMENT_INDEX_ABOUT:
                selectedFragment = new AboutFragment();
                break;
            case FRAGMENT_INDEX_TERMS_AND_CONDITIONS:
                selectedFragment = new TermsAndConditionsFragment();
                break;
            case FRAGMENT_INDEX_PRIVACY_POLICY:
                selectedFragment = new PrivacyPolicyFragment();
                break;
            default:
                selectedFragment = null;
                break;
        }

        // Display, highlighting and back-stack recording all happen in selectFragment.
        selectFragment(selectedFragment, position);
    }

    /**
     * Inserts the fragment into the content frame or displays it.
     *
     * @param position  The position of the menu entry to highlight.
     */
    public void selectFragment(Fragment selectedFragment, int position)
    {
        Log.d(TAG, "selectFragment: Fragment=" + selectedFragment + ", Position=" + position);

        // Before startup finishes, asking for the summary reruns the read chain instead of showing
        // it; after the welcome screen returns index 0, for example, startup continues from the
        // user document.
        if(position == FRAGMENT_INDEX_SUMMARY && !alreadyInitialized) {
            executeInitialDatabaseOperations(mAuth.getCurrentUser());
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        // Leaving the settings screen applies a changed savings setting to the cached totals and
        // achievements.
        Fragment shownFragment = fragmentManager.findFragmentById(R.id.content_frame);
        // The flag is read and reset in one call, so one settings change triggers one cache
        // refresh.
        if (shownFragment instanceof SettingsFragment && ((SettingsFragment) shownFragment).getAndResetAppRefreshRequested()) {
            CacheUpdater.refreshCache(this);
        }

        // All floating buttons are hidden first; the tab branch below shows the one that belongs
        // to the chosen screen.
        mFloatingActionButton.setVisibility(View.GONE);
        mFloatingActionButtonAddTransaction.setVisibility(View.GONE);
        mFloatingActionButtonAddCustomAchievement.setVisibility(View.GONE);
        // Records the new screen unless back navigation has disabled saving.
        saveFragmentPositionToBackStack(position);

        // Highlight the selected item, update the title, and close the drawer
        for(int i = 0; i < mDrawerList.getMenu().size(); i++) {
            // Clears every highlight so only the item checked below stays marked.
            mDrawerList.getMenu().getItem(i).setChecked(false);
        }

        // Fragments outside of the ViewPager are shown in the content frame.
        if(position >= TAB_FRAGMENTS_COUNT) {
            // Set the frame into which the fragment is attached visible and remove the ViewPager from UI.
            mContentFrame.setVisibility(View.VISIBLE);

            // The pager and tabs may not exist yet when a content-frame screen is requested before
            // startup finishes, for example from the welcome screen's result.
            if(mViewPager != null && mTabLayout != null) {
                mViewPager.setVisibility(View.GONE);
                mTabLayout.setVisibility(View.GONE);
            }

            mFloatingButtonDescription.setVisibility(View.GONE);

            // Replaces whatever content-frame fragment was shown before with the new one.
            FragmentTransaction transaction = fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, selectedFragment);

            // This prevents the error "java.lang.IllegalStateException: Can not perform this
            // action after onSaveInstanceState".
            transaction.commitAllowingStateLoss();

            // Drawer item 0 is the summary, so content-frame indices shift down by 5: settings (9)
            // maps to item 4.
            int menuIndex = position - TAB_FRAGMENTS_COUNT + 1; // Add to account for summary item

            // Guards against a drawer menu with fewer items than the computed index.
            if(menuIndex < mDrawerList.getMenu().size()) {
                mDrawerList.getMenu().getItem(menuIndex).setChecked(true);
            }

            if (selectedFragment instanceof IMenuFragment) {
                // Only fragments implementing IMenuFragment supply a title; others leave the
                // action bar title as it was.
                setTitleAttributes(getResources().getString(((IMenuFragment)selectedFragment).getFragmentTitleId()), position);
            }
        }
        else {
            boolean prevSaveState = backFragmentSaveEnabled;
            // setCurrentItem below fires onTabSelected, which would record the position again;
            // saving is paused for that call and then restored to its prior value, so a change
            // from onBackPressed stays unrecorded.
            backFragmentSaveEnabled = false;

            // Hide the content frame and show the ViewPager.
            mContentFrame.setVisibility(View.GONE);

            if(mViewPager != null && mTabLayout != null) {
                mTabLayout.setVisibility(View.VISIBLE);
                mViewPager.setVisibility(View.VISIBLE);
                // Switching the page also selects the matching tab through setupWithViewPager.
                mViewPager.setCurrentItem(position);
            }

            // Every tab screen highlights drawer item 0 and shows the app name as title.
            mDrawerList.getMenu().getItem(0).setChecked(true);
            setTitleAttributes(getResources().getString(R.string.app_name), position);

            if(position == FRAGMENT_INDEX_SUMMARY) {
                mFloatingActionButtonAddCustomAchievement.setVisibility(View.GONE);
                mFloatingActionButtonAddTransaction.setVisibility(View.GONE);
                // The plus-one button appears only when evaluatePlusOneButtonVisibility finds the
                // settings complete.
                mFloatingActionButton.setVisibility(evaluatePlusOneButtonVisibility());
            }
            else if(position == FRAGMENT_INDEX_CUSTOMACHIEVEMENTS) {
                mFloatingActionButton.setVisibility(View.GONE);
                mFloatingActionButtonAddCustomAchievement.setVisibility(View.VISIBLE);
                mFloatingActionButtonAddTransaction.setVisibility(View.GONE);
            }
            else if(position == FRAGMENT_INDEX_TRANSFERS) {
                mFloatingActionButton.setVisibility(View.GONE);
                mFloatingActionButtonAddTransaction.setVisibility(View.VISIBLE);
                mFloatingActionButtonAddCustomAchievement.setVisibility(View.GONE);
            }
            else {
                mFloatingActionButtonAddCustomAchievement.setVisibility(View.GONE);
                mFloatingActionButtonAddTransaction.setVisibility(View.GONE);
                mFloatingButtonDescription.setVisibility(View.GONE);
            }

            backFragmentSaveEnabled = prevSaveState;
        }

        // Close the drawer
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    private void saveFragmentPositionToBackStack(int position) {
        // If the fragment transaction is not called from backPressed function
        // then save the position on the back stack.
        if(backFragmentSaveEnabled) {
            // Example: current 0, select 6 pushes 0 and sets current 6; select 9 pushes 6 and sets
            // current 9; back then pops 6.
            if(backFragmentCurrent >= 0)
                backFragmentStack.push(backFragmentCurrent);

            backFragmentCurrent = position;
        }
    }

    /**
     * On back button.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");

        // Check if there is any previous fragment.
        // If yes, then go over the stack, display the fragment and remove the
        // stack entry.

        // IMPORTANT: If changes on manipulation of fragments are made,
        // modifications need to be done here if necessary.

        if(backFragmentStack.empty()) {
            // Empty stack -> Resort to default behaviour.
            super.onBackPressed();
        }
        else {
            // Saving is off while the popped screen is shown, so selectItem and onTabSelected do
            // not push it again.
            backFragmentSaveEnabled = false;

            // Pop entry from stack and show fragment here.
            Integer fragmentIndex = backFragmentStack.pop();
            // Example: stack [0, 6] with current 9; back pops 6, shows profile and sets current 6,
            // leaving [0].
            selectItem(fragmentIndex);

            // Set by hand because recording was disabled during selectItem.
            backFragmentCurrent = fragmentIndex;

            // Re-enabled so later user navigation is recorded again.
            backFragmentSaveEnabled = true;
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Stored so closing the drawer restores this title.
        mTitle = title;
        getSupportActionBar().setTitle(mTitle);
    }

    /**
     * position is not used; only the title is applied.
     */
    public void setTitleAttributes(String title, int position) {
        setTitle(title);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // The toggle's indicator is synced only once initializeDrawer has created it.
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if(mDrawerToggle != null)
            mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded only after the toggle exists; before startup finishes there is none.
        if(mDrawerToggle != null)
            mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        if (requestCode == RC_SIGN_IN) {
            // A null response is treated as a cancelled sign-in; a non-null one as a failure whose
            // error is added to the message.
            IdpResponse response = IdpResponse.fromResultIntent(data);

            if (resultCode == RESULT_OK) {
                FirebaseUser user = RootDbHelper.getCurrentUser();
                Log.d(TAG, "User logged in onActivityResult: " + formatFirebaseUserString(user));

                // A launch carrying an email to delete uses the fresh sign-in for profile
                // deletion.
                if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey(INTENT_EXTRA_EMAIL_TO_DELETE)) {
                    // Processing of user login.
                    // Delete the profile data if requested.
                    if (ProfileFragment.deleteProfileOnReauthenticate(getIntent().getExtras().getString(INTENT_EXTRA_EMAIL_TO_DELETE), this)) {
                        // Delete operation will be processed, return here.
                        Log.d(TAG, "Received request for deleting email");
                        // When deletion is under way, the startup chain is not started.
                        return;
                    }
                }

                // Same step as an already signed-in start; the chain follows.
                setLoadingProgress(PROGRESS_USER_LOGGED_IN);

                // Operations necessary for initializing and starting the application.
                executeInitialDatabaseOperations(user);
            }
            else {
                Log.d(TAG, "User login failed, resultCode=" + resultCode + ", Response=" + response);

                // The dialog cannot be dismissed; the user must retry sign-in or close the
                // activity.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                alertDialogBuilder
                        .setTitle(R.string.firebase_auth_login_header)
                        .setIcon(R.drawable.baseline_person_white_24)
                        .setCancelable(false)
                        .setPositiveButton(R.string.firebase_auth_login_question_try_again_button_repeat, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                requestLoginActivity();
                            }
                        })
                        .setNegativeButton(R.string.firebase_auth_login_question_try_again_button_exit, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        });

                String message = response != null ?
                        getResources().getString(R.string.firebase_auth_login_failed_text) + " " + response.getError() :
                        getResources().getString(R.string.firebase_auth_login_canceled_text);
                // The retry question is appended on a new line for both failure and cancel.
                message = message + "\n" + getResources().getString(R.string.firebase_auth_login_question_try_again_text);

                alertDialogBuilder.setMessage(message);

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        } else {
            // Other results, such as from the welcome screen, may name a screen: the summary is
            // recorded first so back returns to it. After the welcome screen (current -1), save(0)
            // sets current 0 and selectItem(9) pushes 0 with current 9.
            if(data != null && data.hasExtra(INTENT_EXTRA_FRAGMENT_INDEX)) {
                // If an intent with extra INTENT_EXTRA_FRAGMENT_INDEX is received,
                // select the requested fragment.
                saveFragmentPositionToBackStack(FRAGMENT_INDEX_SUMMARY);
                selectItem(data.getIntExtra(INTENT_EXTRA_FRAGMENT_INDEX, FRAGMENT_INDEX_SUMMARY));
            } else {
                // Results without a screen index go to the default handling.
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Contact the database and prepare application's database and state.
     * This function is called if user was newly logged in for initial userDocument check and also if "alreadyLoggedIn" for checks on app start.
     */
    private void executeInitialDatabaseOperations(final FirebaseUser user) {
        // Read user information from the database.
        // This is necessary for migration scenarios,
        // if another user logs in and was already
        // logged in this application before.

        final FirebaseFirestore db = FirebaseUpdater.initFirestore();
        // The user document is read asynchronously; everything after it happens inside the
        // completion callback.
        DocumentReference userRef = RootDbHelper.getUserDocument(db, user);
        userRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    // Success shows the first visible step (1 of 8).
                    setLoadingProgress(PROGRESS_USER_DOCUMENT_FETCHED);

                    DocumentSnapshot document = task.getResult();
                    Log.d(TAG, "User DocumentSnapshot data: "
                            + (document.exists() ? document.getData() : "-"));

                    // Settings count as present only if the document has a settings entry whose
                    // package price is at least 0.01; a price of 0 sends the user to the welcome
                    // screen.
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);

                    // Check if settings already exist and do update of shared preferences or show welcome dialog.
                    if(document.exists() && document.contains("settings")
                            && !(document.get("settings", SettingsData.class).getPricePerPackage() < 0.01f)) {
                        // Settings are copied into shared preferences as separator-free strings
                        // and committed synchronously, so the following steps read the saved
                        // values.
                        SettingsData settingsData = document.get("settings", SettingsData.class);

                        // Update shared preferences
                        sharedPrefs.edit()
                                .putString("pref_key_packageprice_price", SettingsFragment.formatMoneyValueWithoutSeparators(settingsData.getPricePerPackage()))
                                .putBoolean("pref_key_regularsavings_enabled", settingsData.isDailySavingsEnabled())
                                .putString("pref_key_regularsavings_amountpackages", SettingsFragment.formatDecimalValueWithoutSeparators(settingsData.getPacksPerDay()))
                                .putString("pref_key_additionalsavings_amountpackages", SettingsFragment.formatDecimalValueWithoutSeparators(settingsData.getPacksAdditional()))
                                .putLong("last_application_date", settingsData.getLastApplicationDate())
                                .commit();

                        // Only this branch continues the read chain; the welcome branch stops here
                        // until its result comes back.
                        readCustomAchievements();
                    }
                    else {
                        // Remove possibly existing settings from shared preferences.
                        addDaysToCustomAchievementDialogTimestamp(MainActivity.this, 2);
                        // A user without settings gets the custom-achievement, 2048 and feedback
                        // reminders pushed 2, 3 and 4 days ahead; the setters only ever move a
                        // timestamp later.
                        addDaysTo2048DialogTimestamp(MainActivity.this, 3);
                        addDaysToFeedbackDialogTimestamp(MainActivity.this, 4);

                        // Clears settings that may belong to a previously signed-in user, so they
                        // cannot count as complete.
                        sharedPrefs.edit()
                                .remove("pref_key_packageprice_price")
                                .remove("pref_key_regularsavings_enabled")
                                .remove("pref_key_regularsavings_amountpackages")
                                .remove("pref_key_additionalsavings_amountpackages")
                                .remove("last_application_date")
                                .commit();

                        // Show dialog that the settings are not complete.
                        showWelcomeDialog();
                    }

                    // Runs in both branches, right after the settings branch has started its
                    // asynchronous chain.
                    ProfileDataStartupHelper.applyProfileDataIntoDb(MainActivity.this, document, db, user);
                } else {
                    // A failed read offers to retry the whole chain with the current user or to
                    // close the activity.
                    Log.d(TAG, "Get user failed, user: " + user.getUid(), task.getException());

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);

                    alertDialogBuilder
                            .setTitle(R.string.firebase_db_read_error_header)
                            .setMessage(R.string.firebase_db_read_error_text)
                            .setIcon(R.drawable.baseline_person_white_24)
                            .setCancelable(false)
                            .setPositiveButton(R.string.firebase_db_write_question_try_again_button_repeat, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Retry reads the current user from auth again instead of
                                    // reusing the captured one.
                                    executeInitialDatabaseOperations(MainActivity.this.mAuth.getCurrentUser());
                                }
                            })
                            .setNegativeButton(R.string.firebase_db_write_question_try_again_button_abort, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    finish();
                                }
                            });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            }
        });
    }

    private void readCustomAchievements() {
        // Chain step: only success matters here, as the entries are not used; it triggers the next
        // read, and any error shows the shared retry dialog.
        setLoadingProgress(PROGRESS_READ_CUSTOM_ACHIEVEMENTS);

        CustomAchievementsDbHelper.getInstance(this).readAllEntries(new OnCustomAchievementDataResultListener() {
            @Override
            public void onSuccess(List<CustomAchievementData> customAchievementsDataEntries) {
                readDonationsDataFromDatabase();
            }

            @Override
            public void onError(Exception e) {
                showErrorDialogForFetchingData();
            }
        });
    }


    private void readDonationsDataFromDatabase() {
        // Next step in the chain; on success it moves on to transfers.
        setLoadingProgress(PROGRESS_READ_DONATIONS);

        DonationDataDbHelper.getInstance().readAllEntries(new OnDonationDataResultListener() {
            @Override
            public void onSuccess(List<DonationData> donationDataEntries) {
                readTransfersDataFromDatabase();
            }

            @Override
            public void onError(Exception e) {
                showErrorDialogForFetchingData();
            }
        });
    }

    private void readTransfersDataFromDatabase() {
        // Next step in the chain; on success it moves on to board messages.
        setLoadingProgress(PROGRESS_READ_TRANSFERS);

        TransfersDbHelper.getInstance(this).readAllEntries(new OnTransferDataResultListener() {
            @Override
            public void onSuccess(List<TransferData> transferDataEntries) {
                readBoardMessagesFromDatabase();
            }

            @Override
            public void onError(Exception e) {
                showErrorDialogForFetchingData();
            }
        });
    }

    private void readBoardMessagesFromDatabase() {
        // Reads the board for the signed-in user's uid; the chain continues from onAdded, and
        // removals are ignored during startup.
        setLoadingProgress(PROGRESS_READ_BOARD_MESSAGES);

        BoardMessagesDbHelper.getInstance().readAllEntries(RootDbHelper.getCurrentUser().getUid(), true, new OnProfileMessageDataResultListener() {
            @Override
            public void onAdded(List<ProfileMessageData> messagesAddedEntries) {
                readBoardUsersFromDatabase();
            }

            @Override
            public void onRemoved(List<ProfileMessageData> messagesRemovedEntries) { }

            @Override
            public void onError(Exception e) {
                showErrorDialogForFetchingData();
            }
        });
    }

    private void readBoardUsersFromDatabase() {
        // Fetches user data only for the emails ProfileDataStartupHelper lists as requested board
        // users.
        setLoadingProgress(PROGRESS_READ_BOARD_USERS);

        List<String> boardUserEmails = ProfileDataStartupHelper.getRequestedBoardUsers();
        UsersDbHelper.getInstance().readSelectedUserData(boardUserEmails, new OnUserDataResultListener() {
            @Override
            public void onSuccess(List<UserData> userEntriesAdded) {
                insertNewRegularTransferEntriesToDatabase();
            }

            @Override
            public void onError(Exception e) {
                showErrorDialogForFetchingData();
            }
        });
    }

    /**
     * Shared failure dialog for every read after the user document; retry restarts from the user
     * document, abort closes the activity.
     */
    private void showErrorDialogForFetchingData()
    {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);

        alertDialogBuilder
                .setTitle(R.string.firebase_db_read_error_header)
                .setMessage(R.string.firebase_db_read_error_text)
                .setIcon(R.mipmap.ic_launcher_adaptive_round)
                .setCancelable(false)
                .setPositiveButton(R.string.firebase_db_write_question_try_again_button_repeat, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Restarting from the top also redoes the settings check and the profile
                        // data step.
                        executeInitialDatabaseOperations(mAuth.getCurrentUser());
                    }
                })
                .setNegativeButton(R.string.firebase_db_write_question_try_again_button_abort, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void insertNewRegularTransferEntriesToDatabase() {
        // Last chain step; its result does not matter, as both success and error lead to
        // startInitialFragment, so an app-start failure never blocks the UI.
        setLoadingProgress(PROGRESS_PROCESS_APP_START);

        AppStartAction appStartAction = new AppStartAction();
        appStartAction.processAppStart(MainActivity.this, new OnInsertRegularEntriesResultListener() {
            @Override
            public void onSuccess(boolean successfullyInserted) {
                startInitialFragment();
            }

            @Override
            public void onError(Exception e) {
                startInitialFragment();
            }
        });
    }

    public boolean areSettingsComplete() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Missing keys default to "0", so a fresh install counts as incomplete; price 5.5 with
        // additional packages 0 still returns false, because both must be above zero.
        float pricePerPackage = Float.parseFloat(sharedPrefs.getString("pref_key_packageprice_price", "0"));
        float packagesAdditional = Float.parseFloat(sharedPrefs.getString("pref_key_additionalsavings_amountpackages", "0"));
        return pricePerPackage > 0.0f && packagesAdditional > 0.0f;
    }

    private int evaluatePlusOneButtonVisibility() {
        // The plus-one button shows only when settings are complete and the stored package price
        // is above zero.
        return areSettingsComplete() && Float.parseFloat(PreferenceManager.getDefaultSharedPreferences(this).getString("pref_key_packageprice_price", "0")) > 0.0f ?
                View.VISIBLE : View.GONE;
    }

    /**
     * Accessors give other code the floating buttons and description that this activity shows and
     * hides per screen.
     */
    public View getFloatingActionButton() {
        return mFloatingActionButton;
    }

    public View getFloatingActionButtonAddCustomAchievement() {
        return mFloatingActionButtonAddCustomAchievement;
    }

    public View getFloatingActionButtonAddTransaction() {
        return mFloatingActionButtonAddTransaction;
    }

    public TextView getFloatingButtonDescription() {
        return mFloatingButtonDescription;
    }

    /**
     * Static so any activity can show the feedback dialog: store page, email, or, on API 21 and
     * up, in-app review. Store page and email push the next feedback prompt 60 days ahead.
     */
    public static void showFeedbackDetailsDialog(final Activity context) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialogBuilder
                .setMessage(context.getResources().getString(R.string.feedback_detail_message))
                .setTitle(R.string.feedback_detail_title)
                .setIcon(R.mipmap.ic_launcher_adaptive_round)
                .setPositiveButton(R.string.feedback_detail_button_googleplay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Write ratings
                        String appPackageName = context.getPackageName();

                        try {
                            // Tries the store app's scheme first and falls back to the web store
                            // page when no activity handles it.
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                        // Add 60 days until the next dialog is shown, if the ratings were written.
                        addDaysToFeedbackDialogTimestamp(context,60);
                    }
                })
                .setNegativeButton(R.string.feedback_detail_button_email, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Write Email
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        // Builds an email with a fixed recipient, subject and body, and lets the
                        // user pick a client through a chooser.
                        emailIntent.setType("text/html");
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@example.com"});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.feedback_detail_email_subject));
                        emailIntent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.feedback_detail_email_body) + "  ");
                        context.startActivity(Intent.createChooser(emailIntent, context.getResources().getString(R.string.feedback_detail_email_chooser_title)));
                        // Add 60 days until the next dialog is shown, if the email was written.
                        addDaysToFeedbackDialogTimestamp(context,60);
                    }
                });

        // The in-app review button is added only on API 21 and above.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialogBuilder.setNeutralButton(R.string.feedback_detail_button_inappreview, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Requests review info first and launches the review flow only if that
                    // succeeds; failures are only logged, and this path leaves the feedback
                    // timestamp unchanged.
                    final ReviewManager manager = ReviewManagerFactory.create(context);

                    com.google.android.play.core.tasks.Task<ReviewInfo> reviewRequestTask = manager.requestReviewFlow();
                    reviewRequestTask.addOnCompleteListener(new com.google.android.play.core.tasks.OnCompleteListener<ReviewInfo>() {
                        @Override
                        public void onComplete(@NonNull com.google.android.play.core.tasks.Task<ReviewInfo> task) {
                            if (task.isSuccessful()) {
                                ReviewInfo reviewInfo = task.getResult();
                                Log.d(TAG, "Request review flow, onComplete successful, result=" + task.getResult());
                                com.google.android.play.core.tasks.Task<Void> launchReviewFlowTask = manager.launchReviewFlow(context, reviewInfo);

                                launchReviewFlowTask.addOnCompleteListener(new com.google.android.play.core.tasks.OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull com.google.android.play.core.tasks.Task<Void> task) {
                                        // The flow has finished. The API does not indicate whether the user
                                        // reviewed or not, or even whether the review dialog was shown. Thus, no
                                        // matter the result, we continue our app flow.
                                        if(!task.isSuccessful()) {
                                            Log.w(TAG, "Launch review flow, onComplete failed", task.getException());
                                        }
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        Log.w(TAG, "Launch review flow, onFailure", e);
                                    }
                                });

                            } else {
                                Log.w(TAG, "Request review flow, onComplete failed", task.getException());
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.w(TAG, "Request review flow, onFailure", e);
                        }
                    });
                }
            });
        }

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Set the timestamp in shared preferences for the next alert dialog.
     */
    public static void setFeedbackDialogTimestamp(Context context, long timestamp) {
        // Timestamps are in seconds since the epoch; a smaller value than the stored one is
        // ignored, so the next prompt can only move later.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Update shared preference, if it is greater than the current shared preferences value.
        if(timestamp > sharedPrefs.getLong("pref_key_feedback_dialog_timestamp", 0)) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putLong("pref_key_feedback_dialog_timestamp", timestamp);
            editor.commit();
        }
    }

    /**
     * Set the next alert dialog timestamp by days dynamically, represents a time shift.
     */
    public static void addDaysToFeedbackDialogTimestamp(Context context, int diffByDays) {
        // Example: now 1,000,000 s and 60 days gives 1,000,000 + 5,184,000 = 6,184,000. The day
        // product is computed in int before joining the long, so it stays exact up to 24855 days.
        setFeedbackDialogTimestamp(context, System.currentTimeMillis() / 1000 + diffByDays * 24 * 60 * 60);
    }

    /**
     * Set the timestamp in shared preferences for the next alert dialog.
     */
    public static void setCustomAchievementDialogTimestamp(Context context, long timestamp) {
        // Same forward-only rule as the feedback timestamp, under the custom-achievement reminder
        // key.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Update shared preference, if it is greater than the current shared preferences value.
        if(timestamp > sharedPrefs.getLong("pref_key_customachievement_dialog_timestamp", 0)) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putLong("pref_key_customachievement_dialog_timestamp", timestamp);
            editor.commit();
        }
    }

    /**
     * Set the next alert dialog timestamp by days dynamically, represents a time shift.
     */
    public static void addDaysToCustomAchievementDialogTimestamp(Context context, int diffByDays) {
        // Example: 2 days adds 172,800 seconds to the current time in seconds.
        setCustomAchievementDialogTimestamp(context, System.currentTimeMillis() / 1000 + diffByDays * 24 * 60 * 60);
    }

    /**
     * Set the timestamp in shared preferences for the next alert dialog.
     */
    public static void set2048DialogTimestamp(Context context,long timestamp) {
        // Same forward-only rule, under the 2048 reminder key.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Update shared preference, if it is greater than the current shared preferences value.
        if(timestamp > sharedPrefs.getLong("pref_key_2048_dialog_timestamp", 0)) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putLong("pref_key_2048_dialog_timestamp", timestamp);
            editor.commit();
        }
    }

    /**
     * Set the next alert dialog timestamp by days dynamically, represents a time shift.
     */
    public static void addDaysTo2048DialogTimestamp(Context context, int diffByDays) {
        // Example: 3 days adds 259,200 seconds to the current time in seconds.
        set2048DialogTimestamp(context, System.currentTimeMillis() / 1000 + diffByDays * 24 * 60 * 60);
    }


    /**
     * Pager adapter for the six tabs; it creates each fragment on first request and keeps it in
     * the array, so the activity and the pager share the same instances. Only the current page
     * reaches the resumed state.
     */
    private static class MainPagerAdapter extends FragmentStatePagerAdapter {
        private Fragment[] fragments;
        private MainActivity mainActivity;

        public MainPagerAdapter(MainActivity mainActivity, FragmentManager fragmentManager) {
            super(fragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.mainActivity = mainActivity;
            this.fragments = new Fragment[TAB_FRAGMENTS_COUNT];
        }

        @Override
        public Fragment getItem(int position) {
            // Content-frame indices (6 and up) return null; those screens are created by
            // selectItem instead.
            if(position < fragments.length) {
                if(fragments[position] == null) {
                    Fragment fragment = null;

                    if (position == FRAGMENT_INDEX_SUMMARY)
                        fragment = new MainFragment();
                    else if (position == FRAGMENT_INDEX_BOARD)
                        fragment = new ProfileBoardFragment();
                    else if (position == FRAGMENT_INDEX_ACHIEVEMENTS)
                        fragment = new AchievementItemsFragment();
                    else if (position == FRAGMENT_INDEX_CUSTOMACHIEVEMENTS)
                        fragment = new CustomAchievementsFragment();
                    else if (position == FRAGMENT_INDEX_CHARTS)
                        fragment = new ChartsFragment();
                    else if (position == FRAGMENT_INDEX_TRANSFERS)
                        fragment = new TransferItemsFragment();

                    // Caches the new fragment, so later calls for this position, including the
                    // activity's own getItem calls, return the same instance.
                    fragments[position] = fragment;

                    return fragment;
                } else {
                    return fragments[position];
                }
            } else {
                return null;
            }
        }

        @Override
        public int getCount() {
            // Always six pages, the size of the fragment array.
            return fragments.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Generate title based on item position
            switch(position) {
                // Tab labels come from string resources; any other position gets an empty title.
                case FRAGMENT_INDEX_SUMMARY: return this.mainActivity.getResources().getString(R.string.title_summary);
                case FRAGMENT_INDEX_BOARD: return this.mainActivity.getResources().getString(R.string.title_board);
                case FRAGMENT_INDEX_ACHIEVEMENTS: return this.mainActivity.getResources().getString(R.string.title_achievements);
                case FRAGMENT_INDEX_CUSTOMACHIEVEMENTS: return this.mainActivity.getResources().getString(R.string.title_customachievements);
                case FRAGMENT_INDEX_CHARTS: return this.mainActivity.getResources().getString(R.string.title_charts);
                case FRAGMENT_INDEX_TRANSFERS: return this.mainActivity.getResources().getString(R.string.title_transfers);
                default: return "";
            }
        }
    }
}
