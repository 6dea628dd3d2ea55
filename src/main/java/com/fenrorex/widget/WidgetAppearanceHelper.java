/*
 * Chooses the widget background. When enabled and readable from its stored path, that is the
 * user's wallpaper image; otherwise it is the gradient drawable for the stored theme preset. apply
 * writes the choice into RemoteViews for the live widget, and applyToViewTree does the same on an
 * inflated view hierarchy. Both use the same downsampling decoder, which keeps the bitmap at most
 * 1440 px on its long side.
 */
package com.fenrorex.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.fenrorex.R;
import com.fenrorex.storage.Prefs;

import java.io.File;

/** Applies wallpaper + gradient preset to widget RemoteViews. */
public final class WidgetAppearanceHelper {

    private static final int MAX_WALLPAPER_SIDE = 720;

    private WidgetAppearanceHelper() {
    }

    /**
     * The root background is made transparent only when the bitmap decodes; a disabled, missing or
     * unreadable wallpaper falls through to the preset gradient and hides the wallpaper host.
     */
    public static void apply(Context context, RemoteViews views) {
        boolean wallpaperOn = Prefs.isWidgetWallpaperEnabled(context);
        String path = Prefs.getWidgetWallpaperLocalPath(context);
        File wallpaperFile = path != null ? new File(path) : null;

        if (wallpaperOn && wallpaperFile != null && wallpaperFile.exists()) {
            Bitmap bitmap = decodeSampled(path, MAX_WALLPAPER_SIDE);
            if (bitmap != null) {
                views.setImageViewBitmap(R.id.widgetWallpaper, bitmap);
                views.setViewVisibility(R.id.widgetWallpaperHost, View.VISIBLE);
                views.setInt(R.id.widgetRoot, "setBackgroundResource", android.R.color.transparent);
                return;
            }
        }

        views.setViewVisibility(R.id.widgetWallpaperHost, View.GONE);
        int bg = WidgetTheme.drawableForPreset(Prefs.getWidgetThemePreset(context));
        views.setInt(R.id.widgetRoot, "setBackgroundResource", bg);
    }

    /** Apply wallpaper/gradient directly on an inflated view. */
    public static void applyToViewTree(Context context, View root) {
        if (root == null) {
            return;
        }
        boolean wallpaperOn = Prefs.isWidgetWallpaperEnabled(context);
        String path = Prefs.getWidgetWallpaperLocalPath(context);
        File wallpaperFile = path != null ? new File(path) : null;
        boolean hasWallpaper = wallpaperOn && wallpaperFile != null && wallpaperFile.exists();

        View host = root.findViewById(R.id.widgetWallpaperHost);
        ImageView image = root.findViewById(R.id.widgetWallpaper);

        if (hasWallpaper) {
            Bitmap bitmap = decodeSampled(path, MAX_WALLPAPER_SIDE);
            if (bitmap != null && image != null) {
                image.setImageBitmap(bitmap);
                if (host != null) {
                    host.setVisibility(View.VISIBLE);
                }
                root.setBackgroundResource(android.R.color.transparent);
                return;
            }
        }

        if (host != null) {
            host.setVisibility(View.GONE);
        }
        if (image != null) {
            image.setImageDrawable(null);
        }
        int bg = WidgetTheme.drawableForPreset(Prefs.getWidgetThemePreset(context));
        root.setBackgroundResource(bg);
    }

    /**
     * Reads only the dimensions first, then doubles the sample while the long side divided by
     * twice the sample still exceeds maxSide. For example 4000x3000 with 720 gives sample 4, about
     * 1000x750. Returns null when the bounds cannot be read.
     */
    private static Bitmap decodeSampled(String path, int maxSide) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int w = opts.outWidth;
        int h = opts.outHeight;
        if (w <= 0 || h <= 0) {
            return null;
        }
        int sample = 1;
        while (Math.max(w, h) / (sample * 2) > maxSide) {
            sample *= 2;
        }
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, opts);
    }
}
