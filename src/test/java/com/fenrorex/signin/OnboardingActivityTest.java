/*
 * Walks the onboarding pager through all three slides, tapping the bottom button once per slide.
 * On each slide it checks the current page, that page's title and image, the width of each of the
 * three dots and the button label, and that nothing has been stored or started yet. After the
 * third tap the onboarded flag is stored, the login screen starts and this screen finishes.
 */
package com.fenrorex.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.fenrorex.R;
import com.fenrorex.TestSupport;
import com.fenrorex.storage.Prefs;
import com.fenrorex.ui.LoginActivity;
import com.fenrorex.ui.OnboardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnboardingActivityTest {

    @Test
    public void threeSlidesThenGetStartedStoresTheFlagAndOpensLogin() {
        TestSupport.startFirebase();
        OnboardingActivity a = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        ViewPager2 pager = a.findViewById(R.id.pager);
        // The pager's first child is its inner RecyclerView, and page holders are read from it by
        // adapter position.
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        TextView button = a.findViewById(R.id.btnGetStarted);
        View[] dots = {a.findViewById(R.id.dot1), a.findViewById(R.id.dot2), a.findViewById(R.id.dot3)};
        String[] titles = {
                "Subah uthte hi… bas ghar ki feeling missing hoti hai.",
                "Apno se jude rehna itna mushkil nahi hona chahiye.",
                "Ghar, ab homescreen par."};
        int[] images = {R.drawable.onboarding_image_one, R.drawable.onboarding_image_two,
                R.drawable.onboarding_image_three};
        assertEquals(3, pager.getAdapter().getItemCount());

        for (int i = 0; i < 3; i++) {
            assertEquals(i, pager.getCurrentItem());
            View page = pages.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(titles[i], ((TextView) page.findViewById(R.id.tvTitle)).getText().toString());
            ImageView hero = page.findViewById(R.id.ivHero);
            // The image is matched by the resource id its drawable was created from.
            assertEquals(images[i], shadowOf(hero.getDrawable()).getCreatedFromResId());
            for (int d = 0; d < 3; d++) {
                // At density 1 the active dot is 24 px wide, the others 8.
                assertEquals("slide " + i + " dot " + d, d == i ? 24 : 8, dots[d].getWidth());
            }
            // The first two slides show "Continue", and only the last shows "Get Started".
            assertEquals(i == 2 ? "Get Started" : "Continue", button.getText().toString());
            assertFalse(Prefs.isOnboarded(a));
            assertEquals(null, shadowOf(a).getNextStartedActivity());
            button.performClick();
            // The idle lets the page change settle, so the next pass sees the new current item and
            // dot widths.
            TestSupport.idle();
        }

        assertTrue(Prefs.isOnboarded(a));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
