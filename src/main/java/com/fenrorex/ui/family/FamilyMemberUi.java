/*
 * Holds one family member's values for a list row, fixed at construction.
 */
package com.fenrorex.ui.family;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Immutable row model for {@link FamilyMembersAdapter}.
 */
public final class FamilyMemberUi {
    @NonNull public final String uid;
    /** Profile name. */
    @NonNull public final String displayName;
    @Nullable public final String photoUrl;
    /**
     * Drives the "you" badge in the adapter and keeps the remove button hidden on the viewer's own
     * row.
     */
    public final boolean isCurrentUser;
    public final boolean isFamilyAdmin;

    public FamilyMemberUi(
            @NonNull String uid,
            @NonNull String displayName,
            @Nullable String photoUrl,
            boolean isCurrentUser,
            boolean isFamilyAdmin
    ) {
        this.uid = uid;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
        this.isCurrentUser = isCurrentUser;
        this.isFamilyAdmin = isFamilyAdmin;
    }

    @Override
    @NonNull
    public String toString() {
        // Leaves out photoUrl and isCurrentUser; for example uid "u1", name "Member", admin false
        // gives FamilyMemberUi{u1,Member,admin=false}.
        return "FamilyMemberUi{" + uid + "," + displayName + ",admin=" + isFamilyAdmin + "}";
    }
}
