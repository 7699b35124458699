/*
 * Static file helpers. The app's files directory and file reading go through the application
 * instance or a given path. Temporary files live in the cache directory and are named by the
 * caller, so the same name always points to the same file. saveBitmapTemporally builds on
 * getTmpFile and hands out a file Uri for other apps.
 */
package net.draveza.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import net.draveza.FFXStreetStyleApp;

/**
 * Files of the app: its private files directory, and temporary files in the external cache
 * directory, where other apps (camera, crop, share targets) can reach them.
 */
public class FileHelper {

    /**
     * The app's private files directory, without a trailing "/".
     */
    public static String getAppFilesDirectory() {
        // Uses the application instance; if it is not created yet this throws
        // NullPointerException.
        return FFXStreetStyleApp.getInstance().getFilesDir().getAbsolutePath();
    }

    public static String getStringFromFile(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            // Sized from the file length at this moment; the loop is needed because read() may
            // return fewer bytes than asked, e.g. 6 then 4 for a 10-byte file.
            byte[] buffer = new byte[(int) new File(path).length()];
            int read = 0;
            while (read < buffer.length) {
                int n = in.read(buffer, read, buffer.length - read);
                // If the file shrank, reading stops at end of file and only the bytes read are
                // decoded.
                if (n < 0) {
                    break;
                }
                read += n;
            }
            // Bytes are decoded as UTF-8, whatever encoding the file was written in.
            return new String(buffer, 0, read, StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /**
     * A file of the given name in the external cache directory (the internal one when there is no
     * external storage). Returns null without a context.
     */
    public static File getTmpFile(Context context, String fileName) {
        if (context == null) {
            return null;
        }
        // getExternalCacheDir() is null when external storage is not available.
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        // Only a path; the file is not created here, and an existing file of that name is reused.
        return new File(dir, fileName);
    }

    /**
     * Writes the bitmap as JPEG into a temporary file and returns its Uri, or null if it could not
     * be written.
     */
    public static Uri saveBitmapTemporally(Bitmap bitmap, Integer outfitId, Context context) {
        // One name per outfit, e.g. outfit_42.jpg, so saving the same outfit again overwrites the
        // earlier image; a null id gives outfit_null.jpg.
        File file = getTmpFile(context, "outfit_" + outfitId + ".jpg");
        if (bitmap == null || file == null) {
            return null;
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                // JPEG at quality 90; the result of compress() is not checked.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            return null;
        }
        return Uri.fromFile(file);
    }
}
