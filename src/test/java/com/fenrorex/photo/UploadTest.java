/*
 * Tests of the upload screen and UploadViewModel: the camera permission request and the camera's
 * result; the compressed upload to family_photos/{family}/{date}/{uid}.jpg with its photo document
 * and widget refresh broadcast; showing and removing today's photo; refusals when the server's
 * family differs from Prefs, when no family is set, or when the camera is denied; and the texts
 * made for upload errors. answerCameraPermission and withPickedPhoto drive the screen's delayed
 * automatic camera launch, so they have to run right after the screen opens.
 */
package com.fenrorex.photo;

import static com.fenrorex.TestSupport.doc;
import static com.fenrorex.TestSupport.put;
import static com.fenrorex.photo.PhotoFixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.graphics.*;
import android.net.*;
import android.os.*;
import android.view.*;
import android.widget.*;

import com.fenrorex.R;
import com.fenrorex.TestSupport;
import com.fenrorex.storage.Prefs;
import com.fenrorex.ui.*;
import com.fenrorex.vm.UploadViewModel;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.storage.StorageException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    /**
     * The same values as PackageManager's PERMISSION_GRANTED and PERMISSION_DENIED, passed as the
     * user's answer.
     */
    private static final int GRANTED = 0, DENIED = -1;

    @After
    public void close() {
        closeAll();
    }

    @Test
    public void capturedPhotoIsCompressedStoredAndRecorded() throws Exception {
        String uid = signedInFamilyMember("+1 555-0121", "fam1");
        UploadActivity a = open(UploadActivity.class);
        // Nothing today: after a short delay the camera is asked for, permission first.
        answerCameraPermission(a, GRANTED);
        // The camera is started for a result, so it sits in the for-result queue, not the plain
        // one.
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(SnapCaptureActivity.class.getName(), camera.getComponent().getClassName());
        Uri shot = Uri.fromFile(jpeg("shot.jpg", 1600, 1200, Color.MAGENTA));
        // Delivers the image URI as the camera's result, which fills the preview.
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(shot));
        waitFor(() -> ((ImageView) a.findViewById(R.id.ivPreview)).getDrawable() != null);
        assertEquals(View.GONE, a.findViewById(R.id.layoutPreviewEmpty).getVisibility());

        a.findViewById(R.id.btnUploadNow).performClick();
        waitForSnackbar(a, R.string.upload_success);
        // The document id is family_date_uid, so each member has one photo document per day.
        DocumentSnapshot doc = doc("photos/fam1_" + today() + "_" + uid);
        assertEquals("fam1 " + uid + " " + today(), doc.getString("familyId") + " " + doc.getString("uploadedBy") + " " + doc.getString("date"));
        assertTrue(doc.getLong("uploadedAt") > 0);
        // The imageUrl is parsed as a URI whose path names the stored object's file.
        File stored = new File(Uri.parse(doc.getString("imageUrl")).getPath());
        assertTrue(stored.getPath().endsWith("family_photos/fam1/" + today() + "/" + uid + ".jpg"));
        // Compressed: sampled down to fit 720 px (1600 -> 400) and under 2 MiB.
        assertEquals(400, BitmapFactory.decodeFile(stored.getPath()).getWidth());
        assertTrue(stored.length() < 2L * 1024 * 1024);
        // Passes if any broadcast sent during the test carried the widget refresh action.
        assertTrue(shadowOf(app()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.fenrorex.action.WIDGET_REFRESH".equals(i.getAction())));
        // After the upload the screen must offer removal of today's photo.
        waitFor(() -> a.findViewById(R.id.btnRemoveToday).getVisibility() == View.VISIBLE);
    }

    @Test
    public void todaysPhotoIsShownAndRemoved() throws Exception {
        String uid = signedInFamilyMember("+1 555-0122", "fam1");
        postTodayPhoto("fam1", uid, jpeg("today.jpg", 50, 50, Color.GREEN), 5L);
        UploadActivity a = open(UploadActivity.class);
        // The remove button is enabled once the screen has found today's photo.
        waitFor(() -> a.findViewById(R.id.btnRemoveToday).isEnabled());
        assertEquals(a.getString(R.string.upload_existing_hint), ((TextView) a.findViewById(R.id.tvUploadSubtitle)).getText().toString());
        // Uploading stays disabled while a photo for today exists.
        assertFalse(a.findViewById(R.id.btnUploadNow).isEnabled());
        // Set before removal so the test can see it cleared once today's photo is gone.
        Prefs.setWidgetMemberOrder(app(), uid + ",Me");

        a.findViewById(R.id.btnRemoveToday).performClick();
        waitForSnackbar(a, R.string.upload_deleted_today);
        // Nobody else posted today: the widget's member slots go with the photo.
        waitFor(() -> Prefs.getWidgetMemberOrder(app()) == null);
        assertFalse(doc("photos/fam1_" + today() + "_" + uid).exists());
        // After removal, asking for the object's download URL has to fail with not-found.
        Task<Uri> object = todayObject("fam1", uid).getDownloadUrl();
        TestSupport.idle();
        assertEquals(StorageException.ERROR_OBJECT_NOT_FOUND, ((StorageException) object.getException()).getErrorCode());
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutPreviewEmpty).getVisibility());
    }

    @Test
    public void uploadIsRefusedWithoutTheRightFamilyOrCamera() throws Exception {
        String uid = signedInFamilyMember("+1 555-0123", "fam1");
        Uri shot = Uri.fromFile(jpeg("shot.jpg", 80, 60, Color.YELLOW));
        // The server says the user is in another family now.
        put("users/" + uid, "familyId", "fam2");
        UploadActivity a = withPickedPhoto(shot);
        a.findViewById(R.id.btnUploadNow).performClick();
        waitForSnackbar(a, R.string.upload_family_sync);
        assertFalse(doc("photos/fam1_" + today() + "_" + uid).exists());

        // Prefs now hold no family at all, so the upload must send the user to the family screen.
        Prefs.setFamilyId(app(), null);
        UploadActivity b = withPickedPhoto(shot);
        b.findViewById(R.id.btnUploadNow).performClick();
        waitForSnackbar(b, R.string.upload_need_family);
        assertEquals(FamilyActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());

        // With the camera denied, the new screen asks for it and is then refused.
        shadowOf(app()).denyPermissions(Manifest.permission.CAMERA);
        UploadActivity c = open(UploadActivity.class);
        answerCameraPermission(c, DENIED);
        waitForSnackbar(c, R.string.upload_camera_permission_denied);
    }

    @Test
    public void uploadErrorsGetPlainTexts() throws Exception {
        String uid = signedInFamilyMember("+1 555-0124", "fam1");
        UploadActivity a = open(UploadActivity.class);
        // Scoped to the activity, so this is the same view model instance the screen uses.
        UploadViewModel vm = new androidx.lifecycle.ViewModelProvider(a).get(UploadViewModel.class);
        // The compressed file is gone before the upload reads it.
        vm.uploadCompressed(Uri.fromFile(new File(app().getCacheDir(), "gone.jpg")));
        waitFor(() -> vm.status().getValue() != null && vm.status().getValue().startsWith("Upload failed"));
        // The message carries the storage code -13000 and the object's path under the family and
        // date.
        assertEquals("Upload failed: Storage error (code -13000): Upload to family_photos/fam1/" + today() + "/" + uid
                + ".jpg failed", vm.status().getValue());
        // The uploading flag has to be reset after a failure.
        assertFalse(vm.uploading().getValue());

        // The mapping method is reached through reflection; each storage code gets its own label
        // and the code in brackets.
        assertEquals("Upload failed: Permission denied (code -13021).", friendly(vm, storageError(-13021)));
        assertEquals("Upload failed: Storage quota exceeded (code -13013).", friendly(vm, storageError(-13013)));
        // A plain exception whose message mentions permissions is labelled as a permission error
        // of unknown source, with the message appended.
        assertEquals("Upload failed: Permission denied (unknown source). Missing or insufficient permissions.",
                friendly(vm, new Exception("Missing or insufficient permissions.")));
        // A null message falls back to the generic text.
        assertEquals("Upload failed: unknown error", friendly(vm, new Exception((String) null)));
    }

    private static String friendly(UploadViewModel vm, Exception e) {
        return ReflectionHelpers.callInstanceMethod(vm, "friendlyUploadError", ClassParameter.from(Exception.class, e));
    }

    private static StorageException storageError(int code) {
        // Builds a StorageException with the given code through its (int, String, Throwable)
        // constructor, reached by reflection.
        return ReflectionHelpers.callConstructor(StorageException.class, ClassParameter.from(int.class, code),
                ClassParameter.from(String.class, "x"), ClassParameter.from(Throwable.class, null));
    }

    /** Lets the screen open the camera by itself, asking for the permission, and answers as the user. */
    private static void answerCameraPermission(UploadActivity a, int result) {
        // 400 ms of main-looper time covers the screen's delay before it asks for the camera.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, req.requestedPermissions);
        // Granted in the shadow before the callback, so any later permission check agrees with the
        // answer.
        if (result == GRANTED) shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        // Calling the callback directly stands for the user's choice in the system dialog.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{result});
    }

    /** Opens the upload screen, which opens the camera by itself, and hands it the image as the camera's result. */
    private static UploadActivity withPickedPhoto(Uri image) {
        // Granted first, so the screen opens the camera without asking.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        UploadActivity a = open(UploadActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // Answers the started camera intent with the image, as the camera would.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(image));
        TestSupport.idle();
        // A picked image must enable uploading before the caller clicks it.
        assertTrue(a.findViewById(R.id.btnUploadNow).isEnabled());
        return a;
    }
}
