/*
 * Holds the upload screen's state as LiveData and runs repository tasks that update it. That state
 * is the picked image, a status message, upload and delete progress flags, and the download URL of
 * the user's photo for today. Each action first reads the family id from Prefs and stops early
 * when none is stored. Upload compares that id with the one the repository reports before sending
 * the image, then refreshes the cache and re-fetches today's URL. Delete clears the URL and
 * broadcasts a widget refresh. Listeners publish with postValue, so the thread a task completes on
 * does not matter.
 */
package com.fenrorex.vm;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.fenrorex.R;
import com.fenrorex.data.SnapRepository;
import com.fenrorex.storage.Prefs;
import com.fenrorex.widget.FenroRexWidgetProvider;

public class UploadViewModel extends AndroidViewModel {

    private static final String TAG = "UploadViewModel";

    /**
     * Written with setValue, so setSelected must run on the main thread, unlike the other fields,
     * which are posted.
     */
    private final MutableLiveData<Uri> selected = new MutableLiveData<>();
    private final MutableLiveData<String> status = new MutableLiveData<>();
    private final MutableLiveData<Boolean> uploading = new MutableLiveData<>(false);
    /**
     * Null stands both for no photo today and for a failed or skipped fetch.
     */
    private final MutableLiveData<String> todayRemoteImageUrl = new MutableLiveData<>(null);
    private final MutableLiveData<Boolean> deleting = new MutableLiveData<>(false);

    public UploadViewModel(Application application) {
        super(application);
    }

    public LiveData<Uri> selected() { return selected; }
    public LiveData<String> status() { return status; }
    public LiveData<Boolean> uploading() { return uploading; }

    public LiveData<String> todayRemoteImageUrl() { return todayRemoteImageUrl; }

    public LiveData<Boolean> deleting() { return deleting; }

    public void setSelected(Uri uri) {
        selected.setValue(uri);
    }

    /**
     * Missing family id and any repository failure both end as a null URL, so observers cannot
     * tell them apart.
     */
    public void refreshTodayExistingPhoto() {
        String familyId = Prefs.getFamilyId(getApplication());
        if (familyId == null) {
            todayRemoteImageUrl.postValue(null);
            return;
        }

        SnapRepository.getInstance().fetchMyTodayPhotoDownloadUrl(familyId)
                .addOnSuccessListener(todayRemoteImageUrl::postValue)
                .addOnFailureListener(e -> todayRemoteImageUrl.postValue(null));
    }

