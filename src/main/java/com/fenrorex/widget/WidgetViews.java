/*
 * Builds and fills the home-screen widget for two layouts: a classic reactions grid, and a
 * redesigned member strip with a large hero photo. All inputs come from Prefs as pipe-separated
 * strings and from cached JPEGs in the widget_cache folder under the app files directory. Each
 * layout has two binders with the same logic: one writes into a RemoteViews from buildRemoteViews,
 * the other sets properties directly on an inflated View hierarchy. Image work follows one
 * pipeline: read bounds, pick a power-of-two sample size, decode, undo EXIF rotation, then crop or
 * scale and, for classic avatars, draw a ring. Square and hero decodes share a static LruCache,
 * while circle avatars are decoded again on every bind.
 */
package com.fenrorex.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.google.firebase.auth.FirebaseAuth;
import com.fenrorex.R;
import com.fenrorex.storage.Prefs;
import com.fenrorex.util.AvatarBitmapUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WidgetViews {

    /**
     * Process-wide cache for the redesigned layout's square avatars and hero photos. The limit 8 *
     * 1024 is in the units sizeOf returns, kilobytes, so the cache holds about 8 MB of pixels. A
     * 140 by 140 ARGB_8888 avatar costs about 76 KB, so roughly a hundred fit before the least
     * recently used entry is evicted.
     */
    private static final LruCache<String, Bitmap> BITMAP_CACHE = new LruCache<String, Bitmap>(8 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Integer division truncates, so a bitmap under 1 KB counts as zero; a null value also
            // counts as zero.
            if (value == null) return 0;
            return value.getByteCount() / 1024;
        }
    };

    /**
     * Returns the square decode of a file, from the cache when possible. The key joins the
     * absolute path, the last-modified time and the size. Rewriting the file or asking for another
     * size therefore misses the cache and decodes afresh, while stale entries age out. Any
     * throwable, out-of-memory errors included, yields null.
     */
    private static Bitmap cachedDecodeSquare(File f, int sizePx) {
        try {
            if (f == null || !f.exists()) return null;
            String key = f.getAbsolutePath() + "#" + f.lastModified() + "@sq" + sizePx;
            Bitmap cached = BITMAP_CACHE.get(key);
            if (cached != null) return cached;
            Bitmap bmp = decodeSampledSquare(f.getAbsolutePath(), sizePx);
            // Only successful decodes are stored, so a failed decode is retried on the next call
            // rather than remembered.
            if (bmp != null) BITMAP_CACHE.put(key, bmp);
            return bmp;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Bitmap cachedDecodeHero(File f, int maxPx) {
        try {
            if (f == null || !f.exists()) return null;
            String key = f.getAbsolutePath() + "#" + f.lastModified() + "@hero" + maxPx;
            Bitmap cached = BITMAP_CACHE.get(key);
            if (cached != null) return cached;
            Bitmap bmp = decodeSampledBitmap(f.getAbsolutePath(), maxPx);
            if (bmp != null) BITMAP_CACHE.put(key, bmp);
            return bmp;
        } catch (Throwable ignored) {
            return null;
        }
    }


    /**
     * Only the exact style value "redesigned" selects the redesigned layout; null or any other
     * value gets the default one. The returned views are empty until the matching bind method
     * fills them.
     */
    public static RemoteViews buildRemoteViews(Context ctx, int appWidgetId) {
        String style = Prefs.getWidgetLayoutStyle(ctx);
        int layoutRes;
        if ("redesigned".equals(style)) {
            layoutRes = R.layout.widget_fenrorex_redesigned_4x2;
        } else {
            // Default layout
            layoutRes = R.layout.widget_fenrorex_4x2;
        }
        return new RemoteViews(ctx.getPackageName(), layoutRes);
    }


    public static void setImageFromFile(RemoteViews views, int viewId, String path) {
        // Decodes at full resolution with no sampling or EXIF correction; if decoding fails, the
        // view keeps its previous image.
        Bitmap bmp = BitmapFactory.decodeFile(path);
        if (bmp != null) views.setImageViewBitmap(viewId, bmp);
    }


    /**
     * Loads a hero photo into widgetHeroImage. It silently does nothing for a null path, a missing
     * file, or a file whose header can't be read.
     */
    public static void setHeroImageFromFile(Context ctx, RemoteViews views, String path) {
        if (path == null) return;
        File f = new File(path);
        if (!f.exists()) return;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first pass only reads the header, filling outWidth and outHeight without allocating
        // pixels; an unreadable file leaves them non-positive, which the check below catches.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);

        int w = opts.outWidth;
        int h = opts.outHeight;
        if (w <= 0 || h <= 0) return;


        int maxSide = 480;
        int inSample = 1;
        int big = Math.max(w, h);
        // Doubles the sample size while the next halving would still leave the long side at 480 px
        // or more. For a 4000 by 3000 photo, 2000, 1000 and 500 pass but 250 does not, so inSample
        // ends at 8 and the decode is about 500 by 375.
        while ((big / (inSample * 2)) >= maxSide) {
            inSample *= 2;
        }

        BitmapFactory.Options opts2 = new BitmapFactory.Options();
        opts2.inSampleSize = inSample;

        Bitmap bmp = BitmapFactory.decodeFile(path, opts2);
        if (bmp == null) return;

        views.setImageViewBitmap(R.id.widgetHeroImage, bmp);
    }


    /**
     * Center-crops src to its largest square, scales that to sizePx, and paints it through a
     * BitmapShader into an oval filling the output, so pixels outside the inscribed circle stay
     * transparent. For a 300 by 200 source the crop starts at x 50, y 0 with side 200.
     */
    private static Bitmap circleCropPlain(Bitmap src, int sizePx) {
        int w = src.getWidth();
        int h = src.getHeight();
        int side = Math.min(w, h);
        int x0 = (w - side) / 2;
        int y0 = (h - side) / 2;
        Bitmap cropped = Bitmap.createBitmap(src, x0, y0, side, side);

        Bitmap out = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Scaling to exactly sizePx lines the shader bitmap up one-to-one with the oval's
        // rectangle, so no shader matrix is needed.
        Bitmap scaled = Bitmap.createScaledBitmap(cropped, sizePx, sizePx, true);
        p.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        RectF rect = new RectF(0, 0, sizePx, sizePx);
        canvas.drawOval(rect, p);

        return out;
    }


    /**
     * Decodes an image file into a sizePx circle avatar. Returns null when the header can't be
     * read or decoding fails.
     */
    private static Bitmap decodeCirclePlainFromFile(String path, int sizePx) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);

        int w = opts.outWidth;
        int h = opts.outHeight;
        if (w <= 0 || h <= 0) return null;

        // The sample target is three times the circle size, never under 180 px. With sizePx 60 the
        // target is 180, and a 4000 px side samples through 2000, 1000, 500 and 250 to inSample
        // 16. It stops there because 125 would fall below the target, so the decode is 250 px.
        int target = Math.max(sizePx * 3, 180);
        int inSample = 1;
        int big = Math.max(w, h);
        while ((big / (inSample * 2)) > target) inSample *= 2;

        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = inSample;

        Bitmap bmp = BitmapFactory.decodeFile(path, decode);
        if (bmp == null) return null;

        // Rotation comes before cropping so the center square is taken from the upright image;
        // applyExifRotation recycles the unrotated bitmap when it makes a copy.
        bmp = applyExifRotation(path, bmp);

        return circleCropPlain(bmp, sizePx);
    }


    /**
     * Maps the EXIF orientation tag to a clockwise angle. Only the three pure rotations are
     * recognized; mirrored orientations, a missing tag and any read error all yield 0, leaving the
     * image as decoded.
     */
    private static int exifOrientationDegrees(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            int o = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (o) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Returns src rotated by its EXIF angle, or src itself when the angle is 0 or src is null.
     * When a new bitmap is made the source is recycled, so callers must use only the returned
     * bitmap afterwards.
     */
    private static Bitmap applyExifRotation(String path, Bitmap src) {
        int deg = exifOrientationDegrees(path);
        if (deg == 0 || src == null) return src;

        Matrix m = new Matrix();
        m.postRotate(deg);
        // For 90 and 270 degrees width and height swap, so a 400 by 300 decode comes back 300 by
        // 400.
        Bitmap rotated = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
        if (rotated != src && !src.isRecycled()) {
            src.recycle();
        }
        return rotated;
    }

    /**
     * Avatar containers of the classic layout, resized together so all four slots share one
     * computed size.
     */
    private static final int[] AVATAR_HOST_IDS = new int[]{
            R.id.avatarHost1, R.id.avatarHost2, R.id.avatarHost3, R.id.avatarHost4
    };


    /**
     * Sizes the classic avatar slots. Returns slot px, normal inner px, highlighted inner px and
     * slot dp, in that order. Width comes from the runtime width, else the widget's size options,
     * else the screen, and slots are clamped to 52 to 92 dp. Example at density 2, three reactors,
     * widget reported 250 to 330 dp wide: usable width is 244 dp. Two columns with an 8 dp gap
     * give 118 dp, clamped to 92, and the result is 184, 130, 155, 92.
     */
    private static int[] computeAvatarSlotLayoutPixels(Context ctx, int appWidgetId, int reactorCount, int runtimeWidgetWidthPx) {
        float density = ctx.getResources().getDisplayMetrics().density;
        // At most four avatars are counted and at least one is assumed, so a zero or negative
        // count still yields a size.
        int onScreen = Math.max(1, Math.min(4, reactorCount));

        int usableDp = 0;
        if (runtimeWidgetWidthPx > 0) {
            // The runtime width arrives in pixels; it is converted to dp before 20 dp is taken
            // off.
            usableDp = Math.round(runtimeWidgetWidthPx / density) - 20;
        } else if (appWidgetId > 0) {
            try {
                AppWidgetManager mgr = AppWidgetManager.getInstance(ctx.getApplicationContext());
                Bundle opts = mgr.getAppWidgetOptions(appWidgetId);
                int minW = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
                int maxW = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0);
                // When the launcher reports a range its midpoint is used, e.g. 250 and 330 dp give
                // 290. A fixed 46 dp (20 + 22 + 4) is then removed.
                int targetW = maxW > minW ? (minW + maxW) / 2 : minW;
                usableDp = targetW - 20 - 22 - 4;
            } catch (Throwable ignored) {
                usableDp = 0;
            }
        }

        if (usableDp <= 0) {
            // Used when no widget width is known: the whole screen width in dp minus 56.
            usableDp = Math.round(ctx.getResources().getDisplayMetrics().widthPixels / density) - 56;
        }
        // A 140 dp floor keeps the per-slot arithmetic positive for tiny or bogus widths.
        int usable = Math.max(140, usableDp);

        // Two or fewer avatars sit side by side; three or four are laid out in two columns. The
        // gap is 0 for one avatar, 10 dp for two and 8 dp for three or four.
        int columns = onScreen <= 2 ? onScreen : 2;
        int gap = onScreen <= 2 ? (onScreen >= 2 ? 10 : 0) : 8;

        int slotDp = (usable - Math.max(0, columns - 1) * gap) / Math.max(1, columns);

        slotDp = Math.max(52, Math.min(92, slotDp));

        // The scale relates the slot to an 88 dp reference, so the 74 and 62 dp reference sizes
        // below grow and shrink with the slot.
        float scale = slotDp / 88f;

        int slotPx = Math.round(slotDp * density);

        int slotMaxPx = Math.round(74f * scale * density);

        int innerMaxPx = Math.round(62f * scale * density);

        // The highlighted avatar is 6 px smaller than the slot, at least 46 dp, and never above
        // the scaled 74 dp cap. With slotPx 184 at density 2, max(178, 92) is 178, which is capped
        // to 155.
        int innerHighlightPx = Math.min(slotMaxPx, Math.max(slotPx - 6, Math.round(46f * density)));

        // Keeps the normal avatar at least 2 px below the highlighted one; the 40 dp floor is
        // applied next.
        innerMaxPx = Math.min(innerMaxPx, innerHighlightPx - 2);

        int innerMinPx = Math.round(40f * density);
        int innerNormalPx = Math.max(innerMinPx, innerMaxPx);

        return new int[]{slotPx, innerNormalPx, innerHighlightPx, slotDp};
    }


    private static void applyAvatarHostSizingRemote(RemoteViews views, int slotDp) {
        // Layout size can only be set through RemoteViews from API 31, where setViewLayoutWidth
        // and setViewLayoutHeight exist; older devices keep the XML sizes. The values are in dp,
        // hence the dp entry of the computed array.
        if (Build.VERSION.SDK_INT < 31) return;
        for (int id : AVATAR_HOST_IDS) {
            // Each host is tried separately, so an exception on one does not stop the others.
            try {
                views.setViewLayoutWidth(id, slotDp, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutHeight(id, slotDp, TypedValue.COMPLEX_UNIT_DIP);
            } catch (Throwable ignored) {}
        }
    }


    /**
     * Sets width and height in pixels, skipping hosts that are absent or have no layout params
     * yet. setLayoutParams is what requests the new layout pass after the fields change.
     */
    private static void applyAvatarHostSizingView(View root, int slotPx) {
        for (int id : AVATAR_HOST_IDS) {
            View host = root.findViewById(id);
            if (host == null) continue;
            ViewGroup.LayoutParams lp = host.getLayoutParams();
            if (lp == null) continue;
            lp.width = slotPx;
            lp.height = slotPx;
            host.setLayoutParams(lp);
        }
    }


    /**
     * Ring styles for composeWidgetSlot: RING_FOCUS marks the selected reactor and RING_SOFT the
     * others; any other value also draws the soft ring.
     */
    private static final int RING_SOFT = 0;
    private static final int RING_FOCUS = 1;


    /**
     * Same sampling and circle crop as decodeCirclePlainFromFile, but reads the bundled
     * profile_photo drawable and skips the EXIF step. Any failure returns null so the caller can
     * draw initials instead.
     */
    private static Bitmap decodeDefaultProfilePhotoCircle(Context ctx, int sizePx) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(ctx.getResources(), R.drawable.profile_photo, opts);

            int w = opts.outWidth;
            int h = opts.outHeight;
            if (w <= 0 || h <= 0) return null;

            int target = Math.max(sizePx * 3, 180);
            int inSample = 1;
            int big = Math.max(w, h);
            while ((big / (inSample * 2)) > target) inSample *= 2;

            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = inSample;

            Bitmap bmp = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.profile_photo, decode);
            if (bmp == null) return null;

            return circleCropPlain(bmp, sizePx);
        } catch (Throwable ignored) {
            return null;
        }
    }


    /**
     * Builds a square slotPx bitmap with the avatar centered and a ring drawn just outside it;
     * with slot 184 and avatar 130 the inset is 27 px per side. Returns null only when inner is
     * null, so callers can pass a failed decode straight in.
     */
    private static Bitmap composeWidgetSlot(Bitmap inner, int slotPx, int innerPx, int ringMode) {
        if (inner == null) return null;

        Bitmap out = Bitmap.createBitmap(slotPx, slotPx, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);

        float inset = (slotPx - innerPx) / 2f;
        // The avatar is drawn first so the ring strokes sit on top of its edge.
        c.drawBitmap(inner, inset, inset, null);

        float cx = slotPx / 2f;
        float cy = slotPx / 2f;
        float avatarRadius = innerPx / 2f;

        if (ringMode == RING_FOCUS) {
            drawGlassFocusRing(c, cx, cy, avatarRadius, innerPx);
        } else {
            drawGlassSoftRing(c, cx, cy, avatarRadius, innerPx);
        }

        return out;
    }


    /**
     * Ring for the selected slot, drawn in layers: a wide faint glow with a shadow, a tinted band,
     * a bright highlight arc, a faint dark arc, and a thin line just inside the avatar edge.
     * Stroke width scales with the avatar; for innerPx 130 it is about 7.9 px, centered at radius
     * about 68.4 around a 65 px avatar.
     */
    private static void drawGlassFocusRing(Canvas c, float cx, float cy, float avatarRadius, int innerPx) {
        float w = Math.max(4.0f, innerPx / 16.5f);
        // A stroke is centered on its radius, so adding half the width puts the band's inner edge
        // on the avatar edge. The extra 0.5 px makes band and avatar overlap slightly, so no
        // transparent seam shows.
        float r = avatarRadius + (w / 2f) - 0.5f;

        Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
        glow.setStyle(Paint.Style.STROKE);
        glow.setStrokeWidth(w + 5f);
        glow.setColor(0x10FFFFFF);
        // Shadow blur grows with the avatar, never below 10 px, offset 2 px downward.
        glow.setShadowLayer(Math.max(10f, innerPx / 8.5f), 0f, 2f, 0x22FFFFFF);
        c.drawCircle(cx, cy, r, glow);

        Paint tint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tint.setStyle(Paint.Style.STROKE);
        tint.setStrokeWidth(w);
        tint.setColor(0x3AFFFFFF);
        c.drawCircle(cx, cy, r, tint);

        RectF arcRect = new RectF(cx - r, cy - r, cx + r, cy + r);

        Paint hi = new Paint(Paint.ANTI_ALIAS_FLAG);
        hi.setStyle(Paint.Style.STROKE);
        hi.setStrokeCap(Paint.Cap.ROUND);
        hi.setStrokeWidth(Math.max(2f, w / 2.8f));
        hi.setColor(0xB8FFFFFF);
        // Canvas angles start at the right-hand side and grow clockwise, so 210 to 290 spans the
        // upper left and 30 to 100 the lower right.
        c.drawArc(arcRect, 210f, 80f, false, hi);

        Paint shade = new Paint(Paint.ANTI_ALIAS_FLAG);
        shade.setStyle(Paint.Style.STROKE);
        shade.setStrokeCap(Paint.Cap.ROUND);
        shade.setStrokeWidth(Math.max(2f, w / 3.1f));
        shade.setColor(0x14000000);
        c.drawArc(arcRect, 30f, 70f, false, shade);

        Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
        edge.setStyle(Paint.Style.STROKE);
        edge.setStrokeWidth(1.5f);
        edge.setColor(0x18FFFFFF);
        c.drawCircle(cx, cy, avatarRadius - 1f, edge);
    }


    /**
     * Thinner ring for unselected slots: one band, a short highlight arc and a thin inner edge,
     * with no glow or shadow. For innerPx 130 the band is 5 px wide, and it never drops below 2.2
     * px.
     */
    private static void drawGlassSoftRing(Canvas c, float cx, float cy, float avatarRadius, int innerPx) {
        float w = Math.max(2.2f, innerPx / 26f);
        float r = avatarRadius + (w / 2f) - 0.5f;

        Paint soft = new Paint(Paint.ANTI_ALIAS_FLAG);
        soft.setStyle(Paint.Style.STROKE);
        soft.setStrokeWidth(w);
        soft.setColor(0x24FFFFFF);
        c.drawCircle(cx, cy, r, soft);

        RectF arcRect = new RectF(cx - r, cy - r, cx + r, cy + r);
        Paint hi = new Paint(Paint.ANTI_ALIAS_FLAG);
        hi.setStyle(Paint.Style.STROKE);
        hi.setStrokeCap(Paint.Cap.ROUND);
        hi.setStrokeWidth(Math.max(1.4f, w / 2.2f));
        hi.setColor(0x5AFFFFFF);
        c.drawArc(arcRect, 220f, 55f, false, hi);

        Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
        edge.setStyle(Paint.Style.STROKE);
        edge.setStrokeWidth(1f);
        edge.setColor(0x12FFFFFF);
        c.drawCircle(cx, cy, avatarRadius - 1f, edge);
    }


    /**
     * Fills the classic reaction grid from the stored reactor string. It is a "|"-separated list
     * of uid,types,name entries, with types joined by "+". At most four entries are shown. If no
     * selection is stored, the first entry's uid is saved as the selection.
     */
    public static void bindReactions(Context ctx, RemoteViews views, int appWidgetId) {
        String reactors = Prefs.getWidgetReactors(ctx);
        int motionPhase = widgetMotionPhase();

        String photoPath = Prefs.getLastPhotoLocalPath(ctx);
        boolean hasPhoto = photoPath != null && new File(photoPath).exists();

        // Member photos are looked up here as member_<uid>.jpg.
        File cacheDir = new File(ctx.getFilesDir(), "widget_cache");

        String selectedUid = Prefs.getWidgetSelectedUid(ctx);

        // These resource sizes are only defaults; once entries exist they are replaced by computed
        // values.
        int slotPx = Math.round(ctx.getResources().getDimension(R.dimen.widget_avatar_slot_size));
        int innerNormalPx = Math.round(ctx.getResources().getDimension(R.dimen.widget_avatar_inner_normal));
        int innerHighlightPx = Math.round(ctx.getResources().getDimension(R.dimen.widget_avatar_inner_highlight));

        views.setViewVisibility(R.id.widgetReactionsRow, View.VISIBLE);
        // Motion padding is applied before the empty check, so the header padding changes even
        // when the grid is hidden.
        applyWidgetMotion(views, motionPhase);

        if (reactors == null || reactors.trim().isEmpty()) {
            views.setViewVisibility(R.id.widgetReactionsRow, View.GONE);
            return;
        }

        // split drops trailing empty strings, so a list ending in "|" adds no blank slot; an empty
        // middle segment does become an entry.
        String[] items = reactors.split("\\|");
        int[] px = computeAvatarSlotLayoutPixels(ctx, appWidgetId, items.length, 0);
        slotPx = px[0];
        innerNormalPx = px[1];
        innerHighlightPx = px[2];
        applyAvatarHostSizingRemote(views, px[3]);
        try {
            // The second row holds slots three and four, so it is shown only for three or more
            // entries; any exception is ignored so binding continues.
            views.setViewVisibility(R.id.widgetReactionsRow2, items.length >= 3 ? View.VISIBLE : View.GONE);
        } catch (Throwable ignored) {}

        safeVis(views, R.id.widgetSlot1, items.length >= 1);
        safeVis(views, R.id.widgetSlot2, items.length >= 2);
        safeVis(views, R.id.widgetSlot3, items.length >= 3);
        safeVis(views, R.id.widgetSlot4, items.length >= 4);

        // All four slots are bound even when empty, because a null entry is what clears the avatar
        // and texts left from an earlier update.
        bindOneWide(ctx, views, 0, items.length > 0 ? items[0] : null, cacheDir, photoPath, hasPhoto, slotPx, innerNormalPx, innerHighlightPx);
        bindOneWide(ctx, views, 1, items.length > 1 ? items[1] : null, cacheDir, photoPath, hasPhoto, slotPx, innerNormalPx, innerHighlightPx);
        bindOneWide(ctx, views, 2, items.length > 2 ? items[2] : null, cacheDir, photoPath, hasPhoto, slotPx, innerNormalPx, innerHighlightPx);
        bindOneWide(ctx, views, 3, items.length > 3 ? items[3] : null, cacheDir, photoPath, hasPhoto, slotPx, innerNormalPx, innerHighlightPx);

        // The default selection is stored after the slots are drawn. bindOneWide saw no selection
        // on this pass, so this uid's highlight appears from the next bind.
        if ((selectedUid == null || selectedUid.trim().isEmpty()) && items.length > 0) {
            String[] first = items[0].split(",", 3);
            String uid = first.length > 0 ? first[0] : null;
            if (uid != null && !uid.trim().isEmpty()) {
                Prefs.setWidgetSelectedUid(ctx, uid);
            }
        }
    }


    /**
     * Top padding in pixels for the first and second reaction rows, one pair per phase. The two
     * sequences differ, so the rows shift out of step; phase 1 gives row one 3 and row two 1.
     */
    private static final int[] MOTION_WAVE_A = new int[]{0, 3, 1, 4, 2, 3};
    private static final int[] MOTION_WAVE_B = new int[]{2, 1, 3, 1, 4, 1};

    /**
     * Phase 0 to 5, advancing every 3.8 seconds and wrapping every 22.8 seconds. It changes only
     * when a bind runs again, so the offsets step between updates rather than animate.
     */
    private static int widgetMotionPhase() {
        long now = System.currentTimeMillis();
        return (int) ((now / 3800L) % MOTION_WAVE_A.length);
    }


    /**
     * Header padding alternates between 4 top/5 bottom on even phases and 5/4 on odd ones, so its
     * total stays 9 px. Phase 3 gives rows 4 and 1 px and header 5 and 4. RemoteViews padding
     * values are in pixels.
     */
    private static void applyWidgetMotion(RemoteViews views, int phase) {
        // The modulo keeps any non-negative phase inside the arrays.
        int p = phase % MOTION_WAVE_A.length;
        int upA = MOTION_WAVE_A[p];
        int upB = MOTION_WAVE_B[p];
        int padH = 12;
        int topHeader = 4 + (phase % 2);
        int bottomHeader = 5 - (phase % 2);
        try {
            views.setViewPadding(R.id.widgetReactionsRow1, 0, upA, 0, 0);
            views.setViewPadding(R.id.widgetReactionsRow2, 0, upB, 0, 0);
        } catch (Throwable ignored) {}
        views.setViewPadding(R.id.widgetHeader, padH, topHeader, padH, bottomHeader);
    }


    /**
     * Binds one classic slot. The avatar falls back through the member's cached photo, the last
     * shared photo if this uid uploaded it, the bundled profile photo, then drawn initials. Each
     * candidate gets the ring for its selection state. The name goes through displayNameForSlot,
     * and the reaction line shows the emoji pill or stays invisible when the entry has no types.
     */
    private static void bindOneWide(Context ctx, RemoteViews views,
                                    int which,
                                    String reactorEntry,
                                    File cacheDir,
                                    String photoPath,
                                    boolean hasPhoto,
                                    int slotPx,
                                    int innerNormalPx,
                                    int innerHighlightPx) {

        // which 0 to 3 picks the slot; any other value falls through to the fourth slot's ids.
        int avId  = (which == 0) ? R.id.av1 : (which == 1) ? R.id.av2 : (which == 2) ? R.id.av3 : R.id.av4;
        int nmId  = (which == 0) ? R.id.tvName1 : (which == 1) ? R.id.tvName2 : (which == 2) ? R.id.tvName3 : R.id.tvName4;
        int emId  = (which == 0) ? R.id.tvReactLine1 : (which == 1) ? R.id.tvReactLine2 : (which == 2) ? R.id.tvReactLine3 : R.id.tvReactLine4;

        // An empty slot gets a transparent image and blank texts so nothing from a previous update
        // lingers.
        if (reactorEntry == null) {
            views.setImageViewResource(avId, android.R.color.transparent);
            views.setTextViewText(nmId, "");
            views.setTextViewText(emId, "");
            safeVis(views, emId, false);
            return;
        }

        // The limit of 3 keeps commas inside the name: "u1,heart+laugh,Ann, Jr" gives u1,
        // heart+laugh and "Ann, Jr". An entry with fewer than three parts is named "Family".
        String[] parts = reactorEntry.split(",", 3);
        String uid = parts.length > 0 ? parts[0] : null;
        String reactorName = parts.length > 2 ? parts[2] : "Family";

        String selectedUid = Prefs.getWidgetSelectedUid(ctx);
        // The selection is read from Prefs for each slot. A selected slot gets the larger inner
        // size and the focus ring.
        boolean isSelected = uid != null && selectedUid != null && uid.equals(selectedUid.trim());
        int inner = isSelected ? innerHighlightPx : innerNormalPx;

        Bitmap slotBitmap = null;

        if (uid != null) {
            File memberFile = new File(cacheDir, "member_" + uid + ".jpg");
            if (memberFile.exists()) {
                Bitmap raw = decodeCirclePlainFromFile(memberFile.getAbsolutePath(), inner);
                slotBitmap = composeWidgetSlot(raw, slotPx, inner, isSelected ? RING_FOCUS : RING_SOFT);
            }
        }

        String lastUid = Prefs.getLastPhotoUploadedBy(ctx);
        // The last shared photo stands in only for the uid recorded as its uploader, and only when
        // the member photo was missing or failed to decode.
        if (slotBitmap == null && hasPhoto && uid != null && lastUid != null && uid.equals(lastUid)) {
            Bitmap raw = decodeCirclePlainFromFile(photoPath, inner);
            slotBitmap = composeWidgetSlot(raw, slotPx, inner, isSelected ? RING_FOCUS : RING_SOFT);
        }

        if (slotBitmap == null) {
            Bitmap defaultPhoto = decodeDefaultProfilePhotoCircle(ctx, inner);
            // Initials are drawn only when the bundled photo fails to decode.
            Bitmap raw = defaultPhoto != null
                    ? defaultPhoto
                    : AvatarBitmapUtil.circleInitials(reactorName, inner, Color.parseColor("#6366F1"), Color.WHITE);
            slotBitmap = composeWidgetSlot(raw, slotPx, inner, isSelected ? RING_FOCUS : RING_SOFT);
        }

        if (slotBitmap != null) views.setImageViewBitmap(avId, slotBitmap);

        String label = displayNameForSlot(ctx, uid, reactorName);
        views.setTextViewText(nmId, label);
        views.setTextColor(nmId, isSelected ? 0xFFFFFFFF : 0xFFE8EAF6);

        // A missing or blank types field gives "", which makes the line INVISIBLE rather than
        // GONE, so the slot keeps its height.
        String types = parts.length > 1 ? (parts[1] != null ? parts[1].trim() : "") : "";
        if (types.isEmpty()) {
            views.setTextViewText(emId, "");
            try {
                views.setViewVisibility(emId, View.INVISIBLE);
            } catch (Throwable ignored) {}
        } else {
            views.setTextViewText(emId, reactionPillCharSequence(types));
            try {
                views.setViewVisibility(emId, View.VISIBLE);
            } catch (Throwable ignored) {}
            // The accessibility text lists every reaction plus the count, while the visible pill
            // shows at most two emoji.
            views.setContentDescription(emId, ctx.getString(
                    R.string.widget_cd_reactions_summary,
                    reactionPlainSummaryForA11y(types)));
        }
    }


    /**
     * Builds the compact reaction text: emoji for up to the first two types joined by a narrow
     * space, then a narrow space and the total count in smaller grey text. "heart+laugh+pray"
     * shows two emoji followed by 3. Input with no non-blank types returns an empty string.
     */
    private static CharSequence reactionPillCharSequence(String typesList) {
        List<String> types = parseReactionTypes(typesList);
        if (types.isEmpty()) {
            return "";
        }

        int total = types.size();
        final int maxShow = 2;
        StringBuilder sb = new StringBuilder();
        for (int i = 0, n = Math.min(maxShow, total); i < n; i++) {
            if (i > 0) {
                sb.append('\u200a');
            }
            sb.append(emojiForReactionType(types.get(i)));
        }

        SpannableStringBuilder span = new SpannableStringBuilder(sb);
        // start marks where the count begins, so both spans cover only the separator and the
        // count, never the emoji.
        int start = span.length();
        span.append('\u2009');
        span.append(String.valueOf(total));
        span.setSpan(new ForegroundColorSpan(0xFFB8B8C8), start, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new RelativeSizeSpan(0.92f), start, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    /**
     * Splits on "+", trims each piece and drops blanks, so "heart + +laugh" yields heart and
     * laugh, and null yields an empty list. Order and duplicates are kept, so a repeated type
     * counts twice in the total.
     */
    private static List<String> parseReactionTypes(String typesList) {
        List<String> types = new ArrayList<>();
        if (typesList == null) {
            return types;
        }
        for (String t : typesList.split("\\+")) {
            if (t == null) continue;
            String s = t.trim();
            if (!s.isEmpty()) {
                types.add(s);
            }
        }
        return types;
    }


    /**
     * Lists the emoji for every type, space-separated, then the count; "heart+pray" gives two
     * emoji followed by 2.
     */
    private static String reactionPlainSummaryForA11y(String typesList) {
        List<String> types = parseReactionTypes(typesList);
        if (types.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < types.size(); i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(emojiForReactionType(types.get(i)));
        }
        sb.append(' ').append(types.size());
        return sb.toString();
    }

    /**
     * Null and unknown types return the same string as "heart", so every parsed type contributes
     * exactly one symbol.
     */
    private static String emojiForReactionType(String type) {
        if (type == null) {
            return "\u2764\ufe0f";
        }
        switch (type) {
            case "heart":
                return "\u2764\ufe0f";
            case "laugh":
                return "\ud83d\ude02";
            case "pray":
                return "\ud83d\ude4f";
            default:
                return "\u2764\ufe0f";
        }
    }


    /**
     * Returns the name part of the first reactor entry whose uid matches exactly, without
     * trimming. Returns null for a null uid, no stored reactors, or no matching entry with a name
     * part.
     */
    public static String selectedNameFromReactors(Context ctx, String uid) {
        if (uid == null) return null;
        String reactors = Prefs.getWidgetReactors(ctx);
        if (reactors == null || reactors.trim().isEmpty()) return null;
        for (String item : reactors.split("\\|")) {
            if (item == null) continue;
            String[] parts = item.split(",", 3);
            if (parts.length >= 3 && uid.equals(parts[0])) {
                return parts[2];
            }
        }
        return null;
    }


    /**
     * Keeps the text before the first space and cuts it to 10 characters, so "Alexandrina Smith"
     * becomes "Alexandrin".
     */
    private static String shortLabel(String name) {
        if (name == null) return "";
        name = name.trim();
        if (name.isEmpty()) return "";
        int space = name.indexOf(' ');
        if (space > 0) name = name.substring(0, space);
        return name.length() > 10 ? name.substring(0, 10) : name;
    }


    /**
     * Classic-layout label priority: the localized "you" label for the signed-in user's uid, then
     * a nickname if nicknames are enabled, then the entry name. Nickname and name are both
     * shortened by shortLabel. With no signed-in user getUid returns null and the first check is
     * skipped.
     */
    private static String displayNameForSlot(Context ctx, String uid, String fallbackName) {
        String myUid = FirebaseAuth.getInstance().getUid();
        if (myUid != null && uid != null && myUid.equals(uid.trim())) {
            return ctx.getString(R.string.widget_label_you);
        }

        if (Prefs.isWidgetUseNicknames(ctx)) {
            String nick = nicknameForUid(ctx, uid);
            if (nick != null && !nick.trim().isEmpty()) {
                return shortLabel(nick.trim());
            }
        }

        return shortLabel(fallbackName);
    }


    /**
     * Same steps as bindReactions, applied to an inflated hierarchy, where each lookup tolerates a
     * missing view. Unlike bindReactions it never stores a default selection, and it reads the
     * selected uid once for all slots.
     */
    public static void bindReactionsToViewTree(Context ctx, View root) {
        String reactors = Prefs.getWidgetReactors(ctx);
        int motionPhase = widgetMotionPhase();

        String photoPath = Prefs.getLastPhotoLocalPath(ctx);
        boolean hasPhoto = photoPath != null && new File(photoPath).exists();

        File cacheDir = new File(ctx.getFilesDir(), "widget_cache");
        String selectedUid = Prefs.getWidgetSelectedUid(ctx);

        int slotPx = Math.round(ctx.getResources().getDimension(R.dimen.widget_avatar_slot_size));
        int innerNormalPx = Math.round(ctx.getResources().getDimension(R.dimen.widget_avatar_inner_normal));
        int innerHighlightPx = Math.round(ctx.getResources().getDimension(R.dimen.widget_avatar_inner_highlight));

        View row = root.findViewById(R.id.widgetReactionsRow);
        View row2 = root.findViewById(R.id.widgetReactionsRow2);
        if (row != null) row.setVisibility(View.VISIBLE);
        applyWidgetMotionToViews(root, motionPhase);

        if (reactors == null || reactors.trim().isEmpty()) {
            if (row != null) row.setVisibility(View.GONE);
            return;
        }

        String[] items = reactors.split("\\|");
        if (row2 != null) row2.setVisibility(items.length >= 3 ? View.VISIBLE : View.GONE);
        // Once the root is laid out, its width minus 28 dp is used. Before layout the width is 0,
        // so computeAvatarSlotLayoutPixels falls back to the screen width; widget id 0 skips the
        // AppWidgetManager lookup.
        int availableWidthPx = 0;
        if (root.getWidth() > 0) {
            float density = root.getResources().getDisplayMetrics().density;
            availableWidthPx = root.getWidth() - Math.round(28f * density);
        }
        int[] px = computeAvatarSlotLayoutPixels(ctx, 0, items.length, Math.max(0, availableWidthPx));
        slotPx = px[0];
        innerNormalPx = px[1];
        innerHighlightPx = px[2];
        applyAvatarHostSizingView(root, px[0]);

        safeVisView(root, R.id.widgetSlot1, items.length >= 1);
        safeVisView(root, R.id.widgetSlot2, items.length >= 2);
        safeVisView(root, R.id.widgetSlot3, items.length >= 3);
        safeVisView(root, R.id.widgetSlot4, items.length >= 4);

        bindOneWideForView(ctx, root, 0, items.length > 0 ? items[0] : null, cacheDir, photoPath, hasPhoto, slotPx, innerNormalPx, innerHighlightPx, selectedUid);
        bindOneWideForView(ctx, root, 1, items.length > 1 ? items[1] : null, cacheDir, photoPath, hasPhoto, slotPx, innerNormalPx, innerHighlightPx, selectedUid);
        bindOneWideForView(ctx, root, 2, items.length > 2 ? items[2] : null, cacheDir, photoPath, hasPhoto, slotPx, innerNormalPx, innerHighlightPx, selectedUid);
        bindOneWideForView(ctx, root, 3, items.length > 3 ? items[3] : null, cacheDir, photoPath, hasPhoto, slotPx, innerNormalPx, innerHighlightPx, selectedUid);

    }

    /**
     * Same padding pattern as applyWidgetMotion, set with View.setPadding in pixels and skipping
     * absent views.
     */
    private static void applyWidgetMotionToViews(View root, int phase) {
        int p = phase % MOTION_WAVE_A.length;
        int upA = MOTION_WAVE_A[p];
        int upB = MOTION_WAVE_B[p];
        int padH = 12;
        int topHeader = 4 + (phase % 2);
        int bottomHeader = 5 - (phase % 2);

        View row1View = root.findViewById(R.id.widgetReactionsRow1);
        View row2View = root.findViewById(R.id.widgetReactionsRow2);
        View headerView = root.findViewById(R.id.widgetHeader);
        if (row1View != null) row1View.setPadding(0, upA, 0, 0);
        if (row2View != null) row2View.setPadding(0, upB, 0, 0);
        if (headerView != null) headerView.setPadding(padH, topHeader, padH, bottomHeader);
    }

    /**
     * Same fallback order and labels as bindOneWide. An empty slot hides its reaction line with
     * GONE, and the selected uid is passed in rather than read from Prefs.
     */
    private static void bindOneWideForView(Context ctx, View root, int which, String reactorEntry, File cacheDir,
                                           String photoPath, boolean hasPhoto, int slotPx,
                                           int innerNormalPx, int innerHighlightPx, String selectedUid) {
        int avId  = (which == 0) ? R.id.av1 : (which == 1) ? R.id.av2 : (which == 2) ? R.id.av3 : R.id.av4;
        int nmId  = (which == 0) ? R.id.tvName1 : (which == 1) ? R.id.tvName2 : (which == 2) ? R.id.tvName3 : R.id.tvName4;
        int emId  = (which == 0) ? R.id.tvReactLine1 : (which == 1) ? R.id.tvReactLine2 : (which == 2) ? R.id.tvReactLine3 : R.id.tvReactLine4;

        ImageView av = root.findViewById(avId);
        TextView tvName = root.findViewById(nmId);
        TextView tvReactLine = root.findViewById(emId);

        if (reactorEntry == null) {
            if (av != null) av.setImageResource(android.R.color.transparent);
            if (tvName != null) tvName.setText("");
            if (tvReactLine != null) { tvReactLine.setText(""); tvReactLine.setVisibility(View.GONE); }
            return;
        }

        String[] parts = reactorEntry.split(",", 3);
        String uid = parts.length > 0 ? parts[0] : null;
        String reactorName = parts.length > 2 ? parts[2] : "Family";

        boolean isSelected = uid != null && selectedUid != null && uid.equals(selectedUid.trim());
        int inner = isSelected ? innerHighlightPx : innerNormalPx;
        Bitmap slotBitmap = null;

        if (uid != null) {
            File memberFile = new File(cacheDir, "member_" + uid + ".jpg");
            if (memberFile.exists()) {
                Bitmap raw = decodeCirclePlainFromFile(memberFile.getAbsolutePath(), inner);
                slotBitmap = composeWidgetSlot(raw, slotPx, inner, isSelected ? RING_FOCUS : RING_SOFT);
            }
        }

        String lastUid = Prefs.getLastPhotoUploadedBy(ctx);
        if (slotBitmap == null && hasPhoto && uid != null && lastUid != null && uid.equals(lastUid)) {
            Bitmap raw = decodeCirclePlainFromFile(photoPath, inner);
            slotBitmap = composeWidgetSlot(raw, slotPx, inner, isSelected ? RING_FOCUS : RING_SOFT);
        }

        if (slotBitmap == null) {
            Bitmap defaultPhoto = decodeDefaultProfilePhotoCircle(ctx, inner);
            Bitmap raw = defaultPhoto != null
                    ? defaultPhoto
                    : AvatarBitmapUtil.circleInitials(reactorName, inner, Color.parseColor("#6366F1"), Color.WHITE);
            slotBitmap = composeWidgetSlot(raw, slotPx, inner, isSelected ? RING_FOCUS : RING_SOFT);
        }

        if (av != null && slotBitmap != null) av.setImageBitmap(slotBitmap);

        String label = displayNameForSlot(ctx, uid, reactorName);
        if (tvName != null) {
            tvName.setText(label);
            tvName.setTextColor(isSelected ? 0xFFFFFFFF : 0xFFE8EAF6);
        }

        String types = parts.length > 1 ? (parts[1] != null ? parts[1].trim() : "") : "";
        if (tvReactLine != null) {
            if (types.isEmpty()) {
                tvReactLine.setText("");
                tvReactLine.setVisibility(View.INVISIBLE);
            } else {
                tvReactLine.setText(reactionPillCharSequence(types));
                tvReactLine.setVisibility(View.VISIBLE);
                tvReactLine.setContentDescription(ctx.getString(
                        R.string.widget_cd_reactions_summary,
                        reactionPlainSummaryForA11y(types)));
            }
        }
    }


    /**
     * One member-order entry: a non-empty trimmed uid and a display name.
     */
    private static class Member {
        final String uid;
        final String name;
        Member(String uid, String name) { this.uid = uid; this.name = name; }
    }

    /**
     * Parses the "|"-separated member order of uid,name entries. Blank entries and blank uids are
     * skipped, and the name is "Member" when there is no comma. Parsing stops after five members,
     * one per redesigned slot. "a,Ann|,X|b" gives a/Ann and b/Member.
     */
    private static List<Member> parseMemberOrder(String memberOrder) {
        List<Member> out = new ArrayList<>();
        if (memberOrder == null || memberOrder.trim().isEmpty()) return out;
        String[] items = memberOrder.split("\\|");
        for (String it : items) {
            if (it == null || it.trim().isEmpty()) continue;
            // The limit of 2 keeps commas inside the name.
            String[] p = it.split(",", 2);
            String uid = (p.length > 0) ? p[0].trim() : "";
            String name = (p.length > 1) ? p[1].trim() : "Member";
            if (uid.isEmpty()) continue;
            out.add(new Member(uid, name));
            if (out.size() >= 5) break;
        }
        return out;
    }

    /**
     * Returns the types field of the first reactor entry whose trimmed uid equals uid; entries
     * without a types field are passed over. A match with blank types returns null, as does no
     * match at all.
     */
    private static String extractReactionTypes(String reactors, String uid) {
        if (reactors == null || reactors.trim().isEmpty() || uid == null) return null;
        for (String it : reactors.split("\\|")) {
            if (it == null || it.trim().isEmpty()) continue;
            String[] p = it.split(",", 3);
            if (p.length >= 2) {
                String rUid = p[0].trim();
                if (uid.equals(rUid)) {
                    String types = p[1] != null ? p[1].trim() : "";
                    return types.isEmpty() ? null : types;
                }
            }
        }
        return null;
    }

    /**
     * Samples so the long side stays just above sizePx, corrects EXIF rotation, then scales to
     * exactly sizePx by sizePx, ignoring the source aspect ratio. Unreadable files and any
     * throwable return null.
     */
    private static Bitmap decodeSampledSquare(String path, int sizePx) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);

            int w = opts.outWidth;
            int h = opts.outHeight;
            if (w <= 0 || h <= 0) return null;

            // Doubling stops once the next halving would reach sizePx or below. A 1000 px side
            // with sizePx 140 passes 500 and 250, then stops at inSample 4 because 125 is not
            // above 140.
            int inSample = 1;
            int big = Math.max(w, h);
            while ((big / (inSample * 2)) > sizePx) inSample *= 2;

            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = inSample;

            Bitmap bmp = BitmapFactory.decodeFile(path, decode);
            if (bmp == null) return null;

            bmp = applyExifRotation(path, bmp);

            return Bitmap.createScaledBitmap(bmp, sizePx, sizePx, true);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Same as decodeSampledSquare but keeps the aspect ratio. When the source is larger than
     * maxPx, the long side ends above maxPx and at most twice maxPx; 3000 px with maxPx 520
     * samples by 4 to 750 px.
     */
    private static Bitmap decodeSampledBitmap(String path, int maxPx) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);

            int w = opts.outWidth;
            int h = opts.outHeight;
            if (w <= 0 || h <= 0) return null;

            int inSample = 1;
            int big = Math.max(w, h);
            while ((big / (inSample * 2)) > maxPx) inSample *= 2;

            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = inSample;

            Bitmap bmp = BitmapFactory.decodeFile(path, decode);
            if (bmp == null) return null;

            return applyExifRotation(path, bmp);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Draws a solid square with the name's first character, upper-cased in the default locale, in
     * bold at 46% of the side; an empty or null name shows "?". Ascent is negative, so subtracting
     * half of ascent plus descent moves the baseline down until the glyph's middle sits on the
     * center.
     */
    private static Bitmap initialsSquare(String name, int sizePx, int bgColor, int textColor) {
        String n = name == null ? "" : name.trim();
        String initial = n.isEmpty() ? "?" : n.substring(0, 1).toUpperCase(Locale.getDefault());

        Bitmap out = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        c.drawColor(bgColor);

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(textColor);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        p.setTextSize(sizePx * 0.46f);

        Paint.FontMetrics fm = p.getFontMetrics();
        float cx = sizePx / 2f;
        float cy = sizePx / 2f - (fm.ascent + fm.descent) / 2f;
        c.drawText(initial, cx, cy, p);
        return out;
    }

    /**
     * Same as shortLabel but keeps up to 12 characters.
     */
    private static String firstNameOnly(String name) {
        if (name == null) return "";
        name = name.trim();
        if (name.isEmpty()) return "";
        int sp = name.indexOf(' ');
        if (sp > 0) name = name.substring(0, sp);
        return name.length() > 12 ? name.substring(0, 12) : name;
    }


    /**
     * Priority differs from displayNameForSlot: an enabled nickname wins and is shown untruncated.
     * Next comes the "you" label for the signed-in user, then the first name cut to 12 characters.
     */
    private static String displayNameForRedesigned(Context ctx, String uid, String fallbackName) {
        if (Prefs.isWidgetUseNicknames(ctx)) {
            String nick = nicknameForUid(ctx, uid);
            if (nick != null && !nick.trim().isEmpty()) return nick.trim();
        }

        String myUid = FirebaseAuth.getInstance().getUid();
        if (myUid != null && uid != null && myUid.equals(uid.trim())) {
            return ctx.getString(R.string.widget_label_you);
        }

        return firstNameOnly(fallbackName);
    }

    /**
     * Reads the upload time from "|"-separated uid,millis pairs. The first matching uid decides,
     * and a value that fails to parse returns null instead of searching on.
     */
    private static Long uploadedAtForUid(Context ctx, String uid) {
        if (uid == null) return null;
        String raw = Prefs.getWidgetMemberUploadedAt(ctx);
        if (raw == null || raw.trim().isEmpty()) return null;
        String needle = uid.trim();
        for (String it : raw.split("\\|")) {
            if (it == null || it.trim().isEmpty()) continue;
            String[] p = it.split(",", 2);
            if (p.length != 2) continue;
            if (needle.equals(p[0].trim())) {
                try { return Long.parseLong(p[1].trim()); } catch (Throwable ignored) { return null; }
            }
        }
        return null;
    }

    /**
     * Formats epoch milliseconds as hour without a leading zero, minutes and an AM/PM marker in
     * the default locale; ctx is unused, and any error yields an empty string.
     */
    private static String formatTime(Context ctx, long millis) {
        try {
            return new SimpleDateFormat("h:mm a", Locale.getDefault()).format(millis);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Reads "|"-separated uid,nickname pairs; the first matching uid decides, and a blank nickname
     * returns null so callers fall back to the name.
     */
    private static String nicknameForUid(Context ctx, String uid) {
        if (uid == null) return null;
        String s = Prefs.getWidgetMemberNicknames(ctx);
        if (s == null || s.trim().isEmpty()) return null;
        String needle = uid.trim();
        for (String it : s.split("\\|")) {
            if (it == null || it.trim().isEmpty()) continue;
            String[] p = it.split(",", 2);
            if (p.length != 2) continue;
            if (needle.equals(p[0].trim())) {
                String n = p[1] != null ? p[1].trim() : "";
                return n.isEmpty() ? null : n;
            }
        }
        return null;
    }


    /**
     * Fills the redesigned layout. The member row is hidden when no members are stored; otherwise
     * the selected member's name, upload time and hero photo are set, then up to five slots. The
     * selected uid defaults to the first member but is not saved here.
     */
    public static void bindRedesigned(Context ctx, RemoteViews views) {
        String memberOrder = Prefs.getWidgetMemberOrder(ctx);
        List<Member> members = parseMemberOrder(memberOrder);

        if (members.isEmpty()) {
            safeVis(views, R.id.widgetMemberRow, false);
            return;
        }
        safeVis(views, R.id.widgetMemberRow, true);

        String selectedUid = Prefs.getWidgetSelectedUid(ctx);
        if (selectedUid == null || selectedUid.trim().isEmpty()) {
            selectedUid = members.get(0).uid;
        }

        // If the stored uid matches no member, the header shows the first member while no slot
        // gets the ring, since slots compare against the stored uid.
        Member sel = members.get(0);
        for (Member m : members) {
            if (m.uid != null && m.uid.equals(selectedUid)) {
                sel = m;
                break;
            }
        }

        views.setTextViewText(R.id.widgetSelectedLine, displayNameForRedesigned(ctx, sel.uid, sel.name));
        Long uploadedAt = uploadedAtForUid(ctx, sel.uid);
        views.setTextViewText(R.id.widgetSelectedTime, uploadedAt != null ? formatTime(ctx, uploadedAt) : "");

        File cacheDir = new File(ctx.getFilesDir(), "widget_cache");
        File heroFile = new File(cacheDir, "member_" + sel.uid + ".jpg");
        if (heroFile.exists()) {
            // Sampled toward 520 px here, against 720 px in the view-tree binder; the size is part
            // of the cache key, so both sizes are cached separately. The hero image and its scrim
            // are shown or hidden together.
            Bitmap bmp = cachedDecodeHero(heroFile, 520);
            if (bmp != null) views.setImageViewBitmap(R.id.widgetHeroImage, bmp);
            views.setViewVisibility(R.id.widgetHeroImage, View.VISIBLE);
            views.setViewVisibility(R.id.widgetHeroScrim, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.widgetHeroImage, View.GONE);
            views.setViewVisibility(R.id.widgetHeroScrim, View.GONE);
        }

        // Five parallel id arrays indexed by slot position, so each must list its views in the
        // same slot order.
        int[] slotIds = new int[]{R.id.widgetSlot1,R.id.widgetSlot2,R.id.widgetSlot3,R.id.widgetSlot4,R.id.widgetSlot5};
        int[] avIds   = new int[]{R.id.av1,R.id.av2,R.id.av3,R.id.av4,R.id.av5};
        int[] nmIds   = new int[]{R.id.tvName1,R.id.tvName2,R.id.tvName3,R.id.tvName4,R.id.tvName5};
        int[] rlIds   = new int[]{R.id.tvReactLine1,R.id.tvReactLine2,R.id.tvReactLine3,R.id.tvReactLine4,R.id.tvReactLine5};
        int[] ringIds = new int[]{R.id.ring1,R.id.ring2,R.id.ring3,R.id.ring4,R.id.ring5};

        String reactors = Prefs.getWidgetReactors(ctx);

        // Slots past the member count are hidden inside bindRedesignedSlot, which also clears
        // slots left from a longer list.
        bindRedesignedSlot(ctx, views, members, reactors, 0, slotIds[0], avIds[0], nmIds[0], rlIds[0], ringIds[0], selectedUid);
        bindRedesignedSlot(ctx, views, members, reactors, 1, slotIds[1], avIds[1], nmIds[1], rlIds[1], ringIds[1], selectedUid);
        bindRedesignedSlot(ctx, views, members, reactors, 2, slotIds[2], avIds[2], nmIds[2], rlIds[2], ringIds[2], selectedUid);
        bindRedesignedSlot(ctx, views, members, reactors, 3, slotIds[3], avIds[3], nmIds[3], rlIds[3], ringIds[3], selectedUid);
        bindRedesignedSlot(ctx, views, members, reactors, 4, slotIds[4], avIds[4], nmIds[4], rlIds[4], ringIds[4], selectedUid);
    }

    /**
     * Binds one redesigned slot: hidden when idx is past the member list, otherwise it sets the
     * name, selection ring, square avatar and reaction line. The avatar is the member's cached
     * photo at 140 px, or an initials tile whose background depends on selection.
     */
    private static void bindRedesignedSlot(Context ctx, RemoteViews views, List<Member> members, String reactors,
                                           int idx, int slotId, int avId, int nameId, int lineId, int ringId,
                                           String selectedUid) {
        if (idx >= members.size()) { safeVis(views, slotId, false); return; }
        safeVis(views, slotId, true);

        Member m = members.get(idx);
        // The display name is computed first because the initials tile uses it, so a nickname or
        // the "you" label decides the letter shown.
        String displayName = displayNameForRedesigned(ctx, m.uid, m.name != null ? m.name : "Member");
        views.setTextViewText(nameId, displayName);

        // Exact comparison with the resolved selected uid; the ring view is shown only on a match.
        boolean isSel = m.uid != null && m.uid.equals(selectedUid);
        views.setTextColor(nameId, isSel ? 0xFFFFFFFF : 0xFFE5E7EB);
        views.setViewVisibility(ringId, isSel ? View.VISIBLE : View.GONE);

        File cacheDir = new File(ctx.getFilesDir(), "widget_cache");
        File member = m.uid != null ? new File(cacheDir, "member_" + m.uid + ".jpg") : null;
        Bitmap bmp = null;
        if (member != null && member.exists()) {
            bmp = cachedDecodeSquare(member, 140);
        }
        if (bmp == null) {
            bmp = initialsSquare(displayName, 140, isSel ? Color.parseColor("#4F46E5") : Color.parseColor("#334155"), Color.WHITE);
        }
        if (bmp != null) views.setImageViewBitmap(avId, bmp);

        // Types are looked up by uid in the reactors string. Members without reactions get GONE,
        // collapsing the line, unlike the classic layout's INVISIBLE.
        String types = extractReactionTypes(reactors, m.uid);
        if (types == null || types.trim().isEmpty()) {
            views.setViewVisibility(lineId, View.GONE);
        } else {
            views.setTextViewText(lineId, reactionPillCharSequence(types));
            views.setViewVisibility(lineId, View.VISIBLE);
        }
    }

    public static void bindRedesignedToViewTree(Context ctx, View root) {
        bindRedesignedToViewTree(ctx, root, null);
    }

    /**
     * A non-null selectedUidOverride replaces the stored selection without saving it, so the shown
     * selection can differ from Prefs. Null uses Prefs, and a blank result, an empty override
     * included, falls back to the first member.
     */
    public static void bindRedesignedToViewTree(Context ctx, View root, String selectedUidOverride) {
        if (root == null) return;

        String memberOrder = Prefs.getWidgetMemberOrder(ctx);
        List<Member> members = parseMemberOrder(memberOrder);

        View memberRow = root.findViewById(R.id.widgetMemberRow);
        if (members.isEmpty()) {
            if (memberRow != null) memberRow.setVisibility(View.GONE);
            return;
        }
        if (memberRow != null) memberRow.setVisibility(View.VISIBLE);

        String selectedUid = selectedUidOverride;
        if (selectedUid == null) {
            selectedUid = Prefs.getWidgetSelectedUid(ctx);
        }
        if (selectedUid == null || selectedUid.trim().isEmpty()) {
            selectedUid = members.get(0).uid;
        }

        Member sel = members.get(0);
        for (Member m : members) {
            if (m.uid != null && m.uid.equals(selectedUid)) { sel = m; break; }
        }

        TextView selectedLine = root.findViewById(R.id.widgetSelectedLine);
        if (selectedLine != null) selectedLine.setText(displayNameForRedesigned(ctx, sel.uid, sel.name));
        TextView selectedTime = root.findViewById(R.id.widgetSelectedTime);
        if (selectedTime != null) {
            Long uploadedAt = uploadedAtForUid(ctx, sel.uid);
            selectedTime.setText(uploadedAt != null ? formatTime(ctx, uploadedAt) : "");
        }

        ImageView hero = root.findViewById(R.id.widgetHeroImage);
        View scrim = root.findViewById(R.id.widgetHeroScrim);

        File cacheDir = new File(ctx.getFilesDir(), "widget_cache");
        File heroFile = new File(cacheDir, "member_" + sel.uid + ".jpg");
        // When the decode fails, setImageBitmap receives null, which clears the image.
        if (hero != null && heroFile.exists()) {
            Bitmap bmp = cachedDecodeHero(heroFile, 720);
            hero.setImageBitmap(bmp);
            hero.setVisibility(View.VISIBLE);
            if (scrim != null) scrim.setVisibility(View.VISIBLE);
        } else if (hero != null) {
            // Clearing the drawable drops the previous member's photo when the new selection has
            // none.
            hero.setImageDrawable(null);
            hero.setVisibility(View.GONE);
            if (scrim != null) scrim.setVisibility(View.GONE);
        }

        int[] slotIds = new int[]{R.id.widgetSlot1,R.id.widgetSlot2,R.id.widgetSlot3,R.id.widgetSlot4,R.id.widgetSlot5};
        int[] avIds   = new int[]{R.id.av1,R.id.av2,R.id.av3,R.id.av4,R.id.av5};
        int[] nmIds   = new int[]{R.id.tvName1,R.id.tvName2,R.id.tvName3,R.id.tvName4,R.id.tvName5};
        int[] rlIds   = new int[]{R.id.tvReactLine1,R.id.tvReactLine2,R.id.tvReactLine3,R.id.tvReactLine4,R.id.tvReactLine5};
        int[] ringIds = new int[]{R.id.ring1,R.id.ring2,R.id.ring3,R.id.ring4,R.id.ring5};

        String reactors = Prefs.getWidgetReactors(ctx);

        bindRedesignedSlotToViewTree(root, members, reactors, 0, slotIds[0], avIds[0], nmIds[0], rlIds[0], ringIds[0], selectedUid);
        bindRedesignedSlotToViewTree(root, members, reactors, 1, slotIds[1], avIds[1], nmIds[1], rlIds[1], ringIds[1], selectedUid);
        bindRedesignedSlotToViewTree(root, members, reactors, 2, slotIds[2], avIds[2], nmIds[2], rlIds[2], ringIds[2], selectedUid);
        bindRedesignedSlotToViewTree(root, members, reactors, 3, slotIds[3], avIds[3], nmIds[3], rlIds[3], ringIds[3], selectedUid);
        bindRedesignedSlotToViewTree(root, members, reactors, 4, slotIds[4], avIds[4], nmIds[4], rlIds[4], ringIds[4], selectedUid);
    }

    /**
     * Takes its context from root and, unlike bindRedesignedSlot, clears the reaction text before
     * hiding the line.
     */
    private static void bindRedesignedSlotToViewTree(View root, List<Member> members, String reactors,
                                                     int idx, int slotId, int avId, int nameId, int lineId, int ringId,
                                                     String selectedUid) {
        View slot = root.findViewById(slotId);
        if (idx >= members.size()) {
            if (slot != null) slot.setVisibility(View.GONE);
            return;
        }
        if (slot != null) slot.setVisibility(View.VISIBLE);

        Member m = members.get(idx);
        boolean isSel = m.uid != null && m.uid.equals(selectedUid);

        TextView name = root.findViewById(nameId);
        if (name != null) {
            name.setText(displayNameForRedesigned(root.getContext(), m.uid, m.name));
            name.setTextColor(isSel ? 0xFFFFFFFF : 0xFFE5E7EB);
        }

        View ring = root.findViewById(ringId);
        if (ring != null) ring.setVisibility(isSel ? View.VISIBLE : View.GONE);

        ImageView av = root.findViewById(avId);
        if (av != null) {
            Bitmap bmp = null;
            try {
                File cacheDir = new File(root.getContext().getFilesDir(), "widget_cache");
                File member = m.uid != null ? new File(cacheDir, "member_" + m.uid + ".jpg") : null;
                if (member != null && member.exists()) {
                    bmp = cachedDecodeSquare(member, 140);
                }
            } catch (Throwable ignored) {}

            if (bmp == null) {
                // The initial comes from the same label shown as the name.
                bmp = initialsSquare(displayNameForRedesigned(root.getContext(), m.uid, m.name != null ? m.name : "Member"),
                        140,
                        isSel ? Color.parseColor("#4F46E5") : Color.parseColor("#334155"),
                        Color.WHITE);
            }
            if (bmp != null) av.setImageBitmap(bmp);
        }

        TextView line = root.findViewById(lineId);
        if (line != null) {
            String types = extractReactionTypes(reactors, m.uid);
            if (types == null || types.trim().isEmpty()) {
                line.setText("");
                line.setVisibility(View.GONE);
            } else {
                line.setText(reactionPillCharSequence(types));
                line.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Sets VISIBLE or GONE when the view exists; a missing id is skipped.
     */
    private static void safeVisView(View root, int id, boolean vis) {
        View v = root.findViewById(id);
        if (v != null) v.setVisibility(vis ? View.VISIBLE : View.GONE);
    }

    /**
     * Any exception is discarded, so one failing id does not stop the rest of the binding.
     */
    private static void safeVis(RemoteViews views, int id, boolean vis) {
        try {
            views.setViewVisibility(id, vis ? View.VISIBLE : View.GONE);
        } catch (Throwable ignored) {}
    }
}
