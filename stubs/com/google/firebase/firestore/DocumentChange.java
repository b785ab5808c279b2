// In-memory stand-in for the Cloud Firestore SDK, which isn't served here.
package com.google.firebase.firestore;

public class DocumentChange {

    public enum Type {
        ADDED,
        MODIFIED,
        REMOVED
    }

    private final Type type;
    private final DocumentSnapshot document;

    DocumentChange(Type type, DocumentSnapshot document) {
        this.type = type;
        this.document = document;
    }

    public Type getType() {
        return type;
    }

    /**
     * For REMOVED this is the document as it was before it left the result.
     */
    public DocumentSnapshot getDocument() {
        return document;
    }
}
