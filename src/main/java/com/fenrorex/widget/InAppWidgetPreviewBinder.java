/*
 * Inflates one of two widget layouts into an activity's preview host, chosen by the stored layout
 * style. It fills that layout from stored preferences so the preview mirrors the home-screen
 * widget without reacting to taps. install builds the layout, ties the offline strip to the app's
 * network LiveData for the activity's lifecycle, then calls refresh. refresh checks the layout
 * again on every call, since the style may have changed, and then rebinds texts, visibilities and
 * either the reactions or the redesigned member views. The redesigned style keeps its selected
 * member uid in a static field shared across activities and calls.
 */
package com.fenrorex.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;

import com.fenrorex.R;
import com.fenrorex.FenroRexApp;
import com.fenrorex.storage.Prefs;
import com.fenrorex.util.NetworkStatus;

import java.io.File;
import java.util.ArrayList;

/**
 * Renders the home-screen widget layout inline inside an activity (same XML +
 * {@link WidgetViews}).
 */
public final class InAppWidgetPreviewBinder {
    /**
     * Keeps the member chosen for the redesigned preview across refreshes while that uid stays in
     * the first five of the stored order. It is reset to null when the order yields no uids.
     */
    private static String redesignedPreviewSelectedUid;

    private InAppWidgetPreviewBinder() {
    }

    /**
     * Returns quietly when the activity has no preview host or no widgetRoot after inflation.
     * ensurePreviewLayout must run before the root lookup, because the root only exists once a
     * layout is inflated.
     */
    public static void install(Activity activity) {
        ViewGroup host = activity.findViewById(R.id.widgetPreviewHost);
        if (host == null) {
            return;
        }
        ensurePreviewLayout(activity, host);
        View root = activity.findViewById(R.id.widgetRoot);
        if (root == null) {
            return;
        }
        LiveData<Boolean> network = FenroRexApp.networkOnline();
        if (network != null && activity instanceof LifecycleOwner) {
            // The root is looked up again: a style change re-inflates the preview.
            network.observe((LifecycleOwner) activity, online -> {
                View current = activity.findViewById(R.id.widgetRoot);
                if (current != null) applyOfflineStrip(current, online);
            });
        }
        // Applies the strip now as well, which covers activities that are not LifecycleOwners and
        // a missing network LiveData.
        applyOfflineStrip(root, network != null ? network.getValue() : null);
        refresh(activity);
    }

    /**
     * A known value decides directly: false shows the strip and true hides it. With null, meaning
     * no LiveData or no value yet, NetworkStatus.isConnected on the view's context decides.
     */
    private static void applyOfflineStrip(View root, Boolean online) {
        View strip = root.findViewById(R.id.widgetOfflineBar);
        if (strip == null) {
            return;
        }
        boolean showDown;
        if (online != null) {
            showDown = Boolean.FALSE.equals(online);
        } else {
            showDown = !NetworkStatus.isConnected(root.getContext());
        }
        strip.setVisibility(showDown ? View.VISIBLE : View.GONE);
    }

    /**
     * Safe to call repeatedly. A changed style swaps the inflated layout first, and everything
     * below then binds to the new tree.
     */
    public static void refresh(Activity activity) {
        ViewGroup host = activity.findViewById(R.id.widgetPreviewHost);
        if (host == null) {
            return;
        }
        ensurePreviewLayout(activity, host);
        View root = activity.findViewById(R.id.widgetRoot);
        if (root == null) {
            return;
        }

        boolean redesigned = "redesigned".equals(Prefs.getWidgetLayoutStyle(activity));
        // The appearance helper is applied only to the classic layout; the redesigned one is left
        // to its own binder.
        if (!redesigned) {
            WidgetAppearanceHelper.applyToViewTree(activity, root);
        }

        TextView title = root.findViewById(R.id.widgetAppTitle);
        if (title != null) {
            title.setText(activity.getString(R.string.app_name));
        }
        String momentText = Prefs.getWidgetMomentLine(activity);
        TextView tvMoment = root.findViewById(R.id.widgetMoment);
        if (tvMoment != null) {
            // A null or whitespace-only stored line falls back to the default string; otherwise
            // the trimmed text is shown, so "  hi " becomes "hi".
            tvMoment.setText(momentText == null || momentText.trim().isEmpty() ? activity.getString(R.string.widget_moment_line) : momentText.trim());
        }
        View heroHost = root.findViewById(R.id.widgetHeroHost);
        if (heroHost != null) {
            // The hero area is always hidden in the preview, whatever content exists.
            heroHost.setVisibility(View.GONE);
        }
        TextView emptyMsg = root.findViewById(R.id.widgetEmpty);
        if (emptyMsg != null) {
            emptyMsg.setText(activity.getString(R.string.widget_empty_message));
            // The empty message and the reaction dock below use the same test with opposite
            // results, so exactly one of them is visible when both views exist.
            emptyMsg.setVisibility(!hasAnyTodayContent(activity) ? View.VISIBLE : View.GONE);
        }
        boolean hasToday = hasAnyTodayContent(activity);
        View reactDock = root.findViewById(R.id.widgetReactionDock);
        if (reactDock != null) {
            reactDock.setVisibility(hasToday ? View.VISIBLE : View.GONE);
        }

        if (redesigned) {
            // The selection is resolved once and captured, so the immediate bind and the posted
            // bind use the same member.
            String sel = pinRedesignedPreviewSelection(activity);
            WidgetViews.bindRedesignedToViewTree(activity, root, sel);
            // The posted Runnable repeats the bind after the current UI-thread work has finished.
            root.post(() -> WidgetViews.bindRedesignedToViewTree(activity, root, sel));
        } else {
            WidgetViews.bindReactionsToViewTree(activity, root);
            root.post(() -> WidgetViews.bindReactionsToViewTree(activity, root));
        }
        LiveData<Boolean> online = FenroRexApp.networkOnline();
        // Reapplied after binding with the current LiveData value, so a freshly inflated layout
        // also shows the right strip.
        applyOfflineStrip(root, online != null ? online.getValue() : null);
    }