    public void deleteTodayPhoto() {
        String familyId = Prefs.getFamilyId(getApplication());
        if (familyId == null) {
            status.postValue(getApplication().getString(R.string.upload_need_family));
            return;
        }

        // Raised before the task starts; the success and failure listeners both lower it again.
        deleting.postValue(true);
        SnapRepository.getInstance().deleteMyTodayPhoto(getApplication(), familyId)
                .addOnSuccessListener(v -> {
                    deleting.postValue(false);
                    // The URL is cleared directly instead of re-fetched, because the photo was
                    // just removed.
                    todayRemoteImageUrl.postValue(null);
                    status.postValue(getApplication().getString(R.string.upload_deleted_today));
                    // Sent only after a successful delete, so the widget reloads what is stored
                    // now.
                    sendWidgetRefresh();
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "deleteTodayPhoto failed", e);
                    deleting.postValue(false);
                    status.postValue(getApplication().getString(R.string.upload_delete_failed));
                });
    }

    /**
     * Sends an explicit broadcast to the widget provider class with its refresh action. Any
     * Throwable is swallowed, so a failed broadcast cannot break the delete success path that
     * calls it.
     */
    private void sendWidgetRefresh() {
        try {
            Intent intent = new Intent(getApplication(), FenroRexWidgetProvider.class);
            intent.setAction(FenroRexWidgetProvider.ACTION_REFRESH);
            getApplication().sendBroadcast(intent);
        } catch (Throwable ignored) {
            // best-effort
        }
    }

    public void uploadCompressed(Uri compressed) {
        String familyId = Prefs.getFamilyId(getApplication());
        if (familyId == null) {
            status.postValue(getApplication().getString(R.string.upload_need_family));
            return;
        }

        // Every path below lowers uploading again; on success this happens only once
        // refreshTodayPhotoAndCache invokes its callback.
        uploading.postValue(true);
        status.postValue(getApplication().getString(R.string.upload_uploading));

        SnapRepository repo = SnapRepository.getInstance();

        // Upload only proceeds when the server-side familyId matches the locally stored one
        repo.fetchMyFamilyId()
                .addOnSuccessListener(serverFamilyId -> {
                    // A null server id counts as a mismatch. For example, prefs "a1" and server
                    // "a2" block the upload and post the family-sync message.
                    if (serverFamilyId == null || !familyId.equals(serverFamilyId)) {
                        Log.e(TAG, "Upload blocked: familyId mismatch. prefs=" + familyId + " server=" + serverFamilyId);
                        uploading.postValue(false);
                        status.postValue(getApplication().getString(R.string.upload_family_sync));
                        return;
                    }

                    repo.uploadTodayPhoto(getApplication(), compressed, familyId)
                            .addOnSuccessListener(url -> repo.refreshTodayPhotoAndCache(getApplication(), r -> {
                                uploading.postValue(false);
                                status.postValue(getApplication().getString(R.string.upload_success));
                                refreshTodayExistingPhoto();
                            }))
                            .addOnFailureListener(e -> {
                                Log.e(TAG, "Upload failed", e);
                                uploading.postValue(false);
                                status.postValue(friendlyUploadError(e));
                            });
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "Failed to read my profile (users/{uid})", e);
                    uploading.postValue(false);
                    // The exception message is appended after one space. When the exception or its
                    // message is null, the bare string is posted.
                    status.postValue(getApplication().getString(R.string.upload_profile_read_failed)
                            + (e == null || e.getMessage() == null ? "" : (" " + e.getMessage())));
                });
    }

    /**
     * Maps a StorageException by error code. Not-authorized, object-not-found and quota-exceeded
     * get fixed texts, e.g. "Upload failed: Permission denied (code N)."; any other code adds the
     * message when present.
     */
    private String friendlyUploadError(Exception e) {
        if (e instanceof com.google.firebase.storage.StorageException) {
            com.google.firebase.storage.StorageException se = (com.google.firebase.storage.StorageException) e;
            String code = " (code " + se.getErrorCode() + ")";
            if (se.getErrorCode() == com.google.firebase.storage.StorageException.ERROR_NOT_AUTHORIZED) {
                return "Upload failed: Permission denied" + code + ".";
            }
            if (se.getErrorCode() == com.google.firebase.storage.StorageException.ERROR_OBJECT_NOT_FOUND) {
                return "Upload failed: Storage object not found" + code + ".";
            }
            if (se.getErrorCode() == com.google.firebase.storage.StorageException.ERROR_QUOTA_EXCEEDED) {
                return "Upload failed: Storage quota exceeded" + code + ".";
            }
            String msg = se.getMessage();
            return "Upload failed: Storage error" + code + (msg == null ? "." : (": " + msg));
        }

        // For other exceptions the message is searched case-insensitively. "Missing or
        // insufficient permissions" matches "insufficient" and gives "Upload failed: Permission
        // denied (unknown source). " followed by the message; a null message gives ": unknown
        // error".
        String msg = e.getMessage();
        if (msg != null) {
            String lower = msg.toLowerCase();
            if (lower.contains("permission") || lower.contains("insufficient") || lower.contains("denied")) {
                return "Upload failed: Permission denied (unknown source). " + msg;
            }
        }

        return "Upload failed" + (msg == null ? ": unknown error" : (": " + msg));
    }
}
