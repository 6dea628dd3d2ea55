/*
 * Supplies the three onboarding slides. Each inflated slide view gets the text and the image found
 * at the same index.
 */
package com.fenrorex.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrorex.R;

public class OnboardingAdapter extends RecyclerView.Adapter<OnboardingAdapter.VH> {

    private final String[] slides = {
            "Subah uthte hi… bas ghar ki feeling missing hoti hai.",
            "Apno se jude rehna itna mushkil nahi hona chahiye.",
            "Ghar, ab homescreen par.",
    };

    /**
     * Parallel to slides, so index i pairs text i with image i.
     */
    private final int[] images = {
            R.drawable.onboarding_image_one,
            R.drawable.onboarding_image_two,
            R.drawable.onboarding_image_three,
    };

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_onboarding_slide, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        holder.title.setText(slides[position]);
        holder.hero.setImageResource(images[position]);
    }

    @Override
    public int getItemCount() {
        // The count comes from slides alone, so images needs at least as many entries or binding
        // the last slides runs past its end.
        return slides.length;
    }

    /**
     * Looks up the two views once for each inflated slide, so binding only sets text and image.
     */
    static class VH extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView hero;
        VH(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tvTitle);
            hero = itemView.findViewById(R.id.ivHero);
        }
    }
}
