// In-memory stand-in for the Cloud Firestore SDK, which isn't served here.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;
import java.util.Collections;

public class CollectionReference extends Query {
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path);
    }

    /**
     * Joins the paths without checks, whereas Firestore throws IllegalArgumentException when the
     * result is not a valid document path.
     */
    public DocumentReference document(String documentPath) {
        return new DocumentReference(firestore, collectionPath + "/" + documentPath);
    }

    /** Stores the data under a new random 20-character id. */
    public Task<DocumentReference> add(Object data) {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        }
        DocumentReference ref = document(id.toString());
        FirebaseFirestore.Write write = new FirebaseFirestore.Write(FirebaseFirestore.Write.SET, ref.path, Values.encodeDocument(data));
        return firestore.commit(Collections.singletonList(write), ref);
    }
}
