package com.fenrorex.photo;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.fenrorex.TestSupport;
import com.fenrorex.data.SnapRepository;
import com.fenrorex.storage.Prefs;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** What the photo tests share: a family in the stand-ins, test images, and waiting for the app's threads. */
final class PhotoFixtures {

    private PhotoFixtures() {}

    static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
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

    /**
     * A fresh process for the test: Firebase, and the process-wide singletons that would otherwise
     * keep the previous test's Application (Glide, the AndroidViewModel factory).
     */
    static void fresh() {
        TestSupport.startFirebase();
        Glide.tearDown();
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
    }

    /** Signs in, writes users/{uid} and families/{fid} with the members, and stores the family id. */
    static String signedInFamilyMember(String phone, String familyId, String... otherMembers) throws Exception {
        fresh();
        String uid = TestSupport.signInPhone(phone);
        String[] members = new String[otherMembers.length + 1];
        members[0] = uid;
        System.arraycopy(otherMembers, 0, members, 1, otherMembers.length);
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        Map<String, Object> user = new HashMap<>();
        user.put("familyId", familyId);
        user.put("name", "Me");
        set(db.collection("users").document(uid), user);
        Map<String, Object> fam = new HashMap<>();
        fam.put("members", Arrays.asList(members));
        fam.put("adminUid", uid);
        set(db.collection("families").document(familyId), fam);
        Prefs.setFamilyId(app(), familyId);
        return uid;
    }

    static void set(com.google.firebase.firestore.DocumentReference ref, Map<String, Object> data) throws Exception {
        com.google.android.gms.tasks.Task<Void> t = ref.set(data);
        TestSupport.idle();
        t.getResult();
    }

    /** Stores an image as family_photos/<family>/<today>/<uid>.jpg and writes its photo document of today. */
    static String postTodayPhoto(String familyId, String uid, File image, long uploadedAt) throws Exception {
        com.google.firebase.storage.StorageReference ref = FirebaseStorage.getInstance().getReference()
                .child("family_photos/" + familyId + "/" + today() + "/" + uid + ".jpg");
        ref.putFile(Uri.fromFile(image));
        com.google.android.gms.tasks.Task<Uri> u = ref.getDownloadUrl();
        TestSupport.idle();
        String url = u.getResult().toString();
        String photoId = familyId + "_" + today() + "_" + uid;
        Map<String, Object> doc = new HashMap<>();
        doc.put("familyId", familyId);
        doc.put("imageUrl", url);
        doc.put("uploadedBy", uid);
        doc.put("uploadedAt", uploadedAt);
        doc.put("date", today());
        set(FirebaseFirestore.getInstance().collection("photos").document(photoId), doc);
        return photoId;
    }

    /** Idles the main looper and lets the repository's io thread (and the Glide loads it waits on) finish, until cond holds. */
    static void waitFor(BooleanSupplier cond) throws Exception {
        for (int i = 0; i < 300 && !cond.getAsBoolean(); i++) settle();
        TestSupport.idle();
        assertTrue("condition not reached", cond.getAsBoolean());
    }

    private static void settle() throws Exception {
        TestSupport.idle();
        drainIo();
        // Glide and CameraX work on their own threads; give them a moment before the next idle.
        Thread.sleep(10);
    }

    private static void drainIo() throws Exception {
        Field f = SnapRepository.class.getDeclaredField("io");
        f.setAccessible(true);
        CountDownLatch latch = new CountDownLatch(1);
        ((ExecutorService) f.get(null)).execute(latch::countDown);
        latch.await(5, TimeUnit.SECONDS);
    }

    /**
     * Waits for the app's threads to report back, until a Snackbar with the text (up to its %s) is
     * on screen, then lets the Snackbars time out.
     */
    static void waitForSnackbar(Activity a, int textRes) throws Exception {
        waitForSnackbar(a, a.getString(textRes).replaceFirst("%s.*", ""));
    }

    static void waitForSnackbar(Activity a, String want) throws Exception {
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            settle();
            seen.setLength(0);
            snackbarTexts(a.getWindow().getDecorView(), seen);
            if (seen.indexOf("|" + want) >= 0) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
                return;
            }
        }
        fail("no Snackbar \"" + want + "\" in " + seen);
    }

    private static void snackbarTexts(View v, StringBuilder out) {
        if (v.getId() == com.google.android.material.R.id.snackbar_text) out.append('|').append(((TextView) v).getText());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) snackbarTexts(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
