/*
 * Checks the settings and about screens reached from the profile screen, plus how family push
 * topic names are built. Each test starts Firebase and signs a phone user in first.
 * openFromProfile taps a profile row, checks which screen the tap asked for and builds that screen
 * from the same intent. The switch tests check both what is written to Prefs and what follows from
 * it: the app-wide night mode, or the stored family topic.
 */
package com.fenrorex.profile;

import static com.fenrorex.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.fenrorex.R;
import com.fenrorex.TestSupport;
import com.fenrorex.fcm.FamilyMessagingSync;
import com.fenrorex.storage.Prefs;
import com.fenrorex.ui.AboutActivity;
import com.fenrorex.ui.ProfileActivity;
import com.fenrorex.ui.SettingsActivity;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.lang.reflect.Field;
import java.util.Collection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsAboutTest {

    private Context ctx;

    @Before
    public void signIn() {
        ctx = RuntimeEnvironment.getApplication();
        TestSupport.startFirebase();
        TestSupport.signInPhone("+1 555 010 0100");
    }

    /** Taps a row of the profile screen and starts the screen it asks for. */
    private static <T extends Activity> T openFromProfile(int rowId, Class<T> screen) {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        idle();
        profile.findViewById(rowId).performClick();
        Intent next = shadowOf(profile).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // Building from the started intent passes along any extras the profile screen put on it.
        T a = Robolectric.buildActivity(screen, next).setup().get();
        idle();
        return a;
    }

    @Test
    public void darkModeSwitchStoresAndAppliesNightMode() throws Exception {
        SettingsActivity a = openFromProfile(R.id.rowSettings, SettingsActivity.class);
        // A new process has no screens to recreate: forget those the sandbox kept from other tests.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
        SwitchMaterial sw = a.findViewById(R.id.switchDarkMode);
        // The switch starts off while dark mode is unset in Prefs.
        assertFalse(sw.isChecked());
        sw.performClick();
        assertTrue(Prefs.isDarkMode(ctx));
        // Each tap sets both the stored flag and the default night mode: YES when on and NO when
        // off, not the follow-system mode.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        sw.performClick();
        assertFalse(Prefs.isDarkMode(ctx));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        // The stored value is what a new screen shows.
        Prefs.setDarkMode(ctx, true);
        // A screen built directly reads the switch state from Prefs.
        SwitchMaterial again = Robolectric.buildActivity(SettingsActivity.class).setup().get()
                .findViewById(R.id.switchDarkMode);
        assertTrue(again.isChecked());
    }

    @Test
    public void notificationsSwitchResyncsFamilyTopicAndUpCloses() {
        Prefs.setFamilyId(ctx, "fam1");
        // The stored topic equals topicForFamilyId("fam1"), and the notifications switch starts
        // checked.
        Prefs.setFcmFamilyTopicSubscribed(ctx, "fenrorex-fam-fam1");
        SettingsActivity a = openFromProfile(R.id.rowSettings, SettingsActivity.class);
        SwitchMaterial sw = a.findViewById(R.id.switchNotifications);
        assertTrue(sw.isChecked());

        sw.performClick();
        idle();
        assertFalse(Prefs.isNotificationsEnabled(ctx));
        // Turning notifications off clears the stored topic once idle work has run.
        assertNull(Prefs.getFcmFamilyTopicSubscribed(ctx));

        // On again: the real FirebaseMessaging is asked to subscribe; with no push server it never
        // answers, so no topic is stored.
        sw.performClick();
        idle();
        assertTrue(Prefs.isNotificationsEnabled(ctx));
        assertNull(Prefs.getFcmFamilyTopicSubscribed(ctx));

        // The Up item in the action bar finishes the screen.
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.isFinishing());
    }

    @Test
    public void topicNameFromFamilyId() {
        // The id is trimmed first, and the topic prefix is added.
        assertEquals("fenrorex-fam-fam1", FamilyMessagingSync.topicForFamilyId(" fam1 "));
        // The space and the slash in "fam 7/b" each become "_", giving "fam_7_b", while letters,
        // digits and the characters in the next case are kept as they are.
        assertEquals("fenrorex-fam-fam_7_b", FamilyMessagingSync.topicForFamilyId("fam 7/b"));
        assertEquals("fenrorex-fam-A.b~c%d-e_f", FamilyMessagingSync.topicForFamilyId("A.b~c%d-e_f"));
        // An id of 120 characters keeps only its first 100.
        assertEquals("fenrorex-fam-" + "x".repeat(100), FamilyMessagingSync.topicForFamilyId("x".repeat(120)));
        // A blank or null id has no topic.
        assertNull(FamilyMessagingSync.topicForFamilyId("  "));
        assertNull(FamilyMessagingSync.topicForFamilyId(null));
    }

    @Test
    public void aboutShowsVersionAndOpensLinks() {
        AboutActivity a = openFromProfile(R.id.rowAbout, AboutActivity.class);
        // The version line is the about_version_line string filled in with "1.0".
        assertEquals(ctx.getString(R.string.about_version_line, "1.0"),
                ((TextView) a.findViewById(R.id.tvVersionLine)).getText().toString());

        a.findViewById(R.id.btnOpenTerms).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        // Each link button starts an ACTION_VIEW intent whose data is the URL from string
        // resources.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(ctx.getString(R.string.terms_url), view.getDataString());
        a.findViewById(R.id.btnOpenPrivacy).performClick();
        assertEquals(ctx.getString(R.string.privacy_url), shadowOf(a).getNextStartedActivity().getDataString());

        // With no app that can open a link, a toast says so.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        a.findViewById(R.id.btnOpenTerms).performClick();
        assertEquals(ctx.getString(R.string.about_no_browser), ShadowToast.getTextOfLatestToast());
    }
}
