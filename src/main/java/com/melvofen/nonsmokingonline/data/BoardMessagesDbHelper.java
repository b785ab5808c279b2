/*
 * Reads and writes the "boardmessages" subcollection under a user's document in Firestore. Each
 * message document is named after its entered timestamp. A single instance, created on first use,
 * offers a one-shot read of read messages, insert and delete, and two snapshot listeners. The
 * activity-scoped listener reports every addition and removal for a given user. The global
 * listener watches the current user's messages that have receivedTimestamp 0. It stamps each new
 * message as received so it is handled once, and it drops the removal event that stamping causes.
 * markReceivedMessagesAsRead then sets readTimestamp on received but unread messages, which makes
 * them match readAllEntries. All timestamps written here are in seconds.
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
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BoardMessagesDbHelper {
    public static final String TAG = "BoardMsgsDbHelper";

    /**
     * One shared instance, created on the first getInstance call and kept for the life of the
     * process.
     */
    private static BoardMessagesDbHelper instance;

    public static BoardMessagesDbHelper getInstance() {
        if(instance == null){
            instance = new BoardMessagesDbHelper();
        }
        return instance;
    }

    private BoardMessagesDbHelper() {}

    //Reads all already read board messages of the given user, optionally storing them in the cache
    public void readAllEntries(final String uid, final boolean saveToCache, final OnProfileMessageDataResultListener resultListener) {

        FirebaseFirestore db = FirebaseUpdater.initFirestore(); //get Firebase instance

        // Only messages with readTimestamp above 0 match, so messages still at 0 (unread) are left
        // out.
        getBoardMessagesCollection(db, uid).whereGreaterThan("readTimestamp", 0).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    Log.d(TAG, "Fetching collection data for board messages successful");

                    List<ProfileMessageData> list = task.getResult().toObjects(ProfileMessageData.class);

                    if (saveToCache) {
                        // The cached list is replaced as a whole before the listener runs, so the
                        // listener sees a cache that is already updated.
                        DatabaseCacheHolder.Instance.DatabaseCache.allBoardEntries = list;
                    }

                    // onAdded is called even when the list is empty. Each call ends in exactly one
                    // of onAdded or onError.
                    resultListener.onAdded(list);
                }
                else {
                    Log.w(TAG, "Fetching collection data for board messages failed, user: " + uid,
                            task.getException());

                    resultListener.onError(task.getException());
                }
            }
        });
    }

    public void insertEntry(final ProfileMessageData entry, final String targetUid, final OnInsertEntryResultListener insertListener)
    {
        FirebaseFirestore db = FirebaseUpdater.initFirestore(); //get Firebase instance

        // The document id is the entered timestamp, so set() on an entry with the same timestamp
        // overwrites the earlier document.
        getBoardMessagesCollection(db, targetUid).document(generateDocumentPath(entry)).set(entry).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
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
     * The document is located by entered timestamp, so the entry must carry the same timestamp it
     * was inserted with. Success and failure are reported through the insert listener type.
     */
    public void deleteEntry(final ProfileMessageData entry, final String targetUid, final OnInsertEntryResultListener insertListener)
    {
        FirebaseFirestore db = FirebaseUpdater.initFirestore(); //get Firebase instance

        getBoardMessagesCollection(db, targetUid).document(generateDocumentPath(entry)).delete().addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                insertListener.onSuccess();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                insertListener.onError(e);
            }
        });
    }

    private String generateDocumentPath(ProfileMessageData entry){
        // An entered timestamp of 12345 gives the document id "12345".
        return Long.toString(entry.getEnteredTimestamp());
    }

    //Does NOT cache update data.
    public ListenerRegistration registerActivityScopedEntriesChangedListener(final String uid, final OnProfileMessageDataResultListener resultListener)
    {
        FirebaseFirestore db = FirebaseUpdater.initFirestore(); //get Firebase instance

        Log.d(TAG, "Register snapshot listener for activity scope and for UID: " + uid);

        // No filter is applied, so the first event delivers every existing message in the
        // collection as ADDED.
        return getBoardMessagesCollection(db, uid).addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot updatedResult, FirebaseFirestoreException e) {
                if (e != null) {
                    Log.w(TAG, "Listen to snapshot event failed, user: " + uid, e);
                    resultListener.onError(e);
                    return;
                }

                List<ProfileMessageData> updatedList = new ArrayList<>();
                List<ProfileMessageData> removedList = new ArrayList<>();

                List<DocumentChange> documentChangeList = updatedResult.getDocumentChanges();

                Log.d(TAG, "Received changes on snapshot listener for activity, count=" + documentChangeList.size());
                for(DocumentChange change : documentChangeList){

                    switch (change.getType()) {
                        case ADDED:
                            ProfileMessageData newEntry = change.getDocument().toObject(ProfileMessageData.class);
                            Log.d(TAG, "Process added on snapshot listener for activity, message UID: " + newEntry.getUid());
                            updatedList.add(newEntry);
                            break;
                        // Modifications are only logged and are never passed to the listener.
                        case MODIFIED:
                            Log.w(TAG, "Snapshot listener for activity reported message as modified");
                            break;
                        case REMOVED:
                            ProfileMessageData removedEntry = change.getDocument().toObject(ProfileMessageData.class);
                            Log.d(TAG, "Process removed on snapshot listener for activity, message UID: " + removedEntry.getUid());
                            removedList.add(removedEntry);
                            break;
                        default:
                            break;
                    }
                }

                // Callbacks fire only for non-empty lists. Within one event, additions are
                // reported before removals.
                if(updatedList.size() > 0){
                    //Sends a list of new entries
                    resultListener.onAdded(updatedList);
                }

                if (removedList.size() > 0) {
                    resultListener.onRemoved(removedList);
                }
            }
        });
    }

    public ListenerRegistration registerGlobalScopedEntriesChangedListener(final OnProfileMessageDataResultListener resultListener)
    {
        FirebaseFirestore db = FirebaseUpdater.initFirestore(); //get Firebase instance
        // A signed-in user is required, because getUid is called on the current user.
        String uid = RootDbHelper.getCurrentUser().getUid();

        Log.d(TAG, "Register snapshot listener in global scope for current UID: " + uid);

        // Only messages that have not been stamped as received match this query, so a message
        // leaves it once it is stamped.
        return getBoardMessagesCollection(db, uid).whereEqualTo("receivedTimestamp", 0).addSnapshotListener(new EventListener<QuerySnapshot>() {
            // Marking a message as received takes it out of this query, which reports it as
            // removed; those are not passed on, or their notification would be cleared at once.
            private final Set<String> markedAsReceived = new HashSet<>();

            @Override
            public void onEvent(QuerySnapshot updatedResult, FirebaseFirestoreException e) {
                if (e != null) {
                    Log.w(TAG, "Listen to snapshot event failed, user: " + uid, e);
                    resultListener.onError(e);
                    return;
                }

                List<ProfileMessageData> updatedList = new ArrayList<>();
                List<ProfileMessageData> removedList = new ArrayList<>();

                List<DocumentChange> documentChangeList = updatedResult.getDocumentChanges();

                Log.d(TAG, "Received changes on snapshot listener in global scope, count=" + documentChangeList.size());
                for(DocumentChange change : documentChangeList){

                    switch (change.getType()) {
                        case ADDED:
                            ProfileMessageData newEntry = change.getDocument().toObject(ProfileMessageData.class);
                            // Messages whose uid equals the current user's are not reported, but
                            // they are still stamped as received below.
                            if(!newEntry.getUid().equals(uid)) {
                                updatedList.add(newEntry);
                            }
                            Log.d(TAG, "Process added on snapshot listener in global scope, message UID: " + newEntry.getUid());
                            //Initially set received timestamp of the message to prevent processing twice
                            getBoardMessagesCollection(db, uid).document(generateDocumentPath(newEntry)).update("receivedTimestamp", System.currentTimeMillis() / 1000);
                            // The document id is remembered so the REMOVED event caused by the
                            // stamp above can be recognized.
                            markedAsReceived.add(change.getDocument().getId());
                            break;
                        case MODIFIED:
                            Log.w(TAG, "Snapshot listener in global scope reported message as modified");
                            break;
                        case REMOVED:
                            // Set.remove returns true only once per id, so only the stamp-caused
                            // removal is swallowed. Other removals, such as a delete before
                            // stamping, are still reported.
                            if (markedAsReceived.remove(change.getDocument().getId())) {
                                break;
                            }
                            ProfileMessageData removedEntry = change.getDocument().toObject(ProfileMessageData.class);
                            Log.d(TAG, "Process removed on snapshot listener in global scope, message UID: " + removedEntry.getUid());
                            removedList.add(removedEntry);
                            break;
                        default:
                            break;
                    }
                }

                if(updatedList.size() > 0){
                    //Sends a list of new entries
                    resultListener.onAdded(updatedList);
                }

                if (removedList.size() > 0) {
                    resultListener.onRemoved(removedList);
                }
            }
        });
    }

    public void markReceivedMessagesAsRead() {
        FirebaseFirestore db = FirebaseUpdater.initFirestore();
        String uid = RootDbHelper.getCurrentUser().getUid();

        // Matches messages already stamped as received whose readTimestamp is still 0, which means
        // received but not yet read.
        getBoardMessagesCollection(db, uid).whereGreaterThan("receivedTimestamp", 0).whereEqualTo("readTimestamp", 0).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    List<ProfileMessageData> list = task.getResult().toObjects(ProfileMessageData.class);

                    // All messages in this pass get the same read time.
                    long currentTime = System.currentTimeMillis() / 1000;
                    for (ProfileMessageData message : list) {
                        Log.d(TAG, "Set read timestamp of received message to current time");
                        // Each message is updated in its own write. The writes are not awaited and
                        // their results are not checked.
                        getBoardMessagesCollection(db, uid).document(generateDocumentPath(message)).update("readTimestamp", currentTime);
                    }
                }
                else {
                    Log.w(TAG, "Set read timestamp of received message failed");
                }
            }
        });
    }

    /**
     * Resolves the path to the user's document and then its "boardmessages" subcollection. The
     * same path is used for every read and write in this class.
     */
    public static CollectionReference getBoardMessagesCollection(FirebaseFirestore db, String uid){
        return RootDbHelper.getUserDocument(db, uid).collection("boardmessages");
    }
}
