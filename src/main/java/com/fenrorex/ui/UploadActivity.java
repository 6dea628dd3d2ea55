/*
 * Lets the user take a photo through a capture screen, preview it, compress it and pass it to the
 * view model for upload, or view and delete the photo already uploaded for today. Two fields hold
 * the state: picked (the local capture) and remoteTodayUrl (today's uploaded image).
 * applyPreviewState chooses the preview from them, with the local capture taking priority, and
 * updateButtonLocks combines them with the view model's uploading and deleting flags. View model
 * LiveData drives every update, and status messages are recognized by comparing them with string
 * resources. When neither image exists, the camera opens on its own after a short delay.
 */
package com.fenrorex.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.fenrorex.R;
import com.fenrorex.ads.BannerLoader;
import com.fenrorex.storage.Prefs;
import com.fenrorex.util.ImageCompressor;
import com.fenrorex.vm.UploadViewModel;
import com.fenrorex.widget.FenroRexWidgetProvider;

import java.io.File;

public class UploadActivity extends BaseConnectivityActivity {

    /**
     * After a short delay, open the in-app camera when there is nothing to show today yet.
     */
    private static final long AUTO_CAMERA_DELAY_MS = 400L;

    private UploadViewModel vm;
    /**
     * Posts to the main looper so the delayed camera open runs on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one Runnable instance because removeCallbacks matches by identity, so a fresh method
     * reference each time could not be cancelled.
     */
    private final Runnable delayedOpenCamera = this::openCameraWithPermission;

    // local/just-captured image for preview
    private Uri picked;

    // today's remote image (only set when user already uploaded today)
    @Nullable private String remoteTodayUrl;

    private TextView tvSubtitle;
    private ImageView ivPreview;
    private LinearLayout layoutPreviewEmpty;
    private MaterialButton btnCamera;
    private MaterialButton btnRemoveToday;
    private MaterialButton btnUpload;

