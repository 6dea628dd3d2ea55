package com.fenrorex.photo;

import static com.fenrorex.photo.PhotoFixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrorex.R;
import com.fenrorex.TestSupport;
import com.fenrorex.storage.Prefs;
import com.fenrorex.ui.FamilyActivity;
import com.fenrorex.ui.HomeActivity;
import com.fenrorex.ui.LoginActivity;
import com.fenrorex.ui.ProfileActivity;
import com.fenrorex.ui.UploadActivity;
import com.fenrorex.ui.WidgetCustomizeActivity;
import com.fenrorex.widget.FenroRexWidgetProvider;
import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void homeShowsTodaysPhotoFromTheRefreshedCache() throws Exception {
        String uid = signedInFamilyMember("+1 555-0111", "fam1");
        String photoId = postTodayPhoto("fam1", uid, jpeg("mine.jpg", 64, 48, Color.RED), 1000L);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ImageView iv = home.findViewById(R.id.ivToday);
        waitFor(() -> Prefs.getLastPhotoLocalPath(app()) != null);
        File latest = new File(app().getFilesDir(), "widget_cache/latest.jpg");
        assertEquals(latest.getAbsolutePath(), Prefs.getLastPhotoLocalPath(app()));
        assertTrue(latest.length() > 0);
        assertEquals(photoId, Prefs.getLastPhotoId(app()));
        assertTrue(Prefs.getLastPhotoUrl(app()).startsWith("file:"));
        waitFor(() -> !isPlaceholder(iv));
    }

    @Test
    public void controlsOpenTheirScreens() throws Exception {
        signedInFamilyMember("+1 555-0112", "fam1");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(home);
        assertTrue(home.findViewById(R.id.adViewHomeBanner) instanceof AdView);

        home.findViewById(R.id.btnUpload).performClick();
        assertEquals(UploadActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.todayFrame).performClick();
        assertEquals(UploadActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.btnFamily).performClick();
        assertEquals(FamilyActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.btnMoreWidgetLayouts).performClick();
        assertEquals(WidgetCustomizeActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        BottomNavigationView nav = home.findViewById(R.id.bottomNav);
        assertEquals(R.id.nav_home, nav.getSelectedItemId());
        nav.setSelectedItemId(R.id.nav_profile);
        assertEquals(ProfileActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // Without pinning support the system widget picker opens; with it, the launcher pins one.
        AppWidgetManager mgr = AppWidgetManager.getInstance(home);
        home.findViewById(R.id.btnAddWidget).performClick();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, shadow.getNextStartedActivity().getAction());
        shadowOf(mgr).setRequestPinAppWidgetSupported(true);
        home.findViewById(R.id.btnAddWidget).performClick();
        TestSupport.idle();
        assertEquals(1, mgr.getAppWidgetIds(new ComponentName(home, FenroRexWidgetProvider.class)).length);
    }

    @Test
    public void greetingFollowsTheHourAndHintShowsTheDate() throws Exception {
        signedInFamilyMember("+1 555-0113", "fam1");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        TextView greeting = home.get().findViewById(R.id.tvGreeting);
        int[] hours = {4, 5, 11, 12, 16, 17, 20, 21};
        String[] words = {"Night", "Morning", "Morning", "Afternoon", "Afternoon", "Evening", "Evening", "Night"};
        for (int i = 0; i < hours.length; i++) {
            atLocalHour(hours[i]);
            home.pause().resume();
            assertEquals("hour " + hours[i], "Good " + words[i] + " ❤️", greeting.getText().toString());
        }
        String date = new SimpleDateFormat("EEE, d MMM", Locale.getDefault()).format(Calendar.getInstance().getTime());
        assertEquals(date + " • Here is a glimpse of home today.",
                ((TextView) home.get().findViewById(R.id.tvHint)).getText().toString());
    }

    @Test
    public void todaysImageComesFromLocalFileThenUrlThenPlaceholder() throws Exception {
        fresh();
        TestSupport.signInPhone("+1 555-0114");
        // No family: the refresh reports false at once and the screen shows what Prefs hold.
        File good = jpeg("good.jpg", 40, 40, Color.BLUE);
        Prefs.setLastPhotoLocalPath(app(), good.getPath());
        Prefs.setLastPhotoUrl(app(), "file:///missing/photo.jpg");
        ImageView iv = Robolectric.buildActivity(HomeActivity.class).setup().get().findViewById(R.id.ivToday);
        waitFor(() -> !isPlaceholder(iv));

        Prefs.setLastPhotoLocalPath(app(), "/missing/local.jpg");
        Prefs.setLastPhotoUrl(app(), Uri.fromFile(good).toString());
        ImageView fromUrl = Robolectric.buildActivity(HomeActivity.class).setup().get().findViewById(R.id.ivToday);
        waitFor(() -> !isPlaceholder(fromUrl));

        Prefs.clearLastPhotoPreview(app());
        ImageView none = Robolectric.buildActivity(HomeActivity.class).setup().get().findViewById(R.id.ivToday);
        waitFor(() -> isPlaceholder(none));
    }

    @Test
    public void signedOutUserIsSentToLogin() {
        fresh();
        FirebaseAuth.getInstance().signOut();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    private static boolean isPlaceholder(ImageView iv) {
        return iv.getDrawable() != null && shadowOf(iv.getDrawable()).getCreatedFromResId() == R.drawable.profile_photo;
    }

    /** Moves the default time zone so that the local clock reads hour:30 now. */
    private static void atLocalHour(int hour) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int now = utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE);
        int offset = Math.floorMod(hour * 60 + 30 - now, 24 * 60);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT+%02d:%02d", offset / 60, offset % 60)));
    }
}
