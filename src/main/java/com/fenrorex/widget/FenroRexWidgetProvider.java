/*
 * Runs a home-screen widget that shows a family's daily photo and lets the user react with heart,
 * laugh or pray, or pick which member is shown, without opening the app. Every redraw goes through
 * updateOne, which rebuilds the RemoteViews from values cached in Prefs. System updates, the
 * refresh action, member taps and reactions all reach it through onUpdate or refreshAll. The
 * stored layout style chooses classic or redesigned. Only the redesigned layout rotates the shown
 * member, and a lock time kept in Prefs pauses that rotation for two minutes after a pick or a
 * reaction.
 */
package com.fenrorex.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.fenrorex.R;
import com.fenrorex.data.SnapRepository;
import com.fenrorex.storage.Prefs;
import com.fenrorex.ui.HomeActivity;
import com.fenrorex.ui.PhotoViewActivity;
import com.fenrorex.util.NetworkStatus;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FenroRexWidgetProvider extends AppWidgetProvider {

    private static final String TAG = "FenroRexWidget";

    /**
     * Broadcast actions that the widget's own PendingIntents send back to this provider; onReceive
     * maps each one to its handler.
     */
    public static final String ACTION_REACT_HEART = "com.fenrorex.action.WIDGET_REACT_HEART";
    public static final String ACTION_REACT_LAUGH = "com.fenrorex.action.WIDGET_REACT_LAUGH";
    public static final String ACTION_REACT_PRAY = "com.fenrorex.action.WIDGET_REACT_PRAY";
    public static final String ACTION_SELECT_MEMBER = "com.fenrorex.action.WIDGET_SELECT_MEMBER";
    /**
     * Extra key that carries the chosen member's uid on ACTION_SELECT_MEMBER intents.
     */
    public static final String EXTRA_UID = "uid";
    /** In-widget refresh only (tray icon instead of reloading the app). */
    public static final String ACTION_REFRESH = "com.fenrorex.action.WIDGET_REFRESH";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The application context is used for the Prefs check and for the repository refresh,
        // whose callback runs after this method has returned.
        Context app = context.getApplicationContext();
        // Every instance is drawn from the cache first, so widgets show something even when signed
        // out or offline; no rotation step happens here.
        for (int appWidgetId : appWidgetIds) {
            updateOne(context, appWidgetManager, appWidgetId, false);
        }
        // Without a signed-in user or a family id there is nothing remote to fetch, so the cached
        // render stands.
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            return;
        }
        if (Prefs.getFamilyId(app) == null) {
            return;
        }
        // The redraw after the fetch is posted to the main looper's handler, and only index 0
        // advances the rotation, so one update moves the selection by exactly one step.
        SnapRepository.getInstance().refreshTodayPhotoAndCache(app, ignored ->
                new Handler(Looper.getMainLooper()).post(() -> {
                    for (int i = 0; i < appWidgetIds.length; i++) {
                        updateOne(context, appWidgetManager, appWidgetIds[i], i == 0);
                    }
                }));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches the standard widget broadcasts, such as updates, to onUpdate;
        // the custom actions below are handled after that.
        super.onReceive(context, intent);
        if (intent == null) return;
        String action = intent.getAction();
        // The tray refresh button advances the redesigned rotation by one step, because the
        // one-argument refreshAll passes true.
        if (ACTION_REFRESH.equals(action)) {
            refreshAll(context);
            return;
        }
        if (ACTION_SELECT_MEMBER.equals(action)) {
            String uid = intent.getStringExtra(EXTRA_UID);
            // A blank or missing uid keeps the previous selection, but the rotation lock is still
            // set.
            if (uid != null && !uid.trim().isEmpty()) {
                Prefs.setWidgetSelectedUid(context, uid);
            }
            // Pauses automatic rotation for 120000 ms (two minutes) so the member just picked
            // stays on screen; the refresh passes false for the same reason.
            Prefs.setWidgetRotateLockUntil(context, System.currentTimeMillis() + 120_000L);
            refreshAll(context, false);
            return;
        }
        if (ACTION_REACT_HEART.equals(action)
                || ACTION_REACT_LAUGH.equals(action)
                || ACTION_REACT_PRAY.equals(action)) {
            // goAsync keeps the broadcast alive after onReceive returns until finish runs, which
            // reactFromWidget triggers through its onDone callback.
            final BroadcastReceiver.PendingResult pending = goAsync();
            Context app = context.getApplicationContext();
            // Laugh and pray map to their own type strings; the heart action falls through to
            // "heart".
            String type = ACTION_REACT_LAUGH.equals(action) ? "laugh"
                    : ACTION_REACT_PRAY.equals(action) ? "pray" : "heart";
            reactFromWidget(app, type, pending::finish);
        }
    }

    private void refreshAll(Context context) {
        refreshAll(context, true);
    }

    /**
     * Redraws every placed instance of this provider; with no widgets placed the id array is empty
     * and nothing happens.
     */
    private void refreshAll(Context context, boolean advanceSlot) {
        AppWidgetManager awm = AppWidgetManager.getInstance(context);
        ComponentName cn = WidgetIds.componentName(context);
        int[] ids = awm.getAppWidgetIds(cn);
        for (int i = 0; i < ids.length; i++) {
            updateOne(context, awm, ids[i], advanceSlot && i == 0);
        }
    }

    /**
     * Resolves which photo the reaction belongs to, patches the cached reactor data so the widget
     * can update at once, then writes the reaction to Firestore and re-fetches whether the write
     * succeeds or fails. onDone is run on the early returns, in both write listeners and in the
     * catch.
     */
    private void reactFromWidget(Context context, String reactionType, Runnable onDone) {
        Context app = context.getApplicationContext();
        boolean redesigned = "redesigned".equals(Prefs.getWidgetLayoutStyle(app));
        // In the classic layout rotateSlot is true, but updateOne only rotates in the redesigned
        // style, so it has no effect there; the redesigned layout instead locks rotation so the
        // member reacted to stays shown.
        boolean rotateSlot = !redesigned;
        if (redesigned) {
            Prefs.setWidgetRotateLockUntil(app, System.currentTimeMillis() + 120_000L);
        }
        // Wraps onDone so that a null callback or an exception thrown while finishing the
        // broadcast cannot escape to the caller.
        final Runnable done = () -> {
            if (onDone != null) {
                try {
                    onDone.run();
                } catch (Throwable ignored) {
                }
            }
        };
        try {
            String uid = FirebaseAuth.getInstance().getUid();
            if (uid == null) {
                Log.w(TAG, "react: not signed in");
                refreshAll(app, rotateSlot);
                done.run();
                return;
            }

            // React to the member currently shown; falls back to the signed-in user.
            String selected = Prefs.getWidgetSelectedUid(app);
            String targetUid = selected != null && !selected.trim().isEmpty() ? selected.trim() : uid;
            // Photo id resolution order: the cached uid-to-photo mapping, then a built
            // familyId_day_uid id, then the last photo id; openPhotoPendingIntent uses the same
            // chain.
            String photoId = getPhotoIdForUid(app, targetUid);
            if (photoId == null || photoId.trim().isEmpty()) {
                String fallbackFamily = Prefs.getFamilyId(app);
                if (fallbackFamily != null && targetUid != null) {
                    // The day is formatted yyyy-MM-dd with Locale.US so the digits stay ASCII in
                    // any device locale; the device's default time zone decides which day it is.
                    String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
                    photoId = fallbackFamily + "_" + day + "_" + targetUid;
                }
            }
            if (photoId == null || photoId.trim().isEmpty()) {
                photoId = Prefs.getLastPhotoId(app);
            }
            if (photoId == null || photoId.trim().isEmpty()) {
                Log.w(TAG, "react: no photoId (no family / mapping / last photo)");
                refreshAll(app, rotateSlot);
                done.run();
                return;
            }

            // The document id pairs the photo with the reacting user, not the shown member, so
            // each user has one reaction document per photo and set replaces any earlier type.
            String docId = photoId + "_" + uid;
            Map<String, Object> payload = new HashMap<>();
            payload.put("photoId", photoId);
            payload.put("userId", uid);
            payload.put("reactionType", reactionType);
            // The timestamp is the client's wall-clock time in milliseconds.
            payload.put("updatedAt", System.currentTimeMillis());

            Log.d(TAG, "react: type=" + reactionType + " photoId=" + photoId + " docId=" + docId);

            // Each layout patches the cached reactor data through its own Prefs method; when that
            // returns true the widget is redrawn at once, before the Firestore write completes.
            boolean localPatched = redesigned
                    ? Prefs.patchWidgetReactorTypesPrepend(app, targetUid, reactionType)
                    : Prefs.patchWidgetReactorType(app, targetUid, reactionType);
            if (localPatched) {
                refreshAll(app, rotateSlot);
            }

            FirebaseFirestore.getInstance()
                    .collection("reactions")
                    .document(docId)
                    .set(payload)
                    .addOnSuccessListener(v -> {
                        // The redraw waits for the repository's re-fetch callback, but done runs
                        // straight away without waiting for that fetch.
                        SnapRepository.getInstance().refreshTodayPhotoAndCache(app, ignored -> refreshAll(app, rotateSlot));
                        done.run();
                    })
                    .addOnFailureListener(e -> {
                        Log.e(TAG, "react: Firestore write failed", e);
                        // A failed write is only logged; the same re-fetch and redraw run as after
                        // a success.
                        SnapRepository.getInstance().refreshTodayPhotoAndCache(app, ignored -> refreshAll(app, rotateSlot));
                        done.run();
                    });
        } catch (Throwable t) {
            Log.e(TAG, "react: failed", t);
            refreshAll(app, rotateSlot);
            done.run();
        }
    }

    /**
     * Each reaction button gets its own request code and a data URI built from code and action, so
     * the three PendingIntents never match one another and FLAG_UPDATE_CURRENT cannot overwrite
     * one with another.
     */
    private PendingIntent reactionPendingIntent(Context context, String action, int requestCode) {
        Intent intent = new Intent(context, FenroRexWidgetProvider.class).setAction(action);
        intent.setData(Uri.parse("fenrorex://widget/react/" + requestCode + "/" + action));
        return PendingIntent.getBroadcast(context, requestCode, intent, pendingIntentFlags());
    }

    /**
     * Extras do not count when PendingIntents are matched, so the per-slot request code and the
     * uid in the data URI keep each slot separate; slashes are replaced so the uid stays one path
     * segment.
     */
    private PendingIntent selectMemberPendingIntent(Context context, String uid, int requestCode) {
        Intent intent = new Intent(context, FenroRexWidgetProvider.class)
                .setAction(ACTION_SELECT_MEMBER);
        intent.putExtra(EXTRA_UID, uid);
        intent.setData(Uri.parse("fenrorex://widget/select/" + requestCode + "/"
                + (uid == null ? "null" : uid.replace("/", "_"))));
        return PendingIntent.getBroadcast(context, requestCode, intent, pendingIntentFlags());
    }

    /**
     * The photo id is resolved when the widget is drawn, not when it is tapped, so a tap opens the
     * member and photo that were current at the last redraw.
     */
    private PendingIntent openPhotoPendingIntent(Context context) {
        Intent intent = new Intent(context, PhotoViewActivity.class);
        // Open the currently selected member's photo (own photo by default).
        String uid = FirebaseAuth.getInstance().getUid();
        String selected = Prefs.getWidgetSelectedUid(context);
        if (selected != null && !selected.trim().isEmpty()) {
            uid = selected.trim();
        }
        String photoId = getPhotoIdForUid(context, uid);
        if (photoId == null || photoId.trim().isEmpty()) {
            String fallbackFamily = Prefs.getFamilyId(context);
            if (fallbackFamily != null && uid != null) {
                String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
                photoId = fallbackFamily + "_" + day + "_" + uid;
            }
        }
        if (photoId == null || photoId.trim().isEmpty()) {
            photoId = Prefs.getLastPhotoId(context);
        }
        // If every fallback fails, the activity starts without EXTRA_PHOTO_ID.
        if (photoId != null) {
            intent.putExtra(PhotoViewActivity.EXTRA_PHOTO_ID, photoId);
        }
        // CLEAR_TOP together with SINGLE_TOP reuses a PhotoViewActivity already at the top of the
        // task and hands it the new intent through onNewIntent, instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setData(Uri.parse("fenrorex://widget/openphoto/1101"));
        return PendingIntent.getActivity(context, 1101, intent, pendingIntentFlags());
    }

    private PendingIntent openHomePendingIntent(Context context) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setData(Uri.parse("fenrorex://widget/openhome/1001"));
        return PendingIntent.getActivity(context, 1001, intent, pendingIntentFlags());
    }

    /**
     * Newer Android releases require every PendingIntent to declare its mutability; UPDATE_CURRENT
     * refreshes the extras of a matching existing PendingIntent.
     */
    private static int pendingIntentFlags() {
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    private void bindPendingIntents(Context context, RemoteViews views) {
        // Tap moment and app title to open the photo.
        PendingIntent openPhoto = openPhotoPendingIntent(context);
        views.setOnClickPendingIntent(R.id.widgetMoment, openPhoto);
        views.setOnClickPendingIntent(R.id.widgetAppTitle, openPhoto);

        // Reactions are clickable w/o opening the app.
        views.setOnClickPendingIntent(R.id.btnReactHeart, reactionPendingIntent(context, ACTION_REACT_HEART, 2001));
        views.setOnClickPendingIntent(R.id.btnReactLaugh, reactionPendingIntent(context, ACTION_REACT_LAUGH, 2002));
        views.setOnClickPendingIntent(R.id.btnReactPray, reactionPendingIntent(context, ACTION_REACT_PRAY, 2003));

        // The empty-state message opens the home screen instead.
        views.setOnClickPendingIntent(R.id.widgetEmpty, openHomePendingIntent(context));
    }

    /**
     * Classic layout: the reactors string is split on | into at most four slots, each using its
     * first comma field as the uid. For example "u1,a,b|u2,c" binds slot 1 to u1 and slot 2 to u2
     * and leaves slots 3 and 4 without a tap action.
     */
    private void bindMemberSelectIntents(Context context, RemoteViews views) {
        String reactors = Prefs.getWidgetReactors(context);
        if (reactors == null || reactors.trim().isEmpty()) {
            return;
        }
        String[] slots = reactors.split("\\|");
        bindMemberSlot(context, views, slots, 0, R.id.widgetSlot1, R.id.av1, R.id.tvName1, 3001);
        bindMemberSlot(context, views, slots, 1, R.id.widgetSlot2, R.id.av2, R.id.tvName2, 3002);
        bindMemberSlot(context, views, slots, 2, R.id.widgetSlot3, R.id.av3, R.id.tvName3, 3003);
        bindMemberSlot(context, views, slots, 3, R.id.widgetSlot4, R.id.av4, R.id.tvName4, 3004);
    }

    private void bindMemberSelectIntentsRedesigned(Context context, RemoteViews views) {
        // The redesigned layout binds up to five slots from the member order, using request codes
        // in the 3100 range, which are separate from the classic slots' 3001 to 3004.
        List<String> memberUids = parseMemberUids(Prefs.getWidgetMemberOrder(context));
        bindMemberSlotFromUids(context, views, memberUids, 0, R.id.widgetSlot1, R.id.av1, R.id.tvName1, 3101);
        bindMemberSlotFromUids(context, views, memberUids, 1, R.id.widgetSlot2, R.id.av2, R.id.tvName2, 3102);
        bindMemberSlotFromUids(context, views, memberUids, 2, R.id.widgetSlot3, R.id.av3, R.id.tvName3, 3103);
        bindMemberSlotFromUids(context, views, memberUids, 3, R.id.widgetSlot4, R.id.av4, R.id.tvName4, 3104);
        bindMemberSlotFromUids(context, views, memberUids, 4, R.id.widgetSlot5, R.id.av5, R.id.tvName5, 3105);
    }

    private void bindMemberSlotFromUids(Context context, RemoteViews views, List<String> memberUids, int index,
                                           int slotViewId, int avatarViewId, int nameViewId, int requestCode) {
        // A slot beyond the parsed list, or one with a blank uid, gets no click action from this
        // method.
        if (memberUids == null || index >= memberUids.size()) {
            return;
        }
        String uid = memberUids.get(index);
        if (uid == null || uid.trim().isEmpty()) {
            return;
        }
        PendingIntent pi = selectMemberPendingIntent(context, uid.trim(), requestCode);
        views.setOnClickPendingIntent(slotViewId, pi);
        views.setOnClickPendingIntent(avatarViewId, pi);
        views.setOnClickPendingIntent(nameViewId, pi);
    }

    /**
     * Splits on | and keeps each entry's text before its first comma, skipping blanks and stopping
     * at five; for example "a,1| ,2|b" gives [a, b].
     */
    private static List<String> parseMemberUids(String serialized) {
        List<String> out = new ArrayList<>();
        if (serialized == null || serialized.trim().isEmpty()) {
            return out;
        }
        for (String entry : serialized.split("\\|")) {
            if (entry == null || entry.trim().isEmpty()) continue;
            String[] parts = entry.split(",", 2);
            String uid = parts.length > 0 ? parts[0].trim() : "";
            if (!uid.isEmpty()) {
                out.add(uid);
            }
            if (out.size() >= 5) {
                break;
            }
        }
        return out;
    }

    /**
     * Moves the shown member one step through the member order unless the pick lock is still
     * running; a stored lock of 0 means no lock. With three members and a bumped tick of 7, index
     * 7 % 3 = 1 selects the second member. Any failure leaves the selection unchanged.
     */
    private void rotateSelectedMemberForRedesigned(Context context) {
        try {
            long lockUntil = Prefs.getWidgetRotateLockUntil(context);
            if (lockUntil > 0L && System.currentTimeMillis() < lockUntil) {
                return;
            }
            List<String> memberUids = parseMemberUids(Prefs.getWidgetMemberOrder(context));
            if (memberUids.isEmpty()) {
                return;
            }
            int tick = Math.abs(Prefs.bumpWidgetMotionTick(context));
            String next = memberUids.get(tick % memberUids.size());
            if (next != null && !next.trim().isEmpty()) {
                Prefs.setWidgetSelectedUid(context, next.trim());
            }
        } catch (Throwable ignored) {
        }
    }

    private void bindMemberSlot(Context context, RemoteViews views, String[] slots, int index,
                                int slotViewId, int avatarViewId, int nameViewId, int requestCode) {
        // The slots array is never null here, because bindMemberSelectIntents only splits a
        // non-blank string.
        if (index >= slots.length) {
            return;
        }
        String[] parts = slots[index].split(",", 3);
        String uid = parts.length > 0 ? parts[0].trim() : "";
        if (uid.isEmpty()) {
            return;
        }
        PendingIntent pi = selectMemberPendingIntent(context, uid, requestCode);
        views.setOnClickPendingIntent(slotViewId, pi);
        views.setOnClickPendingIntent(avatarViewId, pi);
        views.setOnClickPendingIntent(nameViewId, pi);
    }

    /**
     * Looks up uid in the cached mapping "uid,photoId|uid,photoId". The first match wins, entries
     * without a comma are skipped, and the photo id is returned untrimmed; for example
     * "u1,p9|u2,p7" with u2 gives p7.
     */
    private static String getPhotoIdForUid(Context context, String uid) {
        if (uid == null) return null;
        String mapping = Prefs.getWidgetMemberPhotoIds(context);
        if (mapping == null || mapping.trim().isEmpty()) return null;
        for (String entry : mapping.split("\\|")) {
            if (entry == null) continue;
            String[] parts = entry.split(",", 2);
            if (parts.length != 2) continue;
            if (uid.equals(parts[0].trim())) {
                return parts[1];
            }
        }
        return null;
    }

    /**
     * Renders one widget instance from cached prefs. Rotation runs before anything reads the
     * selected uid, so every binding below sees the same member. Callers advance the slot for the
     * first widget of a refresh only, so every placed widget shows the one stored selection. Any
     * failure is logged and that instance is left as it was.
     */
    private void updateOne(Context context, AppWidgetManager appWidgetManager, int appWidgetId, boolean advanceSlot) {
        try {
            boolean redesigned = "redesigned".equals(Prefs.getWidgetLayoutStyle(context));
            if (redesigned && advanceSlot) {
                rotateSelectedMemberForRedesigned(context);
            }
            RemoteViews views = WidgetViews.buildRemoteViews(context, appWidgetId);
            String localPath = Prefs.getLastPhotoLocalPath(context);
            // A stored path whose file no longer exists counts as no local photo.
            boolean hasLocal = localPath != null && new File(localPath).exists();
            String imageUrl = Prefs.getLastPhotoUrl(context);
            boolean hasUrl = imageUrl != null && !imageUrl.trim().isEmpty();

            String reactors = Prefs.getWidgetReactors(context);
            boolean hasReactors = reactors != null && !reactors.trim().isEmpty();

            String order = Prefs.getWidgetMemberOrder(context);
            boolean hasOrder = order != null && !order.trim().isEmpty();

            // Any cached photo or member data counts as content; only when there is none is the
            // empty message shown and the reaction dock hidden.
            boolean hasContent = hasLocal || hasUrl || hasReactors || hasOrder;

            views.setTextViewText(R.id.widgetAppTitle, context.getString(R.string.app_name));
            String moment = Prefs.getWidgetMomentLine(context);
            views.setTextViewText(R.id.widgetMoment, moment != null && !moment.trim().isEmpty()
                    ? moment.trim() : context.getString(R.string.widget_moment_line));
            views.setTextViewText(R.id.widgetEmpty, context.getString(R.string.widget_empty_message));

            if (!redesigned) {
                views.setViewVisibility(R.id.widgetHeroHost, View.GONE);
                views.setViewVisibility(R.id.widgetHeroImage, View.GONE);
                views.setViewVisibility(R.id.widgetHeroScrim, View.GONE);
            }
            views.setViewVisibility(R.id.widgetEmpty, hasContent ? View.GONE : View.VISIBLE);

            // When only the URL is cached, the repository is asked to fetch the missing image
            // file.
            if (hasUrl && !hasLocal) {
                SnapRepository.getInstance().prefetchLastPhotoIfMissing(context);
            }

            if (redesigned) {
                WidgetViews.bindRedesigned(context, views);
            } else {
                WidgetViews.bindReactions(context, views, appWidgetId);
            }
            // The wallpaper or gradient background is applied only in the classic layout.
            if (!redesigned) {
                WidgetAppearanceHelper.apply(context, views);
            }
            bindPendingIntents(context, views);
            if (redesigned) {
                bindMemberSelectIntentsRedesigned(context, views);
            } else {
                bindMemberSelectIntents(context, views);
            }
            views.setViewVisibility(R.id.widgetReactionDock, hasContent ? View.VISIBLE : View.GONE);

            // Connectivity is checked only at render time, so the offline bar and the dot color
            // stay as they are until the next redraw.
            boolean online = NetworkStatus.isConnected(context);
            views.setViewVisibility(R.id.widgetOfflineBar, online ? View.GONE : View.VISIBLE);
            // The live dot gets the first color when online and the second when offline; a failure
            // here is ignored so that the rest of the update still goes out.
            try {
                views.setTextColor(R.id.widgetLiveDot, online ? 0xFF6EE7B7 : 0xFFEF4444);
            } catch (Throwable ignored) {
            }

            // Nothing reaches the launcher until this single call.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        } catch (Throwable t) {
            Log.e(TAG, "Widget update failed for id=" + appWidgetId, t);
        }
    }
}
