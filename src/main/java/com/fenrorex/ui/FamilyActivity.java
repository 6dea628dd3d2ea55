/*
 * Runs the family screen for a signed-in user. It shows either a join/create layout or the family
 * layout, based on the family id the FamilyViewModel holds. Observers on the ViewModel's live
 * values (family id, members, join requests, admin uid, busy flag, status) drive the layouts, the
 * member list adapter, the join-request card and the progress overlay. Buttons send actions back
 * to the ViewModel. Nickname edits are written straight to a Firestore subcollection of the
 * family, mirrored into Prefs, and followed by a list refresh. An "invite_code" intent extra fills
 * the code field and can trigger a join automatically.
 */
package com.fenrorex.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.fenrorex.R;
import com.fenrorex.data.SnapRepository;
import com.fenrorex.storage.Prefs;
import com.fenrorex.ui.family.FamilyMemberUi;
import com.fenrorex.ui.family.FamilyMembersAdapter;
import com.fenrorex.vm.FamilyViewModel;
import com.fenrorex.widget.FenroRexWidgetProvider;

import java.util.HashMap;
import java.util.Map;

public class FamilyActivity extends BaseConnectivityActivity {

    /**
     * Kept as a field so the nickname save callback and the nickname fetch callback can re-bind
     * the list after onCreate has returned.
     */
    private FamilyMembersAdapter adapter;
    /**
     * Uid of the join request shown in the card, or null when there are none; the accept and deny
     * buttons act only on this value.
     */
    private String pendingJoinUid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family);

        FirebaseAuth auth = FirebaseAuth.getInstance();
        // Without a signed-in user, the screen goes to login and stops before any view or
        // ViewModel is set up, because everything below assumes a current user.
        if (auth.getCurrentUser() == null) {
            NavUtil.goToLoginClearingTask(this);
            return;
        }

        NavUtil.bind(this, findViewById(R.id.bottomNav), R.id.nav_family);

        SwipeRefreshLayout swipe = findViewById(R.id.swipeRefresh);
        FrameLayout progress = findViewById(R.id.progressOverlay);
        LinearLayout layoutNoFamily = findViewById(R.id.layoutNoFamily);
        LinearLayout layoutHasFamily = findViewById(R.id.layoutHasFamily);

        TextInputLayout tilJoin = findViewById(R.id.tilJoin);
        TextInputEditText etCode = findViewById(R.id.etFamilyCode);
        TextView tvJoinHelper = findViewById(R.id.tvJoinHelper);

        MaterialButton btnJoin = findViewById(R.id.btnJoin);
        MaterialButton btnCreate = findViewById(R.id.btnCreate);

        TextView tvFamilyId = findViewById(R.id.tvInviteCode);
        TextView tvMembers = findViewById(R.id.tvMemberCount);
        MaterialButton btnCopy = findViewById(R.id.btnCopyCode);

        RecyclerView rv = findViewById(R.id.rvMembers);
        SwitchMaterial switchShowNicknames = findViewById(R.id.switchShowNicknames);
        MaterialButton btnWidgetLook = findViewById(R.id.btnWidgetLook);
        MaterialButton btnInvite = findViewById(R.id.btnInvite);
        MaterialButton btnLeave = findViewById(R.id.btnLeave);
        View cardJoinRequest = findViewById(R.id.cardJoinRequest);
        TextView tvJoinRequestText = findViewById(R.id.tvJoinRequestText);
        MaterialButton btnAcceptJoin = findViewById(R.id.btnAcceptJoin);
        MaterialButton btnDenyJoin = findViewById(R.id.btnDenyJoin);

        TextView tvStatus = findViewById(R.id.tvStatus);

        adapter = new FamilyMembersAdapter();
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(adapter);

        // The switch may be missing from the layout. Its starting state and the adapter's nickname
        // mode both come from the same stored preference, so they begin in agreement.
        if (switchShowNicknames != null) {
            switchShowNicknames.setChecked(Prefs.isWidgetUseNicknames(this));
            adapter.setShowNicknames(Prefs.isWidgetUseNicknames(this));
            switchShowNicknames.setOnCheckedChangeListener((buttonView, isChecked) -> {
                Prefs.setWidgetUseNicknames(this, isChecked);
                adapter.setShowNicknames(isChecked);
                // Refresh widget so it reflects the change quickly
                try {
                    // Any Throwable from building or sending this broadcast is swallowed, so the
                    // preference and adapter changes above still stand if the widget refresh
                    // fails.
                    Intent i = new Intent(this, FenroRexWidgetProvider.class);
                    i.setAction(FenroRexWidgetProvider.ACTION_REFRESH);
                    sendBroadcast(i);
                } catch (Throwable ignored) {
                }
            });
        }

        // Scoped to this activity through ViewModelProvider, so the same ViewModel and its state
        // survive a configuration change.
        FamilyViewModel vm = new ViewModelProvider(this).get(FamilyViewModel.class);

        // Prefill and auto-join from an invite code passed in the intent.
        String invite = null;
        if (getIntent() != null) {
            invite = getIntent().getStringExtra("invite_code");
        }
        if (invite != null && etCode != null) {
            String clean = invite.trim();
            if (!clean.isEmpty()) {
                etCode.setText(clean);
                etCode.setSelection(clean.length());
                // Posting delays the join until after onCreate returns, by which time the
                // observers below are registered and can show its busy state and results.
                etCode.post(() -> {
                    // Only a code that passes the same check as the Join button is joined
                    // automatically, and only on first creation, not when recreated. Any other
                    // code stays in the field for the user to edit.
                    if (savedInstanceState == null && FamilyViewModel.isValidInviteCode(clean)) {
                        vm.joinFamily(clean);
                    }
                });
            }
        }

        adapter.setListener(new FamilyMembersAdapter.Listener() {
            @Override
            public void onRemoveMember(FamilyMemberUi member) {
                // Removal needs confirmation; Cancel closes the dialog without touching the
                // ViewModel.
                new MaterialAlertDialogBuilder(FamilyActivity.this)
                        .setTitle(R.string.family_remove_member_title)
                        .setMessage(getString(R.string.family_remove_member_message, member.displayName))
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(R.string.family_remove_confirm, (d, w) -> vm.removeMember(member.uid))
                        .show();
            }

            @Override
            public void onEditNickname(FamilyMemberUi member) {
                // The family id may still be null here; showNicknameDialog then returns without
                // showing anything.
                showNicknameDialog(vm.familyId().getValue(), member.uid, member.displayName);
            }
        });

        vm.familyId().observe(this, id -> {
            // A null or blank id counts as "no family" and shows the join/create layout instead.
            boolean hasFamily = id != null && !id.trim().isEmpty();
            layoutNoFamily.setVisibility(hasFamily ? View.GONE : View.VISIBLE);
            layoutHasFamily.setVisibility(hasFamily ? View.VISIBLE : View.GONE);

            if (hasFamily) {
                // The code is shown trimmed and lowercased, for example " AbC12 " becomes "abc12".
                // The copy and invite buttons read this text, so they share the same form.
                tvFamilyId.setText(id.trim().toLowerCase());
                tilJoin.setError(null);
                // Keep member nicknames synced when in a family
                SnapRepository.getInstance().fetchMemberNicknamesAndCache(getApplicationContext(), id.trim(), () -> {
                    // runOnUiThread runs the re-bind on the main thread whichever thread the
                    // callback arrives on. The adapter check guards a callback that comes after
                    // the field is cleared.
                    runOnUiThread(() -> {
                        // Re-bind so nicknames show without reopening
                        if (adapter == null) return;
                        adapter.notifyDataSetChanged();
                    });
                });
            }
        });

        vm.members().observe(this, members -> {
            // The list is submitted on every emission, null included, before the count is
            // considered.
            adapter.submit(members);
            String id = vm.familyId().getValue();
            // The count is shown only while in a family. Both the list size and MAX_MEMBERS go to
            // the format string.
            if (id != null && !id.trim().isEmpty() && members != null) {
                tvMembers.setText(getString(R.string.family_member_count_fmt, members.size(), FamilyViewModel.MAX_MEMBERS));
            }
        });

        vm.joinRequests().observe(this, requests -> {
            if (cardJoinRequest == null) return;
            if (requests == null || requests.isEmpty()) {
                pendingJoinUid = null;
                cardJoinRequest.setVisibility(View.GONE);
                return;
            }
            // Only the first request is shown. Later ones stay hidden until a new emission puts
            // them first, for example [A, B] shows A only.
            FamilyViewModel.JoinRequestUi r = requests.get(0);
            pendingJoinUid = r.requesterUid;
            if (tvJoinRequestText != null) {
                tvJoinRequestText.setText(getString(R.string.family_join_request_pending_fmt, r.requesterName));
            }
            cardJoinRequest.setVisibility(View.VISIBLE);
        });
        if (btnAcceptJoin != null) {
            // The toast appears right after the call, not after the ViewModel reports a result.
            btnAcceptJoin.setOnClickListener(v -> {
                if (pendingJoinUid != null) {
                    vm.approveJoinRequest(pendingJoinUid);
                    Toast.makeText(this, R.string.widget_settings_saved, Toast.LENGTH_SHORT).show();
                }
            });
        }
        if (btnDenyJoin != null) {
            btnDenyJoin.setOnClickListener(v -> {
                if (pendingJoinUid != null) {
                    vm.denyJoinRequest(pendingJoinUid);
                    Toast.makeText(this, R.string.widget_settings_saved, Toast.LENGTH_SHORT).show();
                }
            });
        }
        vm.adminUid().observe(this, adminUid -> {
            String me = FirebaseAuth.getInstance().getUid();
            // Members can be managed only when the current uid equals the admin uid; a null on
            // either side turns management off.
            boolean canManage = me != null && adminUid != null && adminUid.equals(me);
            adapter.setViewerCanManageMembers(canManage);
        });

        vm.busy().observe(this, busy -> {
            // A null busy value counts as not busy. While busy, pull-to-refresh is disabled so a
            // refresh can't start over a running action.
            boolean on = Boolean.TRUE.equals(busy);
            progress.setVisibility(on ? View.VISIBLE : View.GONE);
            swipe.setEnabled(!on);
        });

        vm.status().observe(this, s -> {
            // Null or blank statuses are skipped, so the last real message stays visible.
            if (s == null || s.trim().isEmpty()) return;
            tvStatus.setText(s);
        });

        // The spinner is stopped only by the sync callback, so it stays visible until the sync
        // reports back.
        swipe.setOnRefreshListener(() -> vm.syncFamilyIdFromFirestore(() -> swipe.setRefreshing(false)));

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit re-validates the code. It enables Join only for a valid code, clears
                // any old error and switches the helper text between its ready and hint strings.
                String code = s == null ? "" : s.toString();
                boolean ok = FamilyViewModel.isValidInviteCode(code);
                btnJoin.setEnabled(ok);
                tilJoin.setError(null);
                tvJoinHelper.setText(ok ? getString(R.string.family_code_ready) : getString(R.string.family_code_helper));
            }
        };
        etCode.addTextChangedListener(watcher);

        btnJoin.setOnClickListener(v -> {
            tilJoin.setError(null);
            // The click checks the code again. If it is invalid, it sets a field error instead of
            // calling the ViewModel.
            String code = etCode.getText() == null ? "" : etCode.getText().toString();
            if (!FamilyViewModel.isValidInviteCode(code)) {
                tilJoin.setError(getString(R.string.family_err_invalid_code));
                return;
            }
            vm.joinFamily(code);
        });

        btnCreate.setOnClickListener(v -> vm.createFamily());

        btnCopy.setOnClickListener(v -> {
            // Reads the displayed id and does nothing when it is blank, for example before any
            // family id has loaded.
            String id = tvFamilyId.getText() == null ? "" : tvFamilyId.getText().toString().trim();
            if (id.isEmpty()) return;
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (cm != null) {
                cm.setPrimaryClip(ClipData.newPlainText("FenroRex invite", id));
                Toast.makeText(this, R.string.family_copied, Toast.LENGTH_SHORT).show();
            }
        });

        btnWidgetLook.setOnClickListener(v -> startActivity(new Intent(this, WidgetCustomizeActivity.class)));

        btnInvite.setOnClickListener(v -> {
            // The invite text is built from the shown id and handed to the system chooser as plain
            // text.
            String id = tvFamilyId.getText() == null ? "" : tvFamilyId.getText().toString().trim();
            if (id.isEmpty()) return;
            String msg = getString(R.string.family_share_message, id);
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(Intent.createChooser(share, getString(R.string.family_share_chooser)));
        });

        // Leaving needs confirmation; only the positive button calls the ViewModel.
        btnLeave.setOnClickListener(v -> new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.family_leave_title)
                .setMessage(R.string.family_leave_message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.family_leave_confirm, (d, w) -> vm.leaveFamily())
                .show());
    }

    /**
     * Shows nothing when the family id is null or the target uid is null or blank. Otherwise the
     * title gets the member's trimmed name and the field is filled with any stored nickname.
     */
    private void showNicknameDialog(String familyId, String targetUid, String currentName) {
        if (familyId == null || targetUid == null || targetUid.trim().isEmpty()) return;

        View root = getLayoutInflater().inflate(R.layout.dialog_edit_nickname, null, false);
        TextInputEditText et = root.findViewById(R.id.etNickname);
        TextView tvTitle = root.findViewById(R.id.tvNickDialogTitle);
        if (tvTitle != null && currentName != null && !currentName.trim().isEmpty()) {
            tvTitle.setText(getString(R.string.widget_nickname_title) + " • " + currentName.trim());
        }
        String existing = nicknameForUid(targetUid);
        if (et != null && existing != null) {
            et.setText(existing);
        }

        Chip chipMaa = root.findViewById(R.id.chipMaa);
        Chip chipPapa = root.findViewById(R.id.chipPapa);
        Chip chipBhai = root.findViewById(R.id.chipBhai);
        // A chip tap replaces the field text with the chip's label and moves the cursor to the
        // end.
        View.OnClickListener quick = v -> {
            if (et == null) return;
            if (v instanceof Chip) {
                et.setText(((Chip) v).getText());
                et.setSelection(et.getText() != null ? et.getText().length() : 0);
            }
        };
        if (chipMaa != null) chipMaa.setOnClickListener(quick);
        if (chipPapa != null) chipPapa.setOnClickListener(quick);
        if (chipBhai != null) chipBhai.setOnClickListener(quick);

        // Clear saves an empty string, which saveNickname stores as a null nickname. Save trims
        // the field first, and Cancel writes nothing.
        new MaterialAlertDialogBuilder(this)
                .setView(root)
                .setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(getString(R.string.widget_nickname_clear), (d, w) -> saveNickname(familyId, targetUid, ""))
                .setPositiveButton(getString(R.string.widget_nickname_save), (d, w) -> {
                    String nick = et == null || et.getText() == null ? "" : et.getText().toString().trim();
                    saveNickname(familyId, targetUid, nick);
                })
                .show();
    }

    /**
     * Parses the stored string as "uid,nickname" pairs joined by "|". For example "u1,Maa|u2,Papa"
     * gives "Papa" for "u2". The first matching pair wins, pairs without a comma are skipped, and
     * a blank nickname gives null.
     */
    private String nicknameForUid(String uid) {
        if (uid == null) return null;
        String raw = Prefs.getWidgetMemberNicknames(this);
        if (raw == null || raw.trim().isEmpty()) return null;
        String u = uid.trim();
        for (String part : raw.split("\\|")) {
            if (part == null || part.trim().isEmpty()) continue;
            // A split limit of 2 keeps commas inside the nickname, so "u3,a,b" yields "a,b".
            String[] kv = part.split(",", 2);
            if (kv.length != 2) continue;
            if (u.equals(kv[0] == null ? "" : kv[0].trim())) {
                String n = kv[1] == null ? "" : kv[1].trim();
                return n.isEmpty() ? null : n;
            }
        }
        return null;
    }

    /**
     * Writes one document per target under the family's memberNicknames collection. The nickname
     * is trimmed, cut to 20 characters (a 25-character name keeps its first 20) and stored as null
     * when empty.
     */
    private void saveNickname(String familyId, String targetUid, String nickname) {
        String trimmed = nickname == null ? "" : nickname.trim();
        Map<String, Object> doc = new HashMap<>();
        doc.put("targetUid", targetUid);
        doc.put("nickname", trimmed.isEmpty() ? null : (trimmed.length() > 20 ? trimmed.substring(0, 20) : trimmed));
        doc.put("updatedAt", System.currentTimeMillis());
        doc.put("updatedBy", FirebaseAuth.getInstance().getUid());

        // Merge leaves fields outside this map untouched. familyId is trimmed here, so callers
        // must pass a non-null value, as showNicknameDialog ensures.
        FirebaseFirestore.getInstance()
                .collection("families")
                .document(familyId.trim())
                .collection("memberNicknames")
                .document(targetUid)
                .set(doc, SetOptions.merge())
                .addOnSuccessListener(v -> {
                    // Keep local prefs in sync for instant visual update
                    Prefs.patchWidgetMemberNickname(this, targetUid, (String) doc.get("nickname"));
                    adapter.notifyDataSetChanged();
                    // Refresh the cached member nicknames
                    SnapRepository.getInstance().fetchMemberNicknamesAndCache(getApplicationContext(), familyId);
                    Toast.makeText(this, R.string.widget_settings_saved, Toast.LENGTH_SHORT).show();
                })
                .addOnFailureListener(e -> Toast.makeText(this, e.getMessage() == null ? "Failed" : e.getMessage(), Toast.LENGTH_SHORT).show());
    }
}
