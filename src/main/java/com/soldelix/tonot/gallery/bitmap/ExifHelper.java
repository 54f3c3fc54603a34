/*
 * Maps an image file's EXIF orientation tag to the degrees the image must be turned for display.
 */
package com.soldelix.tonot.gallery.bitmap;

import android.media.ExifInterface;
import android.text.TextUtils;

import com.veldafen.olog.OLog;

import java.io.IOException;

/**
 * Reads the rotation an image needs from its EXIF orientation.
 */
public class ExifHelper {

    /**
     * Returns 0, 90, 180 or 270; 0 when the file has no orientation or can't be read.
     */
    public static int getRotation(String path) {
        if (TextUtils.isEmpty(path)) {
            return 0;
        }
        try {
            ExifInterface exif = new ExifInterface(path);
            // A missing tag reads as ORIENTATION_NORMAL and falls to the default.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                // Mirrored and transposed orientations also return 0, so their flip is not part of
                // the result.
                default:
                    return 0;
            }
        } catch (IOException e) {
            // Unreadable files are logged and treated as unrotated.
            OLog.e("ExifHelper", "read exif failed, " + path, e);
            return 0;
        }
    }
}
