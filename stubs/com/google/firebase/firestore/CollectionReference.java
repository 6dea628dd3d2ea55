// Stand-in for the Firebase Firestore SDK (com.google.firebase.firestore.CollectionReference): one
// collection path of the in-memory, process-local database; as a Query it returns all its documents.
package com.google.firebase.firestore;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore db, String path) {
        super(db, path);
        checkPath(path, 1);
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(db, documentPath == null ? null : collectionPath + "/" + documentPath);
    }

    /** A collection path has an odd number of segments, a document path an even one; none may be empty. */
    static void checkPath(String path, int parity) {
        String[] segments = path == null ? new String[0] : path.split("/", -1);
        boolean ok = segments.length % 2 == parity && segments.length > 0;
        for (String s : segments) ok &= !s.isEmpty();
        if (!ok) throw new IllegalArgumentException("Invalid " + (parity == 1 ? "collection" : "document") + " path: " + path);
    }
}
