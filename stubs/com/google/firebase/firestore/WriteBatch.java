// Stand-in for the Firebase Firestore SDK (com.google.firebase.firestore.WriteBatch): writes to the
// in-memory, process-local database that commit together, or not at all.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WriteBatch {
    private final FirebaseFirestore db;
    private final List<FirebaseFirestore.Write> writes = new ArrayList<>();

    WriteBatch(FirebaseFirestore db) {
        this.db = db;
    }

    /** With SetOptions.merge(): keeps the fields data does not name. */
    public WriteBatch set(DocumentReference documentRef, Map<String, Object> data, SetOptions options) {
        writes.add(new FirebaseFirestore.Write(documentRef, FirebaseFirestore.Write.MERGE, data));
        return this;
    }

    /** Sets a dot-separated field path; the commit fails with NOT_FOUND when the document does not exist. */
    public WriteBatch update(DocumentReference documentRef, String field, Object value) {
        Map<String, Object> data = new HashMap<>();
        data.put(field, value);
        writes.add(new FirebaseFirestore.Write(documentRef, FirebaseFirestore.Write.UPDATE, data));
        return this;
    }

    public Task<Void> commit() {
        return db.write(writes);
    }
}
