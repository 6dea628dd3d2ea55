// Stand-in for the Firebase Firestore SDK (com.google.firebase.firestore.ListenerRegistration):
// stops a snapshot listener of the in-memory, process-local database.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
