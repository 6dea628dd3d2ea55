/*
 * Stores the app's and home widget's settings in one private SharedPreferences file, read and
 * written through static getters and setters. Each of these opens the file through sp, and every
 * write is committed with apply. Several setters tidy their input: a blank value removes the key,
 * other values are trimmed or cut to a length, and some getters supply defaults. The reactor and
 * nickname lists are stored as strings of records separated by "|", which are patched by parsing
 * them, rewriting the matching record and saving the whole string again. Setting the family id
 * also starts a topic subscription sync, and the daily check compares today's date with the cached
 * widget date to drop the last-photo preview.
 */
package com.fenrorex.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenrorex.fcm.FamilyMessagingSync;
import com.fenrorex.widget.WidgetTheme;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Prefs {

    /**
     * All keys below live in this one file, opened in private mode, so renaming the file or any
     * key leaves the values stored under the old name unreadable.
     */
    private static final String FILE = "fenrorex_prefs";
    private static final String KEY_ONBOARDED = "onboarded";
    private static final String KEY_FAMILY_ID = "family_id";
    private static final String KEY_FCM_FAMILY_TOPIC_SUBSCRIBED = "fcm_family_topic_subscribed";
    private static final String KEY_LAST_PHOTO_URL = "last_photo_url";
    private static final String KEY_LAST_PHOTO_LOCAL_PATH = "last_photo_local_path";
    private static final String KEY_LAST_PHOTO_UPLOADED_BY = "last_photo_uploaded_by";
    private static final String KEY_LAST_PHOTO_ID = "last_photo_id";
    private static final String KEY_WIDGET_MEMBER_UPLOADED_AT = "widget_member_uploaded_at";
    private static final String KEY_WIDGET_SELECTED_UID = "widget_selected_uid";
    private static final String KEY_WIDGET_MEMBER_ORDER = "widget_member_order";
    private static final String KEY_WIDGET_MEMBER_NICKNAMES = "widget_member_nicknames";
    private static final String KEY_WIDGET_USE_NICKNAMES = "widget_use_nicknames";
    private static final String KEY_WIDGET_MEMBER_PHOTO_IDS = "widget_member_photo_ids";
    private static final String KEY_WIDGET_REACTORS = "widget_reactors";
    private static final String KEY_WIDGET_CACHE_DATE = "widget_cache_date";
    private static final String KEY_WIDGET_MOTION_TICK = "widget_motion_tick";
    private static final String KEY_WIDGET_THEME_PRESET = "widget_theme_preset";
    private static final String KEY_WIDGET_MOMENT_LINE = "widget_moment_line_custom";
    private static final String KEY_WIDGET_WALLPAPER_ENABLED = "widget_wallpaper_enabled";
    private static final String KEY_WIDGET_WALLPAPER_LOCAL_PATH = "widget_wallpaper_local_path";
    private static final String KEY_WIDGET_WALLPAPER_URL = "widget_wallpaper_url_cache";
    private static final String KEY_WIDGET_CUSTOMIZE_POLICY = "widget_customize_policy";
    private static final String KEY_WIDGET_CUSTOMIZE_ALLOWED = "widget_customize_allowed";
    private static final String KEY_DARK_MODE = "dark_mode";
    private static final String KEY_NOTIFICATIONS_ENABLED = "notifications_enabled";

    /**
     * The preferences are looked up again on every call rather than held in a field; each public
     * method therefore needs a usable Context.
     */
    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static boolean isOnboarded(Context context) {
        return sp(context).getBoolean(KEY_ONBOARDED, false);
    }

    public static void setOnboarded(Context context, boolean val) {
        sp(context).edit().putBoolean(KEY_ONBOARDED, val).apply();
    }

    public static String getFamilyId(Context context) {
        return sp(context).getString(KEY_FAMILY_ID, null);
    }

    /**
     * Null or blank ids remove the key, and other ids are trimmed. The sync then runs after every
     * call, even when the value did not change. Because apply updates the in-memory copy before
     * writing to disk, a later getFamilyId in the same process already returns the new value.
     */
    public static void setFamilyId(Context context, String familyId) {
        if (familyId == null || familyId.trim().isEmpty()) {
            sp(context).edit().remove(KEY_FAMILY_ID).apply();
        } else {
            sp(context).edit().putString(KEY_FAMILY_ID, familyId.trim()).apply();
        }
        FamilyMessagingSync.syncFamilyTopicSubscription(context.getApplicationContext());
    }

    /** Family id for which we already called subscribe/unsubscribe. */
    public static String getFcmFamilyTopicSubscribed(Context context) {
        return sp(context).getString(KEY_FCM_FAMILY_TOPIC_SUBSCRIBED, null);
    }

    /**
     * This setter uses the same trim and blank-to-remove rule as setFamilyId, so the two stored
     * ids can be compared directly.
     */
    public static void setFcmFamilyTopicSubscribed(Context context, String familyIdOrNull) {
        if (familyIdOrNull == null || familyIdOrNull.trim().isEmpty()) {
            sp(context).edit().remove(KEY_FCM_FAMILY_TOPIC_SUBSCRIBED).apply();
        } else {
            sp(context).edit().putString(KEY_FCM_FAMILY_TOPIC_SUBSCRIBED, familyIdOrNull.trim()).apply();
        }
    }

    public static String getLastPhotoUrl(Context context) {
        return sp(context).getString(KEY_LAST_PHOTO_URL, null);
    }

    /**
     * The URL is stored as given. Passing null to putString removes the key, so a null URL clears
     * it rather than storing a null value.
     */
    public static void setLastPhotoUrl(Context context, String url) {
        sp(context).edit().putString(KEY_LAST_PHOTO_URL, url).apply();
    }

    public static String getLastPhotoLocalPath(Context context) {
        return sp(context).getString(KEY_LAST_PHOTO_LOCAL_PATH, null);
    }

    public static void setLastPhotoLocalPath(Context context, String path) {
        sp(context).edit().putString(KEY_LAST_PHOTO_LOCAL_PATH, path).apply();
    }

    public static String getLastPhotoId(Context context) {
        return sp(context).getString(KEY_LAST_PHOTO_ID, null);
    }

    public static void setLastPhotoId(Context context, String photoId) {
        sp(context).edit().putString(KEY_LAST_PHOTO_ID, photoId).apply();
    }

    /**
     * Unlike the other last-photo setters, this one trims the uid and removes the key when the uid
     * is blank.
     */
    public static void setLastPhotoUploadedBy(Context context, String uploaderUid) {
        if (uploaderUid == null || uploaderUid.trim().isEmpty()) {
            sp(context).edit().remove(KEY_LAST_PHOTO_UPLOADED_BY).apply();
        } else {
            sp(context).edit().putString(KEY_LAST_PHOTO_UPLOADED_BY, uploaderUid.trim()).apply();
        }
    }

    public static String getLastPhotoUploadedBy(Context context) {
        return sp(context).getString(KEY_LAST_PHOTO_UPLOADED_BY, null);
    }

    /** Drops cached preview metadata. */
    public static void clearLastPhotoPreview(Context context) {
        // All four keys are removed through one editor, so they are cleared together in a single
        // apply.
        sp(context).edit()
                .remove(KEY_LAST_PHOTO_URL)
                .remove(KEY_LAST_PHOTO_LOCAL_PATH)
                .remove(KEY_LAST_PHOTO_ID)
                .remove(KEY_LAST_PHOTO_UPLOADED_BY)
                .apply();
    }

    /**
     * When the device calendar date differs from the cached widget date, clears the preview cache.
     */
    public static void clearHomePreviewIfNewCalendarDay(Context context) {
        // Locale.US keeps the formatted digits ASCII so the value can be compared with the cached
        // string. The date uses the device's default time zone.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        String cached = getWidgetCacheDate(context);
        // If no cache date has ever been stored, the preview is kept. This method does not update
        // the cache date, so the preview is cleared again on every call until setWidgetCacheDate
        // stores today.
        if (cached != null && !cached.equals(today)) {
            clearLastPhotoPreview(context);
        }
    }

    public static String getWidgetReactors(Context context) {
        return sp(context).getString(KEY_WIDGET_REACTORS, null);
    }

    public static void setWidgetReactors(Context context, String value) {
        sp(context).edit().putString(KEY_WIDGET_REACTORS, value).apply();
    }

    /**
     * Updates a single reactor's type in the widget reactors string without clearing others.
     * @return true if the member was found and updated.
     */
    public static boolean patchWidgetReactorType(Context context, String memberUid, String newType) {
        // The method returns false without writing when an argument is null, the uid is blank,
        // nothing is stored, or no record matches. newType is stored untrimmed, unlike in the
        // prepend variant.
        if (memberUid == null || newType == null) return false;
        String uid = memberUid.trim();
        if (uid.isEmpty()) return false;
        String existing = getWidgetReactors(context);
        if (existing == null || existing.trim().isEmpty()) return false;
        // The pipe is escaped because split takes a regex, where "|" means alternation. Trailing
        // empty segments are dropped by split.
        String[] entries = existing.split("\\|");
        StringBuilder sb = new StringBuilder();
        boolean updated = false;
        for (String e : entries) {
            // Blank entries are skipped, so the rewritten string also loses empty segments between
            // "|" signs. Every entry matching the uid is rewritten, not just the first.
            if (e == null || e.trim().isEmpty()) continue;
            // Entries in the reactors string are "uid,types,name" joined by "|". The limit
            // of 3 keeps any commas after the second inside the name part.
            String[] parts = e.split(",", 3);
            // split always returns at least one element, so parts[0] exists. The uid is compared
            // after trimming, but records that do not match are copied back unchanged, spaces
            // included.
            String memberPart = parts.length > 0 ? parts[0].trim() : "";
            if (uid.equals(memberPart)) {
                updated = true;
                // An entry with fewer than three parts gets "Member" as its name. The old types
                // field is replaced outright, not merged.
                String namePart = parts.length >= 3 ? parts[2] : "Member";
                if (sb.length() > 0) sb.append("|");
                // The rewritten record uses the trimmed uid. For example, "u1,heart,Ann" with
                // newType "laugh" becomes "u1,laugh,Ann", and a bare "u1" becomes
                // "u1,laugh,Member".
                sb.append(memberPart).append(",").append(newType).append(",").append(namePart);
            } else {
                if (sb.length() > 0) sb.append("|");
                sb.append(e);
            }
        }
        // When nothing matched, the stored string is left as it was, even if it contains blank
        // segments that a rewrite would have removed.
        if (!updated) return false;
        setWidgetReactors(context, sb.toString());
        return true;
    }

    /**
     * Adds a new reaction type at the start of the reactor's type list (most recent first),
     * dropping earlier occurrences of the same type.
     */
    public static boolean patchWidgetReactorTypesPrepend(Context context, String memberUid, String newType) {
        // Both the uid and the new type are trimmed. A blank type returns false, so an empty first
        // entry can never be written.
        if (memberUid == null || newType == null) return false;
        String uid = memberUid.trim();
        String type = newType.trim();
        if (uid.isEmpty() || type.isEmpty()) return false;
        String existing = getWidgetReactors(context);
        if (existing == null || existing.trim().isEmpty()) return false;
        String[] entries = existing.split("\\|");
        StringBuilder sb = new StringBuilder();
        boolean updated = false;
        for (String e : entries) {
            if (e == null || e.trim().isEmpty()) continue;
            // Entries are "uid,types,name", split into at most three parts so any commas
            // after the second stay in the name part. Types are joined with "+", newest first.
            // For example, "u1,heart+laugh,Ann" given "laugh" becomes "u1,laugh+heart,Ann".
            String[] parts = e.split(",", 3);
            String memberPart = parts.length > 0 ? parts[0].trim() : "";
            if (uid.equals(memberPart)) {
                updated = true;
                // An entry with only a uid has an empty types field, so the merged list becomes
                // just the new type.
                String typesField = parts.length > 1 ? (parts[1] != null ? parts[1].trim() : "") : "";
                // An entry with no name part is rewritten with "Member" so it keeps three
                // fields.
                String namePart = parts.length >= 3 ? parts[2] : "Member";
                List<String> merged = new ArrayList<>();
                if (!typesField.isEmpty()) {
                    // Each old type is trimmed, and blanks and copies of the new type are dropped,
                    // so the new type appears exactly once. Repeats of other types are kept.
                    for (String t : typesField.split("\\+")) {
                        if (t == null) continue;
                        String d = t.trim();
                        if (!d.isEmpty() && !type.equals(d)) merged.add(d);
                    }
                }
                StringBuilder mergedType = new StringBuilder();
                mergedType.append(type);
                for (String s : merged) {
                    if (mergedType.length() > 0) mergedType.append("+");
                    mergedType.append(s);
                    // The check runs after each append, so the type that crosses 120 characters is
                    // still kept. For example, at 118 characters, appending "+heart" gives 124 and
                    // the loop stops. The result can therefore exceed 120.
                    if (mergedType.length() > 120) break;
                }
                if (sb.length() > 0) sb.append("|");
                sb.append(memberPart).append(",").append(mergedType).append(",").append(namePart);
            } else {
                if (sb.length() > 0) sb.append("|");
                sb.append(e);
            }
        }
        if (!updated) return false;
        setWidgetReactors(context, sb.toString());
        return true;
    }

    public static String getWidgetMemberOrder(Context context) {
        return sp(context).getString(KEY_WIDGET_MEMBER_ORDER, null);
    }

    public static void setWidgetMemberOrder(Context context, String value) {
        sp(context).edit().putString(KEY_WIDGET_MEMBER_ORDER, value).apply();
    }

    public static String getWidgetMemberNicknames(Context context) {
        return sp(context).getString(KEY_WIDGET_MEMBER_NICKNAMES, null);
    }

    public static void setWidgetMemberNicknames(Context context, String value) {
        if (value == null || value.trim().isEmpty()) {
            sp(context).edit().remove(KEY_WIDGET_MEMBER_NICKNAMES).apply();
        } else {
            sp(context).edit().putString(KEY_WIDGET_MEMBER_NICKNAMES, value.trim()).apply();
        }
    }

    /**
     * Nickname records are "uid,nickname" joined by "|". A null or blank nickname deletes the
     * uid's record, and a non-blank one replaces the record or is appended. A null or blank uid
     * returns without writing.
     */
    public static void patchWidgetMemberNickname(Context context, String uid, String nickname) {
        if (uid == null) return;
        String u = uid.trim();
        if (u.isEmpty()) return;
        String n = nickname == null ? "" : nickname.trim();
        String existing = getWidgetMemberNicknames(context);
        StringBuilder sb = new StringBuilder();
        boolean applied = false;
        if (existing != null && !existing.trim().isEmpty()) {
            String[] entries = existing.split("\\|");
            for (String entry : entries) {
                if (entry == null || entry.trim().isEmpty()) continue;
                // The limit of 2 keeps any comma after the first inside the nickname part.
                String[] parts = entry.split(",", 2);
                String eu = parts.length > 0 ? parts[0].trim() : "";
                // Records with a blank uid are dropped from the rewritten string.
                if (eu.isEmpty()) continue;
                if (u.equals(eu)) {
                    applied = true;
                    if (!n.isEmpty()) {
                        if (sb.length() > 0) sb.append("|");
                        // "|" and "," in the new uid and nickname become "_" so the record cannot
                        // break the format. For example, nickname "Mom, Jr" is stored as "Mom_
                        // Jr". Other records are copied as they were.
                        sb.append(u.replace("|", "_").replace(",", "_"))
                                .append(",")
                                .append(n.replace("|", "_").replace(",", "_"));
                    }
                } else {
                    if (sb.length() > 0) sb.append("|");
                    sb.append(entry);
                }
            }
        }
        // A uid with no existing record is appended at the end, after all kept records.
        if (!applied && !n.isEmpty()) {
            if (sb.length() > 0) sb.append("|");
            sb.append(u.replace("|", "_").replace(",", "_"))
                    .append(",")
                    .append(n.replace("|", "_").replace(",", "_"));
        }
        // An empty result is passed as null, which the setter turns into removing the key.
        setWidgetMemberNicknames(context, sb.length() == 0 ? null : sb.toString());
    }

    public static boolean isWidgetUseNicknames(Context context) {
        // When the key is unset, nicknames are on by default.
        return sp(context).getBoolean(KEY_WIDGET_USE_NICKNAMES, true);
    }

    public static void setWidgetUseNicknames(Context context, boolean enabled) {
        sp(context).edit().putBoolean(KEY_WIDGET_USE_NICKNAMES, enabled).apply();
    }

    public static boolean isDarkMode(Context context) {
        return sp(context).getBoolean(KEY_DARK_MODE, false);
    }

    public static void setDarkMode(Context context, boolean val) {
        sp(context).edit().putBoolean(KEY_DARK_MODE, val).apply();
    }

    public static boolean isNotificationsEnabled(Context context) {
        // When the key is unset, notifications are on by default.
        return sp(context).getBoolean(KEY_NOTIFICATIONS_ENABLED, true);
    }

    public static void setNotificationsEnabled(Context context, boolean val) {
        sp(context).edit().putBoolean(KEY_NOTIFICATIONS_ENABLED, val).apply();
    }

    public static String getWidgetMemberPhotoIds(Context context) {
        return sp(context).getString(KEY_WIDGET_MEMBER_PHOTO_IDS, null);
    }

    public static void setWidgetMemberPhotoIds(Context context, String value) {
        sp(context).edit().putString(KEY_WIDGET_MEMBER_PHOTO_IDS, value).apply();
    }

    public static String getWidgetMemberUploadedAt(Context context) {
        return sp(context).getString(KEY_WIDGET_MEMBER_UPLOADED_AT, null);
    }

    public static void setWidgetMemberUploadedAt(Context context, String value) {
        if (value == null || value.trim().isEmpty()) {
            sp(context).edit().remove(KEY_WIDGET_MEMBER_UPLOADED_AT).apply();
        } else {
            sp(context).edit().putString(KEY_WIDGET_MEMBER_UPLOADED_AT, value.trim()).apply();
        }
    }

    public static String getWidgetSelectedUid(Context context) {
        return sp(context).getString(KEY_WIDGET_SELECTED_UID, null);
    }

    public static void setWidgetSelectedUid(Context context, String uid) {
        sp(context).edit().putString(KEY_WIDGET_SELECTED_UID, uid).apply();
    }

    public static String getWidgetCacheDate(Context context) {
        return sp(context).getString(KEY_WIDGET_CACHE_DATE, null);
    }

    public static void setWidgetCacheDate(Context context, String day) {
        sp(context).edit().putString(KEY_WIDGET_CACHE_DATE, day).apply();
    }

    /**
     * Starting from an unset value of 0, the first call stores and returns 1. The read and the
     * write are separate calls. The sum is a plain int addition, so it wraps to a negative number
     * past Integer.MAX_VALUE.
     */
    public static int bumpWidgetMotionTick(Context context) {
        int next = sp(context).getInt(KEY_WIDGET_MOTION_TICK, 0) + 1;
        sp(context).edit().putInt(KEY_WIDGET_MOTION_TICK, next).apply();
        return next;
    }

    public static int getWidgetMotionTick(Context context) {
        return sp(context).getInt(KEY_WIDGET_MOTION_TICK, 0);
    }

    /**
     * This key is written as a literal here, in the getter and in clearWidgetThemeState, so all
     * three must stay the same string.
     */
    public static void setWidgetRotateLockUntil(Context context, long epochMs) {
        sp(context).edit().putLong("widget_rotate_lock_until", epochMs).apply();
    }

    public static long getWidgetRotateLockUntil(Context context) {
        // Returns 0 when no lock time has been stored.
        return sp(context).getLong("widget_rotate_lock_until", 0L);
    }

    public static String getWidgetThemePreset(Context context) {
        // When the key is unset, the default preset comes from WidgetTheme. The setter stores the
        // same default for null rather than removing the key.
        return sp(context).getString(KEY_WIDGET_THEME_PRESET, WidgetTheme.PRESET_DEFAULT);
    }

    public static void setWidgetThemePreset(Context context, String preset) {
        sp(context).edit().putString(KEY_WIDGET_THEME_PRESET, preset == null ? WidgetTheme.PRESET_DEFAULT : preset).apply();
    }

    public static String getWidgetMomentLine(Context context) {
        return sp(context).getString(KEY_WIDGET_MOMENT_LINE, null);
    }

    /**
     * A blank line removes the key. Other lines are trimmed and cut to their first 120 characters,
     * so a 130-character line keeps 120.
     */
    public static void setWidgetMomentLine(Context context, String line) {
        if (line == null || line.trim().isEmpty()) {
            sp(context).edit().remove(KEY_WIDGET_MOMENT_LINE).apply();
        } else {
            String t = line.trim();
            if (t.length() > 120) t = t.substring(0, 120);
            sp(context).edit().putString(KEY_WIDGET_MOMENT_LINE, t).apply();
        }
    }

    public static boolean isWidgetWallpaperEnabled(Context context) {
        return sp(context).getBoolean(KEY_WIDGET_WALLPAPER_ENABLED, false);
    }

    public static void setWidgetWallpaperEnabled(Context context, boolean enabled) {
        sp(context).edit().putBoolean(KEY_WIDGET_WALLPAPER_ENABLED, enabled).apply();
    }

    public static String getWidgetWallpaperLocalPath(Context context) {
        return sp(context).getString(KEY_WIDGET_WALLPAPER_LOCAL_PATH, null);
    }

    /**
     * A null path removes the key, as putString does for null.
     */
    public static void setWidgetWallpaperLocalPath(Context context, String path) {
        sp(context).edit().putString(KEY_WIDGET_WALLPAPER_LOCAL_PATH, path).apply();
    }

    public static String getWidgetWallpaperUrlCache(Context context) {
        return sp(context).getString(KEY_WIDGET_WALLPAPER_URL, null);
    }

    /**
     * A null URL removes the key, as putString does for null.
     */
    public static void setWidgetWallpaperUrlCache(Context context, String url) {
        sp(context).edit().putString(KEY_WIDGET_WALLPAPER_URL, url).apply();
    }

    /**
     * The policy and the allowed list are written in one apply so they change together. A null for
     * either removes that key.
     */
    public static void setWidgetCustomizePolicyCache(Context context, String policy, String allowedCsv) {
        sp(context).edit()
                .putString(KEY_WIDGET_CUSTOMIZE_POLICY, policy)
                .putString(KEY_WIDGET_CUSTOMIZE_ALLOWED, allowedCsv)
                .apply();
    }

    public static String getWidgetCustomizePolicyCache(Context context) {
        // When no policy is cached, including after clearWidgetThemeState, "admin_only" is
        // returned.
        return sp(context).getString(KEY_WIDGET_CUSTOMIZE_POLICY, "admin_only");
    }

    public static String getWidgetCustomizeAllowedCache(Context context) {
        return sp(context).getString(KEY_WIDGET_CUSTOMIZE_ALLOWED, null);
    }

    /**
     * Clears the theme and customization settings in one apply, after which the getters return
     * their defaults: the default preset, nicknames on, wallpaper off, and "classic" layout.
     * Reactors, member order, photo ids, selected uid, cache date, motion tick, last-photo data
     * and family id are left as they are.
     */
    public static void clearWidgetThemeState(Context context) {
        sp(context).edit()
                .remove(KEY_WIDGET_THEME_PRESET)
                .remove(KEY_WIDGET_MOMENT_LINE)
                .remove(KEY_WIDGET_MEMBER_NICKNAMES)
                .remove(KEY_WIDGET_USE_NICKNAMES)
                .remove(KEY_WIDGET_WALLPAPER_ENABLED)
                .remove(KEY_WIDGET_WALLPAPER_LOCAL_PATH)
                .remove(KEY_WIDGET_WALLPAPER_URL)
                .remove(KEY_WIDGET_LAYOUT_STYLE)
                .remove("widget_rotate_lock_until")
                .remove(KEY_WIDGET_CUSTOMIZE_POLICY)
                .remove(KEY_WIDGET_CUSTOMIZE_ALLOWED)
                .apply();
    }

    /**
     * This constant is declared after clearWidgetThemeState uses it, which Java allows because the
     * use is inside a method body.
     */
    private static final String KEY_WIDGET_LAYOUT_STYLE = "widget_layout_style";

    public static String getWidgetLayoutStyle(Context context) {
        // The second check makes a stored blank value also read as "classic", and returns stored
        // values trimmed.
        String v = sp(context).getString(KEY_WIDGET_LAYOUT_STYLE, "classic");
        return v == null || v.trim().isEmpty() ? "classic" : v.trim();
    }

    public static void setWidgetLayoutStyle(Context context, String style) {
        // A null or blank style is stored as "classic" rather than removed, so the key holds a
        // non-blank value after any call.
        String v = style == null ? "" : style.trim();
        if (v.isEmpty()) v = "classic";
        sp(context).edit().putString(KEY_WIDGET_LAYOUT_STYLE, v).apply();
    }
}
