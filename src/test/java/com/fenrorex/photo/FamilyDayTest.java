package com.fenrorex.photo;

import static com.fenrorex.photo.PhotoFixtures.*;
import static org.junit.Assert.*;

import android.graphics.Color;

import com.fenrorex.data.SnapRepository;
import com.fenrorex.storage.Prefs;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** SnapRepository.refreshTodayPhotoAndCache, as Home and the widget call it, and the widget cache it writes. */
@RunWith(RobolectricTestRunner.class)
public class FamilyDayTest {

    @Test
    public void familysDayIsCachedForTheWidget() throws Exception {
        String me = signedInFamilyMember("+1 555-0141", "fam1");
        members("fam1", "u2", "u3", me);
        user("u2", "name", "Ann");
        user("u3", "name", "Bo");
        String mine = postTodayPhoto("fam1", me, jpeg("me.jpg", 20, 20, Color.RED), 3000L);
        String ann = postTodayPhoto("fam1", "u2", jpeg("u2.jpg", 20, 20, Color.BLUE), 2000L);
        react(mine, "u2", "heart", 10);
        react(mine, "u3", "laugh", 20);
        react(mine, me, "pray", 30);
        react(ann, me, "heart", 5);

        assertTrue(refresh());
        assertEquals(me + ",Me|u2,Ann|u3,Bo", Prefs.getWidgetMemberOrder(app()));
        assertEquals(me + ",laugh+heart,Me|u2,heart,Ann|u3,,Bo", Prefs.getWidgetReactors(app()));
        assertEquals(me + "," + mine + "|u2," + ann, Prefs.getWidgetMemberPhotoIds(app()));
        assertEquals(me + ",3000|u2,2000", Prefs.getWidgetMemberUploadedAt(app()));
        File cache = new File(app().getFilesDir(), "widget_cache");
        assertTrue(new File(cache, "member_" + me + ".jpg").length() > 0);
        assertTrue(new File(cache, "member_u2.jpg").length() > 0);
        assertFalse(new File(cache, "member_u3.jpg").exists());
        assertEquals(mine, Prefs.getLastPhotoId(app()));
        assertTrue(new File(cache, "latest.jpg").length() > 0);
        assertEquals(today(), Prefs.getWidgetCacheDate(app()));
    }

    @Test
    public void todaysPhotoIsMyNewestOfToday() throws Exception {
        String me = signedInFamilyMember("+1 555-0142", "fam1");
        members("fam1", me, "u2");
        photo("old", "fam1", me, "2000-01-01", 9000L);
        photo("mine1", "fam1", me, today(), 100L);
        photo("mine2", "fam1", me, today(), 200L);
        photo("theirs", "fam1", "u2", today(), 500L);
        photo("elsewhere", "fam9", me, today(), 700L);
        assertTrue(refresh());
        assertEquals("mine2", Prefs.getLastPhotoId(app()));
        assertEquals(me, Prefs.getLastPhotoUploadedBy(app()));

        // Without a photo of mine today the home preview is cleared, but the others' slots still fill.
        FirebaseFirestore.getInstance().collection("photos").document("mine1").delete();
        FirebaseFirestore.getInstance().collection("photos").document("mine2").delete();
        assertTrue(refresh());
        assertNull(Prefs.getLastPhotoId(app()));
        assertNull(Prefs.getLastPhotoUrl(app()));
        assertEquals("u2,theirs", Prefs.getWidgetMemberPhotoIds(app()));

        // Nobody posted today: nothing to cache.
        FirebaseFirestore.getInstance().collection("photos").document("theirs").delete();
        assertFalse(refresh());
    }

