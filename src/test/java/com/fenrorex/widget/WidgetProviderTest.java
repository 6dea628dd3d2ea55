/*
 * Robolectric tests place the app's widget on the AppWidgetManager shadow, drive its provider and
 * read back the views a launcher would show. Each test seeds Prefs with cached widget data
 * (reactors, member order, photos, theme, layout style), then calls refresh(), which invokes
 * onReceive directly; view() and text() read widget 42's applied views. Taps are performed on
 * those views, and reactions are sent as ordered broadcasts so the test knows when the provider
 * has finished. The static helpers setOnline, memberPhoto and png are shared with the other widget
 * tests.
 */
package com.fenrorex.widget;

import static com.fenrorex.TestSupport.doc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrorex.R;
import com.fenrorex.TestSupport;
import com.fenrorex.storage.Prefs;
import com.fenrorex.ui.HomeActivity;
import com.fenrorex.ui.PhotoViewActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/** The home-screen widget placed on a Robolectric launcher: renders, member selection, reactions, taps. */
@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {
    /**
     * Today's date as yyyy-MM-dd in the US locale; it is stored as the cache date and forms part
     * of the reaction document ids in the redesigned layout.
     */
    static final String TODAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAppWidgetManager launcher;
    private final int widgetId = 42;
    /**
     * Uid of the user signed in during setUp, used as a reactor and as the reaction author.
     */
    private String me;

    @Before
    public void setUp() {
        TestSupport.startFirebase();
        me = TestSupport.signInPhone("+1 555 010 0001");
        Prefs.setFamilyId(app, "fam1");
        Prefs.setWidgetCacheDate(app, TODAY);
        setOnline(app, true);
        // Lets the app's own start-up and connectivity refreshes run before the widget is placed.
        TestSupport.idle();
        launcher = shadowOf(AppWidgetManager.getInstance(app));
        // Widget 42 is bound to the provider's component, so getViewFor has views once the
        // provider updates it.
        launcher.bindAppWidgetId(widgetId, WidgetIds.componentName(app));
    }

    @Test
    public void updateWithNothingCachedShowsEmptyMessageAndFollowsConnectivity() {
        // A standard APPWIDGET_UPDATE broadcast aimed at the provider with this widget id, as a
        // launcher sends it.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(WidgetIds.componentName(app))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));
        TestSupport.idle();
        // With no reactors cached, the empty message shows, the reaction dock is hidden and the
        // moment line has its default text; while online, the offline bar is hidden and the live
        // dot has its online colour.
        assertEquals(View.VISIBLE, view(R.id.widgetEmpty).getVisibility());
        assertEquals(View.GONE, view(R.id.widgetReactionDock).getVisibility());
        assertEquals(app.getString(R.string.widget_moment_line), text(R.id.widgetMoment));
        assertEquals(View.GONE, view(R.id.widgetOfflineBar).getVisibility());
        assertEquals(0xFF6EE7B7, ((TextView) view(R.id.widgetLiveDot)).getCurrentTextColor());

        // The empty message opens the home screen.
        view(R.id.widgetEmpty).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        setOnline(app, false);
        refresh();
        // After going offline, one refresh shows the offline bar and changes the live dot colour.
        assertEquals(View.VISIBLE, view(R.id.widgetOfflineBar).getVisibility());
        assertEquals(0xFFEF4444, ((TextView) view(R.id.widgetLiveDot)).getCurrentTextColor());
    }

    @Test
    public void classicShowsMemberSlotsMomentAndPresetOrWallpaper() throws Exception {
        // Entries are separated by '|', each being uid, '+'-joined reaction types and name, where
        // the middle field may be empty; three entries fill three slots, so the fourth slot is
        // hidden.
        Prefs.setWidgetReactors(app, "u1,heart+laugh,Ann Lee|u2,,Bob|" + me + ",pray,Me");
        // Writes member_u1.jpg under widget_cache so that the first avatar gets a bitmap.
        memberPhoto(app, "u1");
        Prefs.setWidgetMomentLine(app, "Picnic day");
        Prefs.setWidgetThemePreset(app, WidgetTheme.PRESET_OCEAN);
        refresh();

        assertEquals(View.GONE, view(R.id.widgetEmpty).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.widgetReactionDock).getVisibility());
        assertEquals("Picnic day", text(R.id.widgetMoment));
        // Names show only their first word, and the signed-in user's slot shows the 'you' label
        // instead of the cached name.
        assertEquals("Ann", text(R.id.tvName1));
        assertEquals(app.getString(R.string.widget_label_you), text(R.id.tvName3));
        // The first line ends with 2 for the two reaction types; the member with none gets an
        // INVISIBLE line that keeps its space.
        assertTrue(text(R.id.tvReactLine1).endsWith("2"));
        assertEquals(View.INVISIBLE, view(R.id.tvReactLine2).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.widgetReactionsRow2).getVisibility());
        assertEquals(View.GONE, view(R.id.widgetSlot4).getVisibility());
        assertNotNull(((BitmapDrawable) ((ImageView) view(R.id.av1)).getDrawable()).getBitmap());
        GradientDrawable ocean = (GradientDrawable) app.getDrawable(R.drawable.widget_preset_ocean);
        // The root background uses the same gradient colours as the ocean preset drawable.
        assertTrue(Arrays.equals(ocean.getColors(), ((GradientDrawable) view(R.id.widgetRoot).getBackground()).getColors()));
        assertEquals(View.GONE, view(R.id.widgetWallpaperHost).getVisibility());

        Prefs.setWidgetWallpaperLocalPath(app, png(new File(app.getFilesDir(), "wall.png")).getAbsolutePath());
        Prefs.setWidgetWallpaperEnabled(app, true);
        refresh();
        // With a wallpaper file and the switch on, the wallpaper host shows the image and the root
        // background becomes a fully transparent colour.
        assertEquals(View.VISIBLE, view(R.id.widgetWallpaperHost).getVisibility());
        assertNotNull(((ImageView) view(R.id.widgetWallpaper)).getDrawable());
        assertEquals(0, ((ColorDrawable) view(R.id.widgetRoot).getBackground()).getAlpha());
    }

    @Test
    public void redesignedShowsSelectedMemberAndRotatesOnEachRefresh() throws Exception {
        Prefs.setWidgetLayoutStyle(app, "redesigned");
        // Member order is '|'-separated uid,name pairs; only u2 has a reaction cached.
        Prefs.setWidgetMemberOrder(app, "u1,Ann|u2,Bob|u3,Cy");
        Prefs.setWidgetReactors(app, "u2,heart,Bob");
        memberPhoto(app, "u2");
        refresh();
        // The first refresh selects the second member, whose cached photo makes the hero image
        // visible; only that member's ring shows.
        assertEquals("Bob", text(R.id.widgetSelectedLine));
        assertEquals(View.VISIBLE, view(R.id.widgetHeroImage).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.ring2).getVisibility());
        assertEquals(View.GONE, view(R.id.ring1).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.tvReactLine2).getVisibility());
        assertEquals(View.GONE, view(R.id.widgetSlot4).getVisibility());

        refresh();
        // Each refresh moves the selection one member on; the third member has no photo, so the
        // hero image is hidden.
        assertEquals("Cy", text(R.id.widgetSelectedLine));
        assertEquals(View.GONE, view(R.id.widgetHeroImage).getVisibility());
        refresh();
        // The tick wraps round the member count.
        assertEquals("Ann", text(R.id.widgetSelectedLine));
    }

    @Test
    public void twoPlacedWidgetsRotateOncePerRefreshAndBothShowTheStoredMember() {
        Prefs.setWidgetLayoutStyle(app, "redesigned");
        Prefs.setWidgetMemberOrder(app, "u1,Ann|u2,Bob|u3,Cy");
        // A second widget id bound to the same provider.
        launcher.bindAppWidgetId(43, WidgetIds.componentName(app));
        refresh();
        // One refresh advances the selection once, not once per widget: the stored uid is u2 and
        // both widgets show the same member.
        assertEquals("u2", Prefs.getWidgetSelectedUid(app));
        assertEquals("Bob", text(R.id.widgetSelectedLine));
        assertEquals("Bob", ((TextView) launcher.getViewFor(43).findViewById(R.id.widgetSelectedLine)).getText().toString());
    }

    @Test
    public void tappingASlotSelectsThatMemberAndPausesRotationForTwoMinutes() {
        Prefs.setWidgetLayoutStyle(app, "redesigned");
        Prefs.setWidgetMemberOrder(app, "u1,Ann|u2,Bob|u3,Cy");
        refresh();

        long before = System.currentTimeMillis();
        view(R.id.widgetSlot3).performClick();
        TestSupport.idle();
        // Tapping the third slot stores u3 and sets a rotation lock two minutes from the tap; the
        // bounds allow for the time the click took.
        assertEquals("u3", Prefs.getWidgetSelectedUid(app));
        assertEquals("Cy", text(R.id.widgetSelectedLine));
        long lock = Prefs.getWidgetRotateLockUntil(app);
        assertTrue(lock >= before + 120_000L && lock <= System.currentTimeMillis() + 120_000L);
        refresh();
        // While the lock holds, a refresh keeps the tapped member.
        assertEquals("Cy", text(R.id.widgetSelectedLine));

        // The app reads the wall clock, so the two minutes are made to have passed.
        Prefs.setWidgetRotateLockUntil(app, System.currentTimeMillis() - 1);
        int tick = Prefs.getWidgetMotionTick(app);
        refresh();
        assertEquals(tick + 1, Prefs.getWidgetMotionTick(app));
        // After the lock, one refresh adds one to the motion tick, and the selection is
        // order[(tick + 1) % 3]; for example, tick 4 gives 5 % 3 = 2, the third member.
        assertEquals(new String[]{"Ann", "Bob", "Cy"}[(tick + 1) % 3], text(R.id.widgetSelectedLine));
    }

    @Test
    public void reactingWritesTheReactionPatchesTheCacheAndOpensTheSelectedPhoto() {
        Prefs.setWidgetReactors(app, "u1,heart,Ann|" + me + ",,Me");
        Prefs.setWidgetMemberPhotoIds(app, "u1,photoU1");
        // Maps u1 to photoU1 and selects u1, so the reaction targets that photo.
        Prefs.setWidgetSelectedUid(app, "u1");
        refresh();
        view(R.id.btnReactPray).performClick();
        TestSupport.idle();

        DocumentSnapshot reaction = doc("reactions/photoU1_" + me);
        assertEquals("pray", reaction.getString("reactionType"));
        assertEquals("photoU1", reaction.getString("photoId"));
        assertEquals(me, reaction.getString("userId"));
        // Reacting writes reactions/<photoId>_<uid> and replaces u1's cached types with just the
        // new one; the first line then starts with that reaction's symbol.
        assertEquals("u1,pray,Ann|" + me + ",,Me", Prefs.getWidgetReactors(app));
        assertTrue(text(R.id.tvReactLine1).startsWith("\ud83d\ude4f"));

        // The moment line and the title open the selected member's photo.
        view(R.id.widgetMoment).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        // The started intent targets the photo viewer, with the selected member's photo id as the
        // photoId extra.
        assertEquals(PhotoViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("photoU1", open.getStringExtra("photoId"));

        // Redesigned: no mapping, so today's slot id; the types list gets the new one first.
        Prefs.setWidgetLayoutStyle(app, "redesigned");
        Prefs.setWidgetMemberOrder(app, "u2,Bob");
        Prefs.setWidgetReactors(app, "u2,heart+laugh,Bob");
        Prefs.setWidgetSelectedUid(app, "u2");
        assertTrue(react(FenroRexWidgetProvider.ACTION_REACT_LAUGH));
        assertEquals("laugh", doc("reactions/fam1_" + TODAY + "_u2_" + me).getString("reactionType"));
        // The document id is fam1_<date>_<member>_<uid>, and the cached types put the new one
        // first without repeating it, so heart+laugh becomes laugh+heart.
        assertEquals("u2,laugh+heart,Bob", Prefs.getWidgetReactors(app));
        assertEquals("Bob", text(R.id.widgetSelectedLine));

        // Signed out, nothing is written.
        FirebaseAuth.getInstance().signOut();
        Prefs.setWidgetSelectedUid(app, "u9");
        assertTrue(react(FenroRexWidgetProvider.ACTION_REACT_HEART));
        // u9 has no cached entry; signed out, the broadcast still finishes but no document is
        // written and the cache is unchanged.
        assertFalse(doc("reactions/fam1_" + TODAY + "_u9_" + me).exists());
        assertEquals("u2,laugh+heart,Bob", Prefs.getWidgetReactors(app));
    }

    /** Sends the reaction as an ordered broadcast; true once the provider has finished it. */
    private boolean react(String action) {
        // A one-element array lets the anonymous result receiver report back.
        boolean[] finished = {false};
        // The result receiver of an ordered broadcast runs last, so its flag shows the provider
        // let the broadcast finish.
        app.sendOrderedBroadcast(new Intent(app, FenroRexWidgetProvider.class).setAction(action), null,
                new BroadcastReceiver() {
                    @Override public void onReceive(Context c, Intent i) { finished[0] = true; }
                }, null, 0, null, null);
        TestSupport.idle();
        return finished[0];
    }

    /** Straight to the provider, without idling: the app's start-up work may queue refreshes of its own. */
    private void refresh() {
        // Callers read the views right after this call, with no idle in between.
        new FenroRexWidgetProvider().onReceive(app,
                new Intent(app, FenroRexWidgetProvider.class).setAction(FenroRexWidgetProvider.ACTION_REFRESH));
    }

    private View view(int id) {
        return launcher.getViewFor(widgetId).findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    static void setOnline(Application app, boolean online) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        // Online means the active network's capabilities include INTERNET; offline sets
        // capabilities without it rather than removing the network.
        if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** A member's cached photo of today, as the repository stores it. */
    static File memberPhoto(Application app, String uid) throws Exception {
        File dir = new File(app.getFilesDir(), "widget_cache");
        dir.mkdirs();
        // Only the path matters here: PNG bytes are written under the member_<uid>.jpg name in
        // widget_cache.
        return png(new File(dir, "member_" + uid + ".jpg"));
    }

    static File png(File f) throws Exception {
        // A 40x30 bitmap filled with one opaque colour and saved as PNG, for which the quality of
        // 100 has no effect; try-with-resources closes the stream before the file is returned.
        Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }
}
