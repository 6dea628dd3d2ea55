// Stand-in for the Firebase Firestore SDK (com.google.firebase.firestore.SetOptions): set() with
// merge keeps the fields the data does not name (in-memory, process-local database).
package com.google.firebase.firestore;

public final class SetOptions {
    private static final SetOptions MERGE = new SetOptions();

    private SetOptions() {}

    public static SetOptions merge() {
        return MERGE;
    }
}
