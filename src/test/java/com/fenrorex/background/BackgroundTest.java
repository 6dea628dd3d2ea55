package com.fenrorex.background;

import static com.fenrorex.TestSupport.doc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.fenrorex.FenroRexApp;
import com.fenrorex.R;
import com.fenrorex.TestSupport;
import com.fenrorex.fcm.FenroRexMessagingService;
import com.fenrorex.storage.Prefs;
import com.fenrorex.ui.AboutActivity;
import com.fenrorex.worker.WidgetRefreshWork;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** App start, connectivity, push messages and the widget refresh work. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    /**
     * The action that refreshBroadcasts counts. Intents with any other action are ignored.
     */
    private static final String REFRESH = "com.fenrorex.action.WIDGET_REFRESH";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // This must run before a test touches Firebase or the repository. It clears the repository
        // singleton, the view-model factory and Glide, which an earlier test left holding its own
        // services and Application.
        TestSupport.startFirebase();
    }

    @Test
    public void appStartAppliesDarkModeSchedulesWorkAndFetchesNicknames() throws Exception {
        String uid = TestSupport.signInPhone("+911234567890");
        // The nickname document is keyed by the signed-in uid, and the prefs are written before
        // the start runs, so the start has them to read.
        FirebaseFirestore.getInstance().collection("families").document("fam1")
                .collection("memberNicknames").document(uid)
                .set(Collections.singletonMap("nickname", "Papa"));
        Prefs.setFamilyId(app, "fam1");
        Prefs.setDarkMode(app, true);
        TestSupport.idle();

        ((FenroRexApp) app).onCreate();
        TestSupport.idle();

        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // The widget cache stores members as uid,nickname, so the one nickname above gives exactly
        // this pair.
        assertEquals(uid + ",Papa", Prefs.getWidgetMemberNicknames(app));
        assertFalse(FenroRexApp.networkOnline().getValue()); // Robolectric's network has no internet
        List<WorkInfo> periodic = WorkManager.getInstance(app)
                .getWorkInfosForUniqueWork("fenrorex_widget_refresh_periodic").get();
        // Exactly one entry, although the application has started at least twice in this JVM.
        // schedulePeriodic uses KEEP, so a later start does not add a second request.
        assertEquals(1, periodic.size());
    }

    @Test
    public void connectivityDebouncesOfflineShowsBannerAndRefreshesWidget() {
        // The app started on Robolectric's network, which has no internet capability.
        assertFalse(FenroRexApp.networkOnline().getValue());
        // The banner is found by the same id whether the layout contains it or
        // BaseConnectivityActivity adds it. It starts visible because the LiveData already holds
        // false.
        View banner = Robolectric.buildActivity(AboutActivity.class).setup().get()
                .findViewById(R.id.networkOfflineBanner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        Network network = cm.getActiveNetwork();
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        NetworkCapabilities none = ShadowNetworkCapabilities.newInstance();
        // Broadcasts pile up over the application's life, so every count below is compared with
        // this baseline.
        int before = refreshBroadcasts();

        shadowOf(cm).setNetworkCapabilities(network, internet);
        TestSupport.idle();
        assertTrue(FenroRexApp.networkOnline().getValue());
        assertEquals(View.GONE, banner.getVisibility());
        // Going online sends exactly one refresh broadcast.
        assertEquals(before + 1, refreshBroadcasts());

        // Lost, then back within the debounce: nothing reported.
        shadowOf(cm).setNetworkCapabilities(network, none);
        // 300 ms offline is followed by 600 ms online. The loss falls inside the debounce, so the
        // value stays true and the count does not change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        shadowOf(cm).setNetworkCapabilities(network, internet);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(FenroRexApp.networkOnline().getValue());
        assertEquals(before + 1, refreshBroadcasts());

        // Lost for good: offline after 600 ms, banner shown, widget refreshed once.
        shadowOf(cm).setNetworkCapabilities(network, none);
        // onLost is called directly on the registered callback after the capabilities have already
        // dropped internet. The offline state must land at exactly 600 ms: it is still true at 599
        // ms and false at 600 ms.
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
        callback.onLost(network);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(599));
        assertTrue(FenroRexApp.networkOnline().getValue());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(FenroRexApp.networkOnline().getValue());
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(before + 2, refreshBroadcasts());
        // A second loss while already offline must not send another broadcast.
        callback.onLost(network);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(before + 2, refreshBroadcasts());

        // Back: banner hidden, widget refreshed again.
        shadowOf(cm).setNetworkCapabilities(network, internet);
        TestSupport.idle();
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(before + 3, refreshBroadcasts());
    }

    @Test
    public void newTokenIsStoredOnlyForASignedInUser() {
        FenroRexMessagingService service = Robolectric.setupService(FenroRexMessagingService.class);
        // This token arrives before anyone is signed in, and the assert below checks that it is
        // never written.
        service.onNewToken("token-0");
        String uid = TestSupport.signInPhone("+911234567891");
        service.onNewToken("token-1");
        service.onNewToken("token-2");
        TestSupport.idle();

        DocumentSnapshot user = doc("users/" + uid);
        Map<?, ?> tokens = (Map<?, ?>) user.get("fcmTokens");
        // token-1 and token-2, both sent after sign-in, are both kept in the fcmTokens map, each
        // with a Timestamp value.
        assertEquals(2, tokens.size());
        assertTrue(tokens.get("token-2") instanceof Timestamp);
        assertFalse(tokens.containsKey("token-0"));
    }

    @Test
    public void onlySyncMessagesRefreshTheWidget() throws Exception {
        FenroRexMessagingService service = Robolectric.setupService(FenroRexMessagingService.class);
        int before = refreshBroadcasts();
        // None of these types may refresh the widget: an unrelated type, a sync type with
        // different capitals (matching is case-sensitive) and an empty one.
        for (String type : new String[] {"chat", "Photo_Updated", ""}) {
            receiveOffMainThread(service, type);
        }
        assertEquals(before, refreshBroadcasts());
        // These messages must not queue the unique immediate work either.
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("fenrorex_widget_refresh_now").get().isEmpty());
        for (String type : new String[] {"photo_updated", "reaction_updated", "widget_updated",
                "profile_updated", "member_sync", "family_sync", "fenrorex_sync"}) {
            receiveOffMainThread(service, type);
        }
        // At least one broadcast for each of the seven sync types. This is only a lower bound, so
        // extra broadcasts do not fail it.
        assertTrue(refreshBroadcasts() >= before + 7);
        assertFalse(WorkManager.getInstance(app).getWorkInfosForUniqueWork("fenrorex_widget_refresh_now").get().isEmpty());
    }

    @Test
    public void refreshWorkRefreshesTheCacheAndBroadcasts() throws Exception {
        int before = refreshBroadcasts();
        WidgetRefreshWork.enqueueImmediate(app);
        WorkInfo.State state = null;
        // Polls at most 200 times, 20 ms apart, so about 4 s in all. The main looper is idled each
        // round because the worker blocks on its latch until the repository callback fires, and
        // work on the looper may be needed for that.
        for (int i = 0; i < 200 && (state == null || !state.isFinished()); i++) {
            TestSupport.idle();
            Thread.sleep(20);
            List<WorkInfo> infos = WorkManager.getInstance(app)
                    .getWorkInfosForUniqueWork("fenrorex_widget_refresh_now").get();
            state = infos.isEmpty() ? null : infos.get(0).getState();
        }
        TestSupport.idle();
        // doWork returns success on every path, including a timeout, so this mainly shows the work
        // finished within the polling window.
        assertEquals(WorkInfo.State.SUCCEEDED, state);
        assertTrue(refreshBroadcasts() > before);
    }

    /**
     * Runs onMessageReceived on a thread of its own, as a push arrives. Meanwhile the test thread
     * keeps idling the main looper, so anything the handler waits on from there can finish. A
     * throw inside the handler is rethrown here as an AssertionError.
     */
    private void receiveOffMainThread(FenroRexMessagingService service, String type) throws Exception {
        RemoteMessage message = new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("type", type).build();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread push = new Thread(() -> {
            try {
                service.onMessageReceived(message);
            } catch (Throwable t) {
                failure.set(t);
            }
        });
        push.start();
        while (push.isAlive()) {
            TestSupport.idle();
            push.join(10);
        }
        TestSupport.idle();
        if (failure.get() != null) throw new AssertionError(failure.get());
    }

    /**
     * Counts every REFRESH broadcast sent on the application since the JVM started, not only those
     * from this test.
     */
    private int refreshBroadcasts() {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (REFRESH.equals(i.getAction())) n++;
        }
        return n;
    }
}
