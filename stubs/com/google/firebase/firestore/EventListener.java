// Stand-in for the Firebase Firestore SDK (com.google.firebase.firestore.EventListener): receives
// snapshots of the in-memory, process-local database on the main thread.
package com.google.firebase.firestore;

import androidx.annotation.Nullable;

public interface EventListener<T> {
    void onEvent(@Nullable T value, @Nullable FirebaseFirestoreException error);
}
