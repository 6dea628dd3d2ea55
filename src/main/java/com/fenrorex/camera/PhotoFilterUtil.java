/*
 * Produces a recolored copy of a bitmap. apply allocates an ARGB_8888 bitmap of the source's size
 * and draws the source into it, unfiltered for FILTER_ORIGINAL and otherwise through a
 * ColorMatrixColorFilter that matrixFor builds from the filter id.
 */
package com.fenrorex.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

/**
 * Lightweight color filters using {@link ColorMatrix} on CPU.
 */
public final class PhotoFilterUtil {

    public static final int FILTER_ORIGINAL = 0;
    public static final int FILTER_WARM = 1;
    public static final int FILTER_COOL = 2;
    public static final int FILTER_MONO = 3;
    public static final int FILTER_SOFT = 4;
    public static final int FILTER_VIVID = 5;

    private PhotoFilterUtil() {}

    public static Bitmap apply(Bitmap source, int filterId) {
        Bitmap out = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // The original filter draws with no paint, so the result is a plain copy; an unknown id
        // still takes the filter path and gets the identity matrix from the default case.
        if (filterId == FILTER_ORIGINAL) {
            c.drawBitmap(source, 0, 0, null);
            return out;
        }
        p.setColorFilter(new ColorMatrixColorFilter(matrixFor(filterId)));
        c.drawBitmap(source, 0, 0, p);
        return out;
    }

    private static ColorMatrix matrixFor(int filterId) {
        switch (filterId) {
            case FILTER_WARM: {
                ColorMatrix cm = new ColorMatrix();
                // Per-channel multipliers for red, green, blue and alpha: a red of 200 becomes
                // 224, while 240 would give 268.8 and is clamped to 255.
                cm.setScale(1.12f, 1.04f, 0.92f, 1f);
                return cm;
            }
            case FILTER_COOL: {
                ColorMatrix cm = new ColorMatrix();
                cm.setScale(0.94f, 1.02f, 1.1f, 1f);
                return cm;
            }
            case FILTER_MONO: {
                ColorMatrix cm = new ColorMatrix();
                cm.setSaturation(0f);
                return cm;
            }
            case FILTER_SOFT: {
                // Each output channel keeps 85% of itself, takes 4% of each other channel and adds
                // 28, so black becomes 28 and white (255 × 0.93 + 28 = 265.15) clamps to 255,
                // which lifts shadows and lowers contrast.
                float[] f = {
                        0.85f, 0.04f, 0.04f, 0, 28,
                        0.04f, 0.85f, 0.04f, 0, 28,
                        0.04f, 0.04f, 0.85f, 0, 28,
                        0, 0, 0, 1, 0
                };
                return new ColorMatrix(f);
            }
            case FILTER_VIVID: {
                ColorMatrix cm = new ColorMatrix();
                // A saturation above 1 pushes colors away from their gray value, the opposite of
                // the 0 used for the mono filter.
                cm.setSaturation(1.38f);
                return cm;
            }
            default:
                return new ColorMatrix();
        }
    }
}
