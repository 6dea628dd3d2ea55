/*
 * Shows one photo full screen and lets the signed-in user react to it with heart, laugh or pray.
 * The photo's Firestore document is read by the id from the intent, and its image URL is loaded
 * with Glide. A missing id, a failed lookup or a document without a URL falls back to the last
 * photo URL stored in Prefs.
 */
package com.fenrorex.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.fenrorex.R;
import com.fenrorex.storage.Prefs;

import java.util.HashMap;
import java.util.Map;

public class PhotoViewActivity extends BaseConnectivityActivity {

    /**
     * Intent extra holding the Firestore document id of the photo; an absent or empty value
     * switches the screen to cached-image mode with reactions off.
     */
    public static final String EXTRA_PHOTO_ID = "photoId";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view);

        ImageView iv = findViewById(R.id.ivPhoto);
        ImageButton btnBack = findViewById(R.id.btnBack);
        MaterialButton btnHeart = findViewById(R.id.btnHeart);
        MaterialButton btnLaugh = findViewById(R.id.btnLaugh);
        MaterialButton btnPray = findViewById(R.id.btnPray);

        btnBack.setOnClickListener(v -> finish());

        String photoId = getIntent().getStringExtra(EXTRA_PHOTO_ID);
        // Without an id there is nothing to read or to key a reaction on, so only the cached image
        // is shown and the reaction buttons are disabled; their click listeners are never
        // attached.
        if (TextUtils.isEmpty(photoId)) {
            String cached = Prefs.getLastPhotoUrl(this);
            if (cached != null) Glide.with(this).load(cached).into(iv);
            btnHeart.setEnabled(false);
            btnLaugh.setEnabled(false);
            btnPray.setEnabled(false);
            return;
        }

        FirebaseFirestore.getInstance().collection("photos").document(photoId).get()
                .addOnSuccessListener(doc -> {
                    // A screen left before the lookup ended loads nothing: Glide refuses a
                    // destroyed activity.
                    if (isDestroyed()) return;
                    String url = imageUrlFromPhotoDoc(doc);
                    // A missing document or one with no usable URL field falls back to the cached
                    // URL; when that is null too, the image view is left unchanged.
                    if (url == null) url = Prefs.getLastPhotoUrl(this);
                    if (url != null) Glide.with(this).load(url).into(iv);
                })
                .addOnFailureListener(e -> {
                    if (isDestroyed()) return;
                    String cached = Prefs.getLastPhotoUrl(this);
                    if (cached != null) Glide.with(this).load(cached).into(iv);
                });

        btnHeart.setOnClickListener(v -> react(photoId, "heart"));
        btnLaugh.setOnClickListener(v -> react(photoId, "laugh"));
        btnPray.setOnClickListener(v -> react(photoId, "pray"));
    }

    /**
     * Returns the first non-blank value among five URL field names, checked in the listed order,
     * trimmed; null for an absent document or when every field is null or blank. Example: imageUrl
     * "  " and url " a.jpg " gives "a.jpg".
     */
    private static String imageUrlFromPhotoDoc(DocumentSnapshot doc) {
        if (doc == null || !doc.exists()) {
            return null;
        }
        String url = firstNonEmpty(
                doc.getString("imageUrl"),
                doc.getString("imageURL"),
                doc.getString("downloadUrl"),
                doc.getString("downloadURL"),
                doc.getString("url")
        );
        return url == null ? null : url.trim();
    }

    /**
     * Skips nulls and values that are empty after trimming, and returns the first remaining one
     * already trimmed; null when none qualifies.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) return null;
        for (String v : values) {
            if (v == null) continue;
            if (!v.trim().isEmpty()) return v.trim();
        }
        return null;
    }

    /**
     * Does nothing when no user is signed in. The id photoId_uid makes a later reaction by the
     * same user on the same photo replace the earlier document, including its type and its
     * updatedAt in epoch milliseconds.
     */
    private void react(String photoId, String reactionType) {
        String uid = FirebaseAuth.getInstance().getUid();
        if (uid == null) return;

        String docId = photoId + "_" + uid;
        Map<String, Object> r = new HashMap<>();
        r.put("photoId", photoId);
        r.put("userId", uid);
        r.put("reactionType", reactionType);
        r.put("updatedAt", System.currentTimeMillis());

        FirebaseFirestore.getInstance().collection("reactions").document(docId)
                .set(r)
                .addOnSuccessListener(v -> Snackbar.make(findViewById(android.R.id.content), "Reacted", Snackbar.LENGTH_SHORT).show())
                .addOnFailureListener(e -> Snackbar.make(findViewById(android.R.id.content), "Failed: " + e.getMessage(), Snackbar.LENGTH_LONG).show());
    }
}
