/*
 * Lets a signed-in family member customize the home-screen widget: layout style, a theme preset
 * from a two-column grid, a wallpaper image, a custom moment line and nickname display. An admin
 * can also choose who else may customize and can set member nicknames. onCreate needs a cached
 * family id and a signed-in user, wires the controls, then loads the family document from
 * Firestore to decide access and whether to show the admin section. Local choices go to Prefs and
 * a broadcast asks the widget provider to redraw. Shared settings go through SnapRepository or
 * straight to Firestore, and style, preset and wallpaper changes first pass through an
 * interstitial gate.
 */
package com.fenrorex.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.TextViewCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.fenrorex.R;
import com.fenrorex.ads.InterstitialGate;
import com.fenrorex.data.SnapRepository;
import com.fenrorex.storage.Prefs;
import com.fenrorex.widget.FenroRexWidgetProvider;
import com.fenrorex.widget.WidgetTheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WidgetCustomizeActivity extends BaseConnectivityActivity {

    /**
     * Read from Prefs in onCreate and used as the Firestore key for every save; the activity
     * finishes early when it is null.
     */
    private String familyId;
    /**
     * Taken from the family document's adminUid field, or from the first member when that field is
     * missing or empty; null when neither exists.
     */
    private String adminUid;
    /**
     * Trimmed, non-blank member uids from the family document, cleared and refilled on each fetch.
     * List order matters because the first entry is the fallback admin.
     */
    private final List<String> memberUids = new ArrayList<>();

    private TextView tvStatus;
    private TextView tvPresetCurrent;
    private View layoutAdminPolicy;
    private Spinner spinnerPolicy;
    private ViewGroup llMemberChecks;
    private TextInputEditText etWidgetMoment;

    /**
     * Member checkboxes keyed by uid, filled only for admins. savePolicy collects allowed uids
     * from here, and the name and nickname callbacks relabel boxes through it.
     */
    private final Map<String, CheckBox> memberChecks = new HashMap<>();
    /**
     * Preset buttons keyed by preset id. onResume restyles them only when the map is non-empty,
     * that is, after buildPresetGrid has run.
     */
    private final Map<String, AppCompatButton> presetButtons = new HashMap<>();
    private final InterstitialGate interstitialGate = new InterstitialGate();

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the activity starts. GetContent delivers a null Uri when the user cancels.
     */
    private final ActivityResultLauncher<String> pickImage =
            registerForActivityResult(new ActivityResultContracts.GetContent(), this::onPickedWallpaper);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_customize);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        familyId = Prefs.getFamilyId(this);
        String uid = FirebaseAuth.getInstance().getUid();
        // Both values are required: familyId keys all the reads and writes, and uid is compared
        // against the admin uid once the family document arrives.
        if (familyId == null || uid == null) {
            toast(R.string.widget_customize_denied);
            finish();
            return;
        }

        tvStatus = findViewById(R.id.tvWidgetCustomizeStatus);
        tvPresetCurrent = findViewById(R.id.tvWidgetPresetCurrent);
        layoutAdminPolicy = findViewById(R.id.layoutAdminPolicy);
        spinnerPolicy = findViewById(R.id.spinnerPolicy);
        llMemberChecks = findViewById(R.id.llMemberChecks);
        etWidgetMoment = findViewById(R.id.etWidgetMoment);

        MaterialButton btnClassic = findViewById(R.id.btnWidgetStyleClassic);
        MaterialButton btnRedesigned = findViewById(R.id.btnWidgetStyleRedesigned);
        bindWidgetLayoutStyleButtons(btnClassic, btnRedesigned);

        SwitchMaterial switchNicknames = findViewById(R.id.switchUseNicknames);
        if (switchNicknames != null) {
            switchNicknames.setChecked(Prefs.isWidgetUseNicknames(this));
            // The listener is attached after setChecked, so restoring the saved state does not
            // write Prefs or trigger a widget refresh.
            switchNicknames.setOnCheckedChangeListener((buttonView, isChecked) -> {
                Prefs.setWidgetUseNicknames(this, isChecked);
                requestWidgetRefresh();
            });
        }

        MaterialButton btnSaveMoment = findViewById(R.id.btnSaveMoment);
        btnSaveMoment.setOnClickListener(v -> saveMomentLine());

        // These calls are not awaited. The preset and nickname UI built below reads whatever Prefs
        // holds at that moment.
        SnapRepository.getInstance().fetchWidgetThemeAndCache(getApplicationContext(), familyId);
        SnapRepository.getInstance().fetchMemberNicknamesAndCache(getApplicationContext(), familyId);

        MaterialButton btnPick = findViewById(R.id.btnPickWallpaper);
        // The MIME filter limits the system picker to images.
        btnPick.setOnClickListener(v -> pickImage.launch("image/*"));

        MaterialButton btnSavePolicy = findViewById(R.id.btnSavePolicy);
        btnSavePolicy.setOnClickListener(v -> savePolicy());

        // Both are built before the family fetch so the success callback can restyle presets. The
        // spinner must already have its adapter before syncPolicySpinnerFromPrefs calls
        // setSelection.
        buildPresetGrid();
        setupPolicySpinner();

        FirebaseFirestore.getInstance().collection("families").document(familyId)
                .get()
                .addOnSuccessListener(doc -> {
                    if (!doc.exists()) {
                        finish();
                        return;
                    }
                    // The members field is read as an untyped list; a missing field yields null
                    // and leaves memberUids empty.
                    List<String> members = (List<String>) doc.get("members");
                    memberUids.clear();
                    if (members != null) {
                        for (String m : members) {
                            if (m != null && !m.trim().isEmpty()) {
                                memberUids.add(m.trim());
                            }
                        }
                    }
                    adminUid = doc.getString("adminUid");
                    // Fallback admin: for members ["u1","u2"] with no adminUid field, "u1" is
                    // treated as admin.
                    if (adminUid == null || adminUid.isEmpty()) {
                        adminUid = memberUids.isEmpty() ? null : memberUids.get(0);
                    }
                    boolean canCustomize = SnapRepository.getInstance().canCustomizeWidget(this, adminUid);
                    boolean isAdmin = adminUid != null && adminUid.equals(uid);
                    // Access is granted when SnapRepository allows customizing for this admin or
                    // when the current user is the admin; otherwise the screen closes.
                    if (!canCustomize && !isAdmin) {
                        toast(R.string.widget_customize_denied);
                        finish();
                        return;
                    }
                    // Only admins get the policy section, the member checkboxes and a spinner
                    // synced from the cached policy.
                    if (isAdmin) {
                        layoutAdminPolicy.setVisibility(View.VISIBLE);
                        buildMemberChecks();
                        syncPolicySpinnerFromPrefs();
                    } else {
                        layoutAdminPolicy.setVisibility(View.GONE);
                    }
                    refreshPresetSelectionUi();
                    bindMomentLineEditor();
                    // Re-reads the stored line after 600 ms, so a value that reached Prefs after
                    // the first read still replaces the editor text. The equality check in
                    // bindMomentLineEditor leaves the text untouched otherwise.
                    etWidgetMoment.postDelayed(this::bindMomentLineEditor, 600L);
                })
                .addOnFailureListener(e -> {
                    // Shows the error text, or an empty string when there is no message, and then
                    // closes.
                    tvStatus.setText(e.getMessage() == null ? "" : e.getMessage());
                    finish();
                });
    }

    private void bindWidgetLayoutStyleButtons(MaterialButton btnClassic, MaterialButton btnRedesigned) {
        // Initial look comes from the saved style before the click listeners exist.
        applyWidgetLayoutStyleUi(btnClassic, btnRedesigned, Prefs.getWidgetLayoutStyle(this));
        if (btnClassic != null) {
            // After the interstitial, each click saves the style, restyles both buttons and
            // broadcasts a refresh, in that order.
            btnClassic.setOnClickListener(v -> showInterstitialThen(() -> {
                Prefs.setWidgetLayoutStyle(this, "classic");
                applyWidgetLayoutStyleUi(btnClassic, btnRedesigned, "classic");
                requestWidgetRefresh();
            }));
        }
        if (btnRedesigned != null) {
            btnRedesigned.setOnClickListener(v -> showInterstitialThen(() -> {
                Prefs.setWidgetLayoutStyle(this, "redesigned");
                applyWidgetLayoutStyleUi(btnClassic, btnRedesigned, "redesigned");
                requestWidgetRefresh();
            }));
        }
    }

    private void applyWidgetLayoutStyleUi(MaterialButton btnClassic, MaterialButton btnRedesigned, String style) {
        // Any value other than "redesigned", including null, counts as classic.
        boolean redesigned = "redesigned".equals(style);
        int strokeIdle = ContextCompat.getColor(this, R.color.sg_outline_variant);
        int strokeSelected = ContextCompat.getColor(this, R.color.sg_primary_text);
        // Stroke widths in pixels. At density 2.0 the thick stroke is round(5)=5 and the thin one
        // round(2)=2. At density 0.75 the thick stroke is max(2, round(1.875)=2)=2 and the thin
        // one max(1, 1)=1.
        int thickPx = Math.max(2, Math.round(2.5f * getResources().getDisplayMetrics().density));
        int thinPx = Math.max(1, Math.round(1f * getResources().getDisplayMetrics().density));

        if (btnClassic != null) {
            boolean on = !redesigned;
            // The unselected button is dimmed to 0.72 alpha, loses the check mark and gets the
            // thin idle stroke.
            btnClassic.setAlpha(on ? 1f : 0.72f);
            btnClassic.setText(getString(R.string.widget_layout_classic) + (on ? "  ✓" : ""));
            btnClassic.setStrokeWidth(on ? thickPx : thinPx);
            btnClassic.setStrokeColor(ColorStateList.valueOf(on ? strokeSelected : strokeIdle));
        }
        if (btnRedesigned != null) {
            btnRedesigned.setAlpha(redesigned ? 1f : 0.72f);
            btnRedesigned.setText(getString(R.string.widget_layout_redesigned) + (redesigned ? "  ✓" : ""));
            btnRedesigned.setStrokeWidth(redesigned ? thickPx : thinPx);
            btnRedesigned.setStrokeColor(ColorStateList.valueOf(redesigned ? strokeSelected : strokeIdle));
        }
    }

    private void requestWidgetRefresh() {
        try {
            // Explicit intent aimed at the widget provider class with its refresh action. Any
            // failure is swallowed, so the saved setting stays in place even if no redraw happens.
            Intent intent = new Intent(getApplicationContext(), FenroRexWidgetProvider.class);
            intent.setAction(FenroRexWidgetProvider.ACTION_REFRESH);
            getApplicationContext().sendBroadcast(intent);
        } catch (Throwable ignored) {
            // best-effort
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate. These guards skip work when onCreate finished
        // early and nothing was built.
        if (!presetButtons.isEmpty()) {
            refreshPresetSelectionUi();
        }
        if (etWidgetMoment != null) {
            bindMomentLineEditor();
        }
    }

    private void bindMomentLineEditor() {
        if (etWidgetMoment == null) {
            return;
        }
        // The editor shows the stored line trimmed, or the default label string when the stored
        // line is null or blank.
        String stored = Prefs.getWidgetMomentLine(this);
        String display = getString(R.string.widget_moment_line);
        if (stored != null && !stored.trim().isEmpty()) {
            display = stored.trim();
        }
        String current = etWidgetMoment.getText() != null ? etWidgetMoment.getText().toString().trim() : "";
        // Text is set only when it differs, so an unchanged value keeps the user's cursor and
        // selection.
        if (!display.equals(current)) {
            etWidgetMoment.setText(display);
        }
    }

    private void saveMomentLine() {
        if (etWidgetMoment == null || familyId == null) {
            return;
        }
        String raw = etWidgetMoment.getText() != null ? etWidgetMoment.getText().toString().trim() : "";
        String defaultLabel = getString(R.string.widget_moment_line);
        // Blank input, or input equal to the default label, is stored as an empty string. Saving
        // the untouched default therefore records no custom line.
        String toStore = raw.isEmpty() || raw.equals(defaultLabel) ? "" : raw;
        tvStatus.setText(R.string.widget_saving_caption);
        // Both callbacks touch views, so they hop to the UI thread. On success the editor is
        // re-bound from Prefs.
        SnapRepository.getInstance().saveWidgetMomentLabel(this, familyId, toStore, () -> runOnUiThread(() -> {
            tvStatus.setText(getString(R.string.widget_settings_saved));
            Toast.makeText(this, R.string.widget_settings_saved, Toast.LENGTH_SHORT).show();
            bindMomentLineEditor();
        }), () -> runOnUiThread(() -> {
            tvStatus.setText(getString(R.string.widget_moment_save_failed));
            Toast.makeText(this, R.string.widget_moment_save_failed, Toast.LENGTH_LONG).show();
        }));
    }

    private void buildPresetGrid() {
        GridLayout grid = findViewById(R.id.gridPresets);
        // Clearing the grid and the map first means a rebuild never duplicates buttons.
        grid.removeAllViews();
        presetButtons.clear();

        String[] ids = WidgetTheme.allPresetIds();

        float density = getResources().getDisplayMetrics().density;
        // Sizes are converted from dp to px with truncation. At density 3.0, pad=36, minH=168,
        // iconPx=96, iconGap=30 and gutter=18.
        int pad = (int) (12f * density);
        int minH = (int) (56f * density);
        int iconPx = (int) (32f * density);
        int iconGap = (int) (10f * density);
        int gutter = pad / 2;

        int col = 0;
        int row = 0;
        for (String id : ids) {
            AppCompatButton b = new AppCompatButton(this);
            b.setTag(id);
            b.setAllCaps(false);
            b.setTypeface(null, Typeface.BOLD);
            b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
            b.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            b.setPadding(pad, pad, pad, pad);
            b.setMinHeight(minH);
            Drawable icon = ContextCompat.getDrawable(this, WidgetTheme.drawableForPreset(id));
            if (icon != null) {
                // mutate() gives this button its own drawable state. Bounds are set explicitly
                // because setCompoundDrawablesRelative uses the drawable's current bounds rather
                // than its intrinsic size.
                icon = icon.mutate();
                icon.setBounds(0, 0, iconPx, iconPx);
            }
            // Clearing the compound tint lets the icon keep its own colours.
            TextViewCompat.setCompoundDrawableTintList(b, null);
            b.setCompoundDrawablesRelative(icon, null, null, null);
            b.setCompoundDrawablePadding(iconGap);
            b.setTextColor(getResources().getColor(android.R.color.white, getTheme()));
            b.setShadowLayer(2.5f * density, 0, 0.5f * density, 0xCC000000);

            // Two-column grid
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            // Zero width combined with a weighted column spec makes the two columns share the row
            // width equally.
            params.width = 0;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Item i lands in column i%2 and row i/2. For example, the fifth preset (i=4) goes to
            // row 2, column 0.
            params.columnSpec = GridLayout.spec(col, 1f);
            params.rowSpec = GridLayout.spec(row, 1f);
            // Only right and bottom margins are set, leaving a gutter between cells and below each
            // row.
            params.setMargins(0, 0, gutter, gutter);
            b.setLayoutParams(params);

            b.setOnClickListener(v -> applyPreset(id));
            grid.addView(b);
            presetButtons.put(id, b);
            col++;
            if (col >= 2) {
                col = 0;
                row++;
            }
        }
        // Marks whichever preset Prefs currently holds.
        refreshPresetSelectionUi();
    }

    private String normalizePresetId(String id) {
        // Null or blank ids fall back to the default preset. Otherwise the id is trimmed,
        // lower-cased and kept only if it exactly equals a known preset id, else the default is
        // used.
        if (id == null || id.trim().isEmpty()) {
            return WidgetTheme.PRESET_DEFAULT;
        }
        String lower = id.trim().toLowerCase(Locale.US);
        for (String valid : WidgetTheme.allPresetIds()) {
            if (valid.equals(lower)) {
                return valid;
            }
        }
        return WidgetTheme.PRESET_DEFAULT;
    }

    private void refreshPresetSelectionUi() {
        // The selection is re-read from Prefs on every call, never remembered in a field.
        String selected = normalizePresetId(Prefs.getWidgetThemePreset(this));
        if (tvPresetCurrent != null) {
            tvPresetCurrent.setText(getString(R.string.widget_customize_current_preset, labelForPreset(selected)));
        }
        for (Map.Entry<String, AppCompatButton> e : presetButtons.entrySet()) {
            applyPresetButtonStyle(e.getValue(), e.getKey(), e.getKey().equals(selected));
        }
    }

    private void applyPresetButtonStyle(AppCompatButton target, String id, boolean selected) {
        float density = getResources().getDisplayMetrics().density;
        String label = labelForPreset(id);
        // The selected button gets a check-mark suffix and its own accessibility description.
        target.setText(selected ? label + "  ✓" : label);
        target.setContentDescription(getString(
                selected ? R.string.widget_preset_a11y_selected : R.string.widget_preset_a11y_option,
                label));

        // The same preset drawable used as the icon also serves as the background, mutated so
        // per-button changes do not reach other users of the resource.
        Drawable bg = ContextCompat.getDrawable(this, WidgetTheme.drawableForPreset(id));
        if (bg != null) {
            bg = bg.mutate();
        }
        // Background tint is cleared so the drawable's own colours show without theme tinting.
        ViewCompat.setBackgroundTintList(target, null);

        if (!selected) {
            target.setBackground(bg);
            target.setElevation(0f);
        } else {
            // Selected preset gets a white ring drawn over its background
            float r = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22f, getResources().getDisplayMetrics());
            int strokeW = Math.max(2, Math.round(3f * density));
            GradientDrawable ring = new GradientDrawable();
            ring.setShape(GradientDrawable.RECTANGLE);
            ring.setCornerRadius(r);
            ring.setColor(0x00000000);
            ring.setStroke(strokeW, 0xE6FFFFFF);
            Drawable base = bg != null ? bg : new ColorDrawable(0xFF2D2A32);
            LayerDrawable layers = new LayerDrawable(new Drawable[]{base, ring});
            target.setBackground(layers);
            // Elevation is 6 dp for the selected button and 0 for the others, which lifts the
            // current choice.
            target.setElevation(6f * density);
        }
        ViewCompat.setBackgroundTintList(target, null);
        attachPresetButtonRipple(target);
    }

    private void attachPresetButtonRipple(AppCompatButton target) {
        TypedValue tv = new TypedValue();
        // The ripple goes on as a foreground because the background has just been replaced with
        // the preset drawable.
        if (getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true) && tv.resourceId != 0) {
            target.setForeground(ContextCompat.getDrawable(this, tv.resourceId));
        }
    }

    private static String labelForPreset(String id) {
        if (id == null) {
            return "";
        }
        // Capitalizes only the first character, so "abc" becomes "Abc".
        return id.substring(0, 1).toUpperCase(Locale.US) + id.substring(1);
    }

    private void applyPreset(String id) {
        // Preset changes run only after the interstitial gate hands back control.
        showInterstitialThen(() -> applyPresetInternal(id));
    }

    /** Applies the preset locally, then saves it; restores the previous preset if saving fails. */
    private void applyPresetInternal(String id) {
        final String newPreset = normalizePresetId(id);
        // The raw stored value is captured before overwriting, so a failed save restores exactly
        // what was there.
        final String previousPreset = Prefs.getWidgetThemePreset(this);

        Prefs.setWidgetThemePreset(this, newPreset);
        // Applies the change optimistically: Prefs and the UI change before the remote save
        // completes.
        refreshPresetSelectionUi();

        SnapRepository.getInstance().saveWidgetPreset(this, familyId, newPreset,
                () -> runOnUiThread(() -> {
                    tvStatus.setText(getString(R.string.widget_settings_saved));
                    Toast.makeText(this, R.string.widget_settings_saved, Toast.LENGTH_SHORT).show();
                    refreshPresetSelectionUi();
                }),
                () -> runOnUiThread(() -> {
                    // Rollback: restores the previous preset, asks SnapRepository to refetch the
                    // theme, then restyles and reports the failure.
                    Prefs.setWidgetThemePreset(this, previousPreset);
                    SnapRepository.getInstance().fetchWidgetThemeAndCache(getApplicationContext(), familyId);
                    refreshPresetSelectionUi();
                    tvStatus.setText(getString(R.string.widget_preset_save_failed));
                    Toast.makeText(this, R.string.widget_preset_save_failed, Toast.LENGTH_LONG).show();
                }));
    }

    private void onPickedWallpaper(Uri uri) {
        // A null Uri means the picker was cancelled, so nothing is shown or uploaded.
        if (uri == null) {
            return;
        }
        showInterstitialThen(() -> {
            tvStatus.setText(R.string.widget_uploading_wallpaper);
            SnapRepository.getInstance().uploadFamilyWidgetWallpaper(this, uri, familyId)
                    .addOnSuccessListener(u -> runOnUiThread(() -> {
                        tvStatus.setText(getString(R.string.widget_settings_saved));
                        Toast.makeText(this, R.string.widget_settings_saved, Toast.LENGTH_SHORT).show();
                    }))
                    .addOnFailureListener(e -> runOnUiThread(() -> {
                        // Uses a fixed fallback text when the exception carries no message.
                        tvStatus.setText(e.getMessage() == null ? "Upload failed" : e.getMessage());
                    }));
        });
    }

    private void showInterstitialThen(Runnable action) {
        try {
            // If the gate throws, the action runs directly, so the setting still changes without
            // an ad.
            interstitialGate.showThen(this, getString(R.string.admob_interstitial_widget_customize_unit_id), action);
        } catch (Throwable ignored) {
            action.run();
        }
    }

    private void setupPolicySpinner() {
        // Label order defines the spinner positions: 0, 1 and 2 map to "admin_only", "all" and
        // "members" in savePolicy and syncPolicySpinnerFromPrefs.
        String[] labels = new String[]{
                getString(R.string.widget_policy_admin),
                getString(R.string.widget_policy_family),
                getString(R.string.widget_policy_members)
        };
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, labels);
        spinnerPolicy.setAdapter(adapter);
    }

    private void syncPolicySpinnerFromPrefs() {
        String policy = Prefs.getWidgetCustomizePolicyCache(this);
        // Cached "all" selects 1 and "members" selects 2. Anything else, including null, selects
        // 0.
        int idx = 0;
        if ("all".equals(policy)) {
            idx = 1;
        } else if ("members".equals(policy)) {
            idx = 2;
        }
        spinnerPolicy.setSelection(idx);
        // The member checkboxes are visible only under the members policy.
        llMemberChecks.setVisibility(idx == 2 ? View.VISIBLE : View.GONE);
    }

    private void buildMemberChecks() {
        llMemberChecks.removeAllViews();
        memberChecks.clear();
        int padPx = (int) (6f * getResources().getDisplayMetrics().density);
        for (String uid : memberUids) {
            CheckBox cb = new CheckBox(this);
            cb.setTag(uid);
            cb.setText(resolveMemberLabel(uid, null));
            // The allowed cache is a pipe-separated uid list. With "u1|u2", the boxes for u1 and
            // u2 start checked.
            String allowed = Prefs.getWidgetCustomizeAllowedCache(this);
            if (allowed != null) {
                for (String a : allowed.split("\\|")) {
                    if (uid.equals(a.trim())) {
                        cb.setChecked(true);
                    }
                }
            }
            cb.setPadding(0, padPx, 0, padPx);
            // Long-pressing a member opens the nickname editor for that uid.
            cb.setOnLongClickListener(v -> {
                showNicknameDialog(uid);
                return true;
            });
            llMemberChecks.addView(cb);
            memberChecks.put(uid, cb);
            // The name lookup is asynchronous and relabels the box when it returns.
            fetchAndApplyMemberName(uid);
        }
        // The listener is installed only on the admin path and shows or hides the checkboxes as
        // the policy selection changes.
        spinnerPolicy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                llMemberChecks.setVisibility(pos == 2 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private String resolveMemberLabel(String uid, String realName) {
        // Label precedence is nickname, then real name, then the first 8 characters of the uid.
        // For uid "abcdefghij" with no names, the label is "abcdefgh".
        String nick = nicknameForUid(uid);
        if (nick != null && !nick.trim().isEmpty()) {
            return nick.trim();
        }
        if (realName != null && !realName.trim().isEmpty()) {
            return realName.trim();
        }
        return uid.substring(0, Math.min(8, uid.length()));
    }

    /** Looks up a nickname in the cached "uid,nickname|uid,nickname" list. */
    private String nicknameForUid(String uid) {
        if (uid == null) {
            return null;
        }
        String raw = Prefs.getWidgetMemberNicknames(this);
        if (raw == null || raw.trim().isEmpty()) {
            return null;
        }
        String wanted = uid.trim();
        for (String pair : raw.split("\\|")) {
            if (pair == null || pair.trim().isEmpty()) {
                continue;
            }
            // A split limit of 2 keeps commas inside the nickname: "u1,Al, Jr" yields "Al, Jr".
            // The first matching pair wins, and an empty nickname counts as none.
            String[] p = pair.split(",", 2);
            if (p.length == 2 && wanted.equals(p[0].trim())) {
                String nick = p[1] == null ? "" : p[1].trim();
                return nick.isEmpty() ? null : nick;
            }
        }
        return null;
    }

    private void fetchAndApplyMemberName(String uid) {
        if (uid == null || uid.trim().isEmpty()) {
            return;
        }
        FirebaseFirestore.getInstance().collection("users").document(uid.trim()).get()
                .addOnSuccessListener(doc -> {
                    // Falls back to the phone field. If both are null, the label comes from the
                    // nickname or the uid prefix.
                    String name = doc.getString("name");
                    if (name == null) {
                        name = doc.getString("phone");
                    }
                    // The lookup uses the same uid key that buildMemberChecks stored. A box that
                    // no longer exists is simply skipped.
                    CheckBox cb = memberChecks.get(uid);
                    if (cb != null) {
                        cb.setText(resolveMemberLabel(uid, name));
                    }
                })
                .addOnFailureListener(e -> {
                });
    }

    private void showNicknameDialog(String uid) {
        if (familyId == null || uid == null) {
            return;
        }
        TextInputLayout til = new TextInputLayout(this);
        til.setHint(getString(R.string.widget_nickname_hint));
        TextInputEditText input = new TextInputEditText(this);
        input.setSingleLine(true);
        // Prefills the dialog with the current cached nickname, if any.
        String existing = nicknameForUid(uid);
        if (existing != null) {
            input.setText(existing);
        }
        til.addView(input);
        new MaterialAlertDialogBuilder(this)
                .setTitle(getString(R.string.widget_nickname_title))
                .setView(til)
                .setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(getString(R.string.widget_nickname_clear), (d, w) -> saveNickname(uid, ""))
                .setPositiveButton(getString(R.string.widget_nickname_save), (d, w) -> {
                    String value = input.getText() == null ? "" : input.getText().toString().trim();
                    saveNickname(uid, value);
                })
                .show();
    }

    private void saveNickname(String uid, String nickname) {
        if (familyId == null || uid == null) {
            return;
        }
        String nn = nickname == null ? "" : nickname.trim();
        Map<String, Object> data = new HashMap<>();
        data.put("targetUid", uid);
        // An empty nickname is written as null, and longer ones are cut to 20 characters, so a
        // 25-character entry keeps its first 20.
        data.put("nickname", nn.isEmpty() ? null : (nn.length() > 20 ? nn.substring(0, 20) : nn));
        data.put("updatedAt", System.currentTimeMillis());
        data.put("updatedBy", FirebaseAuth.getInstance().getUid());
        FirebaseFirestore.getInstance()
                .collection("families").document(familyId.trim())
                .collection("memberNicknames").document(uid)
                .set(data, SetOptions.merge())
                .addOnSuccessListener(v -> {
                    // On success the local cache is patched with the exact stored value, then a
                    // full refetch is requested and the checkbox is relabelled.
                    Prefs.patchWidgetMemberNickname(this, uid, (String) data.get("nickname"));
                    SnapRepository.getInstance().fetchMemberNicknamesAndCache(getApplicationContext(), familyId);
                    CheckBox cb = memberChecks.get(uid);
                    if (cb != null) {
                        cb.setText(resolveMemberLabel(uid, null));
                    }
                    Toast.makeText(this, R.string.widget_settings_saved, Toast.LENGTH_SHORT).show();
                })
                .addOnFailureListener(e -> Toast.makeText(this,
                        e.getMessage() == null ? "Failed" : e.getMessage(), Toast.LENGTH_SHORT).show());
    }

    private void savePolicy() {
        int pos = spinnerPolicy.getSelectedItemPosition();
        // Maps the spinner position to the policy string: 0 is "admin_only", 1 is "all" and
        // anything else is "members".
        String policy = pos == 0 ? "admin_only" : (pos == 1 ? "all" : "members");
        List<String> allowed = new ArrayList<>();
        // Allowed uids are gathered only under the members policy; the other policies send an
        // empty list. HashMap order means the list order is unspecified.
        if ("members".equals(policy)) {
            for (Map.Entry<String, CheckBox> e : memberChecks.entrySet()) {
                if (e.getValue().isChecked()) {
                    allowed.add(e.getKey());
                }
            }
        }
        // Only a success callback is passed, so this screen shows a toast only when the save
        // succeeds.
        SnapRepository.getInstance().saveWidgetCustomizePolicy(
                this, familyId, policy, allowed,
                () -> runOnUiThread(() -> Toast.makeText(this, R.string.widget_settings_saved, Toast.LENGTH_SHORT).show())
        );
    }

    private void toast(int res) {
        Toast.makeText(this, res, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation just closes this screen and reports the event as handled.
        finish();
        return true;
    }
}
