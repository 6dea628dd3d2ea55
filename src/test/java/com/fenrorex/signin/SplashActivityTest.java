/*
 * Robolectric tests check where the launcher screen sends the user once its delay has passed,
 * depending on onboarding, sign-in and the stored family id. routeAfterSplash builds a fresh
 * splash each time, so one test can change the stored state between calls and see each new route.
 */
package com.fenrorex.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.fenrorex.TestSupport;
import com.fenrorex.storage.Prefs;
import com.fenrorex.ui.FamilySetupActivity;
import com.fenrorex.ui.HomeActivity;
import com.fenrorex.ui.LoginActivity;
import com.fenrorex.ui.OnboardingActivity;
import com.fenrorex.ui.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() {
        TestSupport.startFirebase();
    }

    /** Starts the launcher screen, lets its delay pass and returns the class of the screen it opened. */
    private static String routeAfterSplash() {
        // Only create() runs; the route is taken after a delay on the main looper, so nothing has
        // started yet, as the next line checks.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        assertNull(shadowOf(splash).getNextStartedActivity());
        // 2500 ms of looper time lets the delayed routing run, after which the splash has finished
        // itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void freshInstallReachesOnboardingAfterTheDelay() {
        assertEquals(OnboardingActivity.class.getName(), routeAfterSplash());
    }

    @Test
    public void routesByOnboardingThenSignInThenFamily() {
        Context context = RuntimeEnvironment.getApplication();
        Prefs.setOnboarded(context, true);
        // Once onboarding is marked done, a signed-out user goes to login.
        assertEquals(LoginActivity.class.getName(), routeAfterSplash());

        TestSupport.signInPhone("+919876543210");
        // Signed in but with no family stored, the route is family setup.
        assertEquals(FamilySetupActivity.class.getName(), routeAfterSplash());

        // A blank family id, as an older install may have stored it, counts as none.
        context.getSharedPreferences("fenrorex_prefs", Context.MODE_PRIVATE)
                .edit().putString("family_id", "  ").commit();
        // The blank value is written straight to the preferences file, not through Prefs, so it
        // reaches storage exactly as is.
        assertEquals(FamilySetupActivity.class.getName(), routeAfterSplash());

        Prefs.setFamilyId(context, "fam1");
        assertEquals(HomeActivity.class.getName(), routeAfterSplash());
    }
}
