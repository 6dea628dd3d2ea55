package com.fenrorex.fcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.fenrorex.data.SnapRepository;
import com.fenrorex.widget.FenroRexWidgetProvider;
import com.fenrorex.worker.WidgetRefreshWork;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Firebase Cloud Messaging entry point for FenroRex.
 * <p>
 * Stores refreshed tokens on the user document and refreshes the widget on sync data messages.
 */
public class FenroRexMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FenroRexFCM";

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        String uid = FirebaseAuth.getInstance().getUid();
        // With no signed-in user the token is not stored anywhere.
        if (uid == null) {
            return;
        }
        Map<String, Object> tokens = new HashMap<>();
        tokens.put(token, FieldValue.serverTimestamp());
        Map<String, Object> patch = new HashMap<>();
        // Merge keeps the rest of the user document and the other tokens of the fcmTokens map
        // (set takes a dotted key as one literal field name), and each token's value is the server
        // write time.
        patch.put("fcmTokens", tokens);
        FirebaseFirestore.getInstance()
                .collection("users")
                .document(uid)
                .set(patch, SetOptions.merge());
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        super.onMessageReceived(message);
        // Only data messages with a recognized type lead to any work. Everything else returns at
        // once.
        if (!isWidgetSyncMessage(message)) {
            return;
        }
        Log.d(TAG, "widget sync push type=" + message.getData().get("type"));
        Context context = getApplicationContext();
        // Queued work provides a second refresh path besides the inline refresh below.
        WidgetRefreshWork.enqueueImmediate(context);
        CountDownLatch latch = new CountDownLatch(1);
        SnapRepository.getInstance().refreshTodayPhotoAndCache(context, result -> {
            try {
                Intent i = new Intent(context, FenroRexWidgetProvider.class);
                i.setAction(FenroRexWidgetProvider.ACTION_REFRESH);
                context.sendBroadcast(i);
            } finally {
                latch.countDown();
            }
        });
        // Keep the service alive until the refresh has been broadcast or the wait times out.
        try {
            // If the callback never runs, this blocks for 18 seconds and returns without
            // broadcasting. Only the queued work is then left to refresh the widget.
            if (!latch.await(18, TimeUnit.SECONDS)) {
                Log.w(TAG, "widget sync refresh timed out before broadcast");
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored so that code further up the stack can still see it.
            Thread.currentThread().interrupt();
        }
    }

    private static boolean isWidgetSyncMessage(@NonNull RemoteMessage message) {
        Map<String, String> data = message.getData();
        if (data == null || data.isEmpty()) {
            return false;
        }
        String type = data.get("type");
        if (type == null) {
            return false;
        }
        // Matching is exact and case-sensitive, so a new server type needs a case added here.
        switch (type) {
            case "photo_updated":
            case "reaction_updated":
            case "widget_updated":
            case "profile_updated":
            case "member_sync":
            case "family_sync":
            case "fenrorex_sync":
                return true;
            default:
                return false;
        }
    }
}
