/*
 * Runs a full-screen camera preview with a row of filter chips and a shutter, and turns one shot
 * into a processed JPEG. The shutter saves a raw JPEG to the cache directory; then, on a single
 * background thread, the raw file is read for its EXIF rotation, decoded, rotated, mirrored for
 * the front lens and filtered, and the result is written under a fixed cache name. The activity
 * finishes with RESULT_OK and a FileProvider content URI as the intent data, or RESULT_CANCELED
 * when the camera permission is missing. isCapturing locks flip, filter choice and further shots
 * while a photo is in flight and is cleared only on failure, since success finishes the activity.
 */
package com.fenrorex.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.common.util.concurrent.ListenableFuture;
import com.fenrorex.R;
import com.fenrorex.camera.PhotoFilterUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Full-screen capture with soft filters; the result URI is returned as the intent data. */
public class SnapCaptureActivity extends AppCompatActivity {

    /**
     * Name of the processed output in the cache directory; each successful capture deletes and
     * rewrites it, so only the latest shot remains.
     */
    public static final String OUTPUT_CAPTURE_FILE_NAME = "fenrorex_fresh_capture.jpg";
    /**
     * Scratch file for the camera's unprocessed JPEG; deleted before each shot and again after
     * processing succeeds.
     */
    private static final String RAW_CAPTURE_NAME = "fenrorex_capture_raw.jpg";

