package com.fenrorex.photo;

import static com.fenrorex.photo.PhotoFixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrorex.R;
import com.fenrorex.TestSupport;
import com.fenrorex.storage.Prefs;
import com.fenrorex.ui.FamilyActivity;
import com.fenrorex.ui.SnapCaptureActivity;
import com.fenrorex.ui.UploadActivity;
import com.fenrorex.vm.UploadViewModel;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    @Test
    public void capturedPhotoIsCompressedStoredAndRecorded() throws Exception {
        String uid = signedInFamilyMember("+1 555-0121", "fam1");
        UploadActivity a = Robolectric.buildActivity(UploadActivity.class).setup().get();
        ShadowActivity sa = shadowOf(a);
        // Nothing today: after a short delay the camera is asked for, permission first.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        ShadowActivity.PermissionsRequest req = sa.getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, req.requestedPermissions);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent camera = sa.getNextStartedActivityForResult().intent;
        assertEquals(SnapCaptureActivity.class.getName(), camera.getComponent().getClassName());

        File shot = jpeg("shot.jpg", 1600, 1200, Color.MAGENTA);
        sa.receiveResult(camera, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shot)));
        waitFor(() -> ((ImageView) a.findViewById(R.id.ivPreview)).getDrawable() != null);
        assertEquals(View.GONE, a.findViewById(R.id.layoutPreviewEmpty).getVisibility());
        assertTrue(a.findViewById(R.id.btnUploadNow).isEnabled());

        a.findViewById(R.id.btnUploadNow).performClick();
        waitForSnackbar(a, R.string.upload_success);
        String date = today();
        DocumentSnapshot doc = get("photos", "fam1_" + date + "_" + uid);
        assertEquals("fam1", doc.getString("familyId"));
        assertEquals(uid, doc.getString("uploadedBy"));
        assertEquals(date, doc.getString("date"));
        assertTrue(doc.getLong("uploadedAt") > 0);
        File stored = new File(Uri.parse(doc.getString("imageUrl")).getPath());
        assertTrue(stored.getPath().endsWith("family_photos/fam1/" + date + "/" + uid + ".jpg"));
        // Compressed: sampled down to fit 720 px (1600 -> 400) and well under 2 MiB.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(stored.getPath(), bounds);
        assertEquals(400, bounds.outWidth);
        assertTrue(stored.length() < 2L * 1024 * 1024);
        assertTrue(shadowOf(a.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.fenrorex.action.WIDGET_REFRESH".equals(i.getAction())));
        // Today's photo is now the remote one, which can be removed.
        waitFor(() -> a.findViewById(R.id.btnRemoveToday).getVisibility() == View.VISIBLE);
    }

    @Test
    public void todaysPhotoIsShownAndRemoved() throws Exception {
        String uid = signedInFamilyMember("+1 555-0122", "fam1");
        postTodayPhoto("fam1", uid, jpeg("today.jpg", 50, 50, Color.GREEN), 5L);
        UploadActivity a = Robolectric.buildActivity(UploadActivity.class).setup().get();
        waitFor(() -> a.findViewById(R.id.btnRemoveToday).isEnabled());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnRemoveToday).getVisibility());
        assertEquals(a.getString(R.string.upload_existing_hint),
                ((TextView) a.findViewById(R.id.tvUploadSubtitle)).getText().toString());
        assertFalse(a.findViewById(R.id.btnUploadNow).isEnabled());

        a.findViewById(R.id.btnRemoveToday).performClick();
        waitForSnackbar(a, R.string.upload_deleted_today);
        assertFalse(get("photos", "fam1_" + today() + "_" + uid).exists());
        Task<Uri> object = FirebaseStorage.getInstance().getReference()
                .child("family_photos/fam1/" + today() + "/" + uid + ".jpg").getDownloadUrl();
        TestSupport.idle();
        assertEquals(StorageException.ERROR_OBJECT_NOT_FOUND, ((StorageException) object.getException()).getErrorCode());
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutPreviewEmpty).getVisibility());
    }

    @Test
    public void uploadIsRefusedWithoutTheRightFamilyOrCamera() throws Exception {
        String uid = signedInFamilyMember("+1 555-0123", "fam1");
        Uri shot = Uri.fromFile(jpeg("shot.jpg", 80, 60, Color.YELLOW));

        // The server says the user is in another family now.
        Map<String, Object> moved = new HashMap<>();
        moved.put("familyId", "fam2");
        set(FirebaseFirestore.getInstance().collection("users").document(uid), moved);
        UploadActivity a = pick(shot);
        a.findViewById(R.id.btnUploadNow).performClick();
        waitForSnackbar(a, R.string.upload_family_sync);
        assertFalse(get("photos", "fam1_" + today() + "_" + uid).exists());

        // No family stored at all.
        Prefs.setFamilyId(app(), null);
        UploadActivity b = pick(shot);
        b.findViewById(R.id.btnUploadNow).performClick();
        waitForSnackbar(b, R.string.upload_need_family);
        assertEquals(FamilyActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());

        // The camera permission is refused.
        shadowOf(app()).denyPermissions(Manifest.permission.CAMERA);
        UploadActivity c = Robolectric.buildActivity(UploadActivity.class).setup().get();
        c.findViewById(R.id.btnCamera).performClick();
        ShadowActivity.PermissionsRequest req = shadowOf(c).getLastRequestedPermission();
        c.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        waitForSnackbar(c, R.string.upload_camera_permission_denied);
    }

    @Test
    public void uploadErrorsGetPlainTexts() throws Exception {
        String uid = signedInFamilyMember("+1 555-0124", "fam1");
        UploadActivity a = Robolectric.buildActivity(UploadActivity.class).setup().get();
        UploadViewModel vm = new androidx.lifecycle.ViewModelProvider(a).get(UploadViewModel.class);
        // The compressed file is gone before the upload reads it: the storage error is shown with its code.
        vm.uploadCompressed(Uri.fromFile(new File(app().getCacheDir(), "gone.jpg")));
        waitFor(() -> vm.status().getValue() != null && vm.status().getValue().startsWith("Upload failed"));
        assertEquals("Upload failed: Storage error (code -13000): Upload to family_photos/fam1/" + today() + "/" + uid
                + ".jpg failed", vm.status().getValue());

        assertEquals("Upload failed: Permission denied (code -13021).", friendly(vm, storageError(-13021, "x")));
        assertEquals("Upload failed: Storage object not found (code -13010).", friendly(vm, storageError(-13010, "x")));
        assertEquals("Upload failed: Storage quota exceeded (code -13013).", friendly(vm, storageError(-13013, "x")));
        assertEquals("Upload failed: Storage error (code -13000): boom", friendly(vm, storageError(-13000, "boom")));
        assertEquals("Upload failed: Permission denied (unknown source). PERMISSION_DENIED: Missing or insufficient permissions.",
                friendly(vm, new Exception("PERMISSION_DENIED: Missing or insufficient permissions.")));
        assertEquals("Upload failed: Access Denied", friendly(vm, new Exception("Access Denied")).replace("Permission denied (unknown source). ", ""));
        assertEquals("Upload failed: timeout", friendly(vm, new Exception("timeout")));
        assertEquals("Upload failed: unknown error", friendly(vm, new Exception((String) null)));
    }

    private static String friendly(UploadViewModel vm, Exception e) {
        return ReflectionHelpers.callInstanceMethod(vm, "friendlyUploadError", ClassParameter.from(Exception.class, e));
    }

    private static StorageException storageError(int code, String message) {
        return ReflectionHelpers.callConstructor(StorageException.class, ClassParameter.from(int.class, code),
                ClassParameter.from(String.class, message), ClassParameter.from(Throwable.class, null));
    }

    /** Opens the upload screen and hands it the image as the camera's result. */
    private static UploadActivity pick(Uri image) throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        UploadActivity a = Robolectric.buildActivity(UploadActivity.class).setup().get();
        // Nothing today: the camera opens by itself.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Intent camera = shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(image));
        TestSupport.idle();
        assertTrue(a.findViewById(R.id.btnUploadNow).isEnabled());
        return a;
    }

    static DocumentSnapshot get(String collection, String id) {
        Task<DocumentSnapshot> t = FirebaseFirestore.getInstance().collection(collection).document(id).get();
        TestSupport.idle();
        return t.getResult();
    }
}
