/*
 * Loads the signed-in user's Firebase data into SharedPreferences and the local caches, then
 * reports the result to every caller that asked while that load was running. A call queues its
 * listener under a shared lock. Only a caller that finds no run ongoing starts the work; later
 * callers just wait in pendingListeners. A run reads the user document into preferences and the
 * profile cache, then chains reads of achievements, donations, transfers, board messages and the
 * board authors' profiles, each started from the previous one's success. FireSuccess,
 * FireDataError and FireUserNotLoggedIn end a run: each notifies and clears all pending listeners
 * and resets dbOperationOngoing.
 */
package com.melvofen.nonsmokingonline.caching;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.melvofen.nonsmokingonline.AppStartAction;
import com.melvofen.nonsmokingonline.SettingsFragment;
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
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;

import java.util.ArrayList;
import java.util.List;

public class FirebaseUpdater {
    /**
     * Guards pendingListeners and dbOperationOngoing; synchronized blocks are reentrant, so the
     * Fire methods can run while updateFirebaseUserAndCache still holds this lock.
     */
    private static Object dbLockerObject = new Object();
    /**
     * True from the start of a run until a Fire method ends it; while true, new callers only queue
     * their listener.
     */
    private static boolean dbOperationOngoing;
    private static FirebaseFirestore firestoreSingleton;
    /**
     * Listeners of every caller of the current run; emptied after each notification so no listener
     * is called twice for one run.
     */
    private static List<OnFirebaseUpdateListener> pendingListeners = new ArrayList<>();

