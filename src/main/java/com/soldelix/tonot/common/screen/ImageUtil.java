/*
 * Writes bitmaps to files and makes video thumbnails. saveBitmap compresses into memory, then
 * hands the bytes to writeBytes, which replaces the file's contents. createVideoThumbnail grabs
 * the frame at time zero and then resizes it by kind. Read and write failures come back as null or
 * false rather than as exceptions.
 */
package com.soldelix.tonot.common.screen;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.veldafen.olog.OLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {

    /**
     * Defaults to JPEG, which has no alpha channel, so any transparency is lost.
     */
    public static boolean saveBitmap(Bitmap bmp, File file) {
        return saveBitmap(bmp, file, Bitmap.CompressFormat.JPEG);
    }

    public static boolean saveBitmap(Bitmap bmp, File file, Bitmap.CompressFormat format) {
        if (bmp != null && file != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Quality 100 is the highest setting; PNG is lossless and ignores this value.
            bmp.compress(format, 100, baos);
            byte[] buffer = baos.toByteArray();
            return writeBytes(buffer, file);
        } else {
            OLog.error("BitmapUtil", "bmp or file is null");
            return false;
        }
    }

    public static boolean writeBytes(byte[] bytes, File file) {
        // try-with-resources closes the stream even when the write fails; an IOException, such as
        // a missing parent directory, yields false.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(bytes);
            fos.flush();
            return true;
        } catch (IOException e) {
            return false;
        }

    }

    /**
     * kind is MINI_KIND or MICRO_KIND from MediaStore; any other value returns the raw frame at
     * full size. Returns null when the source can't be read or no frame comes back.
     */
    public static Bitmap createVideoThumbnail(String filePath, int kind) {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // setDataSource throws on an unreadable path; the catch leaves bitmap null so the
            // method returns null.
            retriever.setDataSource(filePath);
            bitmap = retriever.getFrameAtTime(0L);
        } catch (RuntimeException e) {
            ;
        } finally {
            try {
                // Release runs in finally so the retriever is freed on both the success and
                // failure paths.
                retriever.release();
            } catch (Exception e) {
                ;
            }

        }

        if (bitmap == null) {
            return null;
        } else {
            // MINI_KIND caps the longer side at 512 and keeps the aspect ratio, e.g. 1920x1080
            // becomes 512x288; smaller frames stay as they are.
            if (kind == MediaStore.Video.Thumbnails.MINI_KIND) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int max = Math.max(width, height);
                if (max > 512) {
                    float scale = 512.0F / max;
                    int w = Math.round(scale * width);
                    int h = Math.round(scale * height);
                    bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
                }
            } else if (kind == MediaStore.Video.Thumbnails.MICRO_KIND) {
                // Center-crops and scales to 96x96; the recycle option frees the full frame once
                // the thumbnail is made.
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, 96, 96, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            }

            return bitmap;
        }
    }
}
