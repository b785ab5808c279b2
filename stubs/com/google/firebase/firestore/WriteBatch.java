// In-memory stand-in for the Cloud Firestore SDK, which isn't served here.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects writes and applies them all at once on commit().
 */
public class WriteBatch {
    private final FirebaseFirestore firestore;
    private final List<FirebaseFirestore.Write> writes = new ArrayList<>();

    WriteBatch(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    public WriteBatch set(DocumentReference documentRef, Object data) {
        writes.add(new FirebaseFirestore.Write(FirebaseFirestore.Write.SET, documentRef.path, Values.encodeDocument(data)));
        return this;
    }

    public Task<Void> commit() {
        return firestore.commit(new ArrayList<>(writes), null);
    }
}
