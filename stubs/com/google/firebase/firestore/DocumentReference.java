// Stand-in for the Firebase Firestore SDK (com.google.firebase.firestore.DocumentReference): one
// document path of the in-memory, process-local database.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.firebase.StandInTasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    final FirebaseFirestore db;
    final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        CollectionReference.checkPath(path, 0);
        this.db = db;
        this.path = path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(db, collectionPath == null ? null : path + "/" + collectionPath);
    }

    public Task<DocumentSnapshot> get() {
        return StandInTasks.complete(db.snapshot(this), null);
    }

    /** Replaces the whole document. */
    public Task<Void> set(Map<String, Object> data) {
        return db.write(Collections.singletonList(new FirebaseFirestore.Write(this, FirebaseFirestore.Write.SET, data)));
    }

    /** With SetOptions.merge(): keeps the fields data does not name; keys are field names, not paths. */
    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        return db.write(Collections.singletonList(new FirebaseFirestore.Write(this, FirebaseFirestore.Write.MERGE, data)));
    }

    /** Sets a dot-separated field path; fails with NOT_FOUND when the document does not exist. */
    public Task<Void> update(String field, Object value) {
        Map<String, Object> data = new HashMap<>();
        data.put(field, value);
        return db.write(Collections.singletonList(new FirebaseFirestore.Write(this, FirebaseFirestore.Write.UPDATE, data)));
    }

    public Task<Void> delete() {
        return db.write(Collections.singletonList(new FirebaseFirestore.Write(this, FirebaseFirestore.Write.DELETE, null)));
    }

    /** Sends the current snapshot at once and then one per change, on the main thread. */
    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return db.watch(this, null, listener);
    }
}
