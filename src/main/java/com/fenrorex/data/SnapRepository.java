/*
 * Keeps the widget's cached state in step with Firestore and Cloud Storage for the signed-in
 * user's family, and performs the uploads and settings writes that change it.
 * refreshTodayPhotoAndCache resets day-scoped caches and starts the theme and nickname fetches. It
 * then finds my photo for the device-local day, copies it to a local file, and rebuilds the
 * reactor, member and upload-time prefs and the member_<uid>.jpg files. Blocking downloads and
 * copies run on one shared single-thread executor, while Firestore listeners run on the main
 * thread, so callbacks arrive on either. Upload, delete, lookup and reaction matching all rebuild
 * my daily photo id as familyId_date_uid.
 */
package com.fenrorex.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.fenrorex.storage.Prefs;
import com.fenrorex.widget.FenroRexWidgetProvider;
import com.fenrorex.widget.WidgetTheme;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class SnapRepository {

    private static final String TAG = "SnapRepository";
    /**
     * Cap on reaction types listed per member in incomingReactionTypesEncoded; with six distinct
     * reactors, only the five newest appear.
     */
    private static final int MAX_WIDGET_REACTION_TYPES = 5;

    private final FirebaseFirestore db = FirebaseFirestore.getInstance();
    private final FirebaseStorage storage = FirebaseStorage.getInstance();

    /**
     * Static, so every instance shares one background thread. Glide's blocking get calls and the
     * file copies into widget_cache and widget_theme run one at a time and never on the main
     * thread, and two downloads never write latest.jpg at once.
     */
    private static final Executor io = Executors.newSingleThreadExecutor();

    private static SnapRepository INSTANCE;

    /**
     * Created lazily on the first call; later calls return the same object.
     */
    public static SnapRepository getInstance() {
        if (INSTANCE == null) INSTANCE = new SnapRepository();
        return INSTANCE;
    }

    /** Caches my newest upload for today; if the query fails, falls back to scanning recent family photos. */
    public void refreshTodayPhotoAndCache(Context context, @NonNull BoolCallback cb) {
        // Both a family and a signed-in user are required; without either, the callback reports
        // false and no cache is touched.
        String familyId = Prefs.getFamilyId(context);
        if (familyId == null) { cb.onDone(false); return; }

        String uid = FirebaseAuth.getInstance().getUid();
        if (uid == null) { cb.onDone(false); return; }

        // The day key uses the device's default time zone, so a photo counts as today by local
        // calendar date; each method that needs today's key rebuilds it with the same pattern.
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

        // Runs first so that stale prefs and member files from a previous day are gone before
        // anything is written for today.
        ensureWidgetCacheForDate(context, date);
        // These two fetches are started without waiting for them. Their outcome does not affect
        // the callback, and each broadcasts its own widget refresh when it gets a result.
        fetchWidgetThemeAndCache(context, familyId);
        fetchMemberNicknamesAndCache(context, familyId);

        // Equality filters plus ordering on uploadedAt ask for my newest upload dated today.
        // Firestore needs a composite index for a query of this shape, and any failure, a missing
        // index included, sends control to the fallback scan.
        db.collection("photos")
                .whereEqualTo("familyId", familyId)
                .whereEqualTo("uploadedBy", uid)
                .whereEqualTo("date", date)
                .orderBy("uploadedAt", Query.Direction.DESCENDING)
                .limit(1)
                .get()
                .addOnSuccessListener(snap -> {
                    // Only the newest matching document is used; it goes through the same cache
                    // bind as a fallback match.
                    if (!snap.isEmpty()) {
                        bindPhotoDocToCache(context, snap.getDocuments().get(0), familyId, cb);
                    } else {
                        // With no photo of my own today, the home preview prefs are cleared so an
                        // older or deleted photo is not shown, while member slots can still be
                        // filled from other members' uploads.
                        clearDailyHomePreviewPrefs(context);
                        refreshFamilyTodayWidgetContext(context, familyId, date, cb);
                    }
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "refreshTodayPhotoAndCache today query failed; trying fallback", e);
                    refreshTodayPhotoFallback(context, familyId, date, uid, cb);
                });
    }

    /** Without my own photo today, still refresh member slots + reaction chips if anyone in the family posted. */
    private void refreshFamilyTodayWidgetContext(Context ctx, String familyId, String date, @NonNull BoolCallback cb) {
        // limit(1) makes this an existence check: one document dated today from anyone in the
        // family is enough to go on and rebuild the reactor and member prefs.
        db.collection("photos")
                .whereEqualTo("familyId", familyId)
                .whereEqualTo("date", date)
                .limit(1)
                .get()
                .addOnSuccessListener(anySnap -> {
                    // Nobody posted today. Reactor and member prefs stay as they are; the day
                    // change in ensureWidgetCacheForDate or deleteMyTodayPhoto already cleared
                    // them.
                    if (anySnap.isEmpty()) {
                        cb.onDone(false);
                        return;
                    }
                    // The callback result now comes from fetchWidgetReactors, which reports true
                    // once the reactor and member prefs have been written.
                    fetchWidgetReactors(ctx, familyId, date, cb);
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "refreshFamilyTodayWidgetContext failed", e);
                    cb.onDone(false);
                });
    }

    /** Scans the 25 newest family photos and picks my latest one for the given date. */
    private void refreshTodayPhotoFallback(Context ctx, String familyId, String date, String uid, @NonNull BoolCallback cb) {
        // Only the family filter and the ordering are sent; uploader and date are checked on the
        // client. A photo of mine older than the family's 25 most recent uploads is therefore not
        // found.
        db.collection("photos")
                .whereEqualTo("familyId", familyId)
                .orderBy("uploadedAt", Query.Direction.DESCENDING)
                .limit(25)
                .get()
                .addOnSuccessListener(snap -> {
                    DocumentSnapshot best = null;
                    // Starts below zero so that a matching document with no readable uploadedAt,
                    // read as 0, can still be chosen.
                    long bestT = -1;
                    for (DocumentSnapshot d : snap.getDocuments()) {
                        if (!uid.equals(d.getString("uploadedBy"))) continue;
                        if (!date.equals(docDateString(d))) continue;
                        long t = uploadedAtMillis(d);
                        // >= lets the later document in the list win a tie. Example: two matches
                        // both at 0 ms keep the second one scanned.
                        if (t >= bestT) {
                            bestT = t;
                            best = d;
                        }
                    }
                    if (best != null) {
                        bindPhotoDocToCache(ctx, best, familyId, cb);
                    } else {
                        clearDailyHomePreviewPrefs(ctx);
                        refreshFamilyTodayWidgetContext(ctx, familyId, date, cb);
                    }
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "refreshTodayPhotoFallback failed", e);
                    cb.onDone(false);
                });
    }

    /**
     * Widget "today" is the device-local calendar date. Clears last photo + bitmap cache
     * when prefs were built for an older day.
     */
    private void ensureWidgetCacheForDate(Context context, String todayDeviceLocal) {
        // Any failure while reading prefs or touching files is swallowed, so a cache problem does
        // not stop the refresh that follows.
        try {
            String cached = Prefs.getWidgetCacheDate(context);
            // Same day: nothing to do, and member files written earlier today stay on disk.
            if (cached != null && cached.equals(todayDeviceLocal)) return;

            // A null cached date, as on a first run, skips the pref clearing but still records
            // today and runs the member-file sweep below.
            if (cached != null && !cached.equals(todayDeviceLocal)) {
                Prefs.clearLastPhotoPreview(context);
                clearWidgetMemberPrefs(context);

                File latest = new File(context.getFilesDir(), "widget_cache/latest.jpg");
                if (latest.exists()) latest.delete();
            }
            // Recorded before the sweep, so a sweep that throws is not retried by later calls on
            // the same day.
            Prefs.setWidgetCacheDate(context, todayDeviceLocal);

            File cacheDir = new File(context.getFilesDir(), "widget_cache");
            File[] files = cacheDir.listFiles();
            // listFiles returns null when widget_cache does not exist yet.
            if (files == null) return;
            for (File f : files) {
                if (f == null) continue;
                String n = f.getName();
                // Only member_<uid>.jpg files are removed here; latest.jpg was handled above and
                // other files are left alone.
                if (n != null && n.startsWith("member_") && n.endsWith(".jpg")) {
                    f.delete();
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Unlike clearWidgetMemberPrefs, this clears only the last-photo preview and leaves the
     * reactor and member slots that other members' photos fill.
     */
    private void clearDailyHomePreviewPrefs(Context context) {
        Prefs.clearLastPhotoPreview(context);
    }

    /** The widget's reactor and member slots, cleared on a day change and after my photo's delete. */
    private static void clearWidgetMemberPrefs(Context context) {
        // All four lists describe the same slot set, so they are cleared together.
        Prefs.setWidgetReactors(context, null);
        Prefs.setWidgetMemberOrder(context, null);
        Prefs.setWidgetMemberPhotoIds(context, null);
        Prefs.setWidgetMemberUploadedAt(context, null);
    }

    @Nullable
    private static String imageUrlFromDoc(DocumentSnapshot doc) {
        // Tries the field names in a fixed order and takes the first non-blank one. Example: a
        // blank imageUrl and a set downloadUrl give the trimmed downloadUrl.
        String u = firstNonEmptyString(
                doc.getString("imageUrl"),
                doc.getString("imageURL"),
                doc.getString("downloadUrl"),
                doc.getString("downloadURL"),
                doc.getString("url"));
        return u != null ? u.trim() : null;
    }

    @Nullable
    private static String firstNonEmptyString(String... candidates) {
        // A null array returns null; a whitespace-only candidate is skipped like a null one.
        if (candidates == null) return null;
        for (String c : candidates) {
            if (c != null && !c.trim().isEmpty()) return c.trim();
        }
        return null;
    }

    /** Photo day key: supports string "date" or Timestamp. */
    @Nullable
    private static String docDateString(DocumentSnapshot doc) {
        // Read untyped because the field may hold a String or a Timestamp. A blank string falls
        // through, is not a Timestamp, and yields null, so such a document never matches a day.
        Object d = doc.get("date");
        String s = d instanceof String ? (String) d : null;
        if (s != null && !s.trim().isEmpty()) return s.trim();
        if (d instanceof Timestamp) {
            Timestamp ts = (Timestamp) d;
            // The Timestamp is formatted in the device's default time zone, the same way today's
            // key is built in refreshTodayPhotoAndCache, so both sides compare as local calendar
            // days.
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(ts.toDate());
        }
        return null;
    }

    private static long uploadedAtMillis(DocumentSnapshot doc) {
        // Accepts epoch milliseconds stored as a number or as a Timestamp. Anything else, a
        // missing field included, gives 0, which cacheTodayMemberPhotos treats as no upload time.
        Object ms = doc.get("uploadedAt");
        if (ms instanceof Number) return ((Number) ms).longValue();
        if (ms instanceof Timestamp) return ((Timestamp) ms).toDate().getTime();
        return 0L;
    }

    private void bindPhotoDocToCache(Context context, DocumentSnapshot doc, String familyId, @NonNull BoolCallback cb) {
        // Without a usable URL nothing can be downloaded, so the callback reports false and the
        // prefs are left as they were.
        String url = imageUrlFromDoc(doc);
        if (url == null) {
            cb.onDone(false);
            return;
        }
        bindPhotoIdsAndUrlToCache(context, doc.getId(), url, familyId, doc.getString("uploadedBy"), cb);
    }

    private void bindPhotoIdsAndUrlToCache(Context context,
                                           String photoId,
                                           String url,
                                           String familyId,
                                           String uploadedBy,
                                           @NonNull BoolCallback cb) {
        // Checked again here because uploadTodayPhoto calls this method directly rather than
        // through bindPhotoDocToCache.
        if (url == null || url.trim().isEmpty()) {
            cb.onDone(false);
            return;
        }

        // These prefs are written before the download. The local path changes only after the copy
        // in prefetchToLocalFile succeeds.
        Prefs.setLastPhotoId(context, photoId);
        Prefs.setLastPhotoUrl(context, url.trim());
        Prefs.setLastPhotoUploadedBy(context, uploadedBy);

        // The reactor refresh runs after the download whatever its outcome. The callback passes on
        // only the download result and ignores whether the reactors were refreshed.
        prefetchToLocalFile(context, url.trim(), success -> {
            // The day key is taken when the download finishes, not when the photo was chosen.
            String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            fetchWidgetReactors(context, familyId, date, reactOk -> cb.onDone(success));
        });
    }

    private void prefetchToLocalFile(Context context, String url, @NonNull BoolCallback cb) {
        // ft.get blocks until Glide has the file, so the whole step runs on the io executor, and
        // the callback is invoked on that background thread.
        io.execute(() -> {
            try {
                FutureTarget<File> ft = Glide.with(context.getApplicationContext())
                        .downloadOnly()
                        .load(url)
                        .submit();

                File src = ft.get(); // blocking

                // A missing Glide cache file counts as a failed download.
                if (src == null || !src.exists()) { cb.onDone(false); return; }

                File outDir = new File(context.getFilesDir(), "widget_cache");
                outDir.mkdirs();
                // The fixed name means each successful prefetch overwrites the one current photo;
                // the day-change sweep in ensureWidgetCacheForDate deletes this file.
                File out = new File(outDir, "latest.jpg");

                copyFile(src, out);

                Prefs.setLastPhotoLocalPath(context, out.getAbsolutePath());
                cb.onDone(true);

            } catch (Throwable t) {
                // Any error from Glide, the copy or the pref write reports false.
                cb.onDone(false);
            }
        });
    }

    /** Public: if we have a URL but no local bitmap file, fetch it so the widget can paint the photo. */
    public void prefetchLastPhotoIfMissing(Context context) {
        // Does nothing without a stored URL, or when the stored local path still names an existing
        // file.
        String url = Prefs.getLastPhotoUrl(context);
        if (url == null || url.trim().isEmpty()) return;
        String local = Prefs.getLastPhotoLocalPath(context);
        if (local != null && new File(local).exists()) return;
        // The widget refresh is broadcast whether or not the download worked, so the widget
        // repaints from whatever file is present.
        prefetchToLocalFile(context, url.trim(), ok -> widgetRefreshBroadcast(context));
    }

    private static void copyFile(File src, File dst) throws Exception {
        // Streams in 16 KB chunks. FileOutputStream truncates an existing destination, so the copy
        // replaces the file's earlier content.
        try (FileInputStream in = new FileInputStream(src);
             FileOutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            out.flush();
        }
    }

    // Widget shows each family member's photo (if posted today) and reaction types received today by that member.
    private void fetchWidgetReactors(Context context, String familyId, String date, @NonNull BoolCallback cb) {
        // Three stages: the family document gives the member list; user names and today's photos
        // are then read together; last come reactions for today's photo ids. A failure in the
        // first two stages reports false and writes no reactor pref.
        db.collection("families").document(familyId).get()
                .addOnSuccessListener(fam -> {
                    @SuppressWarnings("unchecked")
                    List<String> memberIds = (List<String>) fam.get("members");
                    // A family with no members field gets an empty list. fetchUserNames then
                    // yields an empty map, and slots come only from today's uploaders.
                    if (memberIds == null) memberIds = new ArrayList<>();
                    final List<String> fMembers = memberIds;

                    Task<Map<String, String>> namesTask = fetchUserNames(memberIds);
                    Task<QuerySnapshot> todayPhotosTask = db.collection("photos")
                            .whereEqualTo("familyId", familyId)
                            .whereEqualTo("date", date)
                            .get();

                    Tasks.whenAllSuccess(namesTask, todayPhotosTask)
                            .addOnSuccessListener(results -> {
                                @SuppressWarnings("unchecked")
                                Map<String, String> nameMap = (Map<String, String>) results.get(0);
                                QuerySnapshot photosSnap = (QuerySnapshot) results.get(1);

                                // Maps each uploader to the first of their documents for today in
                                // query order; later documents from the same uploader are ignored.
                                Map<String, String> photoIdByUser = new HashMap<>();
                                if (photosSnap != null) {
                                    for (DocumentSnapshot d : photosSnap.getDocuments()) {
                                        String u = d.getString("uploadedBy");
                                        if (u == null || u.trim().isEmpty()) continue;
                                        if (!photoIdByUser.containsKey(u)) {
                                            photoIdByUser.put(u, d.getId());
                                        }
                                    }
                                }

                                // Members come first in their stored order, then any uploaders not
                                // listed as members, so someone who posted today but is missing
                                // from the members field can still get a slot.
                                List<String> memberAndUploaderUids = new ArrayList<>();
                                for (String uid : fMembers) {
                                    if (uid != null && !uid.trim().isEmpty()) {
                                        String clean = uid.trim();
                                        if (!memberAndUploaderUids.contains(clean)) memberAndUploaderUids.add(clean);
                                    }
                                }
                                for (String uid : photoIdByUser.keySet()) {
                                    if (uid == null || uid.trim().isEmpty()) continue;
                                    String clean = uid.trim();
                                    if (!memberAndUploaderUids.contains(clean)) memberAndUploaderUids.add(clean);
                                }

                                // Holds at most four uids, led by me and then the selected member
                                // when they are in the list.
                                List<String> displayUids = buildWidgetSlotOrder(context, memberAndUploaderUids);
                                for (String uid : displayUids) {
                                    if (uid == null || uid.trim().isEmpty()) continue;
                                    if (!photoIdByUser.containsKey(uid)) {
                                        // Members with no photo document today get the id upload
                                        // writes for their slot (familyId_date_uid, as
                                        // uploadTodayPhoto does), so a reaction stored under that
                                        // id can still be found.
                                        photoIdByUser.put(uid, todaySlotPhotoId(familyId, date, uid));
                                    }
                                }

                                // Insertion-ordered set: ids for the displayed slots go in first
                                // and duplicates from the photo list are dropped, so the cap of 10
                                // below keeps every id the widget shows.
                                LinkedHashSet<String> candidatePhotoIds = new LinkedHashSet<>();
                                for (String uid : displayUids) {
                                    String pid = photoIdByUser.get(uid);
                                    if (pid != null && !pid.trim().isEmpty()) candidatePhotoIds.add(pid);
                                }
                                if (photosSnap != null) {
                                    for (DocumentSnapshot d : photosSnap.getDocuments()) {
                                        String pid = d.getId();
                                        if (pid != null && !pid.trim().isEmpty()) candidatePhotoIds.add(pid);
                                    }
                                }
                                List<String> candidatePhotoIdList = new ArrayList<>(candidatePhotoIds);
                                // Cap the number of photo ids sent in one reactions query.
                                final int maxReactionQueryIds = 10;
                                if (candidatePhotoIdList.size() > maxReactionQueryIds) {
                                    candidatePhotoIdList = new ArrayList<>(
                                            candidatePhotoIdList.subList(0, maxReactionQueryIds));
                                }

                                final List<String> fCandidatePhotoIdList = candidatePhotoIdList;

                                Task<List<DocumentSnapshot>> reactionDocsTask;
                                // Zero ids skip the query, exactly one uses whereEqualTo, and more
                                // use whereIn.
                                if (fCandidatePhotoIdList.isEmpty()) {
                                    reactionDocsTask =
                                            Tasks.forResult(new ArrayList<DocumentSnapshot>());
                                } else if (fCandidatePhotoIdList.size() == 1) {
                                    reactionDocsTask =
                                            db.collection("reactions")
                                                    .whereEqualTo("photoId", fCandidatePhotoIdList.get(0))
                                                    .get()
                                                    .continueWith(
                                                            t -> {
                                                                // A failed reactions read becomes an empty list, so
                                                                // the reactor pref is still written, with empty
                                                                // types, instead of the refresh failing.
                                                                if (!t.isSuccessful()
                                                                        || t.getResult() == null) {
                                                                    return new ArrayList<>();
                                                                }
                                                                return t.getResult().getDocuments();
                                                            });
                                } else {
                                    reactionDocsTask =
                                            db.collection("reactions")
                                                    .whereIn("photoId", fCandidatePhotoIdList)
                                                    .get()
                                                    .continueWith(
                                                            t -> {
                                                                if (!t.isSuccessful()
                                                                        || t.getResult() == null) {
                                                                    return new ArrayList<>();
                                                                }
                                                                return t.getResult().getDocuments();
                                                            });
                                }

                                reactionDocsTask
                                        .addOnSuccessListener(reactionDocs -> {
                            // count stops the loop after four entries.
                            int count = 0;
                            StringBuilder sb = new StringBuilder();
                                    for (String uid : displayUids) {
                                        if (count >= 4) break;
                                        String photoId = photoIdByUser.get(uid);
                                        // Entries take the form uid,types,name and are joined by
                                        // |; types uses + and may be empty, e.g.
                                        // A,heart+laugh,Ann|B,,Bo.
                                        String types = incomingReactionTypesEncoded(reactionDocs, photoId, uid);

                                        String name = nameMap.get(uid);
                                        // A member with no usable name is shown as Family here,
                                        // but as Member in the member order
                                        // (cacheTodayMemberPhotos).
                                        if (name == null) name = "Family";

                                        if (sb.length() > 0) sb.append("|");
                                        sb.append(uid)
                                                .append(",")
                                                .append(types)
                                                .append(",")
                                                .append(sanitize(name));

                                        count++;
                                    }

                                    // An empty builder stores null rather than an empty string.
                                    Prefs.setWidgetReactors(context, sb.length() == 0 ? null : sb.toString());

                                    // Cache today's member photos for the widget.
                                    cacheTodayMemberPhotos(context, familyId, date, displayUids, nameMap, done -> cb.onDone(true));
                                })
                                        .addOnFailureListener(e -> cb.onDone(false));

                            })
                            .addOnFailureListener(e -> cb.onDone(false));
                })
                .addOnFailureListener(e -> cb.onDone(false));
    }

    /**
     * Must build the same id as uploadTodayPhoto, deleteMyTodayPhoto and
     * fetchMyTodayPhotoDownloadUrl, or reactions stored under a slot id would not match.
     */
    private static String todaySlotPhotoId(String familyId, String date, String uploaderUid) {
        return familyId + "_" + date + "_" + uploaderUid;
    }

    private static long reactionDocUpdatedAtMillis(DocumentSnapshot d) {
        // Read untyped: the typed getters throw on a value of the other type.
        Object updatedAt = d.get("updatedAt");
        // A Number is taken as epoch milliseconds, so a Timestamp and a number for the same
        // instant give equal values and mixed documents sort together.
        if (updatedAt instanceof Number) return ((Number) updatedAt).longValue();
        return updatedAt instanceof Timestamp ? ((Timestamp) updatedAt).toDate().getTime() : 0L;
    }

    /** Ordinal: 0 heart, 1 laugh, 2 pray */
    private static int reactionTypeOrdinal(String reactionType) {
        // Null, blank and unknown types fall back to 0 and show as heart. Matching ignores case
        // and surrounding spaces, e.g. " Laugh " gives 1.
        if (reactionType == null) return 0;
        String t = reactionType.trim().toLowerCase(Locale.US);
        if ("laugh".equals(t)) return 1;
        if ("pray".equals(t)) return 2;
        return 0;
    }

    /**
     * Inverse of reactionTypeOrdinal; any value other than 1 or 2 gives heart.
     */
    private static String reactionTypeFromOrdinal(int ordinal) {
        switch (ordinal) {
            case 1:
                return "laugh";
            case 2:
                return "pray";
            default:
                return "heart";
        }
    }

    /**
     * Widget chips: one entry per distinct reactor on this photo who is not the photo owner (latest reaction wins).
     * Encoded as reaction types joined with {@code +}, e.g. {@code heart+heart+laugh}, newest first and capped.
     * Empty string = nothing from anyone else yet.
     */
    private static String incomingReactionTypesEncoded(List<DocumentSnapshot> reactionDocs, String photoId, String ownerUid) {
        // With no photo id or no owner the result is an empty string, which the reactor entry
        // stores as an empty types field.
        if (photoId == null || photoId.trim().isEmpty() || ownerUid == null) {
            return "";
        }
        // Per reactor, long[]{updatedAt millis, type ordinal}, keeping only the newest reaction of
        // each user.
        Map<String, long[]> byUser = new HashMap<>();
        for (DocumentSnapshot d : reactionDocs) {
            if (!photoId.equals(d.getString("photoId"))) continue;
            String uid = d.getString("userId");
            // The owner's own reactions and reactions with no userId are left out.
            if (uid == null || ownerUid.equals(uid)) continue;
            long ts = reactionDocUpdatedAtMillis(d);
            long[] prev = byUser.get(uid);
            // Only a strictly newer stored entry survives, so of two reactions with equal times
            // the later document wins. Example: owner A; B heart at 100 and laugh at 200, C pray
            // at 150, A heart at 300 gives laugh+pray.
            if (prev != null && prev[0] > ts) continue;
            byUser.put(uid, new long[]{ts, reactionTypeOrdinal(d.getString("reactionType"))});
        }
        if (byUser.isEmpty()) return "";
        List<Map.Entry<String, long[]>> entries = new ArrayList<>(byUser.entrySet());
        // Newest reaction first, so the cap below keeps the most recent reactors.
        entries.sort((a, b) -> Long.compare(b.getValue()[0], a.getValue()[0]));
        StringBuilder sb = new StringBuilder();
        int emitted = 0;
        for (Map.Entry<String, long[]> e : entries) {
            if (emitted >= MAX_WIDGET_REACTION_TYPES) break;
            if (emitted > 0) sb.append('+');
            sb.append(reactionTypeFromOrdinal((int) e.getValue()[1]));
            emitted++;
        }
        return sb.toString();
    }

    private void cacheTodayMemberPhotos(Context context,
                                        String familyId,
                                        String date,
                                        List<String> uids,
                                        Map<String, String> nameMap,
                                        @NonNull BoolCallback cb) {
        // Caps member entries at five; the limit counts distinct non-null uids.
        final int max = 5;

        List<String> limitedUids = new ArrayList<>();
        for (String uid : uids) {
            if (uid == null) continue;
            if (!limitedUids.contains(uid)) limitedUids.add(uid);
            if (limitedUids.size() >= max) break;
        }

        // The member order pref is written before the photo query, so it is set even if that query
        // fails.
        StringBuilder order = new StringBuilder();
        for (String uid : limitedUids) {
            String name = nameMap == null ? null : nameMap.get(uid);
            if (name == null) {
                name = "Member";
            }
            if (order.length() > 0) order.append("|");
            order.append(uid).append(",").append(sanitize(name));
        }
        Prefs.setWidgetMemberOrder(context, order.length() == 0 ? null : order.toString());

        // The query from fetchWidgetReactors is run again here for image URLs and upload times.
        // With no orderBy, each map takes the first document per uploader in the order returned.
        db.collection("photos")
                .whereEqualTo("familyId", familyId)
                .whereEqualTo("date", date)
                .get()
                .addOnSuccessListener(photosSnap -> {
                    Map<String, String> urlByUid = new HashMap<>();
                    Map<String, String> photoIdByUid = new HashMap<>();
                    Map<String, Long> uploadedAtByUid = new HashMap<>();
                    for (DocumentSnapshot d : photosSnap.getDocuments()) {
                        String uid = d.getString("uploadedBy");
                        String url = imageUrlFromDoc(d);
                        // The URL map skips documents without a usable URL, so a member's first
                        // document may supply the photo id while a later one supplies the URL.
                        if (uid != null && url != null && !urlByUid.containsKey(uid)) urlByUid.put(uid, url);
                        if (uid != null && !photoIdByUid.containsKey(uid)) {
                            photoIdByUid.put(uid, d.getId());
                        }
                        if (uid != null && !uploadedAtByUid.containsKey(uid)) {
                            uploadedAtByUid.put(uid, uploadedAtMillis(d));
                        }
                    }

                    StringBuilder photoIdsOrder = new StringBuilder();
                    for (String uid : limitedUids) {
                        String pid = photoIdByUid.get(uid);
                        if (pid == null) continue;
                        if (photoIdsOrder.length() > 0) photoIdsOrder.append("|");
                        // Replace the separators used by the encoded list.
                        photoIdsOrder.append(uid).append(",").append(pid.replace("|", "_").replace(",", "_"));
                    }
                    Prefs.setWidgetMemberPhotoIds(context, photoIdsOrder.length() == 0 ? null : photoIdsOrder.toString());

                    StringBuilder uploadedAtOrder = new StringBuilder();
                    for (String uid : limitedUids) {
                        Long ms = uploadedAtByUid.get(uid);
                        // Missing or zero upload times are left out, so this list can hold fewer
                        // entries than the member order.
                        if (ms == null || ms <= 0L) continue;
                        if (uploadedAtOrder.length() > 0) uploadedAtOrder.append("|");
                        uploadedAtOrder.append(uid).append(",").append(ms);
                    }
                    Prefs.setWidgetMemberUploadedAt(context, uploadedAtOrder.length() == 0 ? null : uploadedAtOrder.toString());

                    // The prefs are complete before the downloads start; the callback waits for
                    // the files.
                    cacheMemberPhotosToFiles(context, limitedUids, urlByUid, cb);
                })
                .addOnFailureListener(e -> cb.onDone(false));
    }

    private void cacheMemberPhotosToFiles(Context context,
                                          List<String> uids,
                                          Map<String, String> urlByUid,
                                          @NonNull BoolCallback cb) {
        // Downloads run one after another on the io executor because ft.get blocks.
        io.execute(() -> {
            try {
                File outDir = new File(context.getFilesDir(), "widget_cache");
                //noinspection ResultOfMethodCallIgnored
                outDir.mkdirs();

                for (String uid : uids) {
                    String url = urlByUid.get(uid);
                    // A member without a photo URL today gets no file; a file from an earlier
                    // refresh the same day stays until the day-change sweep.
                    if (url == null) continue;

                    FutureTarget<File> ft = Glide.with(context.getApplicationContext())
                            .downloadOnly()
                            .load(url)
                            .submit();
                    // A throw here ends the whole loop: the remaining members are skipped, no
                    // refresh is broadcast and the callback gets false, while fetchWidgetReactors
                    // still reports true to its own caller.
                    File src = ft.get();
                    if (src == null || !src.exists()) continue;

                    // Named member_<uid>.jpg so the day-change sweep in ensureWidgetCacheForDate
                    // removes it.
                    File out = new File(outDir, "member_" + uid + ".jpg");
                    copyFile(src, out);
                }

                // Best-effort widget refresh after downloading.
                try {
                    Intent i = new Intent(context.getApplicationContext(), FenroRexWidgetProvider.class);
                    i.setAction(FenroRexWidgetProvider.ACTION_REFRESH);
                    context.getApplicationContext().sendBroadcast(i);
                } catch (Throwable ignored) {
                }

                cb.onDone(true);
            } catch (Throwable t) {
                cb.onDone(false);
            }
        });
    }

    private Task<Map<String, String>> fetchUserNames(List<String> uids) {
        // One read per uid, all issued at once; an empty list yields a task that completes with an
        // empty map.
        List<Task<DocumentSnapshot>> tasks = new ArrayList<>();
        for (String id : uids) tasks.add(db.collection("users").document(id).get());

        return Tasks.whenAllSuccess(tasks).continueWith(t -> {
            Map<String, String> map = new HashMap<>();
            String myUid = FirebaseAuth.getInstance().getUid();
            // If any user read failed, getResult throws and the returned task fails. The
            // whenAllSuccess in fetchWidgetReactors then fails, and so does the whole reactor
            // refresh.
            List<Object> res = t.getResult();
            if (res != null) {
                for (Object o : res) {
                    DocumentSnapshot d = (DocumentSnapshot) o;
                    String uid = d.getId();
                    String name = d.getString("name");
                    // Falls back to phone when no name is set. A user with neither is left out of
                    // the map, so callers apply their own defaults.
                    if (name == null) name = d.getString("phone");
                    if (name != null) {
                        String cleaned = name.trim();
                        // Phone-like values are never put in the map: my own becomes You and
                        // everyone else's becomes Member. An empty name trims to an empty string
                        // and is stored as it is.
                        if (looksLikePhone(cleaned)) {
                            cleaned = (myUid != null && myUid.equals(uid)) ? "You" : "Member";
                        }
                        map.put(uid, cleaned);
                    }
                }
            }
            return map;
        });
    }

    /** True if the string is likely a phone number (not a real display name). */
    private static boolean looksLikePhone(String s) {
        // Example: "+1 (555) 123-4567" drops the plus, has 11 digits and only allowed separators,
        // so it returns true; "Ann 1234567" hits a letter and returns false; "123-45" is under 7
        // characters.
        if (s == null) return false;
        String t = s.trim();
        if (t.length() < 7) return false;
        if (t.startsWith("+")) t = t.substring(1);
        int digits = 0;
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (c >= '0' && c <= '9') {
                digits++;
                continue;
            }
            if (c == ' ' || c == '-' || c == '(' || c == ')') continue;
            return false;
        }
        // Length alone is not enough: "(-) (-)" passes the character check but has no digits.
        return digits >= 7;
    }

    /**
     * Example: members A,B,C,D,E, with me as C and E selected, give C,E,A,B. A selected uid that
     * is not in the list is ignored.
     */
    private static List<String> buildWidgetSlotOrder(Context context, List<String> memberIds) {
        ArrayList<String> out = new ArrayList<>();
        String myUid = FirebaseAuth.getInstance().getUid();
        String selected = Prefs.getWidgetSelectedUid(context);
        if (selected != null) selected = selected.trim();

        if (myUid != null && memberIds.contains(myUid)) out.add(myUid);
        if (selected != null && !selected.isEmpty() && memberIds.contains(selected) && !out.contains(selected)) {
            out.add(selected);
        }

        for (String uid : memberIds) {
            if (uid == null || out.contains(uid)) continue;
            out.add(uid);
            // Stops at four slots in total, counting me and the selected member.
            if (out.size() >= 4) break;
        }
        return out;
    }

    /**
     * Used for display names in the reactor and member lists; example: "Lee, Jo|Ann" becomes "Lee
     * Jo Ann". The other encoders in this class replace separators with _ instead of a space.
     */
    private static String sanitize(String s) {
        String x = s.replace("|", " ");
        x = x.replace(",", " ");
        return x.trim();
    }

    /**
     * Explicit intent to the widget provider, so only that receiver gets ACTION_REFRESH; any error
     * is swallowed, so callers never fail on the refresh.
     */
    private static void widgetRefreshBroadcast(Context ctx) {
        try {
            Intent i = new Intent(ctx.getApplicationContext(), FenroRexWidgetProvider.class);
            i.setAction(FenroRexWidgetProvider.ACTION_REFRESH);
            ctx.getApplicationContext().sendBroadcast(i);
        } catch (Throwable ignored) {
        }
    }

    public Task<String> fetchMyFamilyId() {
        String uid = FirebaseAuth.getInstance().getUid();
        if (uid == null) return Tasks.forResult(null);
        return db.collection("users").document(uid).get()
                .continueWith(t -> {
                    // Being signed out, a failed read, or a document without familyId all give a
                    // successful task with null, and callers cannot tell these apart.
                    if (!t.isSuccessful()) return null;
                    DocumentSnapshot d = t.getResult();
                    return d == null ? null : d.getString("familyId");
                });
    }

    public Task<String> fetchMyTodayPhotoDownloadUrl(String familyId) {
        String uid = FirebaseAuth.getInstance().getUid();
        if (uid == null) return Tasks.forResult(null);
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // A direct lookup by the slot id with no query; a missing document gives null.
        String photoId = familyId + "_" + date + "_" + uid;
        return db.collection("photos").document(photoId).get()
                .continueWith(t -> {
                    if (!t.isSuccessful()) return null;
                    DocumentSnapshot d = t.getResult();
                    if (d == null || !d.exists()) return null;
                    return imageUrlFromDoc(d);
                });
    }

    /** Deletes Firestore doc + Storage object for today's upload in this family, then refreshes widget/cache. */
    public Task<Void> deleteMyTodayPhoto(Context context, String familyId) {
        // When signed out this returns a failed task rather than throwing, unlike
        // uploadTodayPhoto.
        String uid = FirebaseAuth.getInstance().getUid();
        if (uid == null) {
            return Tasks.forException(new IllegalStateException("Not signed in"));
        }
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        String photoId = familyId + "_" + date + "_" + uid;
        StorageReference ref = storage.getReference()
                .child("family_photos")
                .child(familyId)
                .child(date)
                .child(uid + ".jpg");

        // The Storage delete runs whatever the Firestore delete did, and the Storage step alone
        // decides the result below: success or an object-not-found error completes the task.
        Task<Void> t = db.collection("photos").document(photoId).delete()
                .continueWithTask(task -> ref.delete())
                .continueWithTask(task -> {
                    if (task.isSuccessful()) {
                        return Tasks.forResult(null);
                    }
                    Exception ex = task.getException();
                    if (ex instanceof com.google.firebase.storage.StorageException
                            && ((com.google.firebase.storage.StorageException) ex).getErrorCode()
                            == com.google.firebase.storage.StorageException.ERROR_OBJECT_NOT_FOUND) {
                        return Tasks.forResult(null);
                    }
                    if (ex != null) return Tasks.forException(ex);
                    return Tasks.forResult(null);
                });
        // Refreshes the cache after a delete; the refresh result is ignored. The widget's reactor
        // and member prefs are cleared first, as a day change clears them, so the deleted photo
        // leaves no slot behind when nobody else posted today.
        t.addOnSuccessListener(v -> {
            clearWidgetMemberPrefs(context);
            refreshTodayPhotoAndCache(context, ok -> {
            });
        });
        return t;
    }

    /** Removes my slot file + doc before a replacement upload. */
    private Task<Void> wipeExistingTodayUploadForReplace(String familyId,
                                                         String date,
                                                         String uid,
                                                         String photoId,
                                                         StorageReference ref) {
        // The same two-step delete as deleteMyTodayPhoto. A missing Storage object counts as
        // success, so the first upload of the day, with nothing to remove, goes ahead.
        return db.collection("photos").document(photoId).delete()
                .continueWithTask(t -> ref.delete())
                .continueWithTask(t -> {
                    if (t.isSuccessful()) {
                        return Tasks.forResult(null);
                    }
                    Exception ex = t.getException();
                    if (ex instanceof com.google.firebase.storage.StorageException
                            && ((com.google.firebase.storage.StorageException) ex).getErrorCode()
                            == com.google.firebase.storage.StorageException.ERROR_OBJECT_NOT_FOUND) {
                        return Tasks.forResult(null);
                    }
                    if (ex != null) return Tasks.forException(ex);
                    return Tasks.forResult(null);
                });
    }

    public Task<String> uploadTodayPhoto(Context context, Uri imageUri, String familyId) {
        String uid = FirebaseAuth.getInstance().getUid();
        // Unlike the other entry points, this throws synchronously when signed out instead of
        // returning a failed task.
        if (uid == null) throw new IllegalStateException("Not logged in");

        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // One document and one Storage object per member per day, so a second upload on the same
        // day replaces the first.
        String photoId = familyId + "_" + date + "_" + uid;

        StorageReference ref = storage.getReference()
                .child("family_photos")
                .child(familyId)
                .child(date)
                .child(uid + ".jpg");

        StorageMetadata meta = new StorageMetadata.Builder()
                .setContentType("image/jpeg")
                .build();

        Log.d(TAG, "uploadTodayPhoto start photoId=" + photoId + " familyId=" + familyId);

        // Steps: wipe the old slot, upload, get the download URL, write the document, then bind
        // the local cache. The wipe's outcome is not inspected, so the upload starts after either
        // result.
        return wipeExistingTodayUploadForReplace(familyId, date, uid, photoId, ref)
                .continueWithTask(t -> ref.putFile(imageUri, meta))
                .continueWithTask(t -> {
                    // Throwing inside continueWithTask fails the returned task with that
                    // exception, which the last stage passes on to the caller.
                    if (!t.isSuccessful()) {
                        Exception e = t.getException();
                        Log.e(TAG, "uploadTodayPhoto storage upload failed", e);
                        throw e != null ? e : new IllegalStateException("Upload failed");
                    }
                    return ref.getDownloadUrl();
                })
                .continueWithTask(t -> {
                    if (!t.isSuccessful()) {
                        Exception e = t.getException();
                        Log.e(TAG, "uploadTodayPhoto getDownloadUrl failed", e);
                        throw e != null ? e : new IllegalStateException("Download URL failed");
                    }
                    Uri url = t.getResult();
                    if (url == null) throw new IllegalStateException("Download URL missing");

                    // The upload time is the device clock in milliseconds, not a server timestamp.
                    Photo p = new Photo(
                            photoId,
                            familyId,
                            url.toString(),
                            uid,
                            System.currentTimeMillis(),
                            date
                    );

                    return db.collection("photos").document(photoId).set(p.toMap())
                            .continueWithTask(wt -> {
                                if (!wt.isSuccessful()) {
                                    Exception e = wt.getException();
                                    Log.e(TAG, "uploadTodayPhoto firestore write failed", e);
                                    // Removes only the object just uploaded; the previous one was
                                    // already wiped by wipeExistingTodayUploadForReplace.
                                    ref.delete(); // best-effort cleanup of the newly uploaded object
                                    throw e != null ? e : new IllegalStateException("Firestore write failed");
                                }
                                Log.d(TAG, "uploadTodayPhoto success photoId=" + photoId);
                                // The cache bind is started but not awaited and its result is
                                // dropped, so the caller's task completes with the photo id even
                                // if the widget download fails.
                                bindPhotoIdsAndUrlToCache(context, photoId, url.toString(), familyId, uid, ok -> {});
                                return Tasks.forResult(photoId);
                            });
                })
                .continueWithTask(t -> {
                    if (t.isSuccessful()) return Tasks.forResult(t.getResult());
                    Exception e = t.getException();
                    // Permission denied is only logged. The error still goes to the caller.
                    if (e instanceof FirebaseFirestoreException) {
                        FirebaseFirestoreException fe = (FirebaseFirestoreException) e;
                        if (fe.getCode() == FirebaseFirestoreException.Code.PERMISSION_DENIED) {
                            Log.w(TAG, "uploadTodayPhoto permission denied (firestore). Could be already uploaded.", fe);
                        }
                    }
                    return Tasks.forException(e != null ? e : new IllegalStateException("Upload failed"));
                });
    }

    public void fetchWidgetThemeAndCache(Context context, String familyId) {
        // A null or blank family does nothing and sends no broadcast.
        if (familyId == null || familyId.trim().isEmpty()) return;
        db.collection("families").document(familyId.trim())
                .collection("widgetTheme").document("config")
                .get()
                .addOnSuccessListener(doc -> {
                    // Without a config document the defaults apply: admin-only policy with no
                    // allowed ids, the default preset, no moment line and no wallpaper.
                    if (!doc.exists()) {
                        Prefs.setWidgetCustomizePolicyCache(context, "admin_only", null);
                        Prefs.setWidgetThemePreset(context, WidgetTheme.PRESET_DEFAULT);
                        Prefs.setWidgetMomentLine(context, null);
                        Prefs.setWidgetWallpaperEnabled(context, false);
                        widgetRefreshBroadcast(context);
                        return;
                    }
                    String preset = doc.getString("preset");
                    Prefs.setWidgetThemePreset(context, preset == null || preset.trim().isEmpty() ? WidgetTheme.PRESET_DEFAULT : preset);
                    String ml = doc.getString("momentLabel");
                    if (ml != null && !ml.trim().isEmpty()) {
                        ml = ml.trim();
                        // Moment lines are cut to 120 characters, the same cap
                        // saveWidgetMomentLabel applies.
                        if (ml.length() > 120) ml = ml.substring(0, 120);
                        Prefs.setWidgetMomentLine(context, ml);
                    } else {
                        Prefs.setWidgetMomentLine(context, null);
                    }
                    String policy = doc.getString("customizePolicy");
                    if (policy == null) policy = "admin_only";
                    @SuppressWarnings("unchecked")
                    List<String> ids = (List<String>) doc.get("customizeMemberIds");
                    // Allowed ids are joined with |, the separator canCustomizeWidget splits on.
                    String idsEnc = (ids == null || ids.isEmpty()) ? null : TextUtils.join("|", ids);
                    Prefs.setWidgetCustomizePolicyCache(context, policy, idsEnc);

                    // Nicknames come from this field and also from the memberNicknames
                    // subcollection (fetchMemberNicknamesAndCache). A config without this field
                    // leaves the widget nickname pref as the subcollection fetch set it.
                    Map<String, ?> nicknameMap = (Map<String, ?>) doc.get("memberNicknames");
                    // Both nickname fetches start together in refreshTodayPhotoAndCache, so when
                    // both find nicknames, whichever finishes last decides the stored pref.
                    if (nicknameMap != null && !nicknameMap.isEmpty()) {
                        StringBuilder nicknamesEnc = new StringBuilder();
                        for (Map.Entry<String, ?> e : nicknameMap.entrySet()) {
                            if (e.getKey() == null) continue;
                            String uid = e.getKey().trim();
                            if (uid.isEmpty()) continue;
                            String nickname = e.getValue() == null ? "" : String.valueOf(e.getValue()).trim();
                            if (nickname.isEmpty()) continue;
                            if (nicknamesEnc.length() > 0) nicknamesEnc.append("|");
                            // Separators inside a uid or nickname become _, keeping the
                            // uid,nickname|... encoding parseable.
                            nicknamesEnc.append(uid.replace("|", "_").replace(",", "_"))
                                    .append(",")
                                    .append(nickname.replace("|", "_").replace(",", "_"));
                        }
                        Prefs.setWidgetMemberNicknames(context, nicknamesEnc.length() == 0 ? null : nicknamesEnc.toString());
                    }

                    String wpUrl = doc.getString("wallpaperUrl");
                    // A blank or missing wallpaperUrl disables the wallpaper but keeps the old
                    // file and the cached URL.
                    if (wpUrl == null || wpUrl.trim().isEmpty()) {
                        Prefs.setWidgetWallpaperEnabled(context, false);
                        widgetRefreshBroadcast(context);
                        return;
                    }
                    String prevUrl = Prefs.getWidgetWallpaperUrlCache(context);
                    File outDir = new File(context.getFilesDir(), "widget_theme");
                    //noinspection ResultOfMethodCallIgnored
                    outDir.mkdirs();
                    File out = new File(outDir, "wallpaper.jpg");
                    // The same URL with the file still on disk is reused without downloading.
                    if (wpUrl.equals(prevUrl) && out.exists()) {
                        Prefs.setWidgetWallpaperLocalPath(context, out.getAbsolutePath());
                        Prefs.setWidgetWallpaperEnabled(context, true);
                        widgetRefreshBroadcast(context);
                        return;
                    }
                    // A new URL is downloaded on the io executor. If Glide returns no file, the
                    // enabled flag keeps its previous value; the refresh in finally is sent on
                    // every outcome.
                    io.execute(() -> {
                        try {
                            FutureTarget<File> ft = Glide.with(context.getApplicationContext())
                                    .downloadOnly()
                                    .load(wpUrl.trim())
                                    .submit();
                            File src = ft.get();
                            if (src != null && src.exists()) {
                                copyFile(src, out);
                                Prefs.setWidgetWallpaperUrlCache(context, wpUrl.trim());
                                Prefs.setWidgetWallpaperLocalPath(context, out.getAbsolutePath());
                                Prefs.setWidgetWallpaperEnabled(context, true);
                            }
                        } catch (Throwable t) {
                            Log.w(TAG, "fetchWidgetTheme wallpaper download failed", t);
                            Prefs.setWidgetWallpaperEnabled(context, false);
                        } finally {
                            widgetRefreshBroadcast(context);
                        }
                    });
                })
                .addOnFailureListener(e -> Log.w(TAG, "fetchWidgetTheme failed", e));
    }

    /** Pull member nicknames from Firestore and cache them into widget prefs. */
    public void fetchMemberNicknamesAndCache(Context context, String familyId) {
        // Overload without a completion callback.
        fetchMemberNicknamesAndCache(context, familyId, null);
    }

    public void fetchMemberNicknamesAndCache(Context context, String familyId, Runnable onDone) {
        if (familyId == null || familyId.trim().isEmpty()) return;
        db.collection("families")
                .document(familyId.trim())
                .collection("memberNicknames")
                .get()
                .addOnSuccessListener(qs -> {
                    StringBuilder nicknamesEnc = new StringBuilder();
                    for (DocumentSnapshot doc : qs.getDocuments()) {
                        String target = doc.getString("targetUid");
                        // The nickname target is targetUid, or the document id when that field is
                        // blank; entries without a nickname are skipped.
                        if (target == null || target.trim().isEmpty()) target = doc.getId();
                        String nickname = doc.getString("nickname");
                        if (target == null || target.trim().isEmpty()) continue;
                        if (nickname == null || nickname.trim().isEmpty()) continue;
                        if (nicknamesEnc.length() > 0) nicknamesEnc.append("|");
                        nicknamesEnc.append(target.trim().replace("|", "_").replace(",", "_"))
                                .append(",")
                                .append(nickname.trim().replace("|", "_").replace(",", "_"));
                    }
                    // Replaces the whole pref with this subcollection's entries; when there are
                    // none it stores null.
                    Prefs.setWidgetMemberNicknames(context, nicknamesEnc.length() == 0 ? null : nicknamesEnc.toString());
                    widgetRefreshBroadcast(context);
                    // onDone is posted to the main thread after both success and failure, but a
                    // blank familyId returns early without running it.
                    if (onDone != null) {
                        new Handler(Looper.getMainLooper()).post(onDone);
                    }
                })
                .addOnFailureListener(e -> {
                    Log.w(TAG, "fetchMemberNicknames failed", e);
                    if (onDone != null) {
                        new Handler(Looper.getMainLooper()).post(onDone);
                    }
                });
    }

    public void saveWidgetMomentLabel(Context context, String familyId, String momentLabel,
                                      @Nullable Runnable onSaved,
                                      @Nullable Runnable onFailed) {
        String uid = FirebaseAuth.getInstance().getUid();
        // When signed out, onFailed is posted to the main thread and nothing is written; every
        // callback in this method goes through the main looper.
        if (uid == null) {
            if (onFailed != null) {
                new Handler(Looper.getMainLooper()).post(onFailed);
            }
            return;
        }
        // A null or blank label deletes the field with FieldValue.delete; otherwise the label is
        // trimmed and cut to 120 characters.
        String label = momentLabel == null ? "" : momentLabel.trim();
        Map<String, Object> update = new HashMap<>();
        if (label.isEmpty()) {
            update.put("momentLabel", FieldValue.delete());
        } else {
            if (label.length() > 120) label = label.substring(0, 120);
            update.put("momentLabel", label);
        }
        update.put("updatedAt", System.currentTimeMillis());
        update.put("updatedBy", uid);
        final String savedLabel = label;
        // merge keeps the other config fields, such as preset, wallpaper and policy, as they are.
        db.collection("families").document(familyId.trim())
                .collection("widgetTheme").document("config")
                .set(update, SetOptions.merge())
                .addOnSuccessListener(aVoid -> {
                    // The local moment line mirrors what was written, and only after the server
                    // accepts it.
                    if (savedLabel.isEmpty()) {
                        Prefs.setWidgetMomentLine(context, null);
                    } else {
                        Prefs.setWidgetMomentLine(context, savedLabel.length() > 120 ? savedLabel.substring(0, 120) : savedLabel);
                    }
                    widgetRefreshBroadcast(context);
                    if (onSaved != null) {
                        new Handler(Looper.getMainLooper()).post(onSaved);
                    }
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "saveWidgetMomentLabel failed", e);
                    if (onFailed != null) {
                        new Handler(Looper.getMainLooper()).post(onFailed);
                    }
                });
    }

    public void saveWidgetPreset(Context context, String familyId, String presetId,
                                 @Nullable Runnable onSaved,
                                 @Nullable Runnable onFailed) {
        String uid = FirebaseAuth.getInstance().getUid();
        if (uid == null) {
            if (onFailed != null) {
                new Handler(Looper.getMainLooper()).post(onFailed);
            }
            return;
        }
        Map<String, Object> update = new HashMap<>();
        // Choosing a preset also deletes wallpaperUrl, so a preset and a custom wallpaper are not
        // active together; a null presetId writes the default preset.
        update.put("preset", presetId != null ? presetId : WidgetTheme.PRESET_DEFAULT);
        update.put("wallpaperUrl", FieldValue.delete());
        update.put("updatedAt", System.currentTimeMillis());
        update.put("updatedBy", uid);
        db.collection("families").document(familyId.trim())
                .collection("widgetTheme").document("config")
                .set(update, SetOptions.merge())
                .addOnSuccessListener(aVoid -> {
                    // The local wallpaper prefs are cleared to match; the old wallpaper.jpg file
                    // is not deleted here.
                    Prefs.setWidgetWallpaperEnabled(context, false);
                    Prefs.setWidgetWallpaperUrlCache(context, null);
                    Prefs.setWidgetWallpaperLocalPath(context, null);
                    Prefs.setWidgetThemePreset(context, presetId != null ? presetId : WidgetTheme.PRESET_DEFAULT);
                    widgetRefreshBroadcast(context);
                    if (onSaved != null) {
                        new Handler(Looper.getMainLooper()).post(onSaved);
                    }
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "saveWidgetPreset failed", e);
                    if (onFailed != null) {
                        new Handler(Looper.getMainLooper()).post(onFailed);
                    }
                });
    }

    public void saveWidgetCustomizePolicy(Context context, String familyId, String policy, List<String> uids, Runnable onDone) {
        String uid = FirebaseAuth.getInstance().getUid();
        // When signed out this returns silently without running onDone; a failed write only logs
        // and also skips onDone.
        if (uid == null) return;
        Map<String, Object> update = new HashMap<>();
        update.put("customizePolicy", policy == null ? "admin_only" : policy);
        // A null uid list is written as an empty array, while the cache below stores null for it.
        update.put("customizeMemberIds", uids != null ? uids : new ArrayList<String>());
        update.put("updatedAt", System.currentTimeMillis());
        update.put("updatedBy", uid);
        db.collection("families").document(familyId.trim())
                .collection("widgetTheme").document("config")
                .set(update, SetOptions.merge())
                .addOnSuccessListener(aVoid -> {
                    String idsEnc = uids == null || uids.isEmpty() ? null : TextUtils.join("|", uids);
                    Prefs.setWidgetCustomizePolicyCache(context, update.get("customizePolicy").toString(), idsEnc);
                    // onDone runs directly on the listener thread, the main thread for Firestore
                    // by default, instead of being posted like the callbacks of the other save
                    // methods.
                    if (onDone != null) onDone.run();
                })
                .addOnFailureListener(e -> Log.e(TAG, "saveWidgetCustomizePolicy failed", e));
    }

    public Task<Void> uploadFamilyWidgetWallpaper(Context context, Uri imageUri, String familyId) {
        String uid = FirebaseAuth.getInstance().getUid();
        if (uid == null) {
            return Tasks.forException(new IllegalStateException("Not signed in"));
        }
        // One fixed object per family, so each upload replaces the previous wallpaper in Storage.
        StorageReference ref = storage.getReference()
                .child("widget_backgrounds")
                .child(familyId.trim())
                .child("wallpaper.jpg");
        StorageMetadata meta = new StorageMetadata.Builder().setContentType("image/jpeg").build();
        Task<Void> out = ref.putFile(imageUri, meta)
                .continueWithTask(t -> {
                    if (!t.isSuccessful()) return Tasks.forException(t.getException());
                    return ref.getDownloadUrl();
                })
                .continueWithTask(t -> {
                    if (!t.isSuccessful()) return Tasks.forException(t.getException());
                    Uri u = t.getResult();
                    // A null download URL is written as an empty string, which
                    // fetchWidgetThemeAndCache treats as no wallpaper.
                    String url = u != null ? u.toString() : "";
                    Map<String, Object> update = new HashMap<>();
                    update.put("wallpaperUrl", url);
                    update.put("updatedAt", System.currentTimeMillis());
                    update.put("updatedBy", uid);
                    return db.collection("families").document(familyId.trim())
                            .collection("widgetTheme").document("config")
                            .set(update, SetOptions.merge());
                });
        // Re-reads the config so the new wallpaperUrl reaches the local cache, downloading it when
        // it differs from the cached URL or the file is missing.
        out.addOnSuccessListener(aVoid -> fetchWidgetThemeAndCache(context, familyId));
        return out;
    }

    /** Client-side check against the cached widget customize policy. */
    public boolean canCustomizeWidget(Context context, String familyAdminUid) {
        String uid = FirebaseAuth.getInstance().getUid();
        // Being signed out is never allowed, and the family admin always is, whatever the cached
        // policy.
        if (uid == null) return false;
        if (familyAdminUid != null && familyAdminUid.equals(uid)) return true;
        String policy = Prefs.getWidgetCustomizePolicyCache(context);
        // "all" allows everyone and "members" allows the listed ids; anything else, including
        // admin_only or no cached policy, denies. Example: allowed "u1|u2" with my uid u2 returns
        // true.
        if ("all".equals(policy)) return true;
        if ("members".equals(policy)) {
            String allowed = Prefs.getWidgetCustomizeAllowedCache(context);
            if (allowed == null || allowed.trim().isEmpty()) return false;
            // Splits on |, matching how the allowed ids were joined in fetchWidgetThemeAndCache
            // and saveWidgetCustomizePolicy.
            for (String part : allowed.split("\\|")) {
                if (uid.equals(part.trim())) return true;
            }
        }
        return false;
    }

    /**
     * Result callback; it may run on the main thread or on the io executor thread, depending on
     * which step ends the chain.
     */
    public interface BoolCallback {
        void onDone(boolean ok);
    }
}
