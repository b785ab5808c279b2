// In-memory stand-in for the Cloud Firestore SDK, which isn't served here.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A document path such as users/{uid}/transfers/{id}. Writes go straight to the in-memory store;
 * their tasks complete later on the main thread, and a get() reads the store when its result arrives.
 */
public class DocumentReference {
    final FirebaseFirestore firestore;
    final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, path + "/" + collectionPath);
    }

    public Task<DocumentSnapshot> get() {
        return firestore.readLater(new FirebaseFirestore.Read<DocumentSnapshot>() {
            @Override
            public DocumentSnapshot run() {
                return firestore.read(path);
            }
        });
    }

    public Task<Void> set(Object data) {
        return write(FirebaseFirestore.Write.SET, Values.encodeDocument(data));
    }

    public Task<Void> set(Object data, SetOptions options) {
        return write(FirebaseFirestore.Write.MERGE, Values.encodeDocument(data));
    }

    /** Keys are dotted field paths; fails with NOT_FOUND when the document does not exist. */
    public Task<Void> update(Map<String, Object> data) {
        Map<String, Object> fields = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : data.entrySet()) {
            fields.put(e.getKey(), Values.encode(e.getValue()));
        }
        return write(FirebaseFirestore.Write.UPDATE, fields);
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put(field, value);
        for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2) {
            fields.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        }
        return update(fields);
    }

    public Task<Void> delete() {
        return write(FirebaseFirestore.Write.DELETE, null);
    }

    private Task<Void> write(int kind, Map<String, Object> data) {
        return firestore.commit(Collections.singletonList(new FirebaseFirestore.Write(kind, path, data)), null);
    }
}
