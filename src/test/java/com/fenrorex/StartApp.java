package com.fenrorex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.fenrorex.ui.OnboardingActivity;
import com.fenrorex.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The start command (README): launches the app in Robolectric as a fresh install, through the real
 * FenroRexApp and the launcher activity, and prints the screen reached after the splash.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        TestSupport.startFirebase();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        String reached = next.getComponent().getShortClassName().replaceFirst(".*\\.", "");
        System.out.println("Reached: " + reached);
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());
    }
}
