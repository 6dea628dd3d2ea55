package com.fenrorex.photo;

import static com.fenrorex.photo.PhotoFixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenrorex.R;
import com.fenrorex.TestSupport;
import com.fenrorex.ui.SnapCaptureActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    @After
    public void close() {
        closeAll();
    }

    @Test
    public void withoutCameraPermissionReturnsCanceledAtOnce() {
        SnapCaptureActivity a = open(SnapCaptureActivity.class);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test
    public void filtersFlipShutterAndClose() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        SnapCaptureActivity a = open(SnapCaptureActivity.class);
        // Robolectric's camera service lists no camera: the back lens cannot be bound.
        waitForSnackbar(a, R.string.capture_camera_unavailable);

        RecyclerView rv = a.findViewById(R.id.rvFilters);
        String[] names = {"Original", "Warm", "Cool", "Mono", "Soft", "Vivid"};
        assertEquals(6, rv.getChildCount());
        for (int i = 0; i < 6; i++) {
            assertEquals(names[i], ((TextView) rv.getChildAt(i)).getText().toString());
            assertEquals(i == 0, rv.getChildAt(i).isSelected());
        }
        rv.getChildAt(3).performClick();
        TestSupport.idle();
        for (int i = 0; i < 6; i++) assertEquals(i == 3, rv.getChildAt(i).isSelected());

        // Flip rebinds with the front lens, then falls back to the back one, which is not there
        // either (so the "front unavailable" note is replaced at once).
        a.findViewById(R.id.btnFlipCamera).performClick();
        waitForSnackbar(a, R.string.capture_camera_unavailable);

        // The shutter starts a capture; CameraX answers that no camera is bound, which is as far as
        // this path goes without a camera device. The screen is reset, so a second tap captures again.
        for (int i = 0; i < 2; i++) {
            a.findViewById(R.id.btnShutter).performClick();
            waitForSnackbar(a, R.string.capture_save_failed);
            assertEquals(View.GONE, a.findViewById(R.id.progressCapture).getVisibility());
        }
        a.findViewById(R.id.btnClose).performClick();
        assertTrue(a.isFinishing());
    }
}
