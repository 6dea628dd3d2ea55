package com.fenrorex.photo;

import static com.fenrorex.photo.PhotoFixtures.app;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;

import com.fenrorex.camera.PhotoFilterUtil;
import com.fenrorex.util.ImageCompressor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class ImageRulesTest {

    @Test
    public void compressorSamplesDownAndLowersQualityUntilTheFileFits() throws Exception {
        Bitmap noise = Bitmap.createBitmap(1600, 800, Bitmap.Config.ARGB_8888);
        int[] px = new int[1600 * 800];
        Random r = new Random(3);
        for (int i = 0; i < px.length; i++) px[i] = 0xFF000000 | r.nextInt(0x1000000);
        noise.setPixels(px, 0, 1600, 0, 0, 1600, 800);
        File src = new File(app().getCacheDir(), "noise.png");
        try (FileOutputStream out = new FileOutputStream(src)) {
            noise.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri uri = Uri.fromFile(src);

        File q80 = ImageCompressor.compressToJpeg(app(), uri, 720, 80);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(q80.getPath(), bounds);
        // 1600 px halves until it fits 720: 400 x 200.
        assertEquals(400, bounds.outWidth);
        assertEquals(200, bounds.outHeight);
        long size80 = q80.length();
        long size60 = ImageCompressor.compressToJpeg(app(), uri, 720, 60).length();
        long size20 = ImageCompressor.compressToJpeg(app(), uri, 720, 20).length();
        long size95 = ImageCompressor.compressToJpeg(app(), uri, 720, 95).length();
        assertTrue(size95 > size80 && size80 > size60 && size60 > size20);

        assertEquals(size80, ImageCompressor.compressToJpegUnderBytes(app(), uri, 720, 80, Long.MAX_VALUE).length());
        assertEquals(size60, ImageCompressor.compressToJpegUnderBytes(app(), uri, 720, 80, size60).length());
        // Nothing fits: the quality-20 file is returned anyway.
        assertEquals(size20, ImageCompressor.compressToJpegUnderBytes(app(), uri, 720, 80, 1).length());
        // The start quality is clamped to 20..95.
        assertEquals(size95, ImageCompressor.compressToJpegUnderBytes(app(), uri, 720, 150, Long.MAX_VALUE).length());
        assertEquals(size20, ImageCompressor.compressToJpegUnderBytes(app(), uri, 720, 5, Long.MAX_VALUE).length());
    }

    @Test
    @Config(shadows = ColorMatrixCanvas.class)
    public void filtersShiftColoursAsNamed() {
        Bitmap src = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.rgb(200, 100, 50));
        int[][] want = {
                {200, 100, 50},   // original
                {224, 104, 46},   // warm: more red, less blue
                {188, 102, 55},   // cool: less red, more blue
                {118, 118, 118},  // mono: grey
                {204, 123, 83},   // soft: lifted and blended
                {231, 93, 24},    // vivid: further from grey
                {200, 100, 50},   // unknown id: a plain copy
        };
        for (int id = 0; id < want.length; id++) {
            Bitmap out = PhotoFilterUtil.apply(src, id);
            assertNotSame(src, out);
            assertEquals(Bitmap.Config.ARGB_8888, out.getConfig());
            assertEquals(3, out.getWidth());
            assertEquals(2, out.getHeight());
            int c = out.getPixel(2, 1);
            assertArrayEquals("filter " + id, want[id], new int[]{Color.red(c), Color.green(c), Color.blue(c)});
        }
        assertEquals(Color.rgb(200, 100, 50), src.getPixel(2, 1));
        Bitmap black = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.BLACK);
        assertEquals(Color.rgb(28, 28, 28), PhotoFilterUtil.apply(black, PhotoFilterUtil.FILTER_SOFT).getPixel(0, 0));
    }

    /**
     * Robolectric's legacy canvas (the one that runs on every platform) copies a drawn bitmap but
     * ignores the paint's colour filter; this one applies a ColorMatrixColorFilter to the copied pixels.
     */
    @Implements(Canvas.class)
    public static class ColorMatrixCanvas extends ShadowLegacyCanvas {
        private Bitmap target;

        @Implementation
        protected void __constructor__(Bitmap bitmap) {
            super.__constructor__(bitmap);
            target = bitmap;
        }

        @Implementation
        protected void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            super.drawBitmap(bitmap, left, top, paint);
            if (paint == null || !(paint.getColorFilter() instanceof ColorMatrixColorFilter)) return;
            ColorMatrix cm = new ColorMatrix();
            ((ColorMatrixColorFilter) paint.getColorFilter()).getColorMatrix(cm);
            float[] m = cm.getArray();
            for (int y = 0; y < target.getHeight(); y++) {
                for (int x = 0; x < target.getWidth(); x++) {
                    int c = target.getPixel(x, y);
                    float[] in = {Color.red(c), Color.green(c), Color.blue(c), Color.alpha(c)};
                    int[] o = new int[4];
                    for (int row = 0; row < 4; row++) {
                        float v = m[row * 5 + 4];
                        for (int k = 0; k < 4; k++) v += m[row * 5 + k] * in[k];
                        o[row] = Math.max(0, Math.min(255, Math.round(v)));
                    }
                    target.setPixel(x, y, Color.argb(o[3], o[0], o[1], o[2]));
                }
            }
        }
    }
}
