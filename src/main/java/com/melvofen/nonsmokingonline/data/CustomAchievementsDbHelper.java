/*
 * Keeps custom achievement entries in a Firestore "customachievements" subcollection under a user
 * document and mirrors them in the list held by AchievementsCacheHolder. Insert, update and delete
 * write to Firestore first. Only in their success callbacks do they change the cached list, call
 * CacheUpdater.refreshCache with the stored Context and notify the listener. On failure the
 * listener gets the exception and the cache is left unchanged. readAllEntries can replace the
 * cache with a freshly fetched list, while readEntry and deleteEntry search only the cached list,
 * so a read must fill the cache before they find anything.
 */
package com.melvofen.nonsmokingonline.data;

import android.content.Context;
import android.util.Log;

import com.melvofen.nonsmokingonline.caching.AchievementsCacheHolder;
import com.melvofen.nonsmokingonline.caching.CacheUpdater;
import com.melvofen.nonsmokingonline.caching.CustomAchievementCache;
import com.melvofen.nonsmokingonline.caching.FirebaseUpdater;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.List;

public class CustomAchievementsDbHelper {

    /**
     * Shared instance, created by the first getInstance call.
     */
    private static CustomAchievementsDbHelper instance;
    /**
     * Passed to CacheUpdater.refreshCache after each successful write.
     */
    private Context context;

    public static final String TAG = "CustomAchDbHelper";

    public static CustomAchievementsDbHelper getInstance(Context context){
        // Once an instance exists, later context arguments are ignored, so the first caller's
        // Context is the one kept.
        if (instance == null)
            instance = new CustomAchievementsDbHelper(context);
        return instance;
    }

    private CustomAchievementsDbHelper(Context context){
        this.context = context;
    }

    /**
     * Resolves users/<current uid>/customachievements through RootDbHelper, so a signed-in user is
     * needed.
     */
    public static CollectionReference getCustomAchievementsCollection(FirebaseFirestore database){
        return RootDbHelper.getCurrentUserDocument(database).collection("customachievements");
    }

    /**
     * Same subcollection for any account id, which lets readAllEntries read another account's
     * entries.
     */
    public static CollectionReference getCustomAchievementsCollection(FirebaseFirestore database, String accountUid){
        return RootDbHelper.getUserDocument(database, accountUid).collection("customachievements");
    }


    /**
     * add() creates the document with a Firestore-generated id. Only after the write succeeds is
     * that id copied into the entry and the entry appended to the cached list. This lets
     * updateEntry and deleteEntry address the same document later. The cached list must already
     * exist, because it is appended to rather than created here.
     */
    public void insertEntry(CustomAchievementData customAchievementEntry, OnInsertEntryResultListener insertListener){
        FirebaseFirestore database = FirebaseUpdater.initFirestore();

        getCustomAchievementsCollection(database)
                .add(customAchievementEntry)
                .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                    @Override
                    public void onSuccess(DocumentReference documentReference) {
                        customAchievementEntry.id = documentReference.getId();
                        AchievementsCacheHolder.Instance.CustomAchievementCache.allCustomAchievementEntries.add(customAchievementEntry);
                        CacheUpdater.refreshCache(context, true);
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


    public void readAllEntries(final OnCustomAchievementDataResultListener resultListener){
        readAllEntries(RootDbHelper.getCurrentUser().getUid(), true, resultListener);
    }
    /**
     * Each document is converted with toObject and then given its document id as id, so entries
     * read here can be passed to updateEntry and deleteEntry. On failure the listener receives the
     * task's exception and the cache is left as it was.
     */
    public void readAllEntries(final String accountUid, final boolean saveToCache, final OnCustomAchievementDataResultListener resultListener){
        FirebaseFirestore database = FirebaseUpdater.initFirestore();

        getCustomAchievementsCollection(database, accountUid)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "Fetching custom achievement data successful");
                            QuerySnapshot result = task.getResult();
                            List<CustomAchievementData> newAchievements = new ArrayList<>();
                            for (DocumentSnapshot document : result.getDocuments()) {
                                CustomAchievementData entry = document.toObject(CustomAchievementData.class);
                                entry.id = document.getId();
                                newAchievements.add(entry);
                            }
                            // With saveToCache a new CustomAchievementCache replaces the old one
                            // outright, dropping anything cached before. With false the cache is
                            // untouched, for example when reading another account.
                            if (saveToCache){
                                AchievementsCacheHolder.Instance.CustomAchievementCache = new CustomAchievementCache();
                                AchievementsCacheHolder.Instance.CustomAchievementCache.allCustomAchievementEntries = newAchievements;
                            }
                            // When cached, the listener gets the very list now in the cache, so
                            // caller changes to it also change the cache.
                            resultListener.onSuccess(newAchievements);
                        } else {
                            Log.w(TAG, "Fetching custom achievement data failed, user: " + accountUid, task.getException());
                            resultListener.onError(task.getException());
                        }
                    }
                });
    }
    /**
     * Linear search of the cached list only; returns the first entry whose id matches, or null.
     * Example: with cached ids "a" and "b", "b" returns the second entry and "c" returns null.
     */
    public CustomAchievementData readEntry(String id){
        for (CustomAchievementData customAchievementData : AchievementsCacheHolder.Instance.CustomAchievementCache.allCustomAchievementEntries){
            if (customAchievementData.id.equals(id))
                return customAchievementData;
        }
        return null;
    }


    /**
     * set() overwrites the whole document named by the entry's id, so the entry needs an id from
     * insertEntry or readAllEntries. On success the cached entry with that id is replaced at the
     * same index, which keeps the list order. If nothing matches, the cache stays as it was, but
     * the refresh and the success callback still run.
     */
    public void updateEntry(final CustomAchievementData customAchievementEntry, final OnInsertEntryResultListener insertListener){
        FirebaseFirestore database = FirebaseUpdater.initFirestore();
        getCustomAchievementsCollection(database)
                .document(customAchievementEntry.id)
                .set(customAchievementEntry)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        List<CustomAchievementData> existingEntries = AchievementsCacheHolder.Instance.CustomAchievementCache.allCustomAchievementEntries;
                        for (int i=0;i<existingEntries.size();i++){
                            if (existingEntries.get(i).id.equals(customAchievementEntry.id)){
                                existingEntries.remove(i);
                                existingEntries.add(i, customAchievementEntry);
                                break;
                            }
                        }
                        CacheUpdater.refreshCache(context, true);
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


    /**
     * If the entry is not in the cache, success is reported at once and Firestore is never
     * contacted. Otherwise, after a successful delete, the same object found by readEntry is
     * removed from the cached list.
     */
    public void deleteEntry(String entryId, final OnInsertEntryResultListener resultListener){
        FirebaseFirestore database = FirebaseUpdater.initFirestore();

        final CustomAchievementData entryToDelete = readEntry(entryId);
        if (entryToDelete != null) {
            getCustomAchievementsCollection(database)
                    .document(entryId)
                    .delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    AchievementsCacheHolder.Instance.CustomAchievementCache.allCustomAchievementEntries.remove(entryToDelete);
                    CacheUpdater.refreshCache(context, true);
                    resultListener.onSuccess();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    resultListener.onError(e);
                }
            });
        }
        else
            resultListener.onSuccess();
    }
}