    /**
     * The host's tag stores the resource id of the inflated layout and reads as 0 when the host is
     * untagged. The layout is rebuilt when the style's layout differs or widgetRoot is missing.
     * removeAllViews keeps a single layout in the host.
     */
    private static void ensurePreviewLayout(Activity activity, ViewGroup host) {
        boolean redesigned = "redesigned".equals(Prefs.getWidgetLayoutStyle(activity));
        int layout = redesigned ? R.layout.widget_fenrorex_redesigned_4x2 : R.layout.widget_fenrorex_4x2;
        Object tag = host.getTag();
        int current = tag instanceof Integer ? (Integer) tag : 0;
        if (current == layout && host.findViewById(R.id.widgetRoot) != null) {
            return;
        }
        host.removeAllViews();
        LayoutInflater.from(activity).inflate(layout, host, true);
        host.setTag(layout);
        // Every inflated layout, at install or after a style change, is display-only.
        disablePreviewClicks(host.findViewById(R.id.widgetRoot));
    }

    /**
     * Parses the member order as pipe-separated tokens and takes the uid before each token's first
     * comma. Blank tokens and empty uids are skipped, and at most five uids are kept.
     * "u1,Ann|u2,Bo||u3" gives [u1, u2, u3].
     */
    private static String pinRedesignedPreviewSelection(Activity activity) {
        String order = Prefs.getWidgetMemberOrder(activity);
        if (order == null || order.trim().isEmpty()) {
            redesignedPreviewSelectedUid = null;
            return null;
        }
        ArrayList<String> uids = new ArrayList<>();
        for (String token : order.split("\\|")) {
            if (token == null || token.trim().isEmpty()) {
                continue;
            }
            String[] pair = token.split(",", 2);
            String uid = pair.length > 0 ? pair[0].trim() : "";
            if (!uid.isEmpty()) {
                uids.add(uid);
            }
            if (uids.size() >= 5) {
                break;
            }
        }
        if (uids.isEmpty()) {
            redesignedPreviewSelectedUid = null;
            return null;
        }
        // Priority: the pinned uid if still listed, then the trimmed saved uid if listed, then the
        // first uid. With pinned "u9", list [u1, u2] and saved " u2 ", the result is "u2", and it
        // becomes the new pin.
        if (redesignedPreviewSelectedUid != null && uids.contains(redesignedPreviewSelectedUid)) {
            return redesignedPreviewSelectedUid;
        }
        String saved = Prefs.getWidgetSelectedUid(activity);
        String chosen = (saved != null && uids.contains(saved.trim()))
                ? saved.trim()
                : uids.get(0);
        redesignedPreviewSelectedUid = chosen;
        return chosen;
    }

    /**
     * True when any one of four signals holds. These are a cached photo file that exists on disk,
     * a non-blank photo URL, non-blank reactors, or a non-blank member order. Members alone
     * therefore count as content.
     */
    private static boolean hasAnyTodayContent(Activity activity) {
        String localPath = Prefs.getLastPhotoLocalPath(activity);
        boolean hasCached = localPath != null && new File(localPath).exists();
        String photoUrl = Prefs.getLastPhotoUrl(activity);
        boolean hasUrl = photoUrl != null && !photoUrl.trim().isEmpty();
        String reactorsPipe = Prefs.getWidgetReactors(activity);
        boolean hasReactions = reactorsPipe != null && !reactorsPipe.trim().isEmpty();
        String memberOrder = Prefs.getWidgetMemberOrder(activity);
        boolean hasMembers = memberOrder != null && !memberOrder.trim().isEmpty();
        return hasCached || hasUrl || hasReactions || hasMembers;
    }

    /**
     * Makes the root and each listed id non-clickable. Ids absent from the inflated layout are
     * skipped by the null check, so the same list serves both layouts.
     */
    private static void disablePreviewClicks(View root) {
        root.setClickable(false);
        for (int id : new int[]{
                R.id.widgetMoment, R.id.widgetAppTitle, R.id.widgetEmpty,
                R.id.btnReactHeart, R.id.btnReactLaugh, R.id.btnReactPray,
                R.id.widgetSlot1, R.id.widgetSlot2, R.id.widgetSlot3, R.id.widgetSlot4, R.id.widgetSlot5,
                R.id.av1, R.id.av2, R.id.av3, R.id.av4, R.id.av5,
                R.id.tvName1, R.id.tvName2, R.id.tvName3, R.id.tvName4, R.id.tvName5
        }) {
            View v = root.findViewById(id);
            if (v != null) {
                // Cleared first: setOnClickListener(null) would make the view clickable again.
                v.setOnClickListener(null);
                v.setClickable(false);
            }
        }
    }
}
