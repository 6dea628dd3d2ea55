/*
 * Shows three onboarding slides in a ViewPager2 with a swipe transform and keeps three indicator
 * dots in step with the page. One button steps forward through the slides. On the last slide it
 * stores the onboarded flag through Prefs and replaces this screen with LoginActivity.
 */
package com.fenrorex.ui;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.button.MaterialButton;
import com.fenrorex.R;
import com.fenrorex.storage.Prefs;

public class OnboardingActivity extends BaseConnectivityActivity {

    private View dot1;
    private View dot2;
    private View dot3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        ViewPager2 pager = findViewById(R.id.pager);
        pager.setAdapter(new OnboardingAdapter());
        // Keeps both neighbours of the current page built, so the transformer can move all three
        // pages.
        pager.setOffscreenPageLimit(2);

        // Parallax, fade and scale while swiping between pages.
        pager.setPageTransformer((page, position) -> {
            float p = position;
            // Clamp to [-1, 1].
            if (p < -1f) p = -1f;
            if (p > 1f) p = 1f;

            float absP = Math.abs(p);
            page.setAlpha(1f - 0.25f * absP);

            float scale = 0.94f + (1f - absP) * 0.06f; // 0.94 -> 1.0
            page.setScaleX(scale);
            page.setScaleY(scale);

            // Small parallax shift for card + text.
            float width = page.getWidth();
            page.setTranslationX(-p * width * 0.08f);

            View hero = page.findViewById(R.id.cardHero);
            View title = page.findViewById(R.id.tvTitle);
            if (hero != null) hero.setTranslationX(p * width * 0.12f);
            if (title != null) title.setTranslationY(absP * 18f);
        });

        dot1 = findViewById(R.id.dot1);
        dot2 = findViewById(R.id.dot2);
        dot3 = findViewById(R.id.dot3);

        // Sets the first dot's width at once, before any page change is reported.
        setActiveDot(0, false);
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                setActiveDot(position, true);
            }
        });

        MaterialButton btnGetStarted = findViewById(R.id.btnGetStarted);
        btnGetStarted.setOnClickListener(v -> {
            int current = pager.getCurrentItem();
            // 2 is the index of the last of the adapter's three slides; on any earlier page the
            // button only advances the pager.
            if (current < 2) {
                pager.setCurrentItem(current + 1, true);
            } else {
                Prefs.setOnboarded(this, true);
                startActivity(new Intent(this, LoginActivity.class));
                finish();
            }
        });

    }

    /**
     * The selected dot gets the active drawable and a 24dp width, and every other dot gets 8dp.
     * The width change is animated over 220 ms when asked, and the button label is set to match
     * the page.
     */
    private void setActiveDot(int index, boolean animate) {
        View[] dots = new View[]{dot1, dot2, dot3};
        for (int i = 0; i < dots.length; i++) {
            View d = dots[i];
            if (d == null) continue;
            boolean active = i == index;

            // Pill shape by switching background + width.
            d.setBackgroundResource(active ? R.drawable.dot_active : R.drawable.dot_inactive);

            int activeW = dp(24);
            int inactiveW = dp(8);
            int target = active ? activeW : inactiveW;

            if (!animate) {
                ViewGroup.LayoutParams lp = d.getLayoutParams();
                lp.width = target;
                d.requestLayout();
                continue;
            }

            int start = d.getLayoutParams().width;
            // A width of 0 is replaced by the width the dot is leaving, so the animation has a
            // visible starting point.
            if (start == 0) start = active ? inactiveW : activeW;

            ValueAnimator anim = ValueAnimator.ofInt(start, target);
            anim.setDuration(220);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.addUpdateListener(a -> {
                int w = (int) a.getAnimatedValue();
                ViewGroup.LayoutParams lp = d.getLayoutParams();
                lp.width = w;
                d.requestLayout();
            });
            anim.start();
        }

        // Button label depends on whether the last slide is shown.
        MaterialButton btnGetStarted = findViewById(R.id.btnGetStarted);
        if (btnGetStarted != null) {
            btnGetStarted.setText(index == 2 ? "Get Started" : "Continue");
        }
    }

    /**
     * Converts dp to pixels with rounding to the nearest whole pixel: at density 2.625, 8dp is
     * 21.0, plus 0.5, cast to 21.
     */
    private int dp(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
