// Stand-in for the Firebase Firestore SDK (com.google.firebase.firestore.Transaction): reads of the
// in-memory, process-local database and writes that commit together when the function returns.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Transaction {
    public interface Function<TResult> {
        TResult apply(Transaction transaction) throws FirebaseFirestoreException;
    }

    private final FirebaseFirestore db;
    final List<FirebaseFirestore.Write> writes = new ArrayList<>();

    Transaction(FirebaseFirestore db) {
        this.db = db;
    }

    public DocumentSnapshot get(DocumentReference documentRef) throws FirebaseFirestoreException {
        return db.snapshot(documentRef);
    }

    /** Keys are dot-separated field paths; the commit fails with NOT_FOUND when the document does not exist. */
    public Transaction update(DocumentReference documentRef, Map<String, Object> data) {
        writes.add(new FirebaseFirestore.Write(documentRef, FirebaseFirestore.Write.UPDATE, data));
        return this;
    }

    public Transaction delete(DocumentReference documentRef) {
        writes.add(new FirebaseFirestore.Write(documentRef, FirebaseFirestore.Write.DELETE, null));
        return this;
    }
}
