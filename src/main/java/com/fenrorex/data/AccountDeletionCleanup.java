/*
 * Deletes a user's Firestore data and Storage files as one chain of tasks. The user document is
 * read first to learn the family, then the steps run in a fixed order: the user's reactions, the
 * photos they uploaded with each photo's reactions and file, their family membership, the user
 * document, and the profile photo. Each step is joined with continueWithTask, so a failed step
 * does not stop the next one. Query failures are logged, and missing Storage objects are skipped
 * without logging. Photos are handled one after another, while the reactions of a single query are
 * deleted in parallel.
 */
package com.fenrorex.data;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageException;

import java.util.ArrayList;
import java.util.List;

/**
 * Removes Firestore documents and Storage files tied to a user.
 * Best-effort: failed queries and missing Storage objects are logged or skipped.
 */
public final class AccountDeletionCleanup {

    private static final String TAG = "AccountDeletion";

    private AccountDeletionCleanup() {}

    public static Task<Void> deleteAllUserRelatedData(@NonNull String uid) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        FirebaseStorage storage = FirebaseStorage.getInstance();

        // The familyId is read before anything is deleted because the user document itself is
        // removed later in the chain; if this read fails or the document is absent, familyId stays
        // null and the family step does nothing.
        return db.collection("users").document(uid).get()
                .continueWithTask(task -> {
                    String familyId = null;
                    if (task.isSuccessful() && task.getResult() != null && task.getResult().exists()) {
                        familyId = task.getResult().getString("familyId");
                    }
                    final String familyIdSnap = familyId;
                    // The returned task takes its outcome from the last step, which completes with
                    // null whether or not the Storage delete succeeds, so this method's result
                    // does not report failures of earlier steps.
                    return deleteReactionsByUserId(db, uid)
                            .continueWithTask(t -> deletePhotosUploadedBy(db, storage, uid))
                            .continueWithTask(t -> handleFamily(db, storage, uid, familyIdSnap))
                            .continueWithTask(t -> db.collection("users").document(uid).delete())
                            .continueWithTask(t -> deleteProfilePhoto(storage, uid));
                });
    }

    @NonNull
    private static Task<Void> deleteReactionsByUserId(@NonNull FirebaseFirestore db, @NonNull String uid) {
        return db.collection("reactions")
                .whereEqualTo("userId", uid)
                .get()
                .continueWithTask(task -> {
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "reactions query (userId)", task.getException());
                        return Tasks.forResult(null);
                    }
                    return deleteDocuments(task.getResult());
                });
    }

    @NonNull
    private static Task<Void> deleteReactionsForPhoto(@NonNull FirebaseFirestore db, @NonNull String photoId) {
        return db.collection("reactions")
                .whereEqualTo("photoId", photoId)
                .get()
                .continueWithTask(task -> {
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "reactions query (photoId)", task.getException());
                        return Tasks.forResult(null);
                    }
                    return deleteDocuments(task.getResult());
                });
    }

    @NonNull
    private static Task<Void> deleteDocuments(@Nullable QuerySnapshot qs) {
        // A null or empty result needs no writes and completes at once with null.
        if (qs == null || qs.isEmpty()) {
            return Tasks.forResult(null);
        }
        List<Task<Void>> tasks = new ArrayList<>();
        for (DocumentSnapshot doc : qs.getDocuments()) {
            tasks.add(doc.getReference().delete());
        }
        // All deletes are issued together, and continueWith turns the combined result into a
        // successful null even when some of the deletes fail.
        return Tasks.whenAll(tasks).continueWith(t -> null);
    }

    @NonNull
    private static Task<Void> deletePhotosUploadedBy(@NonNull FirebaseFirestore db,
                                                   @NonNull FirebaseStorage storage,
                                                   @NonNull String uid) {
        return db.collection("photos")
                .whereEqualTo("uploadedBy", uid)
                .get()
                .continueWithTask(task -> {
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "photos query (uploadedBy)", task.getException());
                        return Tasks.forResult(null);
                    }
                    QuerySnapshot qs = task.getResult();
                    if (qs == null || qs.isEmpty()) {
                        return Tasks.forResult(null);
                    }
                    // The photos are chained one after another from an already-finished task, so
                    // each photo starts only when the one before it has finished, failed or not.
                    Task<Void> chain = Tasks.forResult(null);
                    for (DocumentSnapshot doc : qs.getDocuments()) {
                        final String photoId = doc.getId();
                        final String imageUrl = doc.getString("imageUrl");
                        final DocumentReference photoRef = doc.getReference();
                        // For each photo, its reactions go first, then its Storage file, and the
                        // photo document last; the URL was already read from the snapshot, so
                        // deleting the document last is not needed to find the file.
                        chain = chain.continueWithTask(t -> deleteReactionsForPhoto(db, photoId)
                                .continueWithTask(t2 -> deleteStorageIfPossible(storage, imageUrl))
                                .continueWithTask(t3 -> photoRef.delete()));
                    }
                    return chain;
                });
    }

    @NonNull
    private static Task<Void> deleteStorageIfPossible(@NonNull FirebaseStorage storage, @Nullable String imageUrl) {
        // A null or blank URL means there is no file to remove.
        if (imageUrl == null || imageUrl.trim().isEmpty()) {
            return Tasks.forResult(null);
        }
        // getReferenceFromUrl throws IllegalArgumentException for a string that is not a Storage
        // URL, which the catch below turns into a logged no-op.
        try {
            return storage.getReferenceFromUrl(imageUrl).delete().continueWith(t -> {
                if (!t.isSuccessful()) {
                    Exception e = t.getException();
                    // A file that is already gone counts as deleted and is not logged; any other
                    // failure is logged, and the task still completes with null.
                    if (e instanceof StorageException
                            && ((StorageException) e).getErrorCode() == StorageException.ERROR_OBJECT_NOT_FOUND) {
                        return null;
                    }
                    Log.w(TAG, "storage delete", e);
                }
                return null;
            });
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "bad imageUrl for storage", e);
            return Tasks.forResult(null);
        }
    }

    @NonNull
    private static Task<Void> handleFamily(@NonNull FirebaseFirestore db,
                                           @NonNull FirebaseStorage storage,
                                           @NonNull String uid,
                                           @Nullable String familyId) {
        // The id is trimmed before use, so " f1 " and "f1" address the same family document.
        if (familyId == null || familyId.trim().isEmpty()) {
            return Tasks.forResult(null);
        }
        final String fid = familyId.trim();
        return db.collection("families").document(fid).get()
                .continueWithTask(task -> {
                    // If the family document is missing or cannot be read, the membership step is
                    // skipped.
                    if (!task.isSuccessful() || task.getResult() == null || !task.getResult().exists()) {
                        return Tasks.forResult(null);
                    }
                    DocumentSnapshot fdoc = task.getResult();
                    // The members field is cast without a type check; if it is absent, it is
                    // treated as an empty list, which the contains check below then returns from.
                    List<String> members = (List<String>) fdoc.get("members");
                    if (members == null) {
                        members = new ArrayList<>();
                    }
                    // A user who is not listed as a member leaves the family untouched.
                    if (!members.contains(uid)) {
                        return Tasks.forResult(null);
                    }
                    // The remaining members are counted on a copy: members [a, b] with uid a
                    // leaves [b], so a is removed from the array; members [a] leaves [], so the
                    // whole family is deleted.
                    List<String> rest = new ArrayList<>(members);
                    rest.remove(uid);
                    // Last member leaving removes the whole family and its photos.
                    if (rest.isEmpty()) {
                        return deleteFamilyCascade(db, storage, fid);
                    }
                    // arrayRemove removes the uid on the server rather than writing back the
                    // copied list, and continueWith drops any failure of the update.
                    return fdoc.getReference()
                            .update("members", FieldValue.arrayRemove(uid))
                            .continueWith(t -> null);
                });
    }

    @NonNull
    private static Task<Void> deleteFamilyCascade(@NonNull FirebaseFirestore db,
                                                 @NonNull FirebaseStorage storage,
                                                 @NonNull String familyId) {
        // All photos with this familyId are removed, not only the leaving user's, because no
        // member remains.
        return db.collection("photos")
                .whereEqualTo("familyId", familyId)
                .get()
                .continueWithTask(task -> {
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "photos query (family cascade)", task.getException());
                        // The family document is deleted even when the photo query fails, so its
                        // photos may be left behind.
                        return db.collection("families").document(familyId).delete();
                    }
                    QuerySnapshot qs = task.getResult();
                    if (qs == null || qs.isEmpty()) {
                        return db.collection("families").document(familyId).delete();
                    }
                    Task<Void> chain = Tasks.forResult(null);
                    for (DocumentSnapshot doc : qs.getDocuments()) {
                        final String photoId = doc.getId();
                        final String imageUrl = doc.getString("imageUrl");
                        final DocumentReference photoRef = doc.getReference();
                        chain = chain.continueWithTask(t -> deleteReactionsForPhoto(db, photoId)
                                .continueWithTask(t2 -> deleteStorageIfPossible(storage, imageUrl))
                                .continueWithTask(t3 -> photoRef.delete()));
                    }
                    // The family document is deleted only after every photo in the chain has been
                    // handled.
                    return chain.continueWithTask(t -> db.collection("families")
                            .document(familyId)
                            .delete());
                });
    }

    @NonNull
    private static Task<Void> deleteProfilePhoto(@NonNull FirebaseStorage storage, @NonNull String uid) {
        // The profile photo is looked up at a fixed path built from the uid, and a missing file is
        // ignored like a missing photo file.
        return storage.getReference()
                .child("profile_photos/" + uid + ".jpg")
                .delete()
                .continueWith(t -> {
                    if (!t.isSuccessful()) {
                        Exception e = t.getException();
                        if (e instanceof StorageException
                                && ((StorageException) e).getErrorCode() == StorageException.ERROR_OBJECT_NOT_FOUND) {
                            return null;
                        }
                        Log.w(TAG, "profile photo storage delete", e);
                    }
                    return null;
                });
    }
}
