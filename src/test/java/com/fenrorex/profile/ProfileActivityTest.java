/*
 * Drives the profile screen under Robolectric against the Firebase that the shared test support
 * starts, with a phone user signed in before each test, then checks stored documents, storage
 * objects, views and started screens. Helpers type into fields and tap views, and then call idle()
 * so queued Firebase and main-looper work finishes before anything is asserted. The tests cover
 * showing and saving name and phone, the input rules, avatar upload through the content picker,
 * today's reactions list, logout and account deletion. Every document and storage path is built
 * from the uid saved in the @Before method.
 */
package com.fenrorex.profile;

import static com.fenrorex.TestSupport.doc;
import static com.fenrorex.TestSupport.idle;
import static com.fenrorex.TestSupport.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrorex.R;
import com.fenrorex.TestSupport;
import com.fenrorex.storage.Prefs;
import com.fenrorex.ui.LoginActivity;
import com.fenrorex.ui.ProfileActivity;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    private Context ctx;
    private String uid;

    @Before
    public void signIn() {
        ctx = RuntimeEnvironment.getApplication();
        TestSupport.startFirebase();
        // startFirebase must run before signing in, and the returned uid keys the user's document,
        // storage paths and photo ids in every test.
        uid = TestSupport.signInPhone("+1 555 010 0100");
    }

    /** Stores a file as a storage object and returns its download URL. */
    static String upload(String path) throws Exception {
        File f = File.createTempFile("obj", ".jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // The content is only an 8 by 8 bitmap, which is enough for an object to exist at the
            // path and have a download URL.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The upload task is not awaited here, so idle() lets it finish before stored() asks for
        // the URL.
        FirebaseStorage.getInstance().getReference().child(path).putFile(Uri.fromFile(f));
        idle();
        return stored(path);
    }

    /** The download URL of a storage object, or null when there is none. */
    static String stored(String path) {
        // The URL lookup fails when no object exists at the path, and that failed task maps to
        // null, which the deletion checks rely on.
        Task<Uri> t = FirebaseStorage.getInstance().getReference().child(path).getDownloadUrl();
        idle();
        return t.isSuccessful() ? t.getResult().toString() : null;
    }

    static String today() {
        // Gives dates such as "2024-05-01", the same form as the date part of photo ids like
        // "fam1_2024-05-01_" plus a uid.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    private static ProfileActivity launch() {
        // setup() creates, starts and resumes the screen, and idle() lets its Firestore load land
        // before the caller asserts.
        ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        idle();
        return a;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String s) {
        ((TextInputEditText) a.findViewById(id)).setText(s);
    }

    private static String error(Activity a, int id) {
        CharSequence e = ((TextInputLayout) a.findViewById(id)).getError();
        // Returns null, not an empty string, when the layout shows no error, so a cleared error
        // can be asserted.
        return e == null ? null : e.toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // The idle after the tap lets any save, upload or screen change that the tap started
        // complete.
        idle();
    }

    @Test
    public void showsEditsAndSavesProfile() {
        // This seeded document is what the screen reads on launch to fill the header name and
        // phone.
        put("users/" + uid, "name", "Jane Doe", "phone", "15550100");
        ProfileActivity a = launch();
        assertEquals("Jane Doe", text(a, R.id.tvHeroName));
        assertEquals("15550100", text(a, R.id.tvPhoneDisplay));

        click(a, R.id.tvEditProfilePhoto);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutProfileEdit).getVisibility());
        type(a, R.id.etName, "Janet Doe");
        // Only the digits are kept on save, so "+1 (555) 010-9999" is stored as "15550109999",
        // with no plus sign.
        type(a, R.id.etPhone, "+1 (555) 010-9999");
        click(a, R.id.btnSave);

        DocumentSnapshot d = doc("users/" + uid);
        assertEquals("Janet Doe", d.getString("name"));
        assertEquals("15550109999", d.getString("phone"));
        // updatedAt is read as a number here, and it must be positive.
        assertTrue(d.getLong("updatedAt") > 0);
        assertEquals("Saved.", text(a, R.id.tvStatus));
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutProfileRead).getVisibility());
        assertEquals("Janet Doe", text(a, R.id.tvNameDisplay));
    }

    @Test
    public void nameAndPhoneRulesPlaceholdersAndCancel() {
        ProfileActivity a = launch();
        // With no user document yet, both the header name and the phone show placeholder strings.
        assertEquals(ctx.getString(R.string.profile_name_placeholder), text(a, R.id.tvHeroName));
        assertEquals(ctx.getString(R.string.profile_phone_placeholder), text(a, R.id.tvPhoneDisplay));

        click(a, R.id.tvEditProfilePhoto);
        // Once trimmed, " J " leaves a single character and is refused, while "Jo" two lines down
        // is accepted.
        type(a, R.id.etName, " J ");
        click(a, R.id.btnSave);
        assertEquals("Enter your name", error(a, R.id.tilName));
        type(a, R.id.etName, "Jo");
        // "123-4567" has 7 digits and the other value 16, so both fall outside the accepted count;
        // each input is passed as the assertion message so a failure names it.
        for (String bad : new String[] {"123-4567", "1234567890123456"}) {
            type(a, R.id.etPhone, bad);
            click(a, R.id.btnSave);
            assertEquals(bad, "Enter a valid number", error(a, R.id.tilPhone));
        }
        // No document is written while validation fails; "12345678" has 8 digits and is the first
        // phone that gets saved.
        assertFalse(doc("users/" + uid).exists());
        type(a, R.id.etPhone, "12345678");
        click(a, R.id.btnSave);
        assertEquals("12345678", doc("users/" + uid).getString("phone"));

        // Cancel drops the typed name and shows the stored one again.
        click(a, R.id.tvEditProfilePhoto);
        type(a, R.id.etName, "Zed");
        click(a, R.id.tvCancelEdit);
        // The stored name "Jo" is put back into the field, not the typed "Zed".
        assertEquals("Jo", text(a, R.id.etName));
        assertEquals(View.GONE, a.findViewById(R.id.layoutProfileEdit).getVisibility());

        // A cleared phone is stored as null, replacing the old number.
        click(a, R.id.tvEditProfilePhoto);
        type(a, R.id.etPhone, "");
        click(a, R.id.btnSave);
        assertNull(doc("users/" + uid).getString("phone"));
        assertEquals(ctx.getString(R.string.profile_phone_placeholder), text(a, R.id.tvPhoneDisplay));
    }

    private void pickAndSave(ProfileActivity a, Uri picked) {
        click(a, R.id.tvEditProfilePhoto);
        // The first tap only opens the edit layout. The picker result is then fed back as
        // RESULT_OK carrying the picked Uri, and a two-character name is typed so the save passes
        // the name rule.
        click(a, R.id.tvEditProfilePhoto); // the second tap opens the picker
        ShadowActivity sa = shadowOf(a);
        Intent pick = sa.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        sa.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        type(a, R.id.etName, "Jane");
        click(a, R.id.btnSave);
    }

    /** A picked image of one colour. */
    private static Uri picked(int color) throws Exception {
        // A 40 by 30 PNG filled with one colour, so calls with different colours give files with
        // different content.
        File img = File.createTempFile("pick", ".png");
        Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(img)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(img);
    }

    @Test
    public void savesPickedAvatar() throws Exception {
        ProfileActivity a = launch();
        pickAndSave(a, picked(Color.BLUE));
        // The avatar is stored at profile_photos/<uid>.jpg, and the document's photoUrl must equal
        // that object's current download URL.
        String url = stored("profile_photos/" + uid + ".jpg");
        assertTrue(url != null);
        assertEquals(url, doc("users/" + uid).getString("photoUrl"));
    }

    @Test
    public void aSecondAvatarGetsADownloadUrlOfItsOwn() throws Exception {
        pickAndSave(launch(), picked(Color.BLUE));
        String first = doc("users/" + uid).getString("photoUrl");
        // The second save writes to the same storage path, yet the stored URL must change and
        // match the object's latest URL.
        pickAndSave(launch(), picked(Color.RED));
        String second = doc("users/" + uid).getString("photoUrl");
        // A URL of its own, or Glide's caches keep showing the first avatar.
        assertNotEquals(first, second);
        assertEquals(stored("profile_photos/" + uid + ".jpg"), second);
    }

    @Test
    public void failedAvatarUploadStillSavesText() {
        ProfileActivity a = launch();
        // The Uri names a file in the cache directory that is never created, so the image cannot
        // be read. The name is still saved, photoUrl stays absent and the status still reads
        // "Saved.".
        pickAndSave(a, Uri.fromFile(new File(ctx.getCacheDir(), "gone.png")));
        assertEquals("Jane", doc("users/" + uid).getString("name"));
        assertNull(doc("users/" + uid).getString("photoUrl"));
        assertEquals("Saved.", text(a, R.id.tvStatus));
    }

    private static String row(RecyclerView rv, int i, int id) {
        // The unchecked cast lets bindViewHolder take the holder. A fresh holder of view type 0 is
        // bound to position i directly, so rows are read without depending on which children the
        // list has laid out.
        RecyclerView.Adapter<RecyclerView.ViewHolder> ad = (RecyclerView.Adapter<RecyclerView.ViewHolder>) rv.getAdapter();
        RecyclerView.ViewHolder h = ad.createViewHolder(rv, 0);
        ad.bindViewHolder(h, i);
        return ((TextView) h.itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTodaysReactionsNewestFirst() {
        Prefs.setFamilyId(ctx, "fam1");
        // Only reactions whose photoId is the family id, today's date and the current uid count,
        // so r3, dated 2020-01-01, is left out and the list has two rows.
        String photo = "fam1_" + today() + "_" + uid;
        put("users/" + uid, "name", "Jane Doe");
        put("users/bob", "name", "Bob Smith");
        put("reactions/r1", "photoId", photo, "userId", uid, "reactionType", "laugh", "updatedAt", 100L);
        // updatedAt is a number or a Timestamp (200 ms here).
        put("reactions/r2", "photoId", photo, "userId", "bob", "reactionType", "pray", "updatedAt", new Timestamp(0, 200_000_000));
        put("reactions/r3", "photoId", "fam1_2020-01-01_" + uid, "userId", "bob", "reactionType", "heart");
        ProfileActivity a = launch();

        RecyclerView rv = a.findViewById(R.id.rvProfileReactions);
        assertEquals(View.VISIBLE, rv.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.tvReactionsEmpty).getVisibility());
        // The list is newest first: r2's Timestamp of 200 ms comes after r1's 100. The other
        // member shows by the first word of the stored name, and the current user shows as "You".
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals(Arrays.asList("🙏", "Bob", ctx.getString(R.string.profile_reaction_pray)),
                Arrays.asList(row(rv, 0, R.id.tvEmoji), row(rv, 0, R.id.tvReactorName), row(rv, 0, R.id.tvReactionLabel)));
        assertEquals(Arrays.asList("😂", "You", ctx.getString(R.string.profile_reaction_laugh)),
                Arrays.asList(row(rv, 1, R.id.tvEmoji), row(rv, 1, R.id.tvReactorName), row(rv, 1, R.id.tvReactionLabel)));
    }

    @Test
    public void reactionsCardHiddenWithoutFamilyAndEmptyWithoutReactions() {
        // With no family id in Prefs the whole reactions card is hidden. With one but no
        // reactions, the card shows the empty text and hides the list.
        assertEquals(View.GONE, launch().findViewById(R.id.cardReactions).getVisibility());
        Prefs.setFamilyId(ctx, "fam1");
        ProfileActivity a = launch();
        assertEquals(View.VISIBLE, a.findViewById(R.id.cardReactions).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvReactionsEmpty).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.rvProfileReactions).getVisibility());
    }

    private static void assertOpensLoginClearingTask(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Masking with both flags ignores any other flags on the intent, but requires both
        // NEW_TASK and CLEAR_TASK, so the login screen starts a fresh task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                next.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertTrue(a.isFinishing());
    }

    private void assertSessionPrefsCleared() {
        // All five session values written by fillSessionPrefs must be gone.
        assertNull(Prefs.getFamilyId(ctx));
        assertNull(Prefs.getLastPhotoId(ctx));
        assertNull(Prefs.getLastPhotoUrl(ctx));
        assertNull(Prefs.getWidgetReactors(ctx));
        assertNull(Prefs.getWidgetSelectedUid(ctx));
    }

    private void fillSessionPrefs() {
        Prefs.setFamilyId(ctx, "fam1");
        Prefs.setLastPhotoId(ctx, "p1");
        Prefs.setLastPhotoUrl(ctx, "file:///p1.jpg");
        Prefs.setWidgetReactors(ctx, "bob:heart");
        Prefs.setWidgetSelectedUid(ctx, "bob");
    }

    @Test
    public void logoutSignsOutAndClearsState() {
        fillSessionPrefs();
        ProfileActivity a = launch();
        click(a, R.id.btnLogout);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertSessionPrefsCleared();
        assertOpensLoginClearingTask(a);
    }

    @Test
    public void deleteAccountRemovesDataLeavesFamilyAndDeletesUser() throws Exception {
        fillSessionPrefs();
        // The seed holds a family of two, one photo of each member with only the user's photo
        // backed by a storage object, reactions that touch the user's photo or come from the user,
        // one reaction between the other member's own photo and that member, and a profile photo.
        put("users/" + uid, "name", "Jane", "familyId", "fam1");
        put("families/fam1", "members", Arrays.asList("bob", uid));
        String mine = "fam1_2024-05-01_" + uid;
        String url = upload("family_photos/fam1/2024-05-01/" + uid + ".jpg");
        put("photos/" + mine, "familyId", "fam1", "uploadedBy", uid, "imageUrl", url);
        put("photos/bobs", "familyId", "fam1", "uploadedBy", "bob");
        put("reactions/" + mine + "_bob", "photoId", mine, "userId", "bob");
        put("reactions/bobs_" + uid, "photoId", "bobs", "userId", uid);
        put("reactions/bobs_bob", "photoId", "bobs", "userId", "bob");
        upload("profile_photos/" + uid + ".jpg");

        ProfileActivity a = launch();
        click(a, R.id.rowDeleteAccount);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(doc("users/" + uid).exists());
        assertFalse(doc("photos/" + mine).exists());
        assertFalse(doc("reactions/" + mine + "_bob").exists());
        assertFalse(doc("reactions/bobs_" + uid).exists());
        // Only the other member's reaction on their own photo and that member's photo survive.
        assertTrue(doc("reactions/bobs_bob").exists());
        assertTrue(doc("photos/bobs").exists());
        // The user is removed from the family's members list, and the other member stays.
        assertEquals(Arrays.asList("bob"), doc("families/fam1").get("members"));
        assertNull(stored("family_photos/fam1/2024-05-01/" + uid + ".jpg"));
        assertNull(stored("profile_photos/" + uid + ".jpg"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertSessionPrefsCleared();
        assertOpensLoginClearingTask(a);
    }
}
