/*
 * Shows family members in a RecyclerView; each row has an avatar, a name, a nickname line, "you"
 * and admin badges, and edit and remove buttons. submit and each setter replace state and rebind
 * every row. onBindViewHolder reads nicknames from Prefs on each bind and uses showNicknames to
 * decide which text is the title. Clicks reach only the Listener set by the caller, and rows do
 * nothing while it is null.
 */
package com.fenrorex.ui.family;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.fenrorex.R;
import com.fenrorex.storage.Prefs;
import com.fenrorex.util.AvatarBitmapUtil;

import java.util.ArrayList;
import java.util.List;

public class FamilyMembersAdapter extends RecyclerView.Adapter<FamilyMembersAdapter.VH> {

    /**
     * The edit callback fires from both the edit button and a long press on the row.
     */
    public interface Listener {
        void onEditNickname(@NonNull FamilyMemberUi member);
        void onRemoveMember(@NonNull FamilyMemberUi member);
    }

    /**
     * The adapter's own list; submit copies into it, so later changes to the caller's list do not
     * show until submit is called again.
     */
    private final List<FamilyMemberUi> items = new ArrayList<>();
    @Nullable private Listener listener;
    /** When true, a member’s custom nickname is shown large on the page (profile name under it). */
    private boolean showNicknames = true;

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    /**
     * A remove button can appear only while this is true, and then only on rows that are neither
     * the viewer nor an admin.
     */
    private boolean viewerCanManageMembers;

    public void setViewerCanManageMembers(boolean canManage) {
        this.viewerCanManageMembers = canManage;
        notifyDataSetChanged();
    }

    /**
     * A null list empties the adapter. No item diff is computed, so every row is rebound.
     */
    public void submit(@Nullable List<FamilyMemberUi> next) {
        items.clear();
        if (next != null) items.addAll(next);
        notifyDataSetChanged();
    }

    public void setShowNicknames(boolean show) {
        this.showNicknames = show;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_family_member, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        final FamilyMemberUi item = items.get(position);
        // The nickname is looked up on every bind, so a change stored in Prefs shows on the next
        // rebind.
        final String nickname = nicknameForUid(holder.itemView.getContext(), item.uid);
        boolean hasNick = nickname != null && !nickname.trim().isEmpty();
        // Big title = member-set nickname; sub = real profile name. If no nickname, big title = name.
        if (showNicknames && hasNick) {
            holder.tvName.setText(nickname.trim());
            holder.tvNickname.setText(item.displayName);
        } else {
            holder.tvName.setText(item.displayName);
            // With nicknames off, an existing nickname moves to the sub line through a format
            // string; without one, the sub line offers to add a nickname.
            holder.tvNickname.setText(hasNick
                    ? holder.itemView.getContext().getString(R.string.family_nickname_value_fmt, nickname.trim())
                    : holder.itemView.getContext().getString(R.string.family_nickname_add));
        }

        holder.tvYouBadge.setVisibility(item.isCurrentUser ? View.VISIBLE : View.GONE);
        holder.tvAdminBadge.setVisibility(item.isFamilyAdmin ? View.VISIBLE : View.GONE);

        // Listeners are set again on every bind because holders are reused and must capture the
        // current item.
        holder.btnEditNickname.setOnClickListener(v -> {
            if (listener != null) listener.onEditNickname(item);
        });

        // Remove also needs a listener, so a button that would do nothing stays hidden.
        boolean showRemove = viewerCanManageMembers && !item.isCurrentUser && !item.isFamilyAdmin
                && listener != null;
        holder.btnRemove.setVisibility(showRemove ? View.VISIBLE : View.GONE);
        holder.btnRemove.setOnClickListener(v -> {
            if (listener != null) listener.onRemoveMember(item);
        });

        // A long press always consumes the event, even when no listener is set.
        holder.itemView.setOnLongClickListener(v -> {
            if (listener != null) listener.onEditNickname(item);
            return true;
        });

        if (!TextUtils.isEmpty(item.photoUrl)) {
            Glide.with(holder.ivAvatar.getContext())
                    .load(item.photoUrl)
                    .circleCrop()
                    .into(holder.ivAvatar);
        } else {
            // A load still pending from the row's earlier member would paint over the initials.
            Glide.with(holder.ivAvatar.getContext()).clear(holder.ivAvatar);
            // An empty display name is replaced by "Member" before the bitmap is built.
            Bitmap bmp = AvatarBitmapUtil.circleInitials(
                    TextUtils.isEmpty(item.displayName) ? "Member" : item.displayName,
                    128,
                    Color.parseColor("#3F51B5"),
                    Color.WHITE);
            holder.ivAvatar.setImageBitmap(bmp);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Nullable
    private static String nicknameForUid(@NonNull Context context, @Nullable String uid) {
        if (uid == null) return null;
        String raw = Prefs.getWidgetMemberNicknames(context);
        if (raw == null || raw.trim().isEmpty()) return null;
        String target = uid.trim();
        for (String part : raw.split("\\|")) {
            if (part == null || part.trim().isEmpty()) continue;
            String[] bits = part.split(",", 2);
            if (bits.length == 2 && target.equals(bits[0].trim())) {
                String value = bits[1] != null ? bits[1].trim() : "";
                return value.isEmpty() ? null : value;
            }
        }
        return null;
    }

    /**
     * Looks up the row's views once per inflated row, so binding does not repeat findViewById.
     */
    static final class VH extends RecyclerView.ViewHolder {
        final ImageView ivAvatar;
        final TextView tvName;
        final TextView tvNickname;
        final TextView tvYouBadge;
        final TextView tvAdminBadge;
        final MaterialButton btnRemove;
        final MaterialButton btnEditNickname;

        VH(@NonNull View itemView) {
            super(itemView);
            ivAvatar = itemView.findViewById(R.id.ivAvatar);
            tvName = itemView.findViewById(R.id.tvName);
            tvNickname = itemView.findViewById(R.id.tvNickname);
            tvYouBadge = itemView.findViewById(R.id.tvYouBadge);
            tvAdminBadge = itemView.findViewById(R.id.tvAdminBadge);
            btnRemove = itemView.findViewById(R.id.btnRemoveMember);
            btnEditNickname = itemView.findViewById(R.id.btnEditNickname);
        }
    }
}
