package com.fenrorex.photo;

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
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewTest {

    @Test
    public void photoIsShownAndReactionsReplaceEachOther() throws Exception {
        String uid = signedInFamilyMember("+1 555-0131", "fam1");
        // The first non-blank of the URL fields wins: imageUrl is blank, imageURL is the photo and
        // url (which comes later) points nowhere.
        Map<String, Object> doc = new HashMap<>();
        doc.put("imageUrl", "  ");
        doc.put("imageURL", Uri.fromFile(jpeg("p.jpg", 30, 20, Color.CYAN)).toString());
        doc.put("url", "file:///missing.jpg");
        set(FirebaseFirestore.getInstance().collection("photos").document("p1"), doc);

        PhotoViewActivity a = Robolectric.buildActivity(PhotoViewActivity.class,
                new Intent().putExtra(PhotoViewActivity.EXTRA_PHOTO_ID, "p1")).setup().get();
        ImageView iv = a.findViewById(R.id.ivPhoto);
        waitFor(() -> iv.getDrawable() != null);

        a.findViewById(R.id.btnHeart).performClick();
        waitForSnackbar(a, "Reacted");
        DocumentSnapshot r = UploadTest.get("reactions", "p1_" + uid);
        assertEquals("p1", r.getString("photoId"));
        assertEquals(uid, r.getString("userId"));
        assertEquals("heart", r.getString("reactionType"));
        long first = r.getLong("updatedAt");
        a.findViewById(R.id.btnPray).performClick();
        waitForSnackbar(a, "Reacted");
        assertEquals("pray", UploadTest.get("reactions", "p1_" + uid).getString("reactionType"));
        assertTrue(UploadTest.get("reactions", "p1_" + uid).getLong("updatedAt") >= first);
        a.findViewById(R.id.btnLaugh).performClick();
        waitForSnackbar(a, "Reacted");
        assertEquals("laugh", UploadTest.get("reactions", "p1_" + uid).getString("reactionType"));
    }

    @Test
    public void withoutPhotoIdTheCachedPhotoShowsAndReactionsAreOff() throws Exception {
        fresh();
        TestSupport.signInPhone("+1 555-0132");
        Prefs.setLastPhotoUrl(app(), Uri.fromFile(jpeg("c.jpg", 30, 20, Color.GRAY)).toString());
        PhotoViewActivity a = Robolectric.buildActivity(PhotoViewActivity.class).setup().get();
        waitFor(() -> ((ImageView) a.findViewById(R.id.ivPhoto)).getDrawable() != null);
        assertFalse(a.findViewById(R.id.btnHeart).isEnabled());
        assertFalse(a.findViewById(R.id.btnLaugh).isEnabled());
        assertFalse(a.findViewById(R.id.btnPray).isEnabled());
        a.findViewById(R.id.btnBack).performClick();
        assertTrue(a.isFinishing());
    }
}
