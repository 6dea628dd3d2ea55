// Stand-in for the Firebase Firestore SDK (com.google.firebase.firestore.FieldValue): markers that
// a write turns into a field change (in-memory, process-local database).
package com.google.firebase.firestore;

import java.util.Arrays;
import java.util.List;

public final class FieldValue {
    enum Kind { DELETE, SERVER_TIMESTAMP, ARRAY_UNION, ARRAY_REMOVE }

    private static final FieldValue DELETE = new FieldValue(Kind.DELETE, List.of());
    private static final FieldValue SERVER_TIMESTAMP = new FieldValue(Kind.SERVER_TIMESTAMP, List.of());

    final Kind kind;
    final List<Object> elements;

    private FieldValue(Kind kind, List<Object> elements) {
        this.kind = kind;
        this.elements = elements;
    }

    /** Removes the field. */
    public static FieldValue delete() {
        return DELETE;
    }

    /** Stores the time of the write as a Timestamp. */
    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }

    /** Adds each element not already in the array (a missing or non-array field becomes an array). */
    public static FieldValue arrayUnion(Object... elements) {
        return new FieldValue(Kind.ARRAY_UNION, Arrays.asList(elements));
    }

    /** Removes every occurrence of each element from the array. */
    public static FieldValue arrayRemove(Object... elements) {
        return new FieldValue(Kind.ARRAY_REMOVE, Arrays.asList(elements));
    }
}