    @Test
    public void aNewCalendarDayClearsYesterdaysCache() throws Exception {
        signedInFamilyMember("+1 555-0143", "fam1");
        File cache = new File(app().getFilesDir(), "widget_cache");
        cache.mkdirs();
        File latest = new File(cache, "latest.jpg");
        File member = new File(cache, "member_u2.jpg");
        assertTrue(latest.createNewFile() && member.createNewFile());
        Prefs.setWidgetCacheDate(app(), "2000-01-01");
        Prefs.setLastPhotoUrl(app(), "file:///yesterday.jpg");
        Prefs.setLastPhotoLocalPath(app(), latest.getPath());
        Prefs.setWidgetReactors(app(), "u2,heart,Ann");
        Prefs.setWidgetMemberOrder(app(), "u2,Ann");
        Prefs.setWidgetMemberPhotoIds(app(), "u2,p");
        Prefs.setWidgetMemberUploadedAt(app(), "u2,1");

        assertFalse(refresh());
        assertEquals(today(), Prefs.getWidgetCacheDate(app()));
        assertNull(Prefs.getLastPhotoUrl(app()));
        assertNull(Prefs.getLastPhotoLocalPath(app()));
        assertNull(Prefs.getWidgetReactors(app()));
        assertNull(Prefs.getWidgetMemberOrder(app()));
        assertNull(Prefs.getWidgetMemberPhotoIds(app()));
        assertNull(Prefs.getWidgetMemberUploadedAt(app()));
        assertFalse(latest.exists());
        assertFalse(member.exists());
    }

    @Test
    public void widgetEncodingsKeepTheirSeparatorsAndCaps() throws Exception {
        String me = signedInFamilyMember("+1 555-0144", "fam1");
        user(me, "name", "+1 555-0144");
        members("fam1", "u2", "u3", "u4", "u5", me);
        user("u2", "name", "Ann, B|C");
        user("u4", "phone", "+1 (555) 010-9999");
        String mine = postTodayPhoto("fam1", me, jpeg("me.jpg", 20, 20, Color.RED), 1L);
        // Latest reaction per person, newest first, at most five; my own reaction is not counted.
        react(mine, "u2", "heart", 1);
        react(mine, "u3", "laugh", 2);
        react(mine, "u4", "pray", 3);
        react(mine, "u5", "heart", 4);
        react(mine, "u6", "laugh", 5);
        react(mine, "u7", "pray", 6);
        react(mine, me, "heart", 9);
        Map<String, Object> newer = reaction(mine, "u2", "pray", 7);
        set(FirebaseFirestore.getInstance().collection("reactions").document("again_u2"), newer);

        assertTrue(refresh());
        // Me first, four slots; separators in names become spaces; phone-like names are not shown.
        assertEquals(me + ",You|u2,Ann  B C|u3,Member|u4,Member", Prefs.getWidgetMemberOrder(app()));
        assertEquals(me + ",pray+pray+laugh+heart+pray,You|u2,,Ann  B C|u3,,Family|u4,,Member",
                Prefs.getWidgetReactors(app()));
    }

    private static boolean refresh() throws Exception {
        AtomicReference<Boolean> done = new AtomicReference<>();
        SnapRepository.getInstance().refreshTodayPhotoAndCache(app(), done::set);
        waitFor(() -> done.get() != null);
        return done.get();
    }

    private static void members(String familyId, String... uids) throws Exception {
        Map<String, Object> fam = new HashMap<>();
        fam.put("members", Arrays.asList(uids));
        set(FirebaseFirestore.getInstance().collection("families").document(familyId), fam);
    }

    private static void user(String uid, String field, String value) throws Exception {
        Map<String, Object> u = new HashMap<>();
        u.put(field, value);
        set(FirebaseFirestore.getInstance().collection("users").document(uid), u);
    }

    private static void photo(String id, String familyId, String uid, String date, long uploadedAt) throws Exception {
        Map<String, Object> p = new HashMap<>();
        p.put("familyId", familyId);
        p.put("uploadedBy", uid);
        p.put("date", date);
        p.put("uploadedAt", uploadedAt);
        p.put("imageUrl", android.net.Uri.fromFile(jpeg(id + ".jpg", 10, 10, Color.BLACK)).toString());
        set(FirebaseFirestore.getInstance().collection("photos").document(id), p);
    }

    private static void react(String photoId, String uid, String type, long at) throws Exception {
        set(FirebaseFirestore.getInstance().collection("reactions").document(photoId + "_" + uid), reaction(photoId, uid, type, at));
    }

    private static Map<String, Object> reaction(String photoId, String uid, String type, long at) {
        Map<String, Object> r = new HashMap<>();
        r.put("photoId", photoId);
        r.put("userId", uid);
        r.put("reactionType", type);
        r.put("updatedAt", at);
        return r;
    }
}
