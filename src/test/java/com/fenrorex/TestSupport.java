package com.fenrorex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.ViewModelProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.bumptech.glide.Glide;
import com.fenrorex.data.SnapRepository;
import com.google.firebase.FirebaseApp;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** What the tests share: a fresh Firebase "process", signing in through the Auth stand-in, documents, idling. */
public final class TestSupport {

    private TestSupport() {}

    /** Starts Firebase as the phone does before the app runs, with empty stand-in services. */
    public static void startFirebase() {
        finishStartupWork();
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.fenrorex.firebaseinitprovider");
        try {
            // The repository singleton holds the services of the previous test's process.
            Field instance = SnapRepository.class.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Nor does it keep the view-model factory or Glide, which hold the previous test's Application.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        Glide.tearDown();
    }

    /** Signs in by phone with the code the stand-in "sent" to the log; returns the uid. */
    public static String signInPhone(String phone) {
        String[] verificationId = new String[1];
        PhoneAuthProvider.verifyPhoneNumber(PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance())
                .setPhoneNumber(phone)
                .setCallbacks(new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override public void onVerificationCompleted(PhoneAuthCredential credential) {}
                    @Override public void onVerificationFailed(FirebaseException e) {}
                    @Override public void onCodeSent(String id, PhoneAuthProvider.ForceResendingToken token) {
                        verificationId[0] = id;
                    }
                })
                .build());
        idle();
        FirebaseAuth.getInstance().signInWithCredential(
                PhoneAuthProvider.getCredential(verificationId[0], lastSentCode()));
        idle();
        return FirebaseAuth.getInstance().getUid();
    }

    /** The last code the Auth stand-in wrote to the log as its SMS. */
    public static String lastSentCode() {
        List<ShadowLog.LogItem> sms = ShadowLog.getLogsForTag("FenroRexAuth");
        Matcher m = Pattern.compile("(\\d{6})$").matcher(sms.get(sms.size() - 1).msg);
        if (!m.find()) throw new AssertionError("no code in " + sms);
        return m.group(1);
    }

    private static boolean startupWorkFinished;

    /**
     * The periodic widget refresh that the JVM's first app start schedules runs at once on a
     * WorkManager thread; it is let finish here, before any test data exists, once per JVM.
     */
    private static void finishStartupWork() {
        if (startupWorkFinished) return;
        startupWorkFinished = true;
        WorkManager workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        boolean seenRunning = false;
        try {
            for (int i = 0; i < 300; i++) {
                List<WorkInfo> infos = workManager.getWorkInfosForUniqueWork("fenrorex_widget_refresh_periodic").get();
                boolean running = !infos.isEmpty() && infos.get(0).getState() == WorkInfo.State.RUNNING;
                if (seenRunning && !running) break;
                seenRunning |= running;
                idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        idle();
    }

    /** The document at a slash-separated path, such as "users/u1" or "families/f1/memberNicknames/u2". */
    public static DocumentReference ref(String path) {
        int cut = path.lastIndexOf('/');
        return FirebaseFirestore.getInstance().collection(path.substring(0, cut)).document(path.substring(cut + 1));
    }

    public static DocumentSnapshot doc(String path) {
        Task<DocumentSnapshot> t = ref(path).get();
        idle();
        return t.getResult();
    }

    /** Writes a document (replacing it) from field, value pairs; throws if the write failed. */
    public static void put(String path, Object... fieldsAndValues) {
        Map<String, Object> data = new HashMap<>();
        for (int i = 0; i < fieldsAndValues.length; i += 2) data.put((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        Task<Void> t = ref(path).set(data);
        idle();
        t.getResult();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
