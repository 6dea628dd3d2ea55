/*
 * Robolectric tests of the home screen, each starting from a fresh sign-in set up by
 * PhotoFixtures. With a signed-in family member it checks that the refresh copies today's photo
 * into widget_cache/latest.jpg, records the photo's id, local path and a file: URL in Prefs, and
 * then replaces the placeholder. It also checks that each control starts its screen or widget
 * flow, that the greeting follows the local hour, and that today's image falls back from the local
 * file to the URL to the placeholder. After each test, close() destroys the opened screens and
 * puts back the default time zone, which one test changes.
 */
package com.fenrorex.photo;

import static com.fenrorex.photo.PhotoFixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.*;
import android.content.*;
import android.graphics.*;
import android.net.*;
import android.widget.*;

import com.fenrorex.R;
import com.fenrorex.TestSupport;
import com.fenrorex.storage.Prefs;
import com.fenrorex.ui.*;
import com.fenrorex.widget.FenroRexWidgetProvider;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

import java.io.*;
import java.text.*;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Captured when the test instance is built, so close() can restore it; the greeting test
     * overwrites the JVM-wide default and would otherwise pass its last zone on to later tests.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void close() {
        closeAll();
        TimeZone.setDefault(zone);
    }

    @Test
    public void homeShowsTodaysPhotoFromTheRefreshedCache() throws Exception {
        String uid = signedInFamilyMember("+1 555-0111", "fam1");
        // The returned id has the form familyId_date_uid, and the refresh is expected to record
        // this same id as the last photo.
        String photoId = postTodayPhoto("fam1", uid, jpeg("mine.jpg", 64, 48, Color.RED), 1000L);
        ImageView iv = open(HomeActivity.class).findViewById(R.id.ivToday);
        File latest = new File(app().getFilesDir(), "widget_cache/latest.jpg");
        // The refresh works off the main thread, so the test polls until the stored path names the
        // cache file; the length and id checks run only after that.
        waitFor(() -> latest.getAbsolutePath().equals(Prefs.getLastPhotoLocalPath(app())));
        assertTrue(latest.length() > 0);
        assertEquals(photoId, Prefs.getLastPhotoId(app()));
        // Only the scheme is checked: the recorded URL must be a file: URI.
        assertTrue(Prefs.getLastPhotoUrl(app()).startsWith("file:"));
        // Glide loads the bitmap on its own threads, so the placeholder check is polled on its own
        // after the cache checks.
        waitFor(() -> !isPlaceholder(iv));
    }

    @Test
    public void controlsOpenTheirScreens() throws Exception {
        signedInFamilyMember("+1 555-0112", "fam1");
        HomeActivity home = open(HomeActivity.class);
        // assertOpens takes the next started activity off the shadow's queue, so each click has to
        // be checked before the next one.
        assertOpens(home, R.id.btnUpload, UploadActivity.class);
        assertOpens(home, R.id.todayFrame, UploadActivity.class);
        assertOpens(home, R.id.btnFamily, FamilyActivity.class);
        assertOpens(home, R.id.btnMoreWidgetLayouts, WidgetCustomizeActivity.class);
        BottomNavigationView nav = home.findViewById(R.id.bottomNav);
        assertEquals(R.id.nav_home, nav.getSelectedItemId());
        // Selecting the profile item starts its screen without a click, so assertOpens gets id 0
        // and only checks which activity was started.
        nav.setSelectedItemId(R.id.nav_profile);
        assertOpens(home, 0, ProfileActivity.class);

        // Without pinning support the system widget picker opens; with it, the launcher pins one.
        home.findViewById(R.id.btnAddWidget).performClick();
        // Robolectric reports pinning as unsupported by default, so this first click must fall
        // back to the picker action.
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, shadowOf(home).getNextStartedActivity().getAction());
        AppWidgetManager mgr = AppWidgetManager.getInstance(home);
        shadowOf(mgr).setRequestPinAppWidgetSupported(true);
        home.findViewById(R.id.btnAddWidget).performClick();
        // Idling lets the pin request finish, so exactly one widget id is then bound to the
        // provider.
        TestSupport.idle();
        assertEquals(1, mgr.getAppWidgetIds(new ComponentName(home, FenroRexWidgetProvider.class)).length);

        // A signed-out user is sent to login.
        FirebaseAuth.getInstance().signOut();
        // A second home screen, opened after sign-out, must start login and finish itself.
        HomeActivity out = open(HomeActivity.class);
        assertOpens(out, 0, LoginActivity.class);
        assertTrue(out.isFinishing());
    }

    @Test
    public void greetingFollowsTheHourAndHintShowsTheDate() throws Exception {
        signedInFamilyMember("+1 555-0113", "fam1");
        // The controller is kept so that the same activity can be paused and resumed after each
        // time-zone change.
        ActivityController<HomeActivity> home = start(HomeActivity.class, null);
        // The hours pair the last hour of one greeting with the first hour of the next: night up
        // to 4, morning 5 to 11, afternoon 12 to 16, evening 17 to 20, night again from 21.
        int[] hours = {4, 5, 11, 12, 16, 17, 20, 21};
        String[] words = {"Night", "Morning", "Morning", "Afternoon", "Afternoon", "Evening", "Evening", "Night"};
        for (int i = 0; i < hours.length; i++) {
            // Moves the time zone so that the local clock reads hour:30 now.
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // Offset in minutes, taken modulo one day. For example, at 14:10 UTC with a target
            // hour of 5: 330 - 840 - 10 = -520, and floorMod gives 920, so the zone is GMT+15:20
            // and the local time is 05:30.
            int offset = Math.floorMod(hours[i] * 60 + 30 - utc.get(Calendar.HOUR_OF_DAY) * 60 - utc.get(Calendar.MINUTE), 1440);
            TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT+%02d:%02d", offset / 60, offset % 60)));
            // Pausing and resuming makes the screen set its greeting again under the new default
            // zone.
            home.pause().resume();
            assertEquals("Good " + words[i] + " ❤️", text(home.get(), R.id.tvGreeting));
        }
        // The date is formatted in the zone left by the last pass (hour 21), the same default the
        // screen used.
        String date = new SimpleDateFormat("EEE, d MMM", Locale.getDefault()).format(new java.util.Date());
        assertEquals(date + " • Here is a glimpse of home today.", text(home.get(), R.id.tvHint));
    }

    @Test
    public void todaysImageComesFromLocalFileThenUrlThenPlaceholder() throws Exception {
        // Only a sign-in, no family id, so the screen can show nothing but the Prefs values set
        // below.
        fresh();
        TestSupport.signInPhone("+1 555-0114");
        // No family: the refresh ends at once and the screen shows what Prefs hold.
        File good = jpeg("good.jpg", 40, 40, Color.BLUE);
        // A valid local path with a URL to a file that doesn't exist: the image can only come from
        // the local path.
        Prefs.setLastPhotoLocalPath(app(), good.getPath());
        Prefs.setLastPhotoUrl(app(), "file:///missing/photo.jpg");
        ImageView local = open(HomeActivity.class).findViewById(R.id.ivToday);
        waitFor(() -> !isPlaceholder(local));

        // Now the reverse: the local path is missing and the URL names the real file.
        Prefs.setLastPhotoLocalPath(app(), "/missing/local.jpg");
        Prefs.setLastPhotoUrl(app(), Uri.fromFile(good).toString());
        ImageView url = open(HomeActivity.class).findViewById(R.id.ivToday);
        waitFor(() -> !isPlaceholder(url));

        // With both values cleared, the screen must end up on the placeholder.
        Prefs.clearLastPhotoPreview(app());
        ImageView none = open(HomeActivity.class).findViewById(R.id.ivToday);
        waitFor(() -> isPlaceholder(none));
    }

    private static void assertOpens(HomeActivity home, int viewId, Class<?> screen) {
        // An id of 0 means no click; only the queued activity is checked.
        if (viewId != 0) home.findViewById(viewId).performClick();
        assertEquals(screen.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /** The profile_photo placeholder (also Glide's error image), as opposed to a loaded photo. */
    private static boolean isPlaceholder(ImageView iv) {
        // Compares the resource the drawable was inflated from with the placeholder's id; a
        // decoded photo has no such resource.
        return iv.getDrawable() != null && shadowOf(iv.getDrawable()).getCreatedFromResId() == R.drawable.profile_photo;
    }
}
