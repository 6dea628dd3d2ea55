/*
 * Decodes an image from a content Uri, shrinks it by a power-of-two sample size until its longest
 * side is at most maxDim, and writes it as a JPEG in the cache directory. compressToJpegUnderBytes
 * calls compressToJpeg again at lower qualities until the file fits a byte limit. Each attempt
 * reads the Uri again and creates a new timestamped cache file.
 */
package com.fenrorex.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class ImageCompressor {
    public static File compressToJpeg(Context context, Uri sourceUri, int maxDim, int quality) throws Exception {
        ContentResolver resolver = context.getContentResolver();

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels; the stream is used up,
        // so the decode below opens it again.
        bounds.inJustDecodeBounds = true;
        try (InputStream in = resolver.openInputStream(sourceUri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }

        // The sample size doubles until the scaled longest side fits. For a longest side of 4000
        // and maxDim 1024, 4000 and 2000 are too large and 1000 fits, so sampleSize is 4.
        int sampleSize = 1;
        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        while (longest / sampleSize > maxDim) sampleSize *= 2;

        BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
        decodeOpts.inSampleSize = sampleSize;
        Bitmap raw;
        try (InputStream in = resolver.openInputStream(sourceUri)) {
            raw = BitmapFactory.decodeStream(in, null, decodeOpts);
        }
        if (raw == null) throw new IllegalStateException("Unable to decode image");

        File out = new File(context.getCacheDir(), "upload_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            raw.compress(Bitmap.CompressFormat.JPEG, quality, fos);
        }
        return out;
    }

    public static File compressToJpegUnderBytes(Context context, Uri sourceUri, int maxDim, int startQuality, long maxBytes) throws Exception {
        // Quality is clamped to 20–95 and lowered by 5 on each attempt, for example 80, 75, …, 20.
        int q = Math.min(95, Math.max(20, startQuality));
        File out = null;
        while (q >= 20) {
            out = compressToJpeg(context, sourceUri, maxDim, q);
            if (out.length() <= maxBytes) return out;
            q -= 5;
        }
        // If no attempt met maxBytes, the file from the last, lowest-quality attempt is returned
        // even though it is over the limit.
        return out == null ? compressToJpeg(context, sourceUri, maxDim, 20) : out;
    }
}
