/*
 * Opens the Uri through the ContentResolver for each decode. With both maximums positive, a first
 * pass reads only the image size, a sample size is chosen from it and a second pass decodes;
 * otherwise the image is decoded once at full size.
 */
package net.draveza.thirdparty;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an image from a content or file Uri. With maximum dimensions set, the image is
 * downsampled by a power of two while it stays at least that large.
 */
public class ExternalBitmapFactory {

    private final Uri mUri;
    private final ContentResolver mContentResolver;
    private int mMaxWidth = 0;
    private int mMaxHeight = 0;

    public ExternalBitmapFactory(Uri uri, ContentResolver contentResolver) {
        mUri = uri;
        mContentResolver = contentResolver;
    }

    public void setMaxDimensions(int maxWidth, int maxHeight) {
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
    }

    public Bitmap getBitmap() throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Both maximums must be positive; otherwise the full-size image is decoded.
        if (mMaxWidth > 0 && mMaxHeight > 0) {
            options.inJustDecodeBounds = true;
            decode(options);
            int sampleSize = 1;
            // Example: 4000 x 3000 with max 1000 x 700: 2 gives 2000 x 1500 and 4 gives 1000 x
            // 750, both still large enough, 8 gives 500 x 375, so sampleSize is 4.
            while (options.outWidth / (sampleSize * 2) >= mMaxWidth && options.outHeight / (sampleSize * 2) >= mMaxHeight) {
                sampleSize *= 2;
            }
            // Fresh options, so inJustDecodeBounds is false and this pass returns pixels.
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
        }
        return decode(options);
    }

    private Bitmap decode(BitmapFactory.Options options) throws IOException {
        // openInputStream can return null; that is turned into FileNotFoundException so callers
        // handle one failure type.
        InputStream in = mContentResolver.openInputStream(mUri);
        if (in == null) {
            throw new FileNotFoundException(String.valueOf(mUri));
        }
        try {
            // Returns null when the data cannot be decoded; a failed size pass leaves outWidth at
            // -1, so the loop above keeps sampleSize 1.
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
