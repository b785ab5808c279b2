/*
 * Reads other users' data from the Firestore users collection for ranking lists, writes and reads
 * the signed-in user's full profile image, and deletes the user document. getUserDataFromDocument
 * turns each document into UserData. The result is stored in the shared DatabaseCacheHolder map
 * keyed by user id; readAllUserData clears that map first, while readSelectedUserData adds to it.
 * The ranking query sorts by the total savings field that TransfersDbHelper writes, and results
 * reach callers through OnUserDataResultListener.
 */
package com.melvofen.nonsmokingonline.data;

import android.util.Log;

import com.melvofen.nonsmokingonline.caching.DatabaseCacheHolder;
import com.melvofen.nonsmokingonline.caching.FirebaseUpdater;
import com.melvofen.nonsmokingonline.caching.ProfileDataCacheHolder;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.Blob;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Transaction;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UsersDbHelper {

    private static final String TAG = "UserDbHelper";

    private static UsersDbHelper instance = null;

    public static UsersDbHelper getInstance() {
        if (instance == null) {
            instance = new UsersDbHelper();
        }
        return instance;
    }

    public UsersDbHelper() { }

    /**
     * mode 1 limits the list to specificLocale's country, mode 2 to the device currency, and any
     * other value applies no filter; specificLocale is read only in mode 1.
     */
    public void readAllUserData(int mode, Locale specificLocale, final OnUserDataResultListener listener) {
        FirebaseFirestore db = FirebaseUpdater.initFirestore();

        // Fetch all users sorted by total saved amount descending
        CollectionReference users = RootDbHelper.getUsersCollection(db);
        // Firestore's orderBy leaves out documents that lack this field, so users who never wrote
        // a total do not appear.
        Query usersOrdered = users.orderBy(TransfersDbHelper.ENTRY_TOTAL_SAVINGS_CACHE, Query.Direction.DESCENDING);

        // Discard all entries which haven't been online within the last 10 days
        final long currentTs = System.currentTimeMillis();
        // Cutoff in seconds, taken when the call starts: currentTs 5,000,000,000 ms gives
        // 5,000,000 - 864,000 = 4,136,000.
        final long discardOnlineOlderThan = currentTs / 1000 - 10 * 24 * 3600;

        usersOrdered = addFilter(usersOrdered, specificLocale, mode);

        usersOrdered.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    Log.d(TAG, "Fetching collection data for users (ordered) successful");

                    QuerySnapshot documents = task.getResult();
                    // The cache is rebuilt from this result alone and keeps every returned user,
                    // including those the age filter drops below.
                    clearDatabaseCache();
                    List<UserData> userDataList = saveUserDataFromQueryToListAndCache(documents);
                    // No documents at all is reported as an error with a null exception; a result
                    // that the filter empties still goes to onSuccess as an empty list.
                    if(userDataList.size() == 0) {
                        listener.onError(null);
                    } else {
                        List<UserData> filteredList = removeOldEntriesFromList(userDataList, discardOnlineOlderThan);
                        listener.onSuccess(filteredList);
                    }

                } else {
                    Log.w(TAG, "Fetching collection data for users (ordered) failed", task.getException());
                    listener.onError(task.getException());
                }
            }
        });

    }

    private Query addFilter(Query raw, Locale specificLocale, int mode) {
        Query query = raw;
        switch(mode) {
            case 1:
                // Filter specific country code
                query = query.whereEqualTo("profilelocale.country", specificLocale.getCountry());
                break;
            case 2:
                // Filter specific currency code
                Currency currency = NumberFormat.getCurrencyInstance().getCurrency();
                query = query.whereEqualTo("profilelocale.currencyCode", currency.getCurrencyCode());
                break;
            default:
                break;
        }
        return query;
    }

    /**
     * Keeps query order. Missing dates and totals were set to 0, so those users are dropped here.
     */
    private List<UserData> removeOldEntriesFromList(List<UserData> allEntries, long discardOnlineOlderThan) {
        List<UserData> filteredList = new ArrayList<>();
        for(UserData entry : allEntries) {
            if(entry.getLastOnlineDate() >= discardOnlineOlderThan &&
                    entry.getStartDate() > 0 && entry.getTotalAmount() > 0) {
                filteredList.add(entry);
            }
        }
        return filteredList;
    }

    /**
     * Reads each listed uid inside a read-only transaction and skips uids with no document. The
     * result follows the order of userUidsList, and a repeated uid appears twice.
     */
    public void readSelectedUserData(final List<String> userUidsList, final OnUserDataResultListener listener) {
        final FirebaseFirestore db = FirebaseUpdater.initFirestore();

        final CollectionReference usersRef = RootDbHelper.getUsersCollection(db);

        final List<UserData> userDataEntries = new ArrayList<>();
        db.runTransaction(new Transaction.Function<Object>() {
            @Override
            public Object apply(Transaction transaction) throws FirebaseFirestoreException {
                // Firestore runs this again when a read document changes meanwhile
                userDataEntries.clear();
                // Get data of the selected users & fill local cache
                for (String uid : userUidsList) {
                    DocumentReference userRef = usersRef.document(uid);
                    DocumentSnapshot user = transaction.get(userRef);
                    if(user.exists()) {
                        UserData userData = getUserDataFromDocument(user);
                        userDataEntries.add(userData);
                    }
                }
                for(UserData data : userDataEntries) {
                    // Cache writes happen inside apply, so a rerun repeats them; since entries are
                    // replaced by uid, the map still ends with one entry per user.
                    addEntryToDatabaseCache(data);
                }
                // Success
                return null;
            }
        }).addOnSuccessListener(new OnSuccessListener<Object>() {
            @Override
            public void onSuccess(Object o) {
                // Existing cache entries are kept
                listener.onSuccess(userDataEntries);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                listener.onError(e);
            }
        });

    }

    // Save all user data to list & cache
    private List<UserData> saveUserDataFromQueryToListAndCache(QuerySnapshot result) {
        List<UserData> userDataList = new ArrayList<>();
        for (DocumentSnapshot doc : result.getDocuments()) {
            UserData userData = saveUserDataFromDocumentSnapshotToCache(doc);
            userDataList.add(userData);
        }
        return userDataList;
    }

    private UserData saveUserDataFromDocumentSnapshotToCache(DocumentSnapshot doc) {
        UserData userData = getUserDataFromDocument(doc);
        addEntryToDatabaseCache(userData);
        return userData;
    }

    /**
     * Missing strings stay null. versionCode defaults to "" and debugFlag to false; a missing
     * total, start date or last-online date to 0.
     */
    private UserData getUserDataFromDocument(DocumentSnapshot doc) {
        // Dotted names are field paths into the nested profiledynamic, profilelocale and settings
        // maps.
        Blob blob = doc.getBlob("profiledynamic.imageThumbnailBlob");
        String versionCode = doc.getString("profilelocale.versionCode");
        Boolean isDebugFlag = doc.getBoolean("profilelocale.debugVersion");
        Float totalAmount = doc.get(TransfersDbHelper.ENTRY_TOTAL_SAVINGS_CACHE, Float.class);
        Long startDate = doc.getLong(TransfersDbHelper.ENTRY_STARTING_DATE_CACHE);
        Long lastOnlineDate = doc.getLong("settings.lastApplicationDate");

        // An empty blob becomes null, so callers see null both for no thumbnail and for an empty
        // one.
        return new UserData(
                doc.getId(),
                doc.getString("profiledynamic.displayName"),
                doc.getString("profiledynamic.status"),
                totalAmount != null ? totalAmount : 0,
                startDate != null ? startDate : 0,
                doc.getString("profilelocale.currencySymbol"),
                doc.getString("profilelocale.currencyCode"),
                doc.getString("profilelocale.language"),
                doc.getString("profilelocale.country"),
                blob != null && blob.toBytes().length > 0 ? blob.toBytes() : null,
                lastOnlineDate != null ? lastOnlineDate : 0,
                versionCode != null ? versionCode : "",
                isDebugFlag != null ? isDebugFlag : false);
    }

    /**
     * Only readAllUserData calls this, right before refilling the map from a query result.
     */
    private void clearDatabaseCache() {
        DatabaseCacheHolder.Instance.DatabaseCache.allUserEntries.clear();
    }

    private void addEntryToDatabaseCache(UserData entry) {
        HashMap<String, UserData> allUserEntries = DatabaseCacheHolder.Instance.DatabaseCache.allUserEntries;
        // put alone would also replace the value; either way the map holds one entry per uid, and
        // the latest read wins.
        if(allUserEntries.containsKey(entry.getUserId())) {
            allUserEntries.remove(entry.getUserId());
        }
        allUserEntries.put(entry.getUserId(), entry);
    }

    /**
     * set replaces the whole fullimage document in the user's profileimage subcollection; a
     * failure is only logged and no caller is told.
     */
    public void setFullProfileImageSilent(final Blob fullImageBlob) {
        FirebaseFirestore db = FirebaseUpdater.initFirestore();

        Map<String, Object> imageBlobMap = new HashMap<>();
        imageBlobMap.put("fullimage", fullImageBlob);
        RootDbHelper.getCurrentUserDocument(db).collection("profileimage").document("fullimage")
                .set(imageBlobMap)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "Writing full profile image into collection / document successful");

                            // If successful, update cache holder immediately too (so that it doesn't have to be read again from the server)
                            ProfileDataCacheHolder cacheHolder = ProfileDataCacheHolder.Instance;
                            // The cached image changes only after the write is confirmed.
                            cacheHolder.getFullResolutionProfileData().setImageFullBlob(fullImageBlob);

                        } else {
                            Log.w(TAG, "Writing full profile image failed", task.getException());
                        }
                    }
                });
    }

    /**
     * The result goes only into ProfileDataCacheHolder; there is no callback, so readers must
     * check the cache afterwards.
     */
    public void readFullProfileImageAsync() {
        FirebaseFirestore db = FirebaseUpdater.initFirestore();
        RootDbHelper.getCurrentUserDocument(db).collection("profileimage").document("fullimage").get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "Reading full profile image from collection / document successful");

                            DocumentSnapshot profileImage = task.getResult();
                            Blob fullImageBlob = profileImage.get("fullimage", Blob.class); // Can be null if no image was added
                            ProfileDataCacheHolder cacheHolder = ProfileDataCacheHolder.Instance;
                            // A missing document or field stores null, replacing any earlier
                            // cached image; a failed read leaves the cache as it was.
                            cacheHolder.getFullResolutionProfileData().setImageFullBlob(fullImageBlob);
                        } else {
                            Log.w(TAG, "Reading full profile image failed", task.getException());
                        }
                    }
                });
    }

    /**
     * Deletes only the user document; Firestore does not delete subcollections with it, so
     * profileimage stays.
     */
    public void deleteUser(final OnUserDataResultListener listener) {
        FirebaseFirestore db = FirebaseUpdater.initFirestore();

        RootDbHelper.getCurrentUserDocument(db)
                .delete()
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(TAG, "DocumentSnapshot successfully deleted!");
                        // onSuccess gets null instead of a list.
                        listener.onSuccess(null);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.w(TAG, "Error deleting document", e);
                        listener.onError(e);
                    }
                });
    }
}
