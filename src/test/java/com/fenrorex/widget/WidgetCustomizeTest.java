/*
 * Robolectric tests drive the widget customisation screen against Firestore, Storage and a widget
 * bound on Robolectric's AppWidgetManager shadow. They check who may open the screen, what each
 * control writes to the config document and to Prefs, and what the placed widget shows afterwards.
 * setUp signs in a user and stores family fam1 with that user as admin plus a second member,
 * reports the network online and binds widget 9, so by default an admin opens the screen. open()
 * builds and idles the activity; the other helpers read widget text or answer the nickname dialog.
 */
package com.fenrorex.widget;

import static com.fenrorex.TestSupport.doc;
import static com.fenrorex.TestSupport.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fenrorex.R;
import com.fenrorex.TestSupport;
import com.fenrorex.storage.Prefs;
import com.fenrorex.ui.WidgetCustomizeActivity;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/** WidgetCustomizeActivity on the stand-ins: access, layout style, presets, moment line, wallpaper, nicknames, policy. */
@RunWith(RobolectricTestRunner.class)
public class WidgetCustomizeTest {
    /**
     * Path of the family's widget config document, which the screen reads and writes; tests seed
     * it with put and check it with doc.
     */
    private static final String CONFIG = "families/fam1/widgetTheme/config";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Uid returned by signing in during setUp, used as the admin and as a member id.
     */
    private String me;
    /**
     * Robolectric's AppWidgetManager shadow; getViewFor returns the views last applied to a bound
     * widget id.
     */
    private ShadowAppWidgetManager launcher;
    private final int widgetId = 9;

    @Before
    public void setUp() {
        TestSupport.startFirebase();
        me = TestSupport.signInPhone("+1 555 010 0002");
        Prefs.setFamilyId(app, "fam1");
        // Reuses the provider test's helper to report an internet-capable active network.
        WidgetProviderTest.setOnline(app, true);
        // The signed-in user is both listed first and named admin, the case that every test except
        // the access test relies on.
        put("families/fam1", "members", Arrays.asList(me, "u2"), "adminUid", me);
        put("users/u2", "name", "Bob Stone");
        // Idles so the seeded writes and start-up work finish before the widget is bound.
        TestSupport.idle();
        launcher = shadowOf(AppWidgetManager.getInstance(app));
        // Binding widget 9 to the app's provider component is what gives getViewFor views to
        // assert on after a refresh.
        launcher.bindAppWidgetId(widgetId, WidgetIds.componentName(app));
    }

    @Test
    public void onlyTheAdminOrAllowedMembersGetTheScreen() {
        // With no family stored, the screen closes itself with the denied toast.
        Prefs.setFamilyId(app, null);
        assertDenied(open());

        Prefs.setFamilyId(app, "fam1");
        // Another member as admin and no customize policy stored also means no access.
        put("families/fam1", "members", Arrays.asList("u2", me), "adminUid", "u2");
        assertDenied(open());

        // The first member counts as admin when adminUid is missing.
        put("families/fam1", "members", Arrays.asList(me, "u2"));
        // The admin sees the policy section.
        assertEquals(View.VISIBLE, open().findViewById(R.id.layoutAdminPolicy).getVisibility());

        put("families/fam1", "members", Arrays.asList("u2", me), "adminUid", "u2");
        // A members policy that lists this user lets a non-admin in, but the policy section stays
        // hidden from them.
        put(CONFIG, "customizePolicy", "members", "customizeMemberIds", Collections.singletonList(me));
        Activity member = open();
        assertFalse(member.isFinishing());
        assertEquals(View.GONE, member.findViewById(R.id.layoutAdminPolicy).getVisibility());
    }

    @Test
    public void layoutStyleButtonsStoreTheStyleAndRefreshTheWidget() {
        Activity a = open();
        // Each style button stores the style and re-renders the bound widget at once; the
        // redesigned layout is recognised by its member row.
        a.findViewById(R.id.btnWidgetStyleRedesigned).performClick();
        TestSupport.idle();
        assertEquals("redesigned", Prefs.getWidgetLayoutStyle(app));
        assertNotNull(launcher.getViewFor(widgetId).findViewById(R.id.widgetMemberRow));

        a.findViewById(R.id.btnWidgetStyleClassic).performClick();
        TestSupport.idle();
        assertEquals("classic", Prefs.getWidgetLayoutStyle(app));
        // The classic layout is recognised by its reactions row.
        assertNotNull(launcher.getViewFor(widgetId).findViewById(R.id.widgetReactionsRow));
    }