    private PreviewView previewView;
    /**
     * Kept so onDestroy can unbind the use cases; null until the provider future resolves.
     */
    private ProcessCameraProvider cameraProvider;
    /**
     * Null until the first bind, which makes takePhoto a no-op before the camera is ready;
     * replaced on every rebind.
     */
    private ImageCapture imageCapture;
    private ProgressBar progressCapture;
    /**
     * A single thread, so the save callback and processCapture run off the main thread one shot at
     * a time.
     */
    private ExecutorService ioExecutor;
    private int selectedFilterId = PhotoFilterUtil.FILTER_ORIGINAL;
    /**
     * Read both when binding and when processing, so a shot taken after the front-lens fallback
     * has cleared it is not mirrored.
     */
    private boolean useFrontCamera;
    private boolean isCapturing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_snap_capture);

        // No permission request happens here: without CAMERA the activity ends at once with
        // RESULT_CANCELED, before ioExecutor or any view is set up, and onDestroy's null checks
        // cover that path.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        ioExecutor = Executors.newSingleThreadExecutor();
        previewView = findViewById(R.id.cameraPreview);
        progressCapture = findViewById(R.id.progressCapture);
        ImageButton btnClose = findViewById(R.id.btnClose);
        ImageButton btnFlip = findViewById(R.id.btnFlipCamera);
        FrameLayout shutter = findViewById(R.id.btnShutter);

        btnClose.setOnClickListener(v -> finish());
        // Each flip rebinds through startCamera with the other lens. Lens and filter stay as they
        // were at capture while a taken photo is processed.
        btnFlip.setOnClickListener(v -> {
            if (isCapturing) return;
            useFrontCamera = !useFrontCamera;
            startCamera();
        });
        shutter.setOnClickListener(v -> takePhoto());

        setupFilters();
        // Posted so the preview view is attached when bindCamera asks it for a display rotation;
        // before attachment getDisplay returns null and ROTATION_0 would be used.
        previewView.post(this::startCamera);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding releases the camera; shutdown lets an already running save task finish but
        // accepts no new ones.
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
        }
        if (ioExecutor != null) {
            ioExecutor.shutdown();
        }
    }

    private void setupFilters() {
        RecyclerView rv = findViewById(R.id.rvFilters);
        rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // 8dp converted to pixels for the screen density, e.g. 16 px at density 2.0.
        int gap = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        rv.addItemDecoration(new HorizontalSpaceDecoration(gap));

        // The ids are passed to PhotoFilterUtil.apply. Row 0 starts selected, matching the initial
        // selectedFilterId of FILTER_ORIGINAL.
        List<FilterRow> rows = new ArrayList<>();
        rows.add(new FilterRow(PhotoFilterUtil.FILTER_ORIGINAL, R.string.filter_original));
        rows.add(new FilterRow(PhotoFilterUtil.FILTER_WARM, R.string.filter_warm));
        rows.add(new FilterRow(PhotoFilterUtil.FILTER_COOL, R.string.filter_cool));
        rows.add(new FilterRow(PhotoFilterUtil.FILTER_MONO, R.string.filter_mono));
        rows.add(new FilterRow(PhotoFilterUtil.FILTER_SOFT, R.string.filter_soft));
        rows.add(new FilterRow(PhotoFilterUtil.FILTER_VIVID, R.string.filter_vivid));

        // Picks are ignored while a shot is processing; otherwise the new id is stored and only
        // then is the highlight moved.
        FilterAdapter adapter = new FilterAdapter(rows, (filterAdapter, filterId, pos) -> {
            if (isCapturing) return;
            selectedFilterId = filterId;
            filterAdapter.setSelectedPosition(pos);
        });
        rv.setAdapter(adapter);
    }

    private void startCamera() {
        // The listener runs on the main executor, where bindCamera may touch views. Any exception
        // from get or from the bind that bindCamera does not catch ends in a snackbar with the
        // message, or an empty string when there is none.
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
                ProcessCameraProvider.getInstance(this);
        cameraProviderFuture.addListener(() -> {
            try {
                cameraProvider = cameraProviderFuture.get();
                bindCamera(cameraProvider);
            } catch (Exception e) {
                runOnUiThread(() -> Snackbar.make(
                        previewView,
                        getString(R.string.capture_start_failed, e.getMessage() != null ? e.getMessage() : ""),
                        Snackbar.LENGTH_LONG).show());
            }
        }, ContextCompat.getMainExecutor(this));
    }

    /**
     * Builds a fresh preview and capture use case on each call, so a flip or fallback replaces
     * imageCapture. The capture rotation comes from the view's display, and the capture mode
     * favours latency over quality.
     */
    private void bindCamera(@NonNull ProcessCameraProvider provider) {
        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        int rotation = previewView.getDisplay() != null
                ? previewView.getDisplay().getRotation()
                : Surface.ROTATION_0;
        imageCapture = new ImageCapture.Builder()
                .setTargetRotation(rotation)
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .build();

        CameraSelector selector = new CameraSelector.Builder()
                .requireLensFacing(useFrontCamera
                        ? CameraSelector.LENS_FACING_FRONT
                        : CameraSelector.LENS_FACING_BACK)
                .build();

        // unbindAll drops the previous lens's use cases before the new set is bound to this
        // activity's lifecycle. An IllegalArgumentException means no camera matched the selector:
        // a missing front lens falls back to the back one by recursing once with useFrontCamera
        // false, which cannot recurse again, while a missing back lens only shows a message.
        try {
            provider.unbindAll();
            provider.bindToLifecycle(this, selector, preview, imageCapture);
        } catch (IllegalArgumentException e) {
            if (useFrontCamera) {
                useFrontCamera = false;
                Snackbar.make(previewView, R.string.capture_front_unavailable, Snackbar.LENGTH_SHORT).show();
                bindCamera(provider);
            } else {
                Snackbar.make(previewView, R.string.capture_camera_unavailable, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    private void takePhoto() {
        // Ignores taps while a shot is in flight and any tap before the first bind has produced
        // imageCapture.
        if (isCapturing || imageCapture == null) {
            return;
        }
        isCapturing = true;
        progressCapture.setVisibility(View.VISIBLE);

        File raw = new File(getCacheDir(), RAW_CAPTURE_NAME);
        if (raw.exists()) {
            //noinspection ResultOfMethodCallIgnored
            raw.delete();
        }

        ImageCapture.OutputFileOptions options =
                new ImageCapture.OutputFileOptions.Builder(raw).build();

        // Callbacks run on ioExecutor, so decoding and disk work stay off the main thread and
        // every UI change inside them goes through runOnUiThread.
        imageCapture.takePicture(
                options,
                ioExecutor,
                new ImageCapture.OnImageSavedCallback() {
                    @Override
                    public void onImageSaved(@NonNull ImageCapture.OutputFileResults output) {
                        // Any processing exception, including decode, IO and FileProvider
                        // failures, unlocks the controls and shows the message; the raw file then
                        // stays until the next shot deletes it.
                        try {
                            processCapture(raw);
                        } catch (Exception e) {
                            runOnUiThread(() -> {
                                resetCaptureUi();
                                Snackbar.make(
                                        previewView,
                                        getString(R.string.capture_process_failed,
                                                e.getMessage() != null ? e.getMessage() : ""),
                                        Snackbar.LENGTH_LONG).show();
                            });
                        }
                    }

                    @Override
                    public void onError(@NonNull ImageCaptureException exception) {
                        runOnUiThread(() -> {
                            resetCaptureUi();
                            Snackbar.make(
                                    previewView,
                                    getString(R.string.capture_save_failed,
                                            exception.getMessage() != null ? exception.getMessage() : ""),
                                    Snackbar.LENGTH_LONG).show();
                        });
                    }
                });
    }

    /**
     * Runs on the IO thread. Each step that yields a new bitmap recycles the previous one, and the
     * final bitmap is recycled after compression whether or not the write succeeds; exceptions
     * propagate to the save callback.
     */
    private void processCapture(@NonNull File rawFile) throws IOException {
        // EXIF is read before decoding because BitmapFactory ignores the orientation tag; e.g. a
        // shot tagged ORIENTATION_ROTATE_90 decodes sideways and is turned 90 degrees clockwise
        // here.
        int rotationDeg = readExifRotationDegrees(rawFile);

        BitmapFactory.Options opts = new BitmapFactory.Options();
        Bitmap decoded = BitmapFactory.decodeFile(rawFile.getAbsolutePath(), opts);
        if (decoded == null) {
            throw new IOException("decode bitmap");
        }

        Bitmap oriented = rotateIfNeeded(decoded, rotationDeg);
        if (oriented != decoded) {
            decoded.recycle();
        }

        if (useFrontCamera) {
            // Mirror front-camera captures horizontally.
            Bitmap flipped = mirrorHorizontally(oriented);
            if (flipped != oriented) {
                oriented.recycle();
                oriented = flipped;
            }
        }

        // The identity check covers a filter that hands back its input, which must not be recycled
        // before it is compressed.
        Bitmap filtered = PhotoFilterUtil.apply(oriented, selectedFilterId);
        if (filtered != oriented) {
            oriented.recycle();
        }

        File out = new File(getCacheDir(), OUTPUT_CAPTURE_FILE_NAME);
        if (out.exists()) {
            //noinspection ResultOfMethodCallIgnored
            out.delete();
        }
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // Quality 92 on the 0 to 100 JPEG scale. The stream is closed and the bitmap recycled
            // even if the write throws.
            filtered.compress(Bitmap.CompressFormat.JPEG, 92, fos);
        } finally {
            filtered.recycle();
        }

        //noinspection ResultOfMethodCallIgnored
        rawFile.delete();

        // The authority, package name plus ".fileprovider", has to match a FileProvider declared
        // for the cache directory, or getUriForFile throws IllegalArgumentException, which is then
        // handled like other processing errors.
        final Uri resultUri = FileProvider.getUriForFile(
                this,
                getPackageName() + ".fileprovider",
                out);

        // Result and finish run on the main thread; isCapturing stays set, so no tap can start
        // another shot before the activity closes.
        runOnUiThread(() -> {
            Intent intent = new Intent();
            intent.setData(resultUri);
            setResult(RESULT_OK, intent);
            finish();
        });
    }

    /**
     * Called only from failure paths, on the main thread, to unlock the flip, filter and shutter
     * controls.
     */
    private void resetCaptureUi() {
        isCapturing = false;
        progressCapture.setVisibility(View.GONE);
    }

    /**
     * Puts spacePx to the left of every chip except the first, giving gaps between chips but none
     * before the row; a view with no adapter position, such as one being removed, gets no offset.
     */
    private static final class HorizontalSpaceDecoration extends RecyclerView.ItemDecoration {

        private final int spacePx;

        HorizontalSpaceDecoration(int spacePx) {
            this.spacePx = spacePx;
        }

        @Override
        public void getItemOffsets(
                @NonNull Rect outRect,
                @NonNull View view,
                @NonNull RecyclerView parent,
                @NonNull RecyclerView.State state) {
            int pos = parent.getChildAdapterPosition(view);
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            if (pos > 0) {
                outRect.left = spacePx;
            }
        }
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees; a missing tag defaults to NORMAL and,
     * like any mirrored or transposed value, yields 0, so such shots are not rotated.
     */
    private static int readExifRotationDegrees(@NonNull File file) throws IOException {
        ExifInterface exif = new ExifInterface(file);
        int orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Returns src itself for 0 degrees. Otherwise the rotation swaps width and height for 90 or
     * 270, e.g. 4000x3000 becomes 3000x4000, and src is recycled here once a new bitmap exists, so
     * callers must not draw from it afterwards.
     */
    private static Bitmap rotateIfNeeded(@NonNull Bitmap src, int degrees) {
        if (degrees == 0) {
            return src;
        }
        Matrix m = new Matrix();
        m.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
        if (!src.isRecycled() && rotated != src) {
            src.recycle();
        }
        return rotated;
    }

    /**
     * preScale(-1, 1) flips across the vertical axis and createBitmap shifts the result back into
     * view, keeping the size. Any failure, including running out of memory, returns src so the
     * capture still completes unmirrored.
     */
    private static Bitmap mirrorHorizontally(@NonNull Bitmap src) {
        try {
            Matrix m = new Matrix();
            m.preScale(-1f, 1f);
            Bitmap out = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
            return out != null ? out : src;
        } catch (Throwable t) {
            return src;
        }
    }

    /**
     * Pairs a PhotoFilterUtil id with the string resource for its chip label.
     */
    private static final class FilterRow {
        final int filterId;
        final int titleRes;

        FilterRow(int filterId, int titleRes) {
            this.filterId = filterId;
            this.titleRes = titleRes;
        }
    }

    /**
     * Passes the adapter back so the activity decides whether the highlight moves; a tap on the
     * already selected chip is reported too.
     */
    private interface OnFilterPickListener {
        void onPick(FilterAdapter adapter, int filterId, int position);
    }

    private static final class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.VH> {

        private final List<FilterRow> items;
        private final OnFilterPickListener listener;
        /**
         * Adapter position of the highlighted chip; starts at 0 to match FILTER_ORIGINAL in row 0
         * and changes only through setSelectedPosition.
         */
        private int selectedPosition = 0;

        FilterAdapter(List<FilterRow> items, OnFilterPickListener listener) {
            this.items = items;
            this.listener = listener;
        }

        /**
         * Rebinds the old and the new position so exactly one chip shows selected; picking the
         * current chip just rebinds it twice.
         */
        void setSelectedPosition(int position) {
            int old = selectedPosition;
            selectedPosition = position;
            notifyItemChanged(old);
            notifyItemChanged(selectedPosition);
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_snap_filter_chip, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            FilterRow row = items.get(position);
            holder.label.setText(row.titleRes);
            // Selection is shown only through the label's selected state.
            boolean selected = position == selectedPosition;
            holder.label.setSelected(selected);
            // The position is read at click time rather than taken from this bind, since rows can
            // be rebound; a holder being removed reports NO_POSITION and the click is dropped.
            holder.itemView.setOnClickListener(v -> {
                int p = holder.getBindingAdapterPosition();
                if (p == RecyclerView.NO_POSITION) {
                    return;
                }
                FilterRow r = items.get(p);
                listener.onPick(this, r.filterId, p);
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        static final class VH extends RecyclerView.ViewHolder {
            final TextView label;

            VH(@NonNull View itemView) {
                super(itemView);
                label = itemView.findViewById(R.id.tvFilterLabel);
            }
        }
    }
}
