// Stand-in for the Firebase Firestore SDK (com.google.firebase.firestore.DocumentSnapshot): a copy
// of one document of the in-memory, process-local database as it was when read.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.Map;

public class DocumentSnapshot {
    private final DocumentReference ref;
    private final Map<String, Object> data; // null when the document does not exist

    DocumentSnapshot(DocumentReference ref, Map<String, Object> data) {
        this.ref = ref;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public String getId() {
        return ref.path.substring(ref.path.lastIndexOf('/') + 1);
    }

    public DocumentReference getReference() {
        return ref;
    }

    /** The value at a dot-separated field path, or null when absent. */
    public Object get(String field) {
        Object v = data == null ? null : FirebaseFirestore.lookup(data, field);
        return v == FirebaseFirestore.MISSING ? null : v;
    }

    /** Null when the field is absent; a value of another type throws, as the SDK does. */
    public String getString(String field) {
        return typed(field, String.class);
    }

    public Long getLong(String field) {
        Number v = typed(field, Number.class);
        return v == null ? null : v.longValue();
    }

    public Timestamp getTimestamp(String field) {
        return typed(field, Timestamp.class);
    }

    private <T> T typed(String field, Class<T> type) {
        Object v = get(field);
        if (v != null && !type.isInstance(v)) {
            throw new RuntimeException("Field '" + field + "' is not a " + type.getName());
        }
        return type.cast(v);
    }
}
