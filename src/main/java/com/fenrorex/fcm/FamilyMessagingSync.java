/*
 * Keeps this device's Firebase Messaging topic subscription matched to the family id stored in
 * Prefs. topicForFamilyId turns a family id into a topic name, and syncFamilyTopicSubscription
 * compares it with the topic recorded in Prefs, unsubscribing from the old topic before
 * subscribing to the new one. Prefs records a topic only after a subscribe succeeds, so a failed
 * subscribe is retried on the next sync.
 */
package com.fenrorex.fcm;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.messaging.FirebaseMessaging;
import com.fenrorex.storage.Prefs;

import java.util.Objects;

/**
 * Topic-based subscription keyed by {@link com.fenrorex.storage.Prefs#getFamilyId(android.content.Context)}.
 * <p>
 * The topic name is {@code fenrorex-fam-{sanitizedFamilyId}}.
 */
public final class FamilyMessagingSync {

    private static final String TAG = "FamilyMessagingSync";

    private FamilyMessagingSync() {}

    @Nullable
    public static String topicForFamilyId(@Nullable String familyId) {
        if (familyId == null) {
            return null;
        }
        String t = familyId.trim();
        if (t.isEmpty()) {
            return null;
        }
        // Characters outside letters, digits and _.~%- become underscores, and the result is
        // capped at 100 characters before the prefix is added: " fam 42/x " gives
        // "fenrorex-fam-fam_42_x".
        String sanitized = t.replaceAll("[^a-zA-Z0-9_.~%-]", "_");
        if (sanitized.length() > 100) {
            sanitized = sanitized.substring(0, 100);
        }
        return "fenrorex-fam-" + sanitized;
    }

    /**
     * Align the FCM topic subscription with the stored family id; unsubscribes from the old topic before
     * subscribing to the new one.
     */
    public static void syncFamilyTopicSubscription(@NonNull Context context) {
        Context app = context.getApplicationContext();
        // With notifications off, any existing subscription is dropped, whatever the family id.
        if (!Prefs.isNotificationsEnabled(app)) {
            clearSubscription(app);
            return;
        }
        String desired = topicForFamilyId(Prefs.getFamilyId(app));
        String current = Prefs.getFcmFamilyTopicSubscribed(app);
        // If both topics are null, or the same topic is already recorded, there is nothing to do.
        if (Objects.equals(current, desired)) {
            return;
        }
        FirebaseMessaging fm = FirebaseMessaging.getInstance();
        if (current != null && !current.isEmpty()) {
            // The subscribe runs inside the unsubscribe listener so the two calls happen in order;
            // the recorded topic is cleared even if the unsubscribe fails.
            fm.unsubscribeFromTopic(current).addOnCompleteListener(t -> {
                if (!t.isSuccessful()) {
                    Log.w(TAG, "unsubscribe failed topic=" + current, t.getException());
                }
                Prefs.setFcmFamilyTopicSubscribed(app, null);
                subscribeIfNeeded(app, fm, desired);
            });
        } else {
            subscribeIfNeeded(app, fm, desired);
        }
    }

    private static void subscribeIfNeeded(@NonNull Context app, @NonNull FirebaseMessaging fm, @Nullable String topic) {
        if (topic == null || topic.isEmpty()) {
            // With no family id, nothing is subscribed, and the recorded topic is cleared.
            Prefs.setFcmFamilyTopicSubscribed(app, null);
            return;
        }
        fm.subscribeToTopic(topic).addOnCompleteListener(t -> {
            if (t.isSuccessful()) {
                Prefs.setFcmFamilyTopicSubscribed(app, topic);
                Log.i(TAG, "subscribed topic=" + topic);
            } else {
                Log.w(TAG, "subscribe failed topic=" + topic, t.getException());
            }
        });
    }

    /**
     * The recorded topic is cleared before the unsubscribe call finishes, and the result of that
     * call is not observed.
     */
    public static void clearSubscription(@NonNull Context context) {
        Context app = context.getApplicationContext();
        String existing = Prefs.getFcmFamilyTopicSubscribed(app);
        Prefs.setFcmFamilyTopicSubscribed(app, null);
        if (existing != null && !existing.isEmpty()) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(existing);
        }
    }
}
