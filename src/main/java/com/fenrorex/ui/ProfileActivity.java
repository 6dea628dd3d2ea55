/*
 * Shows the signed-in user's profile from the Firestore document users/{uid}, lets them switch
 * into an edit mode to change name, phone and avatar, and saves the changes with a merge write.
 * onCreate binds views, sends the user to login if nobody is signed in, wires every listener, then
 * loads the profile and the reactions on today's photo; onResume reloads those reactions. The
 * fields editing and pickedAvatar are shared state: the photo link and the image picker set them,
 * Save reads them, and leaveEditingUi resets them. Account deletion runs a dialog, then the data
 * cleanup, then the auth delete, in that order.
 */
package com.fenrorex.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.UploadTask;
import com.fenrorex.R;
import com.fenrorex.data.AccountDeletionCleanup;
import com.fenrorex.storage.Prefs;
import com.fenrorex.util.ImageCompressor;

import io.writeopia.loadingbutton.customViews.CircularProgressButton;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The pickImage launcher at the end of the class is a field initializer, so it is registered
 * during construction, before the activity starts, as registerForActivityResult requires.
 */
public class ProfileActivity extends BaseConnectivityActivity {
  private static final String TAG = "ProfileActivity";

  private ImageView ivAvatar;
  private TextView tvHeroName;
  private TextView tvHeroEmail;
  private TextView tvEditProfilePhoto;
  private TextView tvNameDisplay;
  private TextView tvPhoneDisplay;
  private LinearLayout layoutProfileRead;
  private LinearLayout layoutProfileEdit;
  private TextView tvCancelEdit;
  private View rowAbout;
  private View rowSettings;
  private View rowDeleteAccount;
  private MaterialCardView cardReactions;
  private TextView tvReactionsEmpty;
  private RecyclerView rvProfileReactions;
  private ProfileReactionsAdapter reactionsAdapter;
  private TextInputEditText etName;
  private TextInputEditText etPhone;
  private TextInputEditText etEmail;
  private TextInputLayout tilName;
  private TextInputLayout tilPhone;
  private CircularProgressButton btnSave;
  private MaterialButton btnLogout;
  private TextView tvStatus;

  /** True while the name/phone fields are editable (not just viewing saved details). */
  private boolean editing;

