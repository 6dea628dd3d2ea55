/*
 * Tests how today's family photos become the widget cache: each test signs in a family member,
 * writes families, users, photos and reactions to Firestore, then runs one refresh and reads the
 * result back from Prefs and the widget_cache folder. The Prefs encodings hold one record per
 * member, with records split by "|" and fields by ",". refresh() turns the repository's callback
 * into a return value by waiting until the callback has set it.
 */
package com.fenrorex.photo;

import static com.fenrorex.TestSupport.put;
import static com.fenrorex.TestSupport.ref;
import static com.fenrorex.photo.PhotoFixtures.*;
import static org.junit.Assert.*;

import android.graphics.Color;

import com.fenrorex.data.SnapRepository;
import com.fenrorex.storage.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/** SnapRepository.refreshTodayPhotoAndCache, as Home and the widget call it, and the widget cache it writes. */
@RunWith(RobolectricTestRunner.class)
public class FamilyDayTest {

    @Test
    public void familysDayIsCachedForTheWidget() throws Exception {
        String me = signedInFamilyMember("+1 555-0141", "fam1");
        put("families/fam1", "members", Arrays.asList("u2", "u3", me));
        put("users/u2", "name", "Ann");
        put("users/u3", "name", "Bo");
        String mine = postTodayPhoto("fam1", me, jpeg("me.jpg", 20, 20, Color.RED), 3000L);
        String ann = postTodayPhoto("fam1", "u2", jpeg("u2.jpg", 20, 20, Color.BLUE), 2000L);
        // My own reaction at 30 is on my own photo; only the u2 and u3 reactions count there.
        react(mine, "u2", "heart", 10);
        react(mine, "u3", "laugh", 20);
        react(mine, me, "pray", 30);
        react(ann, me, "heart", 5);

        assertTrue(refresh());
        assertEquals(me + ",Me|u2,Ann|u3,Bo", Prefs.getWidgetMemberOrder(app()));
        // My record lists the reactions on my photo, newest first: laugh at 20, then heart at 10.
        // Every other record holds my reaction to that member's photo today: heart for Ann, and
        // nothing for Bo, who posted none.
        assertEquals(me + ",laugh+heart,Me|u2,heart,Ann|u3,,Bo", Prefs.getWidgetReactors(app()));
        // Only members with a photo today get an id, so u3 has no record here.
        assertEquals(me + "," + mine + "|u2," + ann, Prefs.getWidgetMemberPhotoIds(app()));
        assertEquals(me + ",3000|u2,2000", Prefs.getWidgetMemberUploadedAt(app()));
        File cache = new File(app().getFilesDir(), "widget_cache");
        assertTrue(new File(cache, "member_" + me + ".jpg").length() > 0);
        assertTrue(new File(cache, "member_u2.jpg").length() > 0);
        // u3 posted nothing, so no cached image is written for u3.
        assertFalse(new File(cache, "member_u3.jpg").exists());
        assertEquals(mine, Prefs.getLastPhotoId(app()));
        assertTrue(new File(cache, "latest.jpg").length() > 0);
    }

    @Test
    public void todaysPhotoIsMyNewestOfToday() throws Exception {
        String me = signedInFamilyMember("+1 555-0142", "fam1");
        put("families/fam1", "members", Arrays.asList(me, "u2"));
        // Dated in another year, so it is ignored despite its larger uploadedAt.
        photo("old", "fam1", me, "2000-01-01", 9000L);
        photo("mine1", "fam1", me, today(), 100L);
        // Of my two photos today, mine2 wins with uploadedAt 200 over 100.
        photo("mine2", "fam1", me, today(), 200L);
        photo("theirs", "fam1", "u2", today(), 500L);
        // Mine and from today with uploadedAt 700, but it belongs to another family, so it must
        // not win.
        photo("elsewhere", "fam9", me, today(), 700L);
        assertTrue(refresh());
        assertEquals("mine2", Prefs.getLastPhotoId(app()));

        // Without a photo of mine today the home preview is cleared, but the others' slots still fill.
        ref("photos/mine1").delete();
        ref("photos/mine2").delete();
        assertTrue(refresh());
        // With no photo of mine today, the home preview URL is cleared.
        assertNull(Prefs.getLastPhotoUrl(app()));
        assertEquals("u2,theirs", Prefs.getWidgetMemberPhotoIds(app()));

        ref("photos/theirs").delete();
        // After the last fam1 photo of today is gone, refresh reports false even though "old" and
        // "elsewhere" still exist.
        assertFalse(refresh());
    }

