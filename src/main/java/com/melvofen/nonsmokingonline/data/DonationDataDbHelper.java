/*
 * Reads and writes the signed-in user's donation records in a Firestore "donations" subcollection
 * and keeps them in DatabaseCacheHolder's donation list. readAllEntries replaces the cached list
 * with the fetched one, and insertEntry appends to it only after a successful write.
 * getLastDonatedDate works from the cache alone and returns 0 while the list is null or empty.
 */
package com.melvofen.nonsmokingonline.data;

import android.util.Log;

import com.melvofen.nonsmokingonline.caching.DatabaseCacheHolder;
import com.melvofen.nonsmokingonline.caching.FirebaseUpdater;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DonationDataDbHelper {
    private static DonationDataDbHelper instance;
    /**
     * Lazily creates one shared instance. The constructor is public too, but separate instances
     * share state only through the static cache.
     */
    public static DonationDataDbHelper getInstance(){
        if (instance == null)
            instance = new DonationDataDbHelper();
        return instance;
    }
    public DonationDataDbHelper(){}


    public final String TAG = "DonateDbHelper";

    /**
     * Fetches all donation documents once and maps them with toObjects. The same list object
     * becomes the cache and goes to the listener. On failure the cache is left alone and the
     * listener gets the task's exception.
     */
    public void readAllEntries(final OnDonationDataResultListener resultListener){
        FirebaseFirestore database = FirebaseUpdater.initFirestore();
        getDonationsCollection(database).get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "Fetching collection data for donations successful");
                            List<DonationData> donations = task.getResult().toObjects(DonationData.class);
                            fillDatabaseCacheWithEntries(donations);
                            resultListener.onSuccess(donations);
                        } else {
                            Log.w(TAG, "Fetching collection data for donations failed", task.getException());
                            resultListener.onError(task.getException());
                        }
                    }
                });
    }
    /**
     * The document id comes from generateDocumentPathForDonationData, so writing another entry
     * with the same creationDate and sku overwrites that same document. The entry is appended to
     * the cached list only on success.
     */
    public void insertEntry(final DonationData donationEntry, final OnInsertEntryResultListener insertListener){
        FirebaseFirestore database = FirebaseUpdater.initFirestore();
        getDonationsCollection(database).document(generateDocumentPathForDonationData(donationEntry)).set(donationEntry)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        DatabaseCacheHolder.Instance.DatabaseCache.allDonationEntries.add(donationEntry);
                        insertListener.onSuccess();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        insertListener.onError(e);
                    }
                });
    }

    private void fillDatabaseCacheWithEntries(List<DonationData> allDonationEntries){
        DatabaseCacheHolder.Instance.DatabaseCache.allDonationEntries = allDonationEntries;
    }

    /**
     * Picks the cached entry with the largest creationDate using Collections.max and a Long
     * comparator; for cached dates 100, 300 and 200 it returns 300.
     */
    public static long getLastDonatedDate(){
        if (DatabaseCacheHolder.Instance.DatabaseCache.allDonationEntries == null || DatabaseCacheHolder.Instance.DatabaseCache.allDonationEntries.size() == 0)
            return 0;
        return Collections.max(DatabaseCacheHolder.Instance.DatabaseCache.allDonationEntries, new Comparator<DonationData>() {
            @Override
            public int compare(DonationData o1, DonationData o2) {
                return Long.compare(o1.creationDate, o2.creationDate);
            }
        }).creationDate;
    }

    /* DATABASE METHODS */
    public static CollectionReference getDonationsCollection(FirebaseFirestore database){
        // Resolves users/<current uid>/donations, so a signed-in user is required.
        return RootDbHelper.getUserDocument(database, RootDbHelper.getCurrentUser().getUid()).collection("donations");
    }

    /**
     * Joins creationDate and sku with a hyphen: creationDate 42 and sku "small" give "42-small".
     */
    public String generateDocumentPathForDonationData(DonationData donationData){
        return donationData.creationDate + "-" + donationData.sku;
    }

}
