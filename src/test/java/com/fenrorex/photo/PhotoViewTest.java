/*
 * Tests of the photo screen. Given a photo id, it reads the photo document, shows the image from
 * its first non-blank URL field, and writes a reaction document keyed by photo and user that each
 * button press overwrites. The screen must survive being destroyed before the lookup answers.
 * Without an id, it shows the URL cached in Prefs and disables the reaction buttons.
 */
package com.fenrorex.photo;

import static com.fenrorex.TestSupport.doc;
import static com.fenrorex.TestSupport.put;
import static com.fenrorex.photo.PhotoFixtures.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ImageView;

import com.fenrorex.R;
import com.fenrorex.TestSupport;
import com.fenrorex.storage.Prefs;
import com.fenrorex.ui.PhotoViewActivity;
import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewTest {

    @After
    public void close() {
        // Destroys the screens opened through open(); the screen built directly in the second test
        // is not among them.
        closeAll();
    }

    @Test
    public void photoIsShownAndReactionsReplaceEachOther() throws Exception {
        String uid = signedInFamilyMember("+1 555-0131", "fam1");
        // The first non-blank URL field wins: imageUrl is blank, imageURL is the photo, url points nowhere.
        put("photos/p1", "imageUrl", "  ", "imageURL", Uri.fromFile(jpeg("p.jpg", 30, 20, Color.CYAN)).toString(),
                "url", "file:///missing.jpg");
        PhotoViewActivity a = open(PhotoViewActivity.class, new Intent().putExtra(PhotoViewActivity.EXTRA_PHOTO_ID, "p1"));
        // The drawable becomes non-null only once Glide has loaded the chosen URL.
        waitFor(() -> ((ImageView) a.findViewById(R.id.ivPhoto)).getDrawable() != null);

        int[] buttons = {R.id.btnHeart, R.id.btnPray, R.id.btnLaugh};
        String[] types = {"heart", "pray", "laugh"};
        // The document id p1_uid is the same for every press, so each press must replace
        // reactionType rather than add a document.
        for (int i = 0; i < 3; i++) {
            a.findViewById(buttons[i]).performClick();
            // Waits for the confirmation before reading the document.
            waitForSnackbar(a, "Reacted");
            DocumentSnapshot r = doc("reactions/p1_" + uid);
            assertEquals("p1 " + uid + " " + types[i], r.getString("photoId") + " " + r.getString("userId") + " " + r.getString("reactionType"));
            assertTrue(r.getLong("updatedAt") > 0);
        }
    }

    @Test
    public void leavingBeforeThePhotoIsFoundLoadsNothing() throws Exception {
        signedInFamilyMember("+1 555-0133", "fam1");
        put("photos/p1", "imageUrl", Uri.fromFile(jpeg("p.jpg", 30, 20, Color.CYAN)).toString());
        // The screen is gone before the lookup answers.
        Robolectric.buildActivity(PhotoViewActivity.class, new Intent().putExtra(PhotoViewActivity.EXTRA_PHOTO_ID, "p1"))
                .create().destroy();
        // Idling delivers the pending lookup to the destroyed screen; the test passes only if
        // nothing throws.
        TestSupport.idle();
    }

    @Test
    public void withoutPhotoIdTheCachedPhotoShowsAndReactionsAreOff() throws Exception {
        fresh();
        TestSupport.signInPhone("+1 555-0132");
        // Only the cached URL is set; the user has no family and the intent carries no photo id.
        Prefs.setLastPhotoUrl(app(), Uri.fromFile(jpeg("c.jpg", 30, 20, Color.GRAY)).toString());
        PhotoViewActivity a = open(PhotoViewActivity.class);
        waitFor(() -> ((ImageView) a.findViewById(R.id.ivPhoto)).getDrawable() != null);
        for (int id : new int[]{R.id.btnHeart, R.id.btnLaugh, R.id.btnPray}) assertFalse(a.findViewById(id).isEnabled());
        // The back button has to finish the screen.
        a.findViewById(R.id.btnBack).performClick();
        assertTrue(a.isFinishing());
    }
}
