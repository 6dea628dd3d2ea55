/*
 * Tests two image helpers: ImageCompressor's sampling and quality steps against a byte limit, and
 * PhotoFilterUtil's colour filters, checked pixel by pixel. Robolectric's canvas draws without
 * colour filters, so the filter test installs the ColorMatrixCanvas shadow. After each bitmap draw
 * whose paint carries a ColorMatrixColorFilter, the shadow rewrites every pixel of the canvas's
 * target bitmap through the matrix. PhotoFilterUtil's output therefore has real colours to
 * compare.
 */
package com.fenrorex.photo;

import static com.fenrorex.photo.PhotoFixtures.app;
import static org.junit.Assert.*;

import android.graphics.*;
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
        // Random colours resist JPEG compression, so each quality level gives a clearly different
        // file size; seed 3 makes the sizes the same on every run.
        Bitmap noise = Bitmap.createBitmap(1600, 800, Bitmap.Config.ARGB_8888);
        Random r = new Random(3);
        for (int y = 0; y < 800; y++) for (int x = 0; x < 1600; x++) noise.setPixel(x, y, 0xFF000000 | r.nextInt(0x1000000));
        File src = new File(app().getCacheDir(), "noise.png");
        try (FileOutputStream out = new FileOutputStream(src)) {
            // PNG at 100 is lossless, so the compressor reads exactly the noise pixels.
            noise.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri uri = Uri.fromFile(src);
        File q80 = ImageCompressor.compressToJpeg(app(), uri, 720, 80);
        // 1600 px halves until it fits 720: 400 x 200.
        Bitmap scaled = BitmapFactory.decodeFile(q80.getPath());
        assertEquals(400, scaled.getWidth());
        assertEquals(200, scaled.getHeight());
        // Indexed by quality, so size[q] holds the file size for quality q; 96 slots cover
        // qualities up to 95.
        long[] size = new long[96];
        for (int q : new int[]{95, 80, 60, 20}) size[q] = ImageCompressor.compressToJpeg(app(), uri, 720, q).length();
        // Strictly falling sizes let the checks below tell from a length alone which quality was
        // chosen.
        assertTrue(size[95] > size[80] && size[80] > size[60] && size[60] > size[20]);

        // With no real limit, the first try at the start quality is kept.
        assertEquals(size[80], ImageCompressor.compressToJpegUnderBytes(app(), uri, 720, 80, Long.MAX_VALUE).length());
        // With a limit of size[60], quality 80 is too large; getting exactly size[60] back shows
        // that the steps down from 80 reach 60 and that a size equal to the limit counts as
        // fitting.
        assertEquals(size[60], ImageCompressor.compressToJpegUnderBytes(app(), uri, 720, 80, size[60]).length());
        // Nothing fits: the quality-20 file is returned anyway. The start quality is clamped to 20..95.
        assertEquals(size[20], ImageCompressor.compressToJpegUnderBytes(app(), uri, 720, 80, 1).length());
        assertEquals(size[95], ImageCompressor.compressToJpegUnderBytes(app(), uri, 720, 150, Long.MAX_VALUE).length());
        assertEquals(size[20], ImageCompressor.compressToJpegUnderBytes(app(), uri, 720, 5, Long.MAX_VALUE).length());
    }

    @Test
    @Config(shadows = ColorMatrixCanvas.class)
    public void filtersShiftColoursAsNamed() {
        // Every pixel has the same colour; pixel (2,1) is the last one, so checking it shows the
        // whole bitmap was processed.
        Bitmap src = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.rgb(200, 100, 50));
        // Original, warm (redder), cool (bluer), mono (grey), soft (lifted, blended), vivid, unknown id (a copy).
        int[][] want = {{200, 100, 50}, {224, 104, 46}, {188, 102, 55}, {118, 118, 118}, {204, 123, 83},
                {231, 93, 24}, {200, 100, 50}};
        for (int id = 0; id < want.length; id++) {
            Bitmap out = PhotoFilterUtil.apply(src, id);
            // Every id, including the original and the unknown one, must return a new bitmap
            // rather than the input.
            assertNotSame(src, out);
            assertEquals(Bitmap.Config.ARGB_8888, out.getConfig());
            assertEquals(3 * 2, out.getWidth() * out.getHeight());
            int c = out.getPixel(2, 1);
            assertArrayEquals("filter " + id, want[id], new int[]{Color.red(c), Color.green(c), Color.blue(c)});
        }
        // The source must be unchanged after all seven filters.
        assertEquals(Color.rgb(200, 100, 50), src.getPixel(2, 1));
        Bitmap black = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.BLACK);
        // With zero colour inputs only the matrix's offset column counts, so this pins the soft
        // filter's lift at 28 per channel.
        assertEquals(Color.rgb(28, 28, 28), PhotoFilterUtil.apply(black, PhotoFilterUtil.FILTER_SOFT).getPixel(0, 0));
    }

    /** Robolectric's legacy canvas (the one on every platform) ignores colour filters; this one applies a ColorMatrix. */
    @Implements(Canvas.class)
    public static class ColorMatrixCanvas extends ShadowLegacyCanvas {
        /**
         * Stored from the constructor, because drawBitmap only receives the source bitmap, not the
         * one drawn into.
         */
        private Bitmap target;

        @Implementation
        protected void __constructor__(Bitmap bitmap) {
            // The legacy shadow still has to set up its own state for this bitmap.
            super.__constructor__(bitmap);
            target = bitmap;
        }

        @Implementation
        protected void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            // The transform reads the target's pixels after the normal draw has run.
            super.drawBitmap(bitmap, left, top, paint);
            // Draws without a paint, or with any other filter, are left as the legacy canvas made
            // them.
            if (paint == null || !(paint.getColorFilter() instanceof ColorMatrixColorFilter)) return;
            ColorMatrix cm = new ColorMatrix();
            ((ColorMatrixColorFilter) paint.getColorFilter()).getColorMatrix(cm);
            // ColorMatrix is 4 rows by 5 columns, row-major: for R, G, B and A, four multipliers
            // and then an offset at index 4.
            float[] m = cm.getArray();
            for (int y = 0; y < target.getHeight(); y++) {
                for (int x = 0; x < target.getWidth(); x++) {
                    int c = target.getPixel(x, y);
                    float[] in = {Color.red(c), Color.green(c), Color.blue(c), Color.alpha(c)};
                    int[] o = new int[4];
                    for (int row = 0; row < 4; row++) {
                        // Each output starts from the row's offset, e.g. R' = m[4] + m[0]*R +
                        // m[1]*G + m[2]*B + m[3]*A.
                        float v = m[row * 5 + 4];
                        for (int k = 0; k < 4; k++) v += m[row * 5 + k] * in[k];
                        // Rounded, then clamped to 0..255: 231.6 becomes 232 and -3 becomes 0.
                        o[row] = Math.max(0, Math.min(255, Math.round(v)));
                    }
                    // Color.argb takes alpha first, and o holds R, G, B, A in matrix row order, so
                    // o[3] goes first.
                    target.setPixel(x, y, Color.argb(o[3], o[0], o[1], o[2]));
                }
            }
        }
    }
}
