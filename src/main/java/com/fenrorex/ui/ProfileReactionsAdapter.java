/*
 * Keeps a list of reaction rows and binds each one to a RecyclerView item that shows its emoji,
 * the reactor's name and the label. submit replaces the whole list and asks the view to rebind.
 * getItemCount and onBindViewHolder then read only the adapter's own list. VH looks up the three
 * text views once for each inflated item, so binding only has to set text.
 */
package com.fenrorex.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrorex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds one row per reaction on today's photo: the emoji, who reacted and the reaction's label.
 */
public class ProfileReactionsAdapter extends RecyclerView.Adapter<ProfileReactionsAdapter.VH> {

    /**
     * An immutable value for one row. The caller fills it, and it is shown exactly as given.
     */
    public static final class Row {
        public final String emoji;
        public final String name;
        public final String label;

        public Row(String emoji, String name, String label) {
            this.emoji = emoji;
            this.name = name;
            this.label = label;
        }
    }

    /**
     * The adapter owns this list. submit copies entries into it, so later changes to the caller's
     * list do not show until the next submit.
     */
    private final List<Row> items = new ArrayList<>();

    /**
     * The list is copied into the adapter's own list. A null list clears all rows.
     */
    public void submit(@Nullable List<Row> next) {
        items.clear();
        if (next != null) items.addAll(next);
        // No per-item difference is computed, so every visible row is rebound after each submit.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profile_reaction, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        Row row = items.get(position);
        holder.tvEmoji.setText(row.emoji);
        holder.tvReactorName.setText(row.name);
        holder.tvReactionLabel.setText(row.label);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static final class VH extends RecyclerView.ViewHolder {
        final TextView tvEmoji;
        final TextView tvReactorName;
        final TextView tvReactionLabel;

        VH(@NonNull View itemView) {
            super(itemView);
            tvEmoji = itemView.findViewById(R.id.tvEmoji);
            tvReactorName = itemView.findViewById(R.id.tvReactorName);
            tvReactionLabel = itemView.findViewById(R.id.tvReactionLabel);
        }
    }
}
