// In-memory stand-in for the Cloud Firestore SDK, which isn't served here.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;

/**
 * The documents of a query result in query order, with the changes since the previous result
 * (all ADDED for a first result or a get()).
 */
public class QuerySnapshot {
    private final List<DocumentSnapshot> documents;
    private final List<DocumentChange> changes;

    QuerySnapshot(List<DocumentSnapshot> documents, List<DocumentChange> changes) {
        this.documents = documents;
        this.changes = changes;
    }

    /** A first result: every document counts as ADDED. */
    QuerySnapshot(List<DocumentSnapshot> documents) {
        this(documents, new ArrayList<DocumentChange>());
        for (DocumentSnapshot document : documents) {
            changes.add(new DocumentChange(DocumentChange.Type.ADDED, document));
        }
    }

    public List<DocumentSnapshot> getDocuments() {
        return new ArrayList<>(documents);
    }

    public List<DocumentChange> getDocumentChanges() {
        return new ArrayList<>(changes);
    }

    public <T> List<T> toObjects(Class<T> clazz) {
        List<T> list = new ArrayList<>();
        for (DocumentSnapshot document : documents) {
            list.add(document.toObject(clazz));
        }
        return list;
    }
}
