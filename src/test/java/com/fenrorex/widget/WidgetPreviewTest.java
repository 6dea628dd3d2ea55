/*
 * One Robolectric test checks the widget preview inside the home screen. It seeds a signed-in
 * user, a family, today's cache date, a moment label and cached members, then opens the home
 * screen and reads the preview host. It checks the classic layout, switches Prefs to redesigned
 * and pauses and resumes the activity to see the preview rebuilt, then turns the network off to
 * see the offline strip appear within a second. assertNoClickable walks the whole preview tree
 * after each render.
 */
package com.fenrorex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrorex.R;
import com.fenrorex.TestSupport;
import com.fenrorex.storage.Prefs;
import com.fenrorex.ui.HomeActivity;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;

/** The in-app widget preview on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class WidgetPreviewTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void previewShowsTheWidgetForTheStyleWithoutClicksAndTheOfflineStrip() {
        TestSupport.startFirebase();
        TestSupport.signInPhone("+1 555 010 0004");
        Prefs.setFamilyId(app, "fam1");
        // Stores today's date, the same value the provider tests store, as the widget cache date.
        Prefs.setWidgetCacheDate(app, WidgetProviderTest.TODAY);
        WidgetProviderTest.setOnline(app, true);
        // Writes the moment label straight into the config document; the preview shows it once the
        // home screen has loaded.
        FirebaseFirestore.getInstance().collection("families").document("fam1").collection("widgetTheme")
                .document("config").set(Collections.singletonMap("momentLabel", "Picnic day"));
        Prefs.setWidgetReactors(app, "u2,heart,Bob");
        Prefs.setWidgetMemberOrder(app, "u2,Bob|u3,Cy");
        TestSupport.idle();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        TestSupport.idle();
        ViewGroup host = home.get().findViewById(R.id.widgetPreviewHost);
        assertEquals("Picnic day", text(host, R.id.widgetMoment));
        assertEquals("Bob", text(host, R.id.tvName1));
        assertEquals(View.GONE, host.findViewById(R.id.widgetEmpty).getVisibility());
        assertEquals(View.VISIBLE, host.findViewById(R.id.widgetReactionDock).getVisibility());
        // The preview must not react to taps, so no view in it, group or leaf, is clickable.
        assertNoClickable(host);

        Prefs.setWidgetLayoutStyle(app, "redesigned");
        // Pausing and resuming is enough for the preview to read the new style and rebuild.
        home.pause().resume();
        TestSupport.idle();
        assertEquals("Bob", text(host, R.id.widgetSelectedLine));
        assertEquals("Cy", text(host, R.id.tvName2));
        assertNoClickable(host);

        assertEquals(View.GONE, host.findViewById(R.id.widgetOfflineBar).getVisibility());
        WidgetProviderTest.setOnline(app, false);
        // One second of looper time lets the home screen notice the network change without a
        // restart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, host.findViewById(R.id.widgetOfflineBar).getVisibility());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Recurses depth-first, with the offending view's toString as the failure message.
     */
    private static void assertNoClickable(View v) {
        assertFalse(v.toString(), v.isClickable());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) assertNoClickable(((ViewGroup) v).getChildAt(i));
        }
    }
}
