package com.fenrorex.photo;

import static com.fenrorex.TestSupport.put;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.*;
import android.net.*;
import android.os.*;
import android.view.*;
import android.widget.*;

import com.fenrorex.TestSupport;
import com.fenrorex.data.SnapRepository;
import com.fenrorex.storage.Prefs;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.*;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** What the photo tests share: a family in the stand-ins, test images, and waiting for the app's threads. */
final class PhotoFixtures {

    private PhotoFixtures() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /** Starts a screen as the system does; closeAll() destroys it after the test. */
    static <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        opened.add(c);
        return c;
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return start(screen, intent).get();
    }

    static <T extends Activity> T open(Class<T> screen) {
        return open(screen, null);
    }

    /**
     * Destroys the screens the test opened, so none stays registered as a live AppCompat activity
     * (Home's endless avatar animations would keep it) for a later test's night-mode change.
     */
    static void closeAll() {
        for (ActivityController<?> c : opened) {
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        opened.clear();
    }

    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /** A JPEG of one colour, made with Bitmap.createBitmap and written to the cache dir. */
    static File jpeg(String name, int w, int h, int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = new File(app().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /** A fresh process, as TestSupport starts it. */
    static void fresh() {
        TestSupport.startFirebase();
    }

    /** Signs in, writes users/{uid} (name Me) and families/{fid} with the members, and stores the family id. */
    static String signedInFamilyMember(String phone, String familyId) throws Exception {
        fresh();
        String uid = TestSupport.signInPhone(phone);
        put("users/" + uid, "familyId", familyId, "name", "Me");
        put("families/" + familyId, "members", Arrays.asList(uid));
        Prefs.setFamilyId(app(), familyId);
        return uid;
    }

    static StorageReference todayObject(String familyId, String uid) {
        return FirebaseStorage.getInstance().getReference().child("family_photos/" + familyId + "/" + today() + "/" + uid + ".jpg");
    }

    /** Stores the image as today's object of the uploader and writes its photo document, as an upload does. */
    static String postTodayPhoto(String familyId, String uid, File image, long uploadedAt) {
        StorageReference ref = todayObject(familyId, uid);
        ref.putFile(Uri.fromFile(image));
        Task<Uri> url = ref.getDownloadUrl();
        TestSupport.idle();
        String photoId = familyId + "_" + today() + "_" + uid;
        put("photos/" + photoId, "familyId", familyId, "imageUrl", url.getResult().toString(),
                "uploadedBy", uid, "uploadedAt", uploadedAt, "date", today());
        return photoId;
    }

    /** Idles the main looper and lets the repository's io thread and Glide's threads work, until cond holds. */
    static void waitFor(BooleanSupplier cond) throws Exception {
        waitFor(cond, () -> "");
    }

    static void waitFor(BooleanSupplier cond, Supplier<String> seen) throws Exception {
        for (int i = 0; i < 1500 && !cond.getAsBoolean(); i++) settle();
        TestSupport.idle();
        assertTrue("condition not reached " + seen.get(), cond.getAsBoolean());
    }

    /** As on a phone, a little time passes (Snackbar and animation timers run) while the background works. */
    private static void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        CountDownLatch latch = new CountDownLatch(1);
        ((ExecutorService) ReflectionHelpers.getStaticField(SnapRepository.class, "io")).execute(latch::countDown);
        latch.await(5, TimeUnit.SECONDS);
        // Glide and CameraX work on threads of their own; give them a moment before the next idle.
        Thread.sleep(10);
    }

    static void waitForSnackbar(Activity a, int textRes) throws Exception {
        waitForSnackbar(a, a.getString(textRes).replaceFirst("%s.*", ""));
    }

    /** Waits until a Snackbar starting with the text is on screen, then lets the Snackbars time out. */
    static void waitForSnackbar(Activity a, String want) throws Exception {
        waitFor(() -> snackbarTexts(a.getWindow().getDecorView()).contains("|" + want),
                () -> snackbarTexts(a.getWindow().getDecorView()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    private static String snackbarTexts(View v) {
        StringBuilder out = new StringBuilder();
        if (v.getId() == com.google.android.material.R.id.snackbar_text) out.append('|').append(((TextView) v).getText());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.append(snackbarTexts(((ViewGroup) v).getChildAt(i)));
        }
        return out.toString();
    }
}