  /**
   * Content URI chosen in the picker but not yet uploaded; null means Save keeps the stored photo.
   * It is cleared by leaveEditingUi and after a successful save.
   */
  private Uri pickedAvatar;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_profile);

    BottomNavigationView nav = findViewById(R.id.bottomNav);
    NavUtil.bind(this, nav, R.id.nav_profile);

    // Must run before anything below, since every listener and loader reads the view fields
    // assigned there.
    bindViews();

    FirebaseAuth auth = FirebaseAuth.getInstance();
    FirebaseUser user = auth.getCurrentUser();
    // Returning here, before any listener is wired, means the lambdas below can all use the
    // captured non-null user.
    if (user == null) {
      NavUtil.goToLoginClearingTask(this);
      return;
    }

    if (etEmail != null) {
      etEmail.setText(user.getEmail() == null ? "" : user.getEmail());
    }
    if (tvHeroEmail != null) {
      tvHeroEmail.setText(user.getEmail() != null ? user.getEmail() : "");
    }

    // Typing clears the field's error right away, so an error from a failed Save disappears once
    // the user starts correcting the value.
    if (etName != null) {
      etName.addTextChangedListener(
          simpleWatcher(
              () -> {
                if (tilName != null) {
                  tilName.setError(null);
                }
                // Only edits clear the status: the reload after Save also sets the fields.
                if (tvStatus != null && editing) {
                  tvStatus.setText("");
                }
              }));
    }
    if (etPhone != null) {
      etPhone.addTextChangedListener(
          simpleWatcher(
              () -> {
                if (tilPhone != null) {
                  tilPhone.setError(null);
                }
                if (tvStatus != null && editing) {
                  tvStatus.setText("");
                }
              }));
    }

    // The same link does two jobs: outside edit mode it opens the editor, and inside edit mode
    // (relabelled by enterEditMode) it opens the picker for any image type.
    tvEditProfilePhoto.setOnClickListener(
        v -> {
          if (!editing) {
            enterEditMode();
          } else {
            pickImage.launch("image/*");
          }
        });

    // Cancel discards unsaved edits: leaveEditingUi drops pickedAvatar, and the reload overwrites
    // the edited fields and the local avatar preview with the stored values.
    tvCancelEdit.setOnClickListener(
        v -> {
          leaveEditingUi();
          loadProfile(user.getUid());
        });

    btnSave.setOnClickListener(
        v -> {
          // Save does nothing outside edit mode, so a stray tap cannot write the loaded values
          // back.
          if (!editing) {
            return;
          }

          if (tilName != null) tilName.setError(null);
          if (tilPhone != null) tilPhone.setError(null);
          if (tvStatus != null) tvStatus.setText("");

          String name = etName.getText() == null ? "" : etName.getText().toString().trim();
          String phoneRaw = etPhone.getText() == null ? "" : etPhone.getText().toString().trim();
          // Every non-digit is stripped, e.g. "+1 (555) 123-4567" becomes "15551234567", 11
          // digits, which is what gets stored.
          String phoneDigits = phoneRaw.replaceAll("[^0-9]", "");

          // The trimmed name must have at least two characters; "J" or "  " is rejected with a
          // field error and nothing is written.
          if (TextUtils.isEmpty(name) || name.length() < 2) {
            if (tilName != null) {
              tilName.setError("Enter your name");
            }
            return;
          }
          // The phone is optional: an empty field passes and is saved as null. Otherwise the digit
          // count must be 8 to 15, so "12-34-56" (6 digits) fails, and so does "---" (non-empty, 0
          // digits).
          if (!TextUtils.isEmpty(phoneRaw) && (phoneDigits.length() < 8 || phoneDigits.length() > 15)) {
            if (tilPhone != null) {
              tilPhone.setError("Enter a valid number");
            }
            return;
          }

          // Inputs stay disabled until one of the saveUserDoc callbacks calls setBusy(false);
          // every path out of the upload ends in saveUserDoc, so they are always re-enabled.
          setBusy(true);
          btnSave.startAnimation();
          if (tvStatus != null) {
            tvStatus.setText("Saving…");
          }

          // With a new avatar the upload runs first and its URL, or null if it failed, feeds
          // saveUserDoc; a null URL leaves the stored photoUrl untouched.
          if (pickedAvatar != null) {
            uploadAvatarThenSave(
                user.getUid(),
                pickedAvatar,
                photoUrl -> saveUserDoc(user.getUid(), name, phoneDigits, photoUrl, tvStatus, btnSave));
          } else {
            saveUserDoc(user.getUid(), name, phoneDigits, null, tvStatus, btnSave);
          }
        });

    // Prefs are cleared after sign-out so that the next account on this device does not inherit
    // the family id or widget state.
    btnLogout.setOnClickListener(
        v -> {
          FirebaseAuth.getInstance().signOut();
          clearSessionLocalState();
          NavUtil.goToLoginClearingTask(this);
        });

    rowAbout.setOnClickListener(
        v -> {
          startActivity(new Intent(this, AboutActivity.class));
        });

    if (rowSettings != null) {
      rowSettings.setOnClickListener(
          v -> {
            startActivity(new Intent(this, SettingsActivity.class));
          });
    }

    rowDeleteAccount.setOnClickListener(
        v -> showDeleteAccountDialog(user));

    // Both loads are independent queries; the reactions card fills in whenever its own query
    // completes.
    loadProfile(user.getUid());
    loadTodayReactions();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Reloads on every return to the foreground so reactions added meanwhile appear; on first
    // launch this runs right after the call in onCreate, so two queries go out.
    if (FirebaseAuth.getInstance().getCurrentUser() != null) {
      loadTodayReactions();
    }
  }

  private void bindViews() {
    ivAvatar = findViewById(R.id.ivAvatar);
    tvHeroName = findViewById(R.id.tvHeroName);
    tvHeroEmail = findViewById(R.id.tvHeroEmail);
    tvEditProfilePhoto = findViewById(R.id.tvEditProfilePhoto);
    tvNameDisplay = findViewById(R.id.tvNameDisplay);
    tvPhoneDisplay = findViewById(R.id.tvPhoneDisplay);
    layoutProfileRead = findViewById(R.id.layoutProfileRead);
    layoutProfileEdit = findViewById(R.id.layoutProfileEdit);
    tvCancelEdit = findViewById(R.id.tvCancelEdit);
    rowAbout = findViewById(R.id.rowAbout);
    rowSettings = findViewById(R.id.rowSettings);
    rowDeleteAccount = findViewById(R.id.rowDeleteAccount);
    cardReactions = findViewById(R.id.cardReactions);
    tvReactionsEmpty = findViewById(R.id.tvReactionsEmpty);
    rvProfileReactions = findViewById(R.id.rvProfileReactions);
    // The adapter exists only when the list view does; loadTodayReactions checks reactionsAdapter
    // and returns early when it is null.
    if (rvProfileReactions != null) {
      reactionsAdapter = new ProfileReactionsAdapter();
      rvProfileReactions.setLayoutManager(new LinearLayoutManager(this));
      rvProfileReactions.setAdapter(reactionsAdapter);
    }
    etName = findViewById(R.id.etName);
    etPhone = findViewById(R.id.etPhone);
    etEmail = findViewById(R.id.etEmail);
    tilName = findViewById(R.id.tilName);
    tilPhone = findViewById(R.id.tilPhone);
    btnSave = findViewById(R.id.btnSave);
    btnLogout = findViewById(R.id.btnLogout);
    tvStatus = findViewById(R.id.tvStatus);
  }

  /**
   * Repeat calls are no-ops, so the picker callback and the link can both call it safely.
   */
  private void enterEditMode() {
    if (editing) {
      return;
    }
    editing = true;
    layoutProfileRead.setVisibility(View.GONE);
    layoutProfileEdit.setVisibility(View.VISIBLE);
    tvEditProfilePhoto.setText(R.string.profile_change_photo);
    tvCancelEdit.setVisibility(View.VISIBLE);
  }

  /**
   * Resets to read mode and drops any picked avatar, but leaves the field text as it is; callers
   * follow up with loadProfile to restore the stored values.
   */
  private void leaveEditingUi() {
    editing = false;
    pickedAvatar = null;
    layoutProfileRead.setVisibility(View.VISIBLE);
    layoutProfileEdit.setVisibility(View.GONE);
    tvEditProfilePhoto.setText(R.string.profile_edit_photo_link);
    tvCancelEdit.setVisibility(View.GONE);
  }

  /**
   * Loads {@code reactions} on today's photo of the current user in the saved family, newest first.
   * One row per reaction, with reactor labels from {@code users/...}.
   */
  private void loadTodayReactions() {
    if (cardReactions == null || reactionsAdapter == null) {
      return;
    }
    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
    if (user == null) {
      cardReactions.setVisibility(View.GONE);
      return;
    }
    // Without a saved family there is no photo id to query, so the whole card is hidden.
    String fam = Prefs.getFamilyId(this);
    if (fam == null) {
      cardReactions.setVisibility(View.GONE);
      return;
    }
    cardReactions.setVisibility(View.VISIBLE);
    // The date uses the device time zone, and the US locale keeps the digits ASCII. For example,
    // family "f1" and uid "u9" give "f1_" + date + "_u9", which must match the photoId stored on
    // each reaction.
    String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    String photoId = fam + "_" + today + "_" + user.getUid();

    FirebaseFirestore.getInstance()
        .collection("reactions")
        .whereEqualTo("photoId", photoId)
        .get()
        .addOnSuccessListener(
            qs -> {
              // Copied into a new list so it can be sorted in place.
              List<DocumentSnapshot> list = new ArrayList<>(qs.getDocuments());
              // No reactions: show the empty message and submit an empty list so rows from an
              // earlier load are cleared.
              if (list.isEmpty()) {
                if (tvReactionsEmpty != null) {
                  tvReactionsEmpty.setVisibility(View.VISIBLE);
                }
                if (rvProfileReactions != null) {
                  rvProfileReactions.setVisibility(View.GONE);
                }
                reactionsAdapter.submit(new ArrayList<>());
                return;
              }

              // Descending by time, newest first; a reaction whose updatedAt is missing or of
              // another type counts as 0 and sorts last.
              Collections.sort(
                  list,
                  (a, b) -> {
                    long ta = reactionMillis(a);
                    long tb = reactionMillis(b);
                    return Long.compare(tb, ta);
                  });

              // The set removes duplicate reactors, so a user who reacted three times costs one
              // users/ fetch; it keeps first-seen order.
              LinkedHashSet<String> uids = new LinkedHashSet<>();
              for (DocumentSnapshot d : list) {
                String uid = d.getString("userId");
                if (uid != null) {
                  uids.add(uid);
                }
              }

              List<Task<DocumentSnapshot>> nameTasks = new ArrayList<>();
              for (String uid : uids) {
                nameTasks.add(FirebaseFirestore.getInstance().collection("users").document(uid).get());
              }

              // whenAllSuccess fails if any single profile fetch fails, and then the failure
              // listener shows the empty state even though reactions exist.
              Tasks.whenAllSuccess(nameTasks)
                  .addOnSuccessListener(
                      objs -> {
                        Map<String, String> displayByUid = new HashMap<>();
                        for (Object o : objs) {
                          DocumentSnapshot ds = (DocumentSnapshot) o;
                          // Missing user documents are skipped; their reactions fall back to the
                          // "Family" label below.
                          if (ds == null || !ds.exists()) {
                            continue;
                          }
                          String uid = ds.getId();
                          // The current user's own reaction is labelled with the "you" badge
                          // string instead of their name.
                          if (user.getUid().equals(uid)) {
                            displayByUid.put(uid, getString(R.string.family_badge_you));
                          } else {
                            String n = ds.getString("name");
                            String shortName =
                                n == null || n.trim().isEmpty() ? "Family" : shortDisplayName(n.trim());
                            displayByUid.put(uid, shortName);
                          }
                        }

                        List<ProfileReactionsAdapter.Row> rows = new ArrayList<>();
                        // Rows follow the sorted order, one per reaction, so one person can appear
                        // several times; reactions without a userId are dropped.
                        for (DocumentSnapshot doc : list) {
                          String uid = doc.getString("userId");
                          if (uid == null) {
                            continue;
                          }
                          String who = displayByUid.getOrDefault(uid, "Family");
                          rows.add(buildReactionRow(doc.getString("reactionType"), who));
                        }

                        reactionsAdapter.submit(rows);
                        if (tvReactionsEmpty != null) {
                          tvReactionsEmpty.setVisibility(View.GONE);
                        }
                        if (rvProfileReactions != null) {
                          rvProfileReactions.setVisibility(View.VISIBLE);
                        }
                      })
                  .addOnFailureListener(e -> {
                    if (tvReactionsEmpty != null) {
                      tvReactionsEmpty.setVisibility(View.VISIBLE);
                    }
                    if (rvProfileReactions != null) {
                      rvProfileReactions.setVisibility(View.GONE);
                    }
                  });
            })
        .addOnFailureListener(e -> {
          if (tvReactionsEmpty != null) {
            tvReactionsEmpty.setVisibility(View.VISIBLE);
          }
          if (rvProfileReactions != null) {
            rvProfileReactions.setVisibility(View.GONE);
          }
        });
  }

  /**
   * updatedAt can be stored as epoch millis (a number) or as a Firestore Timestamp; both become
   * millis, and anything else, including a missing field, becomes 0.
   */
  private static long reactionMillis(DocumentSnapshot d) {
    // Read untyped: the typed getters throw on a value of the other type.
    Object u = d.get("updatedAt");
    if (u instanceof Number) {
      return ((Number) u).longValue();
    }
    return u instanceof Timestamp ? ((Timestamp) u).toDate().getTime() : 0L;
  }

  /**
   * A null or unknown reaction type is shown as a heart with the love label, so every reaction
   * gets a row.
   */
  private ProfileReactionsAdapter.Row buildReactionRow(String reactionType, String displayName) {
    if (reactionType == null) {
      reactionType = "heart";
    }
    String emoji;
    int labelRes;
    if ("heart".equals(reactionType)) {
      emoji = "❤️";
      labelRes = R.string.profile_reaction_love;
    } else if ("laugh".equals(reactionType)) {
      emoji = "😂";
      labelRes = R.string.profile_reaction_laugh;
    } else if ("pray".equals(reactionType)) {
      emoji = "🙏";
      labelRes = R.string.profile_reaction_pray;
    } else {
      emoji = "❤️";
      labelRes = R.string.profile_reaction_love;
    }
    return new ProfileReactionsAdapter.Row(emoji, displayName, getString(labelRes));
  }

  /** First token of a name for compact lists (e.g. "Jane Doe" → "Jane"). */
  private static String shortDisplayName(String name) {
    if (name == null) {
      return "";
    }
    // Only the first space splits the name; with no space, i is -1 and the whole name is kept. The
    // caller trims first, so a leading space does not come up.
    int i = name.indexOf(' ');
    return i > 0 ? name.substring(0, i) : name;
  }

  /**
   * Fills the edit fields and the read-only display from the same snapshot. Setting the field text
   * fires the watchers, but they leave the status alone because editing is false by then.
   */
  private void loadProfile(String uid) {
    FirebaseFirestore.getInstance()
        .collection("users")
        .document(uid)
        .get()
        .addOnSuccessListener(
            doc -> {
              String name = doc.getString("name");
              String phone = doc.getString("phone");
              String photoUrl = doc.getString("photoUrl");
              if (etName != null) {
                etName.setText(name != null ? name : "");
              }
              if (etPhone != null) {
                etPhone.setText(phone != null ? phone : "");
              }
              applyDisplayFields(name, phone);
              bindAvatar(ivAvatar, name, photoUrl);
            })
        .addOnFailureListener(
            e -> {
              // On failure the avatar and display fall back to defaults and placeholders, while
              // the edit fields keep whatever text they had.
              bindAvatar(ivAvatar, null, null);
              applyDisplayFields(null, null);
              if (tvStatus != null) {
                tvStatus.setText("");
              }
            });
  }

  /**
   * A null or blank name or phone shows the placeholder string; real values are shown trimmed.
   */
  private void applyDisplayFields(String name, String phone) {
    String n = (name != null && !name.trim().isEmpty()) ? name.trim() : getString(R.string.profile_name_placeholder);
    if (tvHeroName != null) {
      tvHeroName.setText(n);
    }
    if (tvNameDisplay != null) {
      tvNameDisplay.setText(n);
    }
    if (tvPhoneDisplay != null) {
      if (phone != null && !phone.trim().isEmpty()) {
        tvPhoneDisplay.setText(phone.trim());
      } else {
        tvPhoneDisplay.setText(R.string.profile_phone_placeholder);
      }
    }
  }

  /**
   * A non-empty URL is loaded circle-cropped, with the bundled profile_photo as both placeholder
   * and error image; otherwise that bundled image is shown directly.
   */
  private void bindAvatar(ImageView avatarView, String displayNameOpt, String photoUrlOpt) {
    if (avatarView == null) {
      return;
    }
    if (!TextUtils.isEmpty(photoUrlOpt)) {
      Glide.with(this)
          .load(photoUrlOpt)
          .placeholder(R.drawable.profile_photo)
          .error(R.drawable.profile_photo)
          .circleCrop()
          .into(avatarView);
      return;
    }
    Glide.with(this).load(R.drawable.profile_photo).circleCrop().into(avatarView);
  }

  /**
   * Compresses the picked image, uploads it to profile_photos/<uid>.jpg (each upload replaces the
   * previous file at that path), then fetches its download URL. The callback receives either that
   * URL or null, so the caller's save always runs.
   */
  private void uploadAvatarThenSave(String uid, Uri uri, AvatarUploaded cb) {
    try {
      // Downsamples until the longest side is at most 720 px, starting at JPEG quality 85. The
      // file is held under 2032 * 1024 = 2,080,768 bytes.
      File compressed = ImageCompressor.compressToJpegUnderBytes(
          this,
          uri,
          /*maxDim*/ 720,
          /*startQuality*/ 85,
          /*maxBytes*/ 2032 * 1024L);
      // A missing output file is turned into an exception so that the catch below reports it
      // through the same null-URL path.
      if (compressed == null || !compressed.exists()) {
        throw new IllegalStateException("Compression failed");
      }
      Uri localUri = Uri.fromFile(compressed);
      UploadTask up = FirebaseStorage.getInstance()
          .getReference()
          .child("profile_photos/" + uid + ".jpg")
          .putFile(localUri);
      // The download URL is requested from the same storage path once the upload task has
      // finished.
      up.continueWithTask(
              task ->
                  FirebaseStorage.getInstance()
                      .getReference()
                      .child("profile_photos/" + uid + ".jpg")
                      .getDownloadUrl())
          .addOnSuccessListener(dl -> cb.onUploaded(dl == null ? null : dl.toString()))
          .addOnFailureListener(e -> cb.onUploaded(null));
    } catch (Throwable ignored) {
      cb.onUploaded(null);
    }
  }

  /**
   * Receives the uploaded photo's download URL, or null when there is no new photo to store.
   */
  private interface AvatarUploaded {
    void onUploaded(String photoUrlOpt);
  }

  private void saveUserDoc(
      @NonNull String uid,
      @NonNull String name,
      @NonNull String phoneDigits,
      @Nullable String photoUrlOpt,
      @Nullable TextView statusTv,
      @Nullable CircularProgressButton saveButton) {
    // A merge write replaces only the keys put here, so other fields in users/{uid} survive.
    Map<String, Object> data = new HashMap<>();
    data.put("userId", uid);
    data.put("name", name);
    if (!TextUtils.isEmpty(phoneDigits)) {
      data.put("phone", phoneDigits);
    } else {
      // An explicit null, unlike an omitted key, clears a previously stored phone when the field
      // is emptied.
      data.put("phone", null);
    }
    // photoUrl is included only when an upload produced one; otherwise the merge keeps the old
    // value.
    if (photoUrlOpt != null) {
      data.put("photoUrl", photoUrlOpt);
    }
    // Stored as a plain epoch-millis number, one of the two updatedAt forms reactionMillis
    // accepts.
    data.put("updatedAt", System.currentTimeMillis());

    FirebaseFirestore.getInstance()
        .collection("users")
        .document(uid)
        .set(data, SetOptions.merge())
        .addOnSuccessListener(
            v -> {
              // On success the UI returns to read mode and reloads, so the display shows exactly
              // what was stored, e.g. the phone as digits only.
              if (saveButton != null) {
                saveButton.revertAnimation();
              }
              setBusy(false);
              if (statusTv != null) {
                statusTv.setText("Saved.");
              }
              pickedAvatar = null;
              leaveEditingUi();
              loadProfile(uid);
            })
        .addOnFailureListener(
            e -> {
              // On failure edit mode and the typed values are kept so the user can retry; the
              // error message goes to the status line.
              if (saveButton != null) {
                saveButton.revertAnimation();
              }
              setBusy(false);
              if (statusTv != null) {
                statusTv.setText("Failed: " + e.getMessage());
              }
            });
  }

  /**
   * Deletion starts only from the positive button; cancel simply dismisses the dialog.
   */
  private void showDeleteAccountDialog(@NonNull FirebaseUser user) {
    new MaterialAlertDialogBuilder(this)
        .setTitle(R.string.profile_delete_title)
        .setMessage(R.string.profile_delete_message)
        .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(
            R.string.profile_delete_confirm,
            (d, w) -> performAccountDeletion(user))
        .show();
  }

  private void performAccountDeletion(@NonNull FirebaseUser user) {
    if (tvStatus != null) {
      tvStatus.setText("");
    }
    setBusy(true);
    if (tvStatus != null) {
      tvStatus.setText(R.string.profile_deleting);
    }
    // Data cleanup runs before the auth account is deleted, and the auth delete is attempted
    // whether or not the cleanup succeeded; a partial-cleanup message may be replaced by the auth
    // result.
    AccountDeletionCleanup.deleteAllUserRelatedData(user.getUid())
        .addOnCompleteListener(
            task -> {
              if (!task.isSuccessful()) {
                Log.w(TAG, "account data cleanup", task.getException());
                if (tvStatus != null) {
                  tvStatus.setText(R.string.profile_cleanup_partial);
                }
              }
              attemptAuthDelete(user);
            });
  }

  private void attemptAuthDelete(@NonNull FirebaseUser user) {
    user.delete()
        .addOnCompleteListener(
            task -> {
              // Busy is cleared for every outcome, since each branch below either leaves the
              // screen or shows an error.
              setBusy(false);
              if (task.isSuccessful()) {
                clearSessionLocalState();
                FirebaseAuth.getInstance().signOut();
                NavUtil.goToLoginClearingTask(this);
                return;
              }
              Exception ex = task.getException();
              boolean needsRecentLogin = false;
              // Only a FirebaseAuthException carries an error code; any other exception falls
              // through to the generic message.
              if (ex instanceof FirebaseAuthException) {
                String code = ((FirebaseAuthException) ex).getErrorCode();
                needsRecentLogin = "ERROR_REQUIRES_RECENT_LOGIN".equals(code);
              }
              // When a recent sign-in is required, the dialog signs the user out and sends them to
              // login so they can authenticate again and retry; by then their data may already be
              // removed.
              if (needsRecentLogin) {
                if (tvStatus != null) {
                  tvStatus.setText(R.string.profile_delete_requires_recent_login);
                }
                new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.profile_delete_sign_in_required_title)
                    .setMessage(R.string.profile_delete_sign_in_required_message)
                    .setPositiveButton(
                        R.string.profile_go_to_login,
                        (dialog, which) -> {
                          FirebaseAuth.getInstance().signOut();
                          clearSessionLocalState();
                          NavUtil.goToLoginClearingTask(this);
                        })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
              } else {
                // Uses the exception message when there is one, otherwise a generic string, and
                // shows it both in the status line and as a long toast.
                String msg =
                    ex != null && ex.getMessage() != null
                        ? ex.getMessage()
                        : getString(R.string.profile_delete_unknown_error);
                if (tvStatus != null) {
                  tvStatus.setText(msg);
                }
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
              }
            });
  }

  /**
   * Resets every Prefs entry tied to the session; with the family id null, a later
   * loadTodayReactions hides the reactions card.
   */
  private void clearSessionLocalState() {
    Prefs.setFamilyId(this, null);
    Prefs.setLastPhotoId(this, null);
    Prefs.setLastPhotoUrl(this, null);
    Prefs.setLastPhotoLocalPath(this, null);
    Prefs.setWidgetReactors(this, null);
    Prefs.setWidgetMemberOrder(this, null);
    Prefs.setWidgetMemberPhotoIds(this, null);
    Prefs.clearWidgetThemeState(this);
    Prefs.setWidgetSelectedUid(this, null);
  }

  /**
   * Toggles the controls that could start another action or change the inputs while a save or
   * deletion is running.
   */
  private void setBusy(boolean busy) {
    if (tvEditProfilePhoto != null) {
      tvEditProfilePhoto.setEnabled(!busy);
    }
    if (tvCancelEdit != null) {
      tvCancelEdit.setEnabled(!busy);
    }
    if (btnLogout != null) {
      btnLogout.setEnabled(!busy);
    }
    if (rowAbout != null) {
      rowAbout.setEnabled(!busy);
    }
    if (rowDeleteAccount != null) {
      rowDeleteAccount.setEnabled(!busy);
    }
    if (etName != null) {
      etName.setEnabled(!busy);
    }
    if (etPhone != null) {
      etPhone.setEnabled(!busy);
    }
  }

  /**
   * Adapts a Runnable into a TextWatcher that acts only after the text has changed; a null
   * runnable makes it a no-op.
   */
  private static TextWatcher simpleWatcher(@Nullable Runnable afterTextChanged) {
    return new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {}

      @Override
      public void afterTextChanged(Editable s) {
        if (afterTextChanged != null) {
          afterTextChanged.run();
        }
      }
    };
  }

  private final ActivityResultLauncher<String> pickImage =
      registerForActivityResult(
          new ActivityResultContracts.GetContent(),
          uri -> {
            // A null URI means the picker was dismissed without a choice, so the current state
            // stays as it was.
            if (uri == null) {
              return;
            }
            if (!editing) {
              enterEditMode();
            }
            // The image is only previewed here; it is compressed and uploaded on Save, and Cancel
            // discards it.
            pickedAvatar = uri;
            Glide.with(ProfileActivity.this).load(uri).circleCrop().into(ivAvatar);
            if (tvStatus != null) {
              tvStatus.setText("");
            }
          });
}