    @Test
    public void presetTapSavesTheThemeAndAFailedSaveRestoresThePreviousOne() {
        // A stored id is normalised for display; an unknown one reads as the default.
        put(CONFIG, "preset", "SUNSET", "wallpaperUrl", "");
        // The upper-case stored id still selects the sunset tile and reads as Sunset.
        Activity a = open();
        GridLayout grid = a.findViewById(R.id.gridPresets);
        // The grid holds six preset tiles, each tagged with its lower-case id so tests can find
        // it.
        assertEquals(6, grid.getChildCount());
        assertEquals(app.getString(R.string.widget_customize_current_preset, "Sunset"), text(a, R.id.tvWidgetPresetCurrent));
        // The selected tile has a LayerDrawable background and unselected tiles do not.
        assertTrue(grid.findViewWithTag("sunset").getBackground() instanceof LayerDrawable);
        assertFalse(grid.findViewWithTag("ocean").getBackground() instanceof LayerDrawable);

        grid.findViewWithTag("ocean").performClick();
        TestSupport.idle();
        assertEquals("ocean", Prefs.getWidgetThemePreset(app));
        assertEquals("ocean", doc(CONFIG).getString("preset"));
        // Choosing a preset stores it locally and in the config, and removes wallpaperUrl from the
        // document instead of leaving the empty string.
        assertNull(doc(CONFIG).get("wallpaperUrl"));
        assertEquals(app.getString(R.string.widget_settings_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(grid.findViewWithTag("ocean").getBackground() instanceof LayerDrawable);

        // Signing out makes the next save fail: the local preset stays ocean, the failure toast
        // shows and the ocean tile is marked again.
        FirebaseAuth.getInstance().signOut();
        grid.findViewWithTag("rose").performClick();
        TestSupport.idle();
        assertEquals("ocean", Prefs.getWidgetThemePreset(app));
        assertEquals(app.getString(R.string.widget_preset_save_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(grid.findViewWithTag("ocean").getBackground() instanceof LayerDrawable);

        put(CONFIG, "preset", "neon");
        // The user is signed back in so a fresh screen may open and read the seeded unknown
        // preset.
        TestSupport.signInPhone("+1 555 010 0002");
        assertEquals(app.getString(R.string.widget_customize_current_preset, "Default"), text(open(), R.id.tvWidgetPresetCurrent));
    }

    @Test
    public void momentLineSaveWritesTheLabelAndTheWidgetShowsIt() {
        Activity a = open();
        EditText moment = a.findViewById(R.id.etWidgetMoment);
        // With no label stored, the field starts with the default moment line text.
        assertEquals(app.getString(R.string.widget_moment_line), moment.getText().toString());
        moment.setText("Beach weekend");
        a.findViewById(R.id.btnSaveMoment).performClick();
        TestSupport.idle();
        assertEquals("Beach weekend", doc(CONFIG).getString("momentLabel"));
        // Saving writes momentLabel and refreshes the bound widget's moment text at once.
        assertEquals("Beach weekend", ((TextView) launcher.getViewFor(widgetId).findViewById(R.id.widgetMoment)).getText().toString());

        moment.setText(app.getString(R.string.widget_moment_line));
        a.findViewById(R.id.btnSaveMoment).performClick();
        TestSupport.idle();
        // Saving text equal to the default clears momentLabel from the document and the cached
        // line, rather than storing the default.
        assertNull(doc(CONFIG).get("momentLabel"));
        assertNull(Prefs.getWidgetMomentLine(app));
    }

    @Test
    public void pickedWallpaperIsUploadedDownloadedAndShownOnTheWidget() throws Exception {
        pickWallpaper(open());
        // Asking the same Storage path for its download URL gives the value the screen should have
        // saved in the config.
        Task<Uri> stored = FirebaseStorage.getInstance().getReference().child("widget_backgrounds/fam1/wallpaper.jpg").getDownloadUrl();
        TestSupport.idle();
        assertEquals(stored.getResult().toString(), doc(CONFIG).getString("wallpaperUrl"));
        // The downloaded copy is kept under files/widget_theme, and its absolute path is cached in
        // Prefs.
        assertEquals(new File(app.getFilesDir(), "widget_theme/wallpaper.jpg").getAbsolutePath(), Prefs.getWidgetWallpaperLocalPath(app));
    }

    @Test
    public void pickingAWallpaperKeepsTheNicknamesOnTheWidget() throws Exception {
        put("families/fam1/memberNicknames/u2", "targetUid", "u2", "nickname", "Bobby");
        // Cached reactor entry for u2 with no reaction types and the full cached name.
        Prefs.setWidgetReactors(app, "u2,,Bob Stone");
        pickWallpaper(open());
        // After the wallpaper refresh the nickname cache is the pair u2,Bobby and the first name
        // slot still shows the nickname.
        assertEquals("u2,Bobby", Prefs.getWidgetMemberNicknames(app));
        assertEquals("Bobby", widgetText(R.id.tvName1));
    }

    /** Picks a wallpaper and waits until the widget shows it. */
    private void pickWallpaper(Activity a) throws Exception {
        a.findViewById(R.id.btnPickWallpaper).performClick();
        // The button starts a GET_CONTENT picker for a result; the shadow hands back that pending
        // request.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picked = WidgetProviderTest.png(new File(app.getCacheDir(), "picked.png"));
        // A small PNG written to the cache dir is delivered as the picker's result, as if the user
        // had chosen it.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        TestSupport.idle();
        // The download runs on the repository's io thread, then the widget is refreshed.
        View host = null;
        // Polls up to 500 times, 10 ms apart (about five seconds), idling each round so the
        // refresh posted after the background download can run; it stops as soon as the wallpaper
        // host is visible.
        for (int i = 0; i < 500 && (host == null || host.getVisibility() != View.VISIBLE); i++) {
            Thread.sleep(10);
            TestSupport.idle();
            host = launcher.getViewFor(widgetId).findViewById(R.id.widgetWallpaperHost);
        }
        // If the wait runs out, the timeout shows up as this failed visibility check.
        assertEquals(View.VISIBLE, host.getVisibility());
    }

    @Test
    public void nicknameSwitchIsStoredAndTheWidgetFollowsIt() {
        put("families/fam1/memberNicknames/u2", "targetUid", "u2", "nickname", "Bobby");
        Prefs.setWidgetReactors(app, "u2,,Bob Stone");
        Activity a = open();
        // With nicknames on by default, the first name slot shows the nickname.
        assertEquals("Bobby", widgetText(R.id.tvName1));

        a.findViewById(R.id.switchUseNicknames).performClick();
        TestSupport.idle();
        // Toggling the switch stores false, and the widget falls back to the first word of the
        // cached name.
        assertFalse(Prefs.isWidgetUseNicknames(app));
        assertEquals("Bob", widgetText(R.id.tvName1));
    }

    @Test
    public void adminSavesThePolicyAndEditsANicknameByLongPress() {
        put(CONFIG, "customizePolicy", "all");
        Activity a = open();
        Spinner policy = a.findViewById(R.id.spinnerPolicy);
        View checks = a.findViewById(R.id.llMemberChecks);
        // The policy spinner has three options, and the stored 'all' selects position 1; the
        // member checks stay hidden for it.
        assertEquals(3, policy.getCount());
        assertEquals(1, policy.getSelectedItemPosition());
        assertEquals(View.GONE, checks.getVisibility());

        // Position 2 is the members option, as the value saved below shows, and choosing it
        // reveals the checks.
        policy.setSelection(2);
        TestSupport.idle();
        assertEquals(View.VISIBLE, checks.getVisibility());
        // Each member has a check box tagged with its uid and labelled with the name from
        // users/<uid>.
        CheckBox bob = checks.findViewWithTag("u2");
        assertEquals("Bob Stone", bob.getText().toString());
        bob.setChecked(true);
        a.findViewById(R.id.btnSavePolicy).performClick();
        TestSupport.idle();
        assertEquals("members", doc(CONFIG).getString("customizePolicy"));
        assertEquals(Collections.singletonList("u2"), doc(CONFIG).get("customizeMemberIds"));
        // Saving writes the policy and the checked ids to the config and caches both locally, the
        // allowed ids as a string, here just u2.
        assertEquals("members", Prefs.getWidgetCustomizePolicyCache(app));
        assertEquals("u2", Prefs.getWidgetCustomizeAllowedCache(app));

        // A long press edits the nickname: it is stored under memberNicknames, cached as the pair
        // uid,nickname and shown on the check box.
        editNickname(bob, "Bobby");
        assertEquals("Bobby", doc("families/fam1/memberNicknames/u2").getString("nickname"));
        assertEquals("u2,Bobby", Prefs.getWidgetMemberNicknames(app));
        assertEquals("Bobby", bob.getText().toString());
    }

    @Test
    public void aLongNicknameIsStoredAndLabelledCutToTwentyCharacters() {
        // A members policy makes the check list visible without touching the spinner.
        put(CONFIG, "customizePolicy", "members");
        CheckBox bob = open().findViewById(R.id.llMemberChecks).findViewWithTag("u2");
        editNickname(bob, "Abuelita Luz Maravilla");
        // The 22-character input is cut to its first 20 characters, ending at 'Maravil', both in
        // storage and on the label.
        assertEquals("Abuelita Luz Maravil", doc("families/fam1/memberNicknames/u2").getString("nickname"));
        assertEquals("Abuelita Luz Maravil", bob.getText().toString());
    }

    /** Long-presses a member's check box and saves the nickname typed in the dialog. */
    private static void editNickname(CheckBox member, String nickname) {
        member.performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's custom view holds a TextInputLayout as its first child; pressing the
        // positive button saves the typed text.
        ViewGroup custom = dialog.findViewById(androidx.appcompat.R.id.custom);
        ((TextInputLayout) custom.getChildAt(0)).getEditText().setText(nickname);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    private Activity open() {
        // setup() runs the activity up to resumed; idling lets its reads and access check finish
        // before the caller inspects it.
        Activity a = Robolectric.buildActivity(WidgetCustomizeActivity.class).setup().get();
        TestSupport.idle();
        return a;
    }

    private void assertDenied(Activity a) {
        // A refused screen finishes itself, and the latest toast is the denied message.
        assertTrue(a.isFinishing());
        assertEquals(app.getString(R.string.widget_customize_denied), ShadowToast.getTextOfLatestToast());
    }

    private String widgetText(int id) {
        return ((TextView) launcher.getViewFor(widgetId).findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
