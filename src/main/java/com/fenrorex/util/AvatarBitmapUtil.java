/*
 * Draws a square ARGB bitmap holding a filled circle with up to two uppercase initials centred
 * inside it. circleInitials paints the oval, gets the text from initials(), and centres it
 * vertically from the measured glyph bounds.
 */
package com.fenrorex.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class AvatarBitmapUtil {
    public static Bitmap circleInitials(String name, int sizePx, int bgColor, int textColor) {
        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(bgColor);
        canvas.drawOval(new RectF(0, 0, sizePx, sizePx), paint);

        // A null or blank name gives "F", "ada lovelace" gives "AL", and a single word gives one
        // letter.
        String initials = initials(name);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
        paint.setTextSize(sizePx * 0.36f);

        Rect bounds = new Rect();
        paint.getTextBounds(initials, 0, initials.length(), bounds);
        float x = sizePx / 2f;
        // The bounds are measured from the baseline, so exactCenterY is negative, and subtracting
        // it puts the glyphs' visual centre at the middle of the bitmap. For example, with sizePx
        // 100, a top of -26 and a bottom of 0 give y = 50 + 13 = 63.
        float y = sizePx / 2f - bounds.exactCenterY();
        canvas.drawText(initials, x, y, paint);
        return bitmap;
    }

    private static String initials(String name) {
        if (name == null) return "F";
        String n = name.trim();
        if (n.isEmpty()) return "F";
        // The name was trimmed and is non-empty, so parts[0] is non-empty and substring(0, 1)
        // cannot fail; any words after the second are ignored.
        String[] parts = n.split("\\s+");
        String first = parts[0].substring(0, 1).toUpperCase();
        String second = parts.length > 1 ? parts[1].substring(0, 1).toUpperCase() : "";
        return (first + second).trim();
    }
}