    /**
     * Registered in a field initializer because result launchers must be registered before the
     * activity reaches STARTED. A denial only shows a Snackbar.
     */
    private final ActivityResultLauncher<String> requestCameraPermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted) {
                    launchCamera();
                } else {
                    Snackbar.make(findViewById(android.R.id.content),
                            R.string.upload_camera_permission_denied,
                            Snackbar.LENGTH_LONG).show();
                }
            });

    /**
     * A cancelled capture, or a result without a data URI, leaves picked and the preview
     * unchanged.
     */
    private final ActivityResultLauncher<Intent> snapCapture =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), res -> {
                if (res.getResultCode() != RESULT_OK) return;
                Intent data = res.getData();
                if (data == null || data.getData() == null) return;

                // The new capture replaces any earlier pick and is handed to the view model before
                // the preview is redrawn.
                picked = data.getData();
                if (vm != null) vm.setSelected(picked);
                applyPreviewState();
            });

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);
        BannerLoader.load(findViewById(R.id.adViewUploadBanner));

        tvSubtitle = findViewById(R.id.tvUploadSubtitle);
        ivPreview = findViewById(R.id.ivPreview);
        layoutPreviewEmpty = findViewById(R.id.layoutPreviewEmpty);
        btnCamera = findViewById(R.id.btnCamera);
        btnRemoveToday = findViewById(R.id.btnRemoveToday);
        btnUpload = findViewById(R.id.btnUploadNow);

        NavUtil.bind(this, findViewById(R.id.bottomNav), R.id.nav_upload);

        vm = new ViewModelProvider(this).get(UploadViewModel.class);

        btnCamera.setOnClickListener(v -> openCameraWithPermission());

        btnRemoveToday.setOnClickListener(v -> vm.deleteTodayPhoto());

        // Upload needs a family ID that is not blank; without one the user is sent to the family
        // screen instead.
        btnUpload.setOnClickListener(v -> {
            String fid = Prefs.getFamilyId(this);
            if (fid == null || fid.trim().isEmpty()) {
                Snackbar.make(v, R.string.upload_need_family, Snackbar.LENGTH_LONG).show();
                startActivity(new Intent(this, FamilyActivity.class));
                return;
            }

            if (picked == null) {
                // safety
                Snackbar.make(v, R.string.upload_need_photo, Snackbar.LENGTH_LONG).show();
                return;
            }

            // The button is locked and relabeled before compression runs. Each early exit below
            // restores the confirm label and re-enables it; otherwise the uploading observer takes
            // over through updateButtonLocks.
            btnUpload.setEnabled(false);
            btnUpload.setText(R.string.upload_uploading);
            try {
                // Compress to just under 2 MiB
                File file = ImageCompressor.compressToJpegUnderBytes(
                        this,
                        picked,
                        720,
                        80,
                        2_080_768L // leave a little buffer
                );
                // The target of 2,080,768 bytes is 16,384 below 2 MiB (2,097,152), the limit
                // checked next. A null or missing file is turned into an exception so the catch
                // block reports it.
                if (file == null || !file.exists()) throw new IllegalStateException("Compression failed");
                // The file is rechecked against 2 MiB itself; because the test is >=, a file of
                // exactly 2,097,152 bytes is rejected.
                if (file.length() >= 2L * 1024L * 1024L) {
                    // Safety: should never happen
                    btnUpload.setEnabled(true);
                    btnUpload.setText(R.string.upload_btn_confirm);
                    Snackbar.make(btnUpload, R.string.upload_too_large, Snackbar.LENGTH_LONG).show();
                    return;
                }

                // We still keep pipeline by turning compressed file to Uri
                Uri compressed = Uri.fromFile(file);
                // The outcome comes back through the view model's uploading() and status()
                // LiveData, not from this call.
                vm.uploadCompressed(compressed);
            } catch (Exception ex) {
                // An exception from compression or from the upload call restores the button and
                // puts the exception message into the failure string.
                btnUpload.setEnabled(true);
                btnUpload.setText(R.string.upload_btn_confirm);
                Snackbar.make(btnUpload, getString(R.string.upload_compress_failed, ex.getMessage()),
                        Snackbar.LENGTH_LONG).show();
            }
        });

        // Both busy flags feed the same recomputation, so the camera, delete and upload buttons
        // stay locked while either operation runs.
        vm.uploading().observe(this, busy -> updateButtonLocks());
        vm.deleting().observe(this, busy -> updateButtonLocks());

        // Each new value of today's remote URL redraws the preview and subtitle; a null value
        // leaves any scheduled auto-open in place.
        vm.todayRemoteImageUrl().observe(this, url -> {
            remoteTodayUrl = url;
            // If we now know today's data, don't auto-open camera after a delayed post.
            if (url != null) mainHandler.removeCallbacks(delayedOpenCamera);
            applyPreviewState();
            updateSubtitle();
        });

        // Messages are matched by text against the success strings, so only messages equal to
        // those resources trigger the success paths. After an upload the local pick is cleared and
        // the widget provider gets a refresh broadcast; after a delete the camera is scheduled
        // again.
        vm.status().observe(this, msg -> {
            if (msg == null) return;
            String okUpload = getString(R.string.upload_success);
            String okDel = getString(R.string.upload_deleted_today);
            if (okUpload.equals(msg)) {
                picked = null;
                sendBroadcast(new Intent(this, FenroRexWidgetProvider.class)
                        .setAction(FenroRexWidgetProvider.ACTION_REFRESH));
                Snackbar.make(btnUpload, R.string.upload_success, Snackbar.LENGTH_LONG).show();
                applyPreviewState();
            } else if (okDel.equals(msg)) {
                picked = null;
                Snackbar.make(btnUpload, R.string.upload_deleted_today, Snackbar.LENGTH_LONG).show();
                applyPreviewState();
                scheduleAutoCameraIfEmpty();
            } else if (!okUpload.equals(msg) && !okDel.equals(msg)
                    && !getString(R.string.upload_uploading).equals(msg)) {
                // Any other message, apart from the uploading label, is shown as it is, for
                // example an error text.
                Snackbar.make(btnUpload, msg, Snackbar.LENGTH_LONG).show();
            }
        });

        // initial state + fetch today's existing photo
        if (Prefs.getFamilyId(this) != null) vm.refreshTodayExistingPhoto();
        else {
            // Without a family ID nothing is fetched, so the empty preview is shown right away.
            remoteTodayUrl = null;
            applyPreviewState();
        }
        // If a non-null URL arrives within 400 ms, the URL observer cancels this pending open.
        scheduleAutoCameraIfEmpty();
    }

    @Override protected void onResume() {
        super.onResume();
        // Refetches today's photo on every resume, including the first one, which follows the
        // fetch already started in onCreate.
        if (Prefs.getFamilyId(this) != null) vm.refreshTodayExistingPhoto();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Cancels a pending auto-open so the capture screen is not launched from a destroyed
        // activity.
        mainHandler.removeCallbacks(delayedOpenCamera);
    }

    private void scheduleAutoCameraIfEmpty() {
        // Clears any earlier pending open first, so repeated calls leave at most one scheduled.
        mainHandler.removeCallbacks(delayedOpenCamera);
        if (picked == null && remoteTodayUrl == null) {
            mainHandler.postDelayed(delayedOpenCamera, AUTO_CAMERA_DELAY_MS);
        }
    }

    private void updateSubtitle() {
        if (tvSubtitle == null) return;
        // The hint about the existing photo shows only while a remote photo exists and no new
        // capture replaces it.
        if (remoteTodayUrl != null && picked == null) {
            tvSubtitle.setText(R.string.upload_existing_hint);
        } else {
            tvSubtitle.setText(R.string.upload_subtitle_camera_only);
        }
    }

    /**
     * Decides the final enabled states. Everything is locked while busy, delete needs a remote
     * photo and no local pick, and upload needs a local pick. Example: URL set, picked null, not
     * busy gives camera and delete on, upload off.
     */
    private void updateButtonLocks() {
        boolean uploading = Boolean.TRUE.equals(vm.uploading().getValue());
        boolean deleting = Boolean.TRUE.equals(vm.deleting().getValue());
        boolean busy = uploading || deleting;
        btnCamera.setEnabled(!busy);
        btnRemoveToday.setEnabled(!busy && remoteTodayUrl != null && picked == null);
        btnUpload.setEnabled(!busy && picked != null);
        // The label follows only the uploading flag, so a delete in progress keeps the confirm
        // label.
        if (!uploading) btnUpload.setText(R.string.upload_btn_confirm);
        else btnUpload.setText(R.string.upload_uploading);
    }

    /**
     * Handles three cases in priority order: local pick, then a non-blank remote URL, then the
     * empty placeholder. Each case ends by recomputing the buttons and subtitle.
     */
    private void applyPreviewState() {
        if (picked != null) {
            layoutPreviewEmpty.setVisibility(View.GONE);
            // Both caches are off, so each redraw loads the image afresh instead of a cached copy
            // for the same URI or URL.
            Glide.with(this)
                    .load(picked)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .centerCrop()
                    .into(ivPreview);
            btnRemoveToday.setVisibility(View.GONE);
            updateButtonLocks();
            updateSubtitle();
            return;
        }
        // A blank URL counts as no photo here and falls through to the empty state.
        if (remoteTodayUrl != null && !remoteTodayUrl.trim().isEmpty()) {
            layoutPreviewEmpty.setVisibility(View.GONE);
            Glide.with(this)
                    .load(remoteTodayUrl.trim())
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .centerCrop()
                    .into(ivPreview);
            btnRemoveToday.setVisibility(View.VISIBLE);
            btnUpload.setEnabled(false);
            updateButtonLocks();
            updateSubtitle();
            return;
        }
        layoutPreviewEmpty.setVisibility(View.VISIBLE);
        // Clearing the drawable removes the previous preview from behind the placeholder.
        ivPreview.setImageDrawable(null);
        btnRemoveToday.setVisibility(View.GONE);
        btnUpload.setEnabled(false);
        updateButtonLocks();
        updateSubtitle();
    }

    /**
     * Skips the prompt when camera access is already granted; otherwise the permission launcher's
     * callback opens the camera.
     */
    private void openCameraWithPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            launchCamera();
        } else {
            requestCameraPermission.launch(Manifest.permission.CAMERA);
        }
    }

    /** Opens the capture screen, surfacing launch failures as a Snackbar. */
    private void launchCamera() {
        try {
            snapCapture.launch(new Intent(this, SnapCaptureActivity.class));
        } catch (Throwable t) {
            Snackbar.make(findViewById(android.R.id.content),
                    getString(R.string.upload_camera_failed, t.getMessage() != null ? t.getMessage() : ""),
                    Snackbar.LENGTH_LONG).show();
        }
    }
}
