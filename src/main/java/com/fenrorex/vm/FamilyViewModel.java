/*
 * Keeps the signed-in user's family group in step with Firestore and exposes it to the UI as
 * LiveData. Creating a family writes families/{code} and then users/{uid}. Joining either rebinds
 * an existing member or writes a pending request under families/{code}/joinRequests; a listener on
 * that request finishes the join once an admin marks it approved. Every successful create, join or
 * sync ends in attachFamilyListener, which feeds members, adminUid and joinRequests from two
 * snapshot listeners, and detachFamilyListener removes all three registrations. Each familyId post
 * is paired with a Prefs write, so the constructor can attach from the cached id before the server
 * read returns.
 */
package com.fenrorex.vm;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.WriteBatch;
import com.fenrorex.R;
import com.fenrorex.storage.Prefs;
import com.fenrorex.ui.family.FamilyMemberUi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public class FamilyViewModel extends AndroidViewModel {

    /**
     * One row of the admin's pending-request list. requesterUid is the joinRequests document id,
     * and requesterName falls back to "Member" when the document has none.
     */
    public static final class JoinRequestUi {
        public final String requesterUid;
        public final String requesterName;

        public JoinRequestUi(String requesterUid, String requesterName) {
            this.requesterUid = requesterUid;
            this.requesterName = requesterName;
        }
    }

    private final FirebaseFirestore db = FirebaseFirestore.getInstance();
    private final MutableLiveData<String> familyId = new MutableLiveData<>();
    private final MutableLiveData<String> status = new MutableLiveData<>();
    /**
     * Starts as an empty list, and every later post is a list, never null.
     */
    private final MutableLiveData<List<FamilyMemberUi>> members = new MutableLiveData<>(new ArrayList<>());
    private final MutableLiveData<List<JoinRequestUi>> joinRequests = new MutableLiveData<>(new ArrayList<>());
    /**
     * Null while there is no family, the family document is missing, or its member list is empty.
     */
    private final MutableLiveData<String> adminUid = new MutableLiveData<>(null);
    /**
     * Set true at the start of create, join, leave and remove, and set false in each of their
     * terminal callbacks. The approval-driven join and the approve/deny calls never touch it.
     */
    private final MutableLiveData<Boolean> busy = new MutableLiveData<>(false);

    /**
     * Watches families/{id}; joinReqListener watches that family's pending requests, and
     * myJoinReqListener watches this user's own request while it waits for approval.
     */
    private ListenerRegistration familyListener;
    private ListenerRegistration joinReqListener;
    private ListenerRegistration myJoinReqListener;
    /** The rows of the newest member load; an older or detached load stops without posting. */
    private List<FamilyMemberUi> loadingMemberRows;

    /**
     * Checked in joinFamily before a request is written and again in finalizeApprovedJoin when an
     * approval arrives.
     */
    public static final int MAX_MEMBERS = 5;

    /**
     * Exactly eight hex digits of either case. Invite codes are stored lowercase, so callers
     * normalize before lookup: "  AB12CD34 " becomes "ab12cd34".
     */
    public static final Pattern CODE_PATTERN = Pattern.compile("^[0-9a-fA-F]{8}$");

    public FamilyViewModel(@NonNull Application application) {
        super(application);
        // Set synchronously so the first observer already sees the cached id. The listener is
        // attached straight from the cache, and the Firestore sync below then replaces it;
        // attachFamilyListener detaches first, so the two calls never leave duplicate
        // registrations.
        familyId.setValue(Prefs.getFamilyId(application));
        String cachedFamilyId = Prefs.getFamilyId(application);
        if (cachedFamilyId != null && !cachedFamilyId.trim().isEmpty()) {
            attachFamilyListener(cachedFamilyId.trim());
        }

        syncFamilyIdFromFirestore();
    }

    public LiveData<String> familyId() {
        return familyId;
    }

    public LiveData<String> status() {
        return status;
    }

    public LiveData<List<FamilyMemberUi>> members() {
        return members;
    }

    public LiveData<List<JoinRequestUi>> joinRequests() {
        return joinRequests;
    }

    public LiveData<Boolean> busy() {
        return busy;
    }

    public LiveData<String> adminUid() {
        return adminUid;
    }

    public void syncFamilyIdFromFirestore() {
        syncFamilyIdFromFirestore(null);
    }

    /**
     * The server copy in users/{uid}.familyId wins. A non-blank value is trimmed, cached, posted
     * and attached. A blank or missing value, or a missing document, clears the cache, the outputs
     * and all listeners. A failed read only posts a status and leaves the current state alone.
     * onComplete runs in every case: synchronously when nobody is signed in, and otherwise from
     * the finally block.
     */
    public void syncFamilyIdFromFirestore(@Nullable Runnable onComplete) {
        String uid = FirebaseAuth.getInstance().getUid();
        if (uid == null) {
            if (onComplete != null) {
                onComplete.run();
            }
            return;
        }
        db.collection("users").document(uid).get().addOnCompleteListener(task -> {
            try {
                if (task.isSuccessful() && task.getResult() != null) {
                    DocumentSnapshot doc = task.getResult();
                    String remoteFamilyId = doc.exists() ? doc.getString("familyId") : null;
                    if (remoteFamilyId != null && !remoteFamilyId.trim().isEmpty()) {
                        Prefs.setFamilyId(getApplication(), remoteFamilyId.trim());
                        familyId.postValue(remoteFamilyId.trim());
                        attachFamilyListener(remoteFamilyId.trim());
                    } else {
                        Prefs.setFamilyId(getApplication(), null);
                        familyId.postValue(null);
                        detachFamilyListener();
                        members.postValue(new ArrayList<>());
                        adminUid.postValue(null);
                    }
                } else if (task.getException() != null) {
                    status.postValue(getApplication().getString(R.string.family_err_sync,
                            task.getException().getMessage() == null ? "" : task.getException().getMessage()));
                }
            } finally {
                if (onComplete != null) {
                    onComplete.run();
                }
            }
        });
    }

    /**
     * Trims before matching, so surrounding spaces are accepted; null is rejected.
     */
    public static boolean isValidInviteCode(@Nullable String code) {
        if (code == null) return false;
        return CODE_PATTERN.matcher(code.trim()).matches();
    }

    public static String normalizeInviteCode(@Nullable String code) {
        if (code == null) return "";
        return code.trim().toLowerCase(Locale.US);
    }

    public void createFamily() {
        String uid = FirebaseAuth.getInstance().getUid();
        if (uid == null) return;

        busy.postValue(true);

        // Takes the first eight hex digits of a random UUID with its dashes removed, e.g.
        // "3f2a9c1e-…" gives "3f2a9c1e". This value is both the family document id and the invite
        // code.
        String code = UUID.randomUUID().toString().replace("-", "").substring(0, 8).toLowerCase(Locale.US);

        Map<String, Object> family = new HashMap<>();
        family.put("familyId", code);
        family.put("members", Collections.singletonList(uid));
        family.put("adminUid", uid);
        family.put("createdAt", FieldValue.serverTimestamp());

        // The creator becomes the sole member and the admin. The users document is written only
        // after the family document succeeds, and local state changes only after both writes
        // succeed.
        db.collection("families").document(code).set(family)
            .addOnSuccessListener(unused -> {
                Map<String, Object> userUpdate = new HashMap<>();
                userUpdate.put("userId", uid);
                userUpdate.put("familyId", code);
                // updatedAt uses the device clock in milliseconds, while the family's createdAt
                // uses a server timestamp.
                userUpdate.put("updatedAt", System.currentTimeMillis());

                db.collection("users").document(uid).set(userUpdate, SetOptions.merge())
                    .addOnSuccessListener(unused2 -> {
                        Prefs.setFamilyId(getApplication(), code);
                        familyId.postValue(code);
                        status.postValue(getApplication().getString(R.string.family_created));
                        busy.postValue(false);
                        attachFamilyListener(code);
                    })
                    .addOnFailureListener(e -> {
                        busy.postValue(false);
                        status.postValue(getApplication().getString(R.string.family_err_create_user,
                                e.getMessage() == null ? "" : e.getMessage()));
                    });
            })
            .addOnFailureListener(e -> {
                busy.postValue(false);
                status.postValue(getApplication().getString(R.string.family_err_create_family,
                        e.getMessage() == null ? "" : e.getMessage()));
            });
    }

    /**
     * An invalid code posts an error status and returns without ever setting busy.
     */
    public void joinFamily(@Nullable String codeRaw) {
        String uid = FirebaseAuth.getInstance().getUid();
        if (uid == null) return;

        String code = normalizeInviteCode(codeRaw);
        if (!isValidInviteCode(code)) {
            status.postValue(getApplication().getString(R.string.family_err_invalid_code));
            return;
        }

        busy.postValue(true);
        db.collection("families").document(code).get().addOnSuccessListener(snap -> {
            if (!snap.exists()) {
                busy.postValue(false);
                status.postValue(getApplication().getString(R.string.family_err_not_found));
                return;
            }

            @SuppressWarnings("unchecked")
            List<String> members = (List<String>) snap.get("members");
            List<String> memberList = members == null ? new ArrayList<>() : new ArrayList<>(members);
            // A user already in the members array gets no request. Only the user document and the
            // local state are rebound.
            if (memberList.contains(uid)) {
                // Already a member; simply bind locally.
                Map<String, Object> userUpdate = new HashMap<>();
                userUpdate.put("userId", uid);
                userUpdate.put("familyId", code);
                userUpdate.put("updatedAt", System.currentTimeMillis());

                db.collection("users").document(uid).set(userUpdate, SetOptions.merge())
                    .addOnSuccessListener(unused -> {
                        Prefs.setFamilyId(getApplication(), code);
                        familyId.postValue(code);
                        busy.postValue(false);
                        status.postValue(getApplication().getString(R.string.family_welcome_back));
                        attachFamilyListener(code);
                    })
                    .addOnFailureListener(e -> {
                        busy.postValue(false);
                        status.postValue(getApplication().getString(R.string.family_err_join,
                                e.getMessage() == null ? "" : e.getMessage()));
                    });
                return;
            }

            // Applies only to new requesters. With five uids already listed, 5 >= 5 rejects the
            // join.
            if (memberList.size() >= MAX_MEMBERS) {
                busy.postValue(false);
                status.postValue(getApplication().getString(R.string.family_err_full));
                return;
            }

            // Create (or update) join request, then wait for admin approval.
            createJoinRequestAndWait(code, uid);
        }).addOnFailureListener(e -> {
            busy.postValue(false);
            status.postValue(getApplication().getString(R.string.family_err_join,
                    e.getMessage() == null ? "" : e.getMessage()));
        });
    }

    /**
     * The users read only supplies a display name. Both its success and failure paths go on to
     * write the request, so a failed lookup still sends it under the name "Member". createdAtMs
     * uses the client clock because the admin's pending-request query orders by it.
     */
    private void createJoinRequestAndWait(String familyId, String requesterUid) {
        Map<String, Object> req = new HashMap<>();
        req.put("requesterUid", requesterUid);
        req.put("status", "pending");
        req.put("createdAt", FieldValue.serverTimestamp());
        req.put("createdAtMs", System.currentTimeMillis());

        // Best-effort: store a display name so admin can see who requested.
        db.collection("users").document(requesterUid).get()
            .addOnSuccessListener(u -> {
                req.put("requesterName", u.exists() ? displayNameFromUserDoc(u) : "Member");
                writeJoinRequest(familyId, requesterUid, req);
            })
            .addOnFailureListener(e -> {
                req.put("requesterName", "Member");
                writeJoinRequest(familyId, requesterUid, req);
            });
    }

    /**
     * The request document id is the requester's uid, so a repeated join merges into the same
     * document and sets status back to "pending". Only after the write succeeds does this device
     * start watching for the admin's decision.
     */
    private void writeJoinRequest(String familyId, String requesterUid, Map<String, Object> req) {
        db.collection("families").document(familyId.trim())
            .collection("joinRequests").document(requesterUid.trim())
            .set(req, SetOptions.merge())
            .addOnSuccessListener(unused -> {
                busy.postValue(false);
                status.postValue(getApplication().getString(R.string.family_join_request_sent));
                listenToMyJoinRequest(familyId.trim(), requesterUid.trim());
            })
            .addOnFailureListener(e -> {
                busy.postValue(false);
                status.postValue(getApplication().getString(R.string.family_err_join,
                        e.getMessage() == null ? "" : e.getMessage()));
            });
    }

    /**
     * Any earlier watch is removed first, so only one request is watched at a time. Errors,
     * missing documents and pending snapshots are ignored. On "approved" or "denied" the listener
     * removes itself before acting, so later snapshots of the same document cannot run the outcome
     * again.
     */
    private void listenToMyJoinRequest(String familyId, String requesterUid) {
        if (myJoinReqListener != null) {
            myJoinReqListener.remove();
            myJoinReqListener = null;
        }
        myJoinReqListener = db.collection("families").document(familyId)
            .collection("joinRequests").document(requesterUid)
            .addSnapshotListener((snap, err) -> {
                if (err != null || snap == null || !snap.exists()) return;
                String st = snap.getString("status");
                if ("approved".equals(st)) {
                    if (myJoinReqListener != null) {
                        myJoinReqListener.remove();
                        myJoinReqListener = null;
                    }
                    finalizeApprovedJoin(familyId, requesterUid);
                } else if ("denied".equals(st)) {
                    if (myJoinReqListener != null) {
                        myJoinReqListener.remove();
                        myJoinReqListener = null;
                    }
                    status.postValue(getApplication().getString(R.string.family_join_request_denied));
                }
            });
    }

    /**
     * Runs on the requester's device once the admin approves. The requester adds itself with
     * arrayUnion, then writes its users document, attaches the family listener and deletes the
     * request document. A missing family or a full family returns silently, and the request
     * document is left in place. A uid that is already listed only rebinds local state, with no
     * status message.
     */
    private void finalizeApprovedJoin(String familyId, String requesterUid) {
        // A failed read or write shows the join error instead of leaving the user waiting.
        OnFailureListener failed = e -> status.postValue(getApplication().getString(R.string.family_err_join,
                e.getMessage() == null ? "" : e.getMessage()));
        // Now perform the actual join into families/{familyId}.
        db.collection("families").document(familyId).get().addOnSuccessListener(snap -> {
            if (!snap.exists()) return;
            @SuppressWarnings("unchecked")
            List<String> members = (List<String>) snap.get("members");
            List<String> memberList = members == null ? new ArrayList<>() : new ArrayList<>(members);
            if (memberList.contains(requesterUid)) {
                Prefs.setFamilyId(getApplication(), familyId);
                this.familyId.postValue(familyId);
                attachFamilyListener(familyId);
                return;
            }
            if (memberList.size() >= MAX_MEMBERS) {
                // Family became full before the approval was processed; do nothing.
                return;
            }

            db.collection("families").document(familyId).update("members", FieldValue.arrayUnion(requesterUid))
                .addOnSuccessListener(unused -> {
                    Map<String, Object> userUpdate = new HashMap<>();
                    userUpdate.put("userId", requesterUid);
                    userUpdate.put("familyId", familyId);
                    userUpdate.put("updatedAt", System.currentTimeMillis());

                    db.collection("users").document(requesterUid).set(userUpdate, SetOptions.merge())
                        .addOnSuccessListener(unused2 -> {
                            Prefs.setFamilyId(getApplication(), familyId);
                            this.familyId.postValue(familyId);
                            status.postValue(getApplication().getString(R.string.family_joined));
                            attachFamilyListener(familyId);

                            // cleanup join request doc
                            db.collection("families").document(familyId).collection("joinRequests")
                                .document(requesterUid).delete();
                        })
                        .addOnFailureListener(failed);
                })
                .addOnFailureListener(failed);
        }).addOnFailureListener(failed);
    }

    /**
     * Admin side only: this flips the request's status and records who decided and when.
     * Membership changes later, on the requester's device, through listenToMyJoinRequest. No
     * success or failure is reported. The family id comes from getValue(), so a value still
     * pending from postValue is not yet visible here.
     */
    public void approveJoinRequest(String requesterUid) {
        String fid = familyId.getValue();
        String adminNow = FirebaseAuth.getInstance().getUid();
        if (fid == null || adminNow == null || requesterUid == null) return;
        Map<String, Object> upd = new HashMap<>();
        upd.put("status", "approved");
        upd.put("decidedAt", FieldValue.serverTimestamp());
        upd.put("decidedBy", adminNow);
        db.collection("families").document(fid.trim()).collection("joinRequests").document(requesterUid.trim())
            .set(upd, SetOptions.merge());
    }

    /**
     * Marks the request "denied" and leaves the document in place. That drops it out of the
     * pending query here, and the requester's listener posts the denied message.
     */
    public void denyJoinRequest(String requesterUid) {
        String fid = familyId.getValue();
        String adminNow = FirebaseAuth.getInstance().getUid();
        if (fid == null || adminNow == null || requesterUid == null) return;
        Map<String, Object> upd = new HashMap<>();
        upd.put("status", "denied");
        upd.put("decidedAt", FieldValue.serverTimestamp());
        upd.put("decidedBy", adminNow);
        db.collection("families").document(fid.trim()).collection("joinRequests").document(requesterUid.trim())
            .set(upd, SetOptions.merge());
    }

    /**
     * A transaction rereads members and removes this uid. The last member leaving deletes the
     * family document. An admin who leaves hands the role to the first remaining member: with
     * members [A, B, C] and admin A leaving, the result is [B, C] with adminUid B. Only after the
     * transaction succeeds is users.familyId cleared, and then the local state.
     */
    public void leaveFamily() {
        String uid = FirebaseAuth.getInstance().getUid();
        String fid = familyId.getValue();
        if (uid == null || fid == null || fid.trim().isEmpty()) return;
        busy.postValue(true);

        DocumentReference familyRef = db.collection("families").document(fid.trim());
        db.runTransaction(transaction -> {
            DocumentSnapshot snap = transaction.get(familyRef);
            if (!snap.exists()) return null;

            @SuppressWarnings("unchecked")
            List<String> members = (List<String>) snap.get("members");
            List<String> memberList = members == null ? new ArrayList<>() : new ArrayList<>(members);

            // Falls back to the first listed member when the stored adminUid is blank. This
            // matches how the listener picks the admin, so the hand-off decision agrees with what
            // the UI shows.
            String admin = adminUidFromSnapshot(snap, memberList);
            boolean isAdmin = admin != null && admin.equals(uid);

            List<String> newMembers = new ArrayList<>(memberList);
            // When the uid is not listed, remove changes nothing and the same list is written
            // back.
            newMembers.remove(uid);

            if (newMembers.isEmpty()) {
                transaction.delete(familyRef);
            } else {
                Map<String, Object> update = new HashMap<>();
                update.put("members", newMembers);
                if (isAdmin) {
                    update.put("adminUid", newMembers.get(0));
                }
                transaction.update(familyRef, update);
            }
            return null;
        }).addOnSuccessListener(unused -> {
            Map<String, Object> userUpdate = new HashMap<>();
            userUpdate.put("familyId", null);
            userUpdate.put("updatedAt", System.currentTimeMillis());

            db.collection("users").document(uid).set(userUpdate, SetOptions.merge())
                .addOnSuccessListener(unused2 -> {
                    Prefs.setFamilyId(getApplication(), null);
                    familyId.postValue(null);
                    members.postValue(new ArrayList<>());
                    adminUid.postValue(null);
                    detachFamilyListener();
                    busy.postValue(false);
                    status.postValue(getApplication().getString(R.string.family_left));
                })
                .addOnFailureListener(e -> {
                    busy.postValue(false);
                    status.postValue(getApplication().getString(R.string.family_err_leave,
                            e.getMessage() == null ? "" : e.getMessage()));
                });
        }).addOnFailureListener(e -> {
            busy.postValue(false);
            status.postValue(getApplication().getString(R.string.family_err_leave,
                    e.getMessage() == null ? "" : e.getMessage()));
        });
    }

    /**
     * Always detaches first, which also drops the own-request watch, then starts two listeners.
     * One listens to the family document, for members and admin; the other listens to its pending
     * join requests. A blank id only resets the outputs.
     */
    private void attachFamilyListener(@Nullable String familyId) {
        detachFamilyListener();
        if (familyId == null || familyId.trim().isEmpty()) {
            adminUid.postValue(null);
            members.postValue(new ArrayList<>());
            joinRequests.postValue(new ArrayList<>());
            return;
        }

        String fid = familyId.trim();

        familyListener = db.collection("families").document(fid)
            .addSnapshotListener((snap, err) -> {
                if (err != null) {
                    status.postValue(getApplication().getString(R.string.family_err_listen,
                            err.getMessage() == null ? "" : err.getMessage()));
                    return;
                }
                // Clearing the token abandons any member load started from an earlier snapshot, so
                // a slow earlier load cannot post over newer data. The error branch returns before
                // this line, so an error leaves an in-flight load running.
                loadingMemberRows = null;

                if (snap == null || !snap.exists()) {
                    adminUid.postValue(null);
                    members.postValue(new ArrayList<>());
                    return;
                }

                @SuppressWarnings("unchecked")
                List<String> memberIds = (List<String>) snap.get("members");
                if (memberIds == null || memberIds.isEmpty()) {
                    adminUid.postValue(null);
                    members.postValue(new ArrayList<>());
                    return;
                }

                // Admin resolution and member loading
                String admin = adminUidFromSnapshot(snap, memberIds);
                adminUid.postValue(admin);
                maybeMigrateMissingAdminUid(snap.getReference(), snap, memberIds, admin);
                loadMemberRows(memberIds, admin);
            });

        // Pending join requests, oldest first
        joinReqListener = db.collection("families").document(fid)
            .collection("joinRequests")
            .whereEqualTo("status", "pending")
            .orderBy("createdAtMs", Query.Direction.ASCENDING)
            .addSnapshotListener((qs, err) -> {
                if (err != null || qs == null) return;
                List<JoinRequestUi> out = new ArrayList<>();
                for (DocumentSnapshot d : qs.getDocuments()) {
                    String rid = d.getId();
                    String name = d.getString("requesterName");
                    // Requests written without a name show as "Member", the same fallback that
                    // createJoinRequestAndWait uses.
                    if (name == null) name = "Member";
                    out.add(new JoinRequestUi(rid, name));
                }
                joinRequests.postValue(out);
            });
    }

    /**
     * Drops null or blank ids and trims the rest. The new empty list object is stored in
     * loadingMemberRows and serves as the token that identifies this load.
     */
    private void loadMemberRows(List<String> memberIds, @Nullable String adminUid) {
        String selfUid = FirebaseAuth.getInstance().getUid();
        List<String> ids = new ArrayList<>();
        for (String id : memberIds) {
            if (id != null && !id.trim().isEmpty()) ids.add(id.trim());
        }

        if (ids.isEmpty()) {
            members.postValue(new ArrayList<>());
            return;
        }

        List<FamilyMemberUi> initial = new ArrayList<>();
        loadingMemberRows = initial;
        loadMemberAtIndex(0, ids, initial, selfUid, adminUid);
    }

    /**
     * Loads members one at a time through chained callbacks, keeping the order of the members
     * array. For ids [A, B]: index 0 reads A and adds its row, index 1 reads B and adds its row,
     * and index 2 posts [A, B]. Each step first checks that its list is still the current token,
     * and stops without posting if it is not. A failed read still adds a "Member" row, so a
     * completed load has one row per id.
     */
    private void loadMemberAtIndex(int index, List<String> ids, List<FamilyMemberUi> rows,
                                   @Nullable String selfUid, @Nullable String adminUid) {
        if (rows != loadingMemberRows) return;
        if (index >= ids.size()) {
            members.postValue(rows);
            return;
        }

        String uid = ids.get(index);
        db.collection("users").document(uid).get()
            .addOnSuccessListener(u -> {
                String display = u.exists() ? displayNameFromUserDoc(u) : "Member";
                String photo = u.exists() ? u.getString("photoUrl") : null;
                boolean isAdmin = adminUid != null && adminUid.equals(uid);
                // An empty photoUrl string is passed on as null, the same as a missing one.
                FamilyMemberUi row = new FamilyMemberUi(uid, display, TextUtils.isEmpty(photo) ? null : photo,
                        selfUid != null && selfUid.equals(uid), isAdmin);
                rows.add(row);
                loadMemberAtIndex(index + 1, ids, rows, selfUid, adminUid);
            })
            .addOnFailureListener(e -> {
                boolean isAdmin = adminUid != null && adminUid.equals(uid);
                FamilyMemberUi row = new FamilyMemberUi(uid, "Member", null,
                        selfUid != null && selfUid.equals(uid), isAdmin);
                rows.add(row);
                loadMemberAtIndex(index + 1, ids, rows, selfUid, adminUid);
            });
    }

    /**
     * Writes only when the stored adminUid is blank and an admin was resolved, namely the first
     * member. The write fires a new snapshot in which the field is now set, so it does not repeat.
     * Write failures are ignored.
     */
    private void maybeMigrateMissingAdminUid(DocumentReference familyRef, DocumentSnapshot snap,
                                             List<String> members, @Nullable String resolvedAdmin) {
        String storedAdmin = snap.getString("adminUid");
        if (storedAdmin != null && !storedAdmin.trim().isEmpty()) return;
        if (resolvedAdmin == null) return;

        familyRef.update("adminUid", resolvedAdmin)
            .addOnFailureListener(e -> { });
    }

    /**
     * Prefers the stored adminUid, trimmed; otherwise the first member, trimmed; otherwise null.
     * leaveFamily, removeMember and the listener all resolve the admin the same way.
     */
    private static String adminUidFromSnapshot(DocumentSnapshot snap, List<String> members) {
        String stored = snap.getString("adminUid");
        if (stored != null && !stored.trim().isEmpty()) return stored.trim();
        if (members != null && !members.isEmpty()) return members.get(0).trim();
        return null;
    }

    /**
     * Removing yourself is refused here; leaveFamily covers that case. Admin rights are rechecked
     * against a fresh read rather than the cached adminUid. The admin cannot be removed, and a uid
     * that is not listed stops silently. The batch removes the member and clears that user's
     * users.familyId in a single commit.
     */
    public void removeMember(String memberUidToRemove) {
        String selfUid = FirebaseAuth.getInstance().getUid();
        String fid = familyId.getValue();
        if (selfUid == null || fid == null || memberUidToRemove == null) return;
        if (memberUidToRemove.equals(selfUid)) return;

        busy.postValue(true);
        db.collection("families").document(fid.trim()).get()
            .addOnSuccessListener(snap -> {
                if (!snap.exists()) {
                    busy.postValue(false);
                    status.postValue(getApplication().getString(R.string.family_err_not_found));
                    return;
                }
                @SuppressWarnings("unchecked")
                List<String> members = (List<String>) snap.get("members");
                List<String> memberList = members == null ? new ArrayList<>() : new ArrayList<>(members);
                String admin = adminUidFromSnapshot(snap, memberList);
                if (admin == null || !admin.equals(selfUid)) {
                    busy.postValue(false);
                    status.postValue(getApplication().getString(R.string.family_err_not_admin));
                    return;
                }
                if (memberUidToRemove.equals(admin)) {
                    busy.postValue(false);
                    status.postValue(getApplication().getString(R.string.family_err_remove_admin));
                    return;
                }
                if (!memberList.contains(memberUidToRemove)) {
                    busy.postValue(false);
                    return;
                }

                List<String> newMembers = new ArrayList<>(memberList);
                newMembers.remove(memberUidToRemove);

                WriteBatch batch = db.batch();
                DocumentReference familyRef = db.collection("families").document(fid.trim());
                batch.update(familyRef, "members", newMembers);
                Map<String, Object> clearUser = new HashMap<>();
                clearUser.put("familyId", null);
                clearUser.put("updatedAt", System.currentTimeMillis());
                batch.set(db.collection("users").document(memberUidToRemove), clearUser,
                        SetOptions.merge());
                batch.commit()
                    .addOnSuccessListener(unused -> {
                        busy.postValue(false);
                        status.postValue(getApplication().getString(R.string.family_member_removed));
                    })
                    .addOnFailureListener(e -> {
                        busy.postValue(false);
                        status.postValue(getApplication().getString(R.string.family_err_remove,
                                e.getMessage() == null ? "" : e.getMessage()));
                    });
            })
            .addOnFailureListener(e -> {
                busy.postValue(false);
                status.postValue(getApplication().getString(R.string.family_err_remove,
                        e.getMessage() == null ? "" : e.getMessage()));
            });
    }

    /**
     * Picks the first non-empty of name, phone and email, trimmed, and falls back to "Member".
     */
    private static String displayNameFromUserDoc(DocumentSnapshot u) {
        String name = u.getString("name");
        if (!TextUtils.isEmpty(name)) return name.trim();
        String phone = u.getString("phone");
        if (!TextUtils.isEmpty(phone)) return phone.trim();
        String email = u.getString("email");
        if (!TextUtils.isEmpty(email)) return email.trim();
        return "Member";
    }

    /**
     * Resets the load token so any pending member load stops, and removes all three listeners,
     * including a pending own-request watch. It posts a null admin but leaves members and
     * joinRequests as they are.
     */
    private void detachFamilyListener() {
        loadingMemberRows = null;
        if (familyListener != null) {
            familyListener.remove();
            familyListener = null;
        }
        if (joinReqListener != null) {
            joinReqListener.remove();
            joinReqListener = null;
        }
        if (myJoinReqListener != null) {
            myJoinReqListener.remove();
            myJoinReqListener = null;
        }
        adminUid.postValue(null);
    }

    /**
     * Removes every listener so that no Firestore callback keeps posting after the ViewModel is
     * gone.
     */
    @Override
    protected void onCleared() {
        super.onCleared();
        detachFamilyListener();
    }
}