    @Test
    public void aNewCalendarDayClearsYesterdaysCache() throws Exception {
        signedInFamilyMember("+1 555-0143", "fam1");
        File cache = new File(app().getFilesDir(), "widget_cache");
        File latest = new File(cache, "latest.jpg");
        File member = new File(cache, "member_u2.jpg");
        assertTrue(cache.mkdirs() && latest.createNewFile() && member.createNewFile());
        // Marks the cache as written on a past day, so the refresh must treat it as stale.
        Prefs.setWidgetCacheDate(app(), "2000-01-01");
        Prefs.setLastPhotoUrl(app(), "file:///yesterday.jpg");
        Prefs.setWidgetReactors(app(), "u2,heart,Ann");
        Prefs.setWidgetMemberOrder(app(), "u2,Ann");
        Prefs.setWidgetMemberPhotoIds(app(), "u2,p");

        // No photos exist, so the refresh reports false, but it still restamps the date, clears
        // the four Prefs and deletes both files.
        assertFalse(refresh());
        assertEquals(today(), Prefs.getWidgetCacheDate(app()));
        assertEquals("null null null null", Prefs.getLastPhotoUrl(app()) + " " + Prefs.getWidgetReactors(app()) + " "
                + Prefs.getWidgetMemberOrder(app()) + " " + Prefs.getWidgetMemberPhotoIds(app()));
        assertFalse(latest.exists() || member.exists());
    }

    @Test
    public void widgetEncodingsKeepTheirSeparatorsAndCaps() throws Exception {
        String me = signedInFamilyMember("+1 555-0144", "fam1");
        // My name is only my phone number, which the expected label shows as "You".
        put("users/" + me, "name", "+1 555-0144");
        put("families/fam1", "members", Arrays.asList("u2", "u3", "u4", "u5", me));
        // The comma and pipe would break the encoding; each becomes a space, giving "Ann  B C".
        put("users/u2", "name", "Ann, B|C");
        put("users/u4", "phone", "+1 (555) 010-9999");
        String mine = postTodayPhoto("fam1", me, jpeg("me.jpg", 20, 20, Color.RED), 1L);
        // Latest reaction per person, newest first, at most five; my own reaction is not counted.
        String[] types = {"heart", "laugh", "pray", "heart", "laugh", "pray"};
        // u2 through u7 react at times 1 to 6, and u6 and u7 are not family members.
        for (int i = 0; i < 6; i++) react(mine, "u" + (i + 2), types[i], i + 1);
        react(mine, me, "heart", 9);
        // A second document from u2 at time 7 supersedes u2's heart at 1. The newest five are then
        // u2 pray (7), u7 pray (6), u6 laugh (5), u5 heart (4) and u4 pray (3), so u3's laugh at 2
        // falls off.
        put("reactions/again_u2", "photoId", mine, "userId", "u2", "reactionType", "pray", "updatedAt", 7L);

        assertTrue(refresh());
        // Me first, four slots; separators in names become spaces; phone-like names are not shown.
        assertEquals(me + ",You|u2,Ann  B C|u3,Member|u4,Member", Prefs.getWidgetMemberOrder(app()));
        assertEquals(me + ",pray+pray+laugh+heart+pray,You|u2,,Ann  B C|u3,,Family|u4,,Member",
                Prefs.getWidgetReactors(app()));
    }

    private static boolean refresh() throws Exception {
        AtomicReference<Boolean> done = new AtomicReference<>();
        // The repository calls back with its boolean, and waitFor blocks until that value is set.
        SnapRepository.getInstance().refreshTodayPhotoAndCache(app(), done::set);
        waitFor(() -> done.get() != null);
        return done.get();
    }

    private static void photo(String id, String familyId, String uid, String date, long uploadedAt) throws Exception {
        // Each photo points at a small black JPEG on disk through a file URI.
        put("photos/" + id, "familyId", familyId, "uploadedBy", uid, "date", date, "uploadedAt", uploadedAt,
                "imageUrl", android.net.Uri.fromFile(jpeg(id + ".jpg", 10, 10, Color.BLACK)).toString());
    }

    private static void react(String photoId, String uid, String type, long at) {
        // The document id is photoId_uid, so calling this again for the same person and photo
        // replaces the earlier reaction.
        put("reactions/" + photoId + "_" + uid, "photoId", photoId, "userId", uid, "reactionType", type, "updatedAt", at);
    }
}