    /**
     * Creates the shared instance on the first call with local persistence off, so reads go to the
     * server rather than an offline cache; the settings are applied before the instance is handed
     * out because Firestore refuses settings changes after first use.
     */
    public static FirebaseFirestore initFirestore(){
        if (firestoreSingleton == null) {
            firestoreSingleton = FirebaseFirestore.getInstance();
            FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder()
                    .setPersistenceEnabled(false)
                    .build();
            firestoreSingleton.setFirestoreSettings(settings);
        }
        return firestoreSingleton;
    }
    public static void updateFirebaseUserAndCache(final Context context, final boolean executeAppStartAction, final OnFirebaseUpdateListener listener) {
        synchronized (dbLockerObject) {
            // The listener is queued before the ongoing check so a caller arriving mid-run still
            // receives that run's outcome.
            pendingListeners.add(listener);
            if (dbOperationOngoing) {
                return;
            } else {
                dbOperationOngoing = true;
            }
            // Makes sure the default Firebase app exists before FirebaseAuth is asked for the
            // current user.
            FirebaseApp.initializeApp(context);
            final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user != null) {
                final FirebaseFirestore db = initFirestore();
                // A non-empty cached transfer list counts as fully loaded; a user with zero
                // transfers therefore goes through the whole Firestore load on every call.
                if(!isAllDataLoaded()) {
                    // The read completes asynchronously, after this synchronized block has been
                    // left; the callbacks end the run through the Fire methods, which take the
                    // lock again.
                    RootDbHelper.getUserDocument(db, user).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(Task<DocumentSnapshot> task) {
                            if (task.isSuccessful()) {
                                DocumentSnapshot documentSnapshot = task.getResult();//Settings and profile data is saved in the UserDocument, write to SharedPreferences
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                                // The document counts as usable only with both settings and fixed
                                // profile present and a package price of at least 0.01; e.g. a
                                // stored price of 0 or a missing settings field reaches listeners
                                // as no user signed in.
                                if (documentSnapshot.exists()
                                        && documentSnapshot.contains("settings")
                                        && documentSnapshot.contains("profilefixed")
                                        && documentSnapshot.get("settings", SettingsData.class).getPricePerPackage() >= 0.01f) {
                                    SettingsData settingsData = documentSnapshot.get("settings", SettingsData.class);
                                    SharedPreferences.Editor editor = prefs.edit()
                                            .putString("pref_key_packageprice_price", SettingsFragment.formatMoneyValueWithoutSeparators(settingsData.getPricePerPackage()))
                                            .putBoolean("pref_key_regularsavings_enabled", settingsData.isDailySavingsEnabled())
                                            .putString("pref_key_regularsavings_amountpackages", SettingsFragment.formatDecimalValueWithoutSeparators(settingsData.getPacksPerDay()))
                                            .putString("pref_key_additionalsavings_amountpackages", SettingsFragment.formatDecimalValueWithoutSeparators(settingsData.getPacksAdditional()))
                                            .putLong("last_application_date", settingsData.getLastApplicationDate());
                                    // commit writes synchronously, so the preferences already hold
                                    // the server values before the profile and data reads below
                                    // begin.
                                    editor.commit();
                                    //Build and write profile data into Firebase
                                    ProfileDataStartupHelper.applyProfileDataIntoDb(context, documentSnapshot, db, user);
                                    //Load achievements, donations, transfers and board messages
                                    CustomAchievementsDbHelper achievementsDB = CustomAchievementsDbHelper.getInstance(context);
                                    // Reads run strictly one after another: achievements,
                                    // donations, transfers, board messages, then board authors; an
                                    // error at any step ends the run through FireDataError and
                                    // skips the remaining reads.
                                    achievementsDB.readAllEntries(new OnCustomAchievementDataResultListener() {
                                        @Override
                                        public void onError(Exception exception) {
                                            FireDataError(exception);
                                            return;
                                        }

                                        @Override
                                        public void onSuccess(List<CustomAchievementData> achievementsEntries) {
                                            DonationDataDbHelper.getInstance().readAllEntries(new OnDonationDataResultListener() {
                                                @Override
                                                public void onError(Exception e) {
                                                    FireDataError(e);
                                                }

                                                @Override
                                                public void onSuccess(List<DonationData> entries) {
                                                    TransfersDbHelper transfersDB = TransfersDbHelper.getInstance(context);
                                                    transfersDB.readAllEntries(new OnTransferDataResultListener() {
                                                        @Override
                                                        public void onError(Exception exception) {
                                                            FireDataError(exception);
                                                            return;
                                                        }

                                                        @Override
                                                        public void onSuccess(final List<TransferData> transferEntries) {
                                                            BoardMessagesDbHelper boardMessagesDb = BoardMessagesDbHelper.getInstance();
                                                            String currentUid = RootDbHelper.getCurrentUser().getUid();
                                                            // Board messages are read for the current user's
                                                            // uid; only onAdded carries the chain forward.
                                                            boardMessagesDb.readAllEntries(currentUid, true, new OnProfileMessageDataResultListener() {
                                                                @Override
                                                                public void onError(Exception exception) {
                                                                    FireDataError(exception);
                                                                }

                                                                @Override
                                                                public void onAdded(List<ProfileMessageData> boardEntries) {
                                                                    //If there are any Board messages from other users requested, load their Profile Data. We then have all the data we need
                                                                    List<String> requestedBoardUsers = ProfileDataStartupHelper.getRequestedBoardUsers();
                                                                    // The author uids come from the board entries held
                                                                    // in DatabaseCacheHolder, deduplicated by
                                                                    // getRequestedBoardUsers, rather than from the
                                                                    // boardEntries argument.
                                                                    UsersDbHelper usersDb = UsersDbHelper.getInstance();
                                                                    usersDb.readSelectedUserData(requestedBoardUsers, new OnUserDataResultListener() {
                                                                        @Override
                                                                        public void onSuccess(List<UserData> userDataList) {
                                                                            // Last read of the chain; this is the only place
                                                                            // where a Firestore load reaches onAllDataLoaded.
                                                                            onAllDataLoaded(executeAppStartAction, context, listener, user);
                                                                        }

                                                                        @Override
                                                                        public void onError(Exception exception) {
                                                                            FireDataError(exception);
                                                                        }
                                                                    });
                                                                }

                                                                @Override
                                                                public void onRemoved(List<ProfileMessageData> profileMessageData) {

                                                                }
                                                            });
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    });
                                }else{
                                    FireUserNotLoggedIn();
                                    return;
                                }
                            } else {
                                FireDataError(task.getException());
                                return;
                            }
                        }
                    });
                }else{
                    // The cache is already filled, so every Firestore read is skipped and the run
                    // goes straight to the start action or to success.
                    onAllDataLoaded(executeAppStartAction, context, listener, user);
                }
            }else{
                // Still inside the synchronized block; reentrancy lets FireUserNotLoggedIn take
                // the lock again and reset the flag.
                FireUserNotLoggedIn();
                return;
            }
        }
    }

    /**
     * Needs every link from the holder down to the transfer list to be non-null and at least one
     * transfer entry; e.g. an existing cache with an empty transfer list returns false.
     */
    public static boolean isAllDataLoaded() {
        return (DatabaseCacheHolder.Instance != null
                && DatabaseCacheHolder.Instance.DatabaseCache != null
                && DatabaseCacheHolder.Instance.DatabaseCache.allTransferEntries != null
                && DatabaseCacheHolder.Instance.DatabaseCache.allTransferEntries.size() > 0);
    }
    /**
     * Optionally runs the app-start processing before reporting success; whether it added entries
     * does not change the outcome. The listener argument is not called here directly but through
     * pendingListeners, like every other queued listener.
     */
    private static void onAllDataLoaded(boolean executeAppStartAction, Context context, final OnFirebaseUpdateListener listener, final FirebaseUser user) {
        if (executeAppStartAction) {
            AppStartAction appStartAction = new AppStartAction();
            appStartAction.processAppStart(context, new OnInsertRegularEntriesResultListener() {
                @Override
                public void onSuccess(boolean wereEntriesAdded) {
                    FirebaseUpdater.FireSuccess(user);
                }
                @Override
                public void onError(Exception exception) {
                    FirebaseUpdater.FireDataError(exception);
                }
            });
        } else {
            FireSuccess(user);
        }
    }

    /**
     * Notifying and clearing happen under the lock, so a concurrent caller is either queued in
     * time to be notified or finds the flag reset and starts a new run.
     */
    private static void FireUserNotLoggedIn() {
        synchronized (dbLockerObject) {
            for (OnFirebaseUpdateListener listener : pendingListeners) {
                listener.onFirebaseNoUserSignedIn();
            }
            pendingListeners.clear();
            dbOperationOngoing = false;
        }
    }

    /**
     * Ends the run by passing the same exception to every pending listener.
     */
    private static void FireDataError(Exception exception) {
        synchronized (dbLockerObject) {
            for (OnFirebaseUpdateListener listener : pendingListeners) {
                listener.onFirebaseDataError(exception);
            }
            pendingListeners.clear();
            dbOperationOngoing = false;
        }
    }

    private static void FireSuccess(FirebaseUser user) {
        synchronized (dbLockerObject) {
            for (OnFirebaseUpdateListener listener : pendingListeners) {
                listener.onFirebaseUpdateSuccessful(user);
            }
            pendingListeners.clear();
            dbOperationOngoing = false;
        }
    }
}
