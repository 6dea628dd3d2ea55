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

    /** Null when the field is absent or not a string. */
    public String getString(String field) {
        Object v = get(field);
        return v instanceof String ? (String) v : null;
    }

    /** Null when the field is absent or not a number. */
    public Long getLong(String field) {
        Object v = get(field);
        return v instanceof Number ? ((Number) v).longValue() : null;
    }

    /** Null when the field is absent or not a Timestamp. */
    public Timestamp getTimestamp(String field) {
        Object v = get(field);
        return v instanceof Timestamp ? (Timestamp) v : null;
    }
}
