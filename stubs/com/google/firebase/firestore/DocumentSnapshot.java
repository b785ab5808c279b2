// In-memory stand-in for the Cloud Firestore SDK, which isn't served here.
package com.google.firebase.firestore;

import java.util.Map;

/**
 * A document as read at one moment; data is null when the document does not exist.
 */
public class DocumentSnapshot {
    private final String id;
    private final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    Map<String, Object> data() {
        return data;
    }

    public boolean exists() {
        return data != null;
    }

    public String getId() {
        return id;
    }

    public Map<String, Object> getData() {
        return data == null ? null : Values.copy(data);
    }

    /** Takes a dotted field path; a field holding null counts as present. */
    public boolean contains(String field) {
        return data != null && Values.get(data, field) != Values.MISSING;
    }

    public <T> T get(String field, Class<T> valueType) {
        return Values.decode(value(field), valueType);
    }

    public String getString(String field) {
        return get(field, String.class);
    }

    public Long getLong(String field) {
        return get(field, Long.class);
    }

    public Boolean getBoolean(String field) {
        return get(field, Boolean.class);
    }

    public Blob getBlob(String field) {
        return get(field, Blob.class);
    }

    public <T> T toObject(Class<T> valueType) {
        return Values.decode(data, valueType);
    }

    /** Stored value at a dotted path, or null when missing. */
    Object value(String field) {
        Object value = data == null ? Values.MISSING : Values.get(data, field);
        return value == Values.MISSING ? null : value;
    }
}
