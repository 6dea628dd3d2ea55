/*
 * Shows a fading-in splash with three bouncing dots for 2.5 seconds, then opens the first screen
 * that applies and finishes itself. The order is onboarding if not yet done, then login when no
 * user is signed in, then family setup when no family id is stored, otherwise home.
 */
package com.fenrorex.ui;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.firebase.auth.FirebaseAuth;
import com.fenrorex.R;
import com.fenrorex.storage.Prefs;

public class SplashActivity extends BaseConnectivityActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        View root = findViewById(android.R.id.content);
        // The whole content fades from transparent to opaque over 600 ms while the dots start
        // moving.
        root.setAlpha(0f);
        root.animate().alpha(1f).setDuration(600L).start();
        startDotsWave();

        // The delayed task is never cancelled, so the isFinishing check inside is what stops
        // routing after leaving; finish after each start keeps the splash out of the back stack.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Left with back during the wait: no next screen opens.
            if (isFinishing()) return;
            if (!Prefs.isOnboarded(this)) {
                startActivity(new Intent(this, OnboardingActivity.class));
                finish();
                return;
            }
            if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                startActivity(new Intent(this, LoginActivity.class));
            } else {
                String fid = Prefs.getFamilyId(this);
                // A stored family id made only of whitespace counts as none and also leads to
                // family setup.
                if (fid == null || fid.trim().isEmpty()) {
                    startActivity(new Intent(this, FamilySetupActivity.class));
                } else {
                    startActivity(new Intent(this, HomeActivity.class));
                }
            }
            finish();
        }, 2500L);
    }

    private void startDotsWave() {
        View d1 = findViewById(R.id.dot1);
        View d2 = findViewById(R.id.dot2);
        View d3 = findViewById(R.id.dot3);
        // Starts staggered 120 ms apart make the three dots rise one after another as a wave.
        animateDot(d1, 0L);
        animateDot(d2, 120L);
        animateDot(d3, 240L);
    }

    /**
     * Each 700 ms cycle lifts the dot 10 pixels and brightens it from 0.55 to full alpha and back,
     * repeating indefinitely; a missing dot view is skipped.
     */
    private static void animateDot(View dot, long delayMs) {
        if (dot == null) return;
        ObjectAnimator a = ObjectAnimator.ofPropertyValuesHolder(
                dot,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f, -10f, 0f),
                PropertyValuesHolder.ofFloat(View.ALPHA, 0.55f, 1f, 0.55f));
        a.setStartDelay(delayMs);
        a.setDuration(700L);
        a.setRepeatCount(ValueAnimator.INFINITE);
        a.start();
    }
}
