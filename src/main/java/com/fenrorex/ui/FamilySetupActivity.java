/*
 * Lets the user create a family or join one by invite code, and once a family exists shows its
 * code, a share action and up to five member avatars. The ViewModel's familyId LiveData drives the
 * whole layout: a non-blank id shows the existing-family card and invite button and starts a
 * Firestore snapshot listener on families/{id}, while a blank or null id stops that listener and
 * resets every slot. Each snapshot reads the members array and starts a one-shot users/{uid} read
 * per slot to draw an initials avatar. The listener is attached from onStart or the observer and
 * removed in onStop, with familyListener and listeningFamilyId together preventing duplicate
 * registrations.
 */
package com.fenrorex.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.fenrorex.R;
import com.fenrorex.storage.Prefs;
import com.fenrorex.util.AvatarBitmapUtil;
import com.fenrorex.vm.FamilyViewModel;

import java.util.List;

public class FamilySetupActivity extends BaseConnectivityActivity {
    /**
     * Registration of the live families/{id} listener, or null when none is attached; always
     * changed together with listeningFamilyId.
     */
    private ListenerRegistration familyListener;
    /**
     * Id the current listener watches, so startFamilyListener can skip re-attaching when called
     * again with the same id.
     */
    private String listeningFamilyId;
    private FamilyViewModel vm;
    /**
     * Five fixed avatar slots indexed in step with memberPlaceholders; family members past the
     * fifth are never shown.
     */
    private ImageView[] memberIvs;
    private View[] memberPlaceholders;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_setup);

        MaterialButton btnCreate = findViewById(R.id.btnCreateFamily);
        MaterialButton btnJoin = findViewById(R.id.btnJoinFamily);
        TextView tvFamilyCode = findViewById(R.id.tvFamilyCode);
        TextInputEditText etJoinCode = findViewById(R.id.etJoinCode);
        TextView tvStatus = findViewById(R.id.tvStatus);
        View cardExistingFamily = findViewById(R.id.cardExistingFamily);
        TextView tvInviteCodeHero = findViewById(R.id.tvInviteCodeHero);
        TextView tvSetupMainTitle = findViewById(R.id.tvSetupMainTitle);
        TextView tvSetupSubtitle = findViewById(R.id.tvSetupSubtitle);
        MaterialButton btnContinueHome = findViewById(R.id.btnContinueHome);
        View membersArea = findViewById(R.id.membersArea);
        MaterialButton btnInviteFlow = findViewById(R.id.btnInviteFlow);
        memberIvs = new ImageView[]{
                findViewById(R.id.ivMember1),
                findViewById(R.id.ivMember2),
                findViewById(R.id.ivMember3),
                findViewById(R.id.ivMember4),
                findViewById(R.id.ivMember5)
        };
        memberPlaceholders = new View[]{
                findViewById(R.id.ph1),
                findViewById(R.id.ph2),
                findViewById(R.id.ph3),
                findViewById(R.id.ph4),
                findViewById(R.id.ph5)
        };

        vm = new ViewModelProvider(this).get(FamilyViewModel.class);
        vm.syncFamilyIdFromFirestore();
        vm.familyId().observe(this, fid -> {
            // A whitespace-only id such as "  " counts as no family, the same rule
            // startFamilyListener applies.
            boolean hasFamily = fid != null && !fid.trim().isEmpty();
            if (cardExistingFamily != null) cardExistingFamily.setVisibility(hasFamily ? View.VISIBLE : View.GONE);
            if (tvSetupMainTitle != null) tvSetupMainTitle.setVisibility(hasFamily ? View.GONE : View.VISIBLE);
            if (tvSetupSubtitle != null) tvSetupSubtitle.setVisibility(hasFamily ? View.GONE : View.VISIBLE);
            if (membersArea != null) {
                // The members area is shown in both states; with no family its slots show only
                // placeholders.
                membersArea.setVisibility(View.VISIBLE);
            }
            if (tvInviteCodeHero != null) tvInviteCodeHero.setText(hasFamily && fid != null ? fid : "");
            btnCreate.setVisibility(hasFamily ? View.GONE : View.VISIBLE);
            findViewById(R.id.tilJoinCode).setVisibility(hasFamily ? View.GONE : View.VISIBLE);
            btnJoin.setVisibility(hasFamily ? View.GONE : View.VISIBLE);
            btnInviteFlow.setVisibility(hasFamily ? View.VISIBLE : View.GONE);
            tvFamilyCode.setVisibility(View.GONE);

            // Both observer and onStart may call this for the same id on first start; the second
            // call returns early.
            if (hasFamily) {
                startFamilyListener(fid, memberIvs, memberPlaceholders);
            } else {
                stopFamilyListener();
                clearMembers(memberIvs, memberPlaceholders);
            }
        });
        vm.status().observe(this, st -> {
            if (tvStatus != null) tvStatus.setText(st);
        });

        btnCreate.setOnClickListener(v -> vm.createFamily());
        btnJoin.setOnClickListener(v -> {
            // Null text is treated as empty and surrounding spaces are trimmed, so " ab12 " is
            // sent as "ab12".
            String code = etJoinCode.getText() == null ? "" : etJoinCode.getText().toString().trim();
            if (code.isEmpty()) {
                if (tvStatus != null) tvStatus.setText("Enter invite code.");
                return;
            }
            vm.joinFamily(code);
        });
        btnInviteFlow.setOnClickListener(v -> {
            // The id comes from Prefs, not from the LiveData; only a null stored id stops the
            // share.
            String fid = Prefs.getFamilyId(this);
            if (fid == null) return;
            String inviteMessage = "FenroRex invite code: " + fid + "\n\nJoin in app → enter this code.";
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, inviteMessage);
            // A chooser shows the share sheet titled "Invite family" on every tap instead of a
            // remembered default app.
            startActivity(Intent.createChooser(shareIntent, "Invite family"));
        });

        findViewById(R.id.btnSkip).setOnClickListener(v -> goHome());
        if (btnContinueHome != null) {
            btnContinueHome.setOnClickListener(v -> goHome());
        }
    }

    /**
     * Both skip and continue end here; finish() removes this screen so Back from home does not
     * return to setup.
     */
    private void goHome() {
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStop dropped the listener, and familyId() does not emit an unchanged id again.
        startFamilyListener(vm.familyId().getValue(), memberIvs, memberPlaceholders);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Detaching while hidden stops snapshot callbacks from touching views; onStart reattaches
        // for the current id.
        stopFamilyListener();
    }

    private void startFamilyListener(String familyId, ImageView[] memberIvs, View[] memberPlaceholders) {
        if (familyId == null || familyId.trim().isEmpty()) return;
        // Returns only when the same id is already watched and a registration exists, so a cleared
        // listener is always replaced.
        if (familyId.equals(listeningFamilyId) && familyListener != null) return;
        // Switching to another family removes the old registration first, keeping at most one
        // document watched.
        stopFamilyListener();
        listeningFamilyId = familyId;
        familyListener = FirebaseFirestore.getInstance()
                .collection("families")
                .document(familyId)
                .addSnapshotListener((doc, e) -> {
                    // An error, a null snapshot or a missing document all reset the slots to
                    // placeholders.
                    if (e != null || doc == null || !doc.exists()) {
                        clearMembers(memberIvs, memberPlaceholders);
                        return;
                    }
                    bindFromFamilyDoc(doc, memberIvs, memberPlaceholders);
                });
    }

    private void stopFamilyListener() {
        if (familyListener != null) {
            familyListener.remove();
            familyListener = null;
        }
        // Clearing the id even when no listener was attached keeps the next start from being
        // skipped by the equality check.
        listeningFamilyId = null;
    }

    /**
     * memberPlaceholders must be at least as long as memberIvs, because both are indexed with the
     * same i.
     */
    private void clearMembers(ImageView[] memberIvs, View[] memberPlaceholders) {
        for (int i = 0; i < memberIvs.length; i++) {
            // A null tag makes any avatar read still in flight for the old uid fail its tag check
            // and be dropped.
            if (memberIvs[i] != null) memberIvs[i].setTag(null);
            if (memberIvs[i] != null) memberIvs[i].setImageResource(android.R.color.transparent);
            if (memberPlaceholders[i] != null) memberPlaceholders[i].setVisibility(View.VISIBLE);
        }
    }

    @SuppressWarnings("unchecked")
    private void bindFromFamilyDoc(DocumentSnapshot doc, ImageView[] memberIvs, View[] memberPlaceholders) {
        // Unchecked cast: the members field is read as a list of uid strings; when the field is
        // absent, get returns null.
        List<String> members = (List<String>) doc.get("members");
        if (members == null) {
            clearMembers(memberIvs, memberPlaceholders);
            return;
        }
        for (int i = 0; i < memberIvs.length; i++) {
            // Example: with three members, slots 0 to 2 start avatar reads and slots 3 and 4 are
            // reset as in clearMembers.
            if (i < members.size()) {
                String uid = members.get(i);
                // Every snapshot re-reads the user document of each shown member, even if the list
                // did not change.
                loadUserAvatar(uid, memberIvs[i], memberPlaceholders[i]);
            } else {
                if (memberIvs[i] != null) memberIvs[i].setTag(null);
                if (memberIvs[i] != null) memberIvs[i].setImageResource(android.R.color.transparent);
                if (memberPlaceholders[i] != null) memberPlaceholders[i].setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each call makes an independent one-shot read, so avatars can arrive in any order; the slot's
     * tag holds the uid it now shows, and a read for another uid is dropped. A null uid or view
     * leaves that slot as it was.
     */
    private void loadUserAvatar(@Nullable String uid, @Nullable ImageView iv, @Nullable View placeholder) {
        if (uid == null || iv == null) return;
        // Tag is set before the read starts so both callbacks can check that this slot still shows
        // this uid.
        iv.setTag(uid);
        FirebaseFirestore.getInstance().collection("users").document(uid)
                .get()
                .addOnSuccessListener(doc -> {
                    if (!uid.equals(iv.getTag())) return;
                    String name = doc.getString("name");
                    // Label falls back from name to phone to email, then to "Family", before a 160
                    // px initials bitmap is drawn.
                    if (name == null) name = doc.getString("phone");
                    if (name == null) name = doc.getString("email");
                    Bitmap bmp = AvatarBitmapUtil.circleInitials(name == null ? "Family" : name, 160, 0xFF3F51B5, 0xFFFFFFFF);
                    iv.setImageBitmap(bmp);
                    if (placeholder != null) placeholder.setVisibility(View.GONE);
                })
                .addOnFailureListener(e -> {
                    if (!uid.equals(iv.getTag())) return;
                    // On failure the placeholder is shown again, while any earlier image in the
                    // view is left in place.
                    if (placeholder != null) placeholder.setVisibility(View.VISIBLE);
                });
    }
}
