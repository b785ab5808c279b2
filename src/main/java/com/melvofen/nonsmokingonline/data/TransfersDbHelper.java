/*
 * Reads, adds, updates and deletes a user's transfer entries in the "transfers" subcollection of
 * their Firestore user document, and mirrors them in the shared DatabaseCacheHolder list. Each
 * write goes to Firestore first, and the cache is recomputed only in that write's success
 * callback, through fillDatabaseCacheWithTransfers. That method recomputes totals and dates, calls
 * CacheUpdater.refreshCache, and merges the total and starting date into the user document for
 * ranking. Document ids are built from date and type by generateDocumentPathForTransferData, which
 * ties inserts, updates and deletes to the same document. The readEntry lookups and deleteEntry
 * search the cached list, so a read that fills it must come first.
 */
package com.melvofen.nonsmokingonline.data;

import android.content.Context;
import android.util.Log;

import com.melvofen.nonsmokingonline.caching.CacheUpdater;
import com.melvofen.nonsmokingonline.caching.DatabaseCacheHolder;
import com.melvofen.nonsmokingonline.caching.FirebaseUpdater;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.WriteBatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransfersDbHelper {

    public final static String TAG = "TransfersDbHelper";
    
    private static TransfersDbHelper instance = null;

    /**
     * Used only to hand to CacheUpdater.refreshCache.
     */
    private final Context context;
    
    /**
     * Field in the user document holding the sum of all transfer values; UsersDbHelper orders its
     * ranking query by it.
     */
    public static final String ENTRY_TOTAL_SAVINGS_CACHE = "cachedTotalSavings";

    /**
     * Field in the user document for the cached first savings date, read back by UsersDbHelper as
     * the user's start date.
     */
    public static final String ENTRY_STARTING_DATE_CACHE = "cachedStartingDate";


    /**
     * The Context passed on the first call is kept for every later caller, and contexts passed
     * later are ignored.
     */
    public static TransfersDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new TransfersDbHelper(context);
        }
        return instance;
    }
    
    private TransfersDbHelper(Context context) {
        this.context = context;
    }

    public void readAllEntries(OnTransferDataResultListener resultListener) {
        // Uses the signed-in user's uid and always fills the cache.
        readAllEntries(RootDbHelper.getCurrentUser().getUid(), true, resultListener);
    }

    /**
     * Fetches every document of the user's transfers collection as TransferData and passes it to
     * the listener, or passes the task's exception on failure; the result replaces the cached list
     * only when saveToCache is set.
     */
    public void readAllEntries(final String uid, final boolean saveToCache, final OnTransferDataResultListener resultListener) {
        FirebaseFirestore db = FirebaseUpdater.initFirestore();

        CollectionReference transfersRef = getTransfersCollection(db, uid);
        transfersRef.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    Log.d(TAG, "Fetching collection data for transfers successful");
                    List<TransferData> documents = task.getResult().toObjects(TransferData.class);
                    // No orderBy is set, so documents arrive in document-id order; reversing puts
                    // the highest "date-type" id first, which is the front that insertEntry adds
                    // to by default.
                    Collections.reverse(documents);
                    // The same list object becomes the cached list and is then given to the
                    // listener, so changes the listener makes to it show in the cache.
                    if (saveToCache) fillDatabaseCacheWithTransfers(db, documents);
                    resultListener.onSuccess(documents);
                } else {
                    Log.w(TAG, "Fetching collection data for transfers failed, user: " + uid, task.getException());
                    resultListener.onError(task.getException());
                }
            }
        });
    }

    /**
     * Resolves the transfers subcollection under the user document that RootDbHelper gives for
     * that uid.
     */
    public static CollectionReference getTransfersCollection(FirebaseFirestore db, String uid) {
        DocumentReference userRef = RootDbHelper.getUserDocument(db, uid);
        return userRef.collection("transfers");
    }
    public static CollectionReference getTransfersCollection(FirebaseFirestore db) {
        return getTransfersCollection(db, RootDbHelper.getCurrentUser().getUid());
    }

    /**
     * Makes transferEntries the cached list (the same object) and recomputes every aggregate from
     * it in one pass.
     */
    private void fillDatabaseCacheWithTransfers(FirebaseFirestore db, List<TransferData> transferEntries) {
        DatabaseCacheHolder cacheHolder = DatabaseCacheHolder.Instance;
        cacheHolder.DatabaseCache.allTransferEntries = transferEntries;

        float sum = 0;
        // -1 and 0 mark "not found yet"; the final assignment of firstSavingsDate falls back on
        // them.
        long firstSavingsDate = -1;
        long firstNonPreAppSavingsDate = 0;
        float sumAmount = 0;
        float regularAmountsSum = 0;
        int regularAmountsCount = 0;
        for(TransferData entry : transferEntries) {
            // The value of one entry is price times package count: 3 packages at 6.0 add 18.0 to
            // sum and 3 to sumAmount.
            sum += entry.pricePerPackage * entry.packageAmount;
            sumAmount += entry.packageAmount;

            if(entry.transferType == 1) {
                regularAmountsSum += entry.pricePerPackage * entry.packageAmount;
                // Add to count of regular payment amounts
                regularAmountsCount ++;
            }

            // Types above 0 keep the earliest date, with 0 as unset: dates 900 then 700 give 900,
            // then min(700, 900) = 700. Type 0 or below overwrites firstSavingsDate, so the last
            // such entry in list order wins.
            if(entry.transferType > 0) {
                if(firstNonPreAppSavingsDate == 0) firstNonPreAppSavingsDate = entry.transferDate;
                else firstNonPreAppSavingsDate = Math.min(entry.transferDate, firstNonPreAppSavingsDate);
            } else {
                firstSavingsDate = entry.transferDate;
            }
        }
        // The paid total covers every entry, the regular total only type 1 entries.
        cacheHolder.DatabaseCache.aggregatedTotalPaidAmounts = TransfersAggregatedValue.fromValue(sum, transferEntries.size());
        cacheHolder.DatabaseCache.aggregatedPaidPackageAmount = sumAmount;
        cacheHolder.DatabaseCache.aggregatedRegularAmounts =
                TransfersAggregatedValue.fromValue(regularAmountsSum, regularAmountsCount);
        cacheHolder.DatabaseCache.firstNonPreAppSavingsDate = firstNonPreAppSavingsDate;
        // Example: with only type 1 and 2 entries at 900 and 700, firstSavingsDate stays -1 and
        // 700 is cached; an empty list caches 0.
        cacheHolder.DatabaseCache.firstSavingsDate = firstSavingsDate > 0 ? firstSavingsDate : firstNonPreAppSavingsDate;

        // Runs after every cache field is set, so whatever the refresh reads already holds the new
        // values.
        CacheUpdater.refreshCache(context, true);

        // Insert total savings value into user collection
        // This is later used to order all users (for ranking)
        Map<String, Object> cache = new HashMap<>();
        cache.put(ENTRY_STARTING_DATE_CACHE, cacheHolder.DatabaseCache.firstSavingsDate);
        cache.put(ENTRY_TOTAL_SAVINGS_CACHE, sum);

        DocumentReference currentUserRef = RootDbHelper.getCurrentUserDocument(db);
        // Merge keeps the user document's other fields. The write has no listener, so a failure
        // reaches no caller. It always targets the signed-in user's document.
        currentUserRef.set(cache, SetOptions.merge());
    }


    /**
     * The default mode adds the new entry at the front of the cached list, matching the list's
     * reversed order.
     */
    public void insertEntry(TransferData entry, final OnInsertEntryResultListener insertListener) {
        insertEntry(entry, insertListener, false);
    }

    public void insertEntry(final TransferData entry, final OnInsertEntryResultListener insertListener, final boolean insertLast) {
        FirebaseFirestore db = FirebaseUpdater.initFirestore();

        CollectionReference transfersRef = getTransfersCollection(db);
        // The same date and type give the same id, so set replaces any existing document, while
        // the cached list below still gains another element.
        DocumentReference doc = transfersRef.document(generateDocumentPathForTransferData(entry));
        doc.set(entry).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // A null list means transfers were never read into the cache; then only Firestore
                // changes and the aggregates stay as they are.
                if(DatabaseCacheHolder.Instance.DatabaseCache.allTransferEntries != null) {
                    if(insertLast)
                        DatabaseCacheHolder.Instance.DatabaseCache.allTransferEntries.add(entry);
                    else
                        DatabaseCacheHolder.Instance.DatabaseCache.allTransferEntries.add(0, entry);

                    // Refresh cache and invoke cache refresh listener
                    fillDatabaseCacheWithTransfers(db, DatabaseCacheHolder.Instance.DatabaseCache.allTransferEntries);
                }
                insertListener.onSuccess();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                insertListener.onError(e);
            }
        });
    }

    /**
     * Writes all entries in one batch, so either all or none are stored; the cache and listener
     * are touched only after the commit.
     */
    public void insertEntries(List<TransferData> entries, final OnInsertEntryResultListener insertListener) {
        FirebaseFirestore db = FirebaseUpdater.initFirestore();
        final WriteBatch batch = db.batch();

        CollectionReference transfersRef = getTransfersCollection(db);
        // An empty list skips the batch and reports success at once, without touching the cache.
        if(entries.size() > 0) {
            for (TransferData transfer : entries) {
                DocumentReference doc = transfersRef.document(generateDocumentPathForTransferData(transfer));
                batch.set(doc, transfer);
            }

            batch.commit().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        // Reverse entries and insert them at the front of the cached list,
                        // in the same order as insertEntry does in its default mode
                        List<TransferData> reversedEntries = new ArrayList<>();
                        reversedEntries.addAll(entries);
                        Collections.reverse(reversedEntries);
                        if (DatabaseCacheHolder.Instance.DatabaseCache.allTransferEntries != null) {
                            // Example: entries A, B, C end up as C, B, A at the front of the list.
                            DatabaseCacheHolder.Instance.DatabaseCache.allTransferEntries.addAll(0, reversedEntries);
                            fillDatabaseCacheWithTransfers(db, DatabaseCacheHolder.Instance.DatabaseCache.allTransferEntries);
                        }

                        insertListener.onSuccess();
                    } else {
                        insertListener.onError(task.getException());
                    }
                }
            });
        } else {
            insertListener.onSuccess();
        }
    }

    /**
     * Only amount, price and note change. Date and type make up the document id, so they cannot be
     * changed here. update fails if the document does not exist. The caller changed the cached
     * entry in place, so on success the cache aggregates are computed again from the list.
     */
    public void updateEntry(final TransferData entry, final OnInsertEntryResultListener insertListener) {
        FirebaseFirestore db = FirebaseUpdater.initFirestore();

        // Keys are the TransferData field names; update changes only these fields and leaves the
        // stored date and type.
        Map<String, Object> pkg = new HashMap<>();
        pkg.put("packageAmount", entry.packageAmount);
        pkg.put("pricePerPackage", entry.pricePerPackage);
        pkg.put("note", entry.note);

        DocumentReference doc = getTransfersCollection(db).document(generateDocumentPathForTransferData(entry));
        doc.update(pkg).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                fillDatabaseCacheWithTransfers(db, DatabaseCacheHolder.Instance.DatabaseCache.allTransferEntries);
                insertListener.onSuccess();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                insertListener.onError(e);
            }
        });
    }


    /**
     * Example: date 1500 and type 1 give "1500-1"; the leading "" makes the long join as text.
     */
    public static String generateDocumentPathForTransferData(TransferData entry) {
        // Document id is built from transferDate + transferType
        return "" + entry.transferDate + "-" + entry.transferType;
    }

    /**
     * Returns the first cached entry of that type in list order, or null; the cached list must
     * already be set.
     */
    public TransferData readEntry(int savedType) {
        for(TransferData entry : DatabaseCacheHolder.Instance.DatabaseCache.allTransferEntries) {
            if(entry.transferType == savedType) {
                return entry;
            }
        }
        return null;
    }
    
    /**
     * The entry of that type at exactly savedDate if there is one; else the first in list order
     * within a window of 10800 units (3h, so dates are in seconds). Example: savedDate 100000
     * matches dates 89200 through 110800 inclusive.
     */
    public TransferData readEntry(int savedType, long savedDate) {
        // Allow for a 3h (positive and negative) discrepancy
        long timeDiscrepancy = 3L * 60L * 60L;
        // Holds only the first window match, so a later exact match still wins over it.
        TransferData firstInWindow = null;
        for(TransferData entry : DatabaseCacheHolder.Instance.DatabaseCache.allTransferEntries) {
            if(entry.transferType == savedType && entry.transferDate == savedDate) {
                return entry;
            }
            if(firstInWindow == null && entry.transferType == savedType && entry.transferDate >= savedDate - timeDiscrepancy &&
                    entry.transferDate <= savedDate + timeDiscrepancy) {
                firstInWindow = entry;
            }
        }
        return firstInWindow;
    }

    /**
     * Finds the entry in the cache within the 3h window, then deletes the document for that
     * entry's own date and type, which can differ from savedDate. No match still reports success.
     */
    public void deleteEntry(int savedType, long savedDate, final OnInsertEntryResultListener resultListener) {
        FirebaseFirestore db = FirebaseUpdater.initFirestore();

        final TransferData entryToDelete = readEntry(savedType, savedDate);
        if(entryToDelete != null) {
            DocumentReference document = getTransfersCollection(db).document(generateDocumentPathForTransferData(entryToDelete));
            document.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    // Removes the same object that readEntry returned, keeping the cached list in
                    // step with Firestore.
                    DatabaseCacheHolder.Instance.DatabaseCache.allTransferEntries.remove(entryToDelete);

                    // Refresh cache and invoke cache refresh listener
                    fillDatabaseCacheWithTransfers(db, DatabaseCacheHolder.Instance.DatabaseCache.allTransferEntries);

                    resultListener.onSuccess();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    resultListener.onError(e);
                }
            });
        } else {
            // If entry wasn't found to delete, return onSuccess as well, but don't refresh cache
            resultListener.onSuccess();
        }
    }

    /**
     * Pairs a float total with the number of entries summed into it;
     * fillDatabaseCacheWithTransfers builds one for all entries and one for type 1 entries.
     */
    public static class TransfersAggregatedValue {
        public float sum;
        public int count;

        public static TransfersAggregatedValue fromValue(float sum, int count) {
            TransfersAggregatedValue aggregatedValue = new TransfersAggregatedValue();
            aggregatedValue.sum = sum;
            aggregatedValue.count = count;
            return aggregatedValue;
        }
    }


}
