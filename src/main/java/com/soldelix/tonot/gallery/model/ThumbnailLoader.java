/*
 * Produces bitmaps for gallery media: small thumbnails for grid cells, screen-sized full images
 * and video frames. Every public entry point is static and returns null instead of a bitmap when
 * the gallery query service is absent or decoding gives nothing. Image thumbnails come from the
 * thumbnail path first and then from the original file, and are turned by the EXIF rotation of the
 * original. Video thumbnails come from ImageUtil, with the image path as a fallback. The 150dp
 * target edge is computed once and cached in a static field.
 */
package com.soldelix.tonot.gallery.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.soldelix.tonot.common.app.AppProperties;
import com.soldelix.tonot.common.screen.ImageUtil;
import com.soldelix.tonot.common.screen.MiscUtils;
import com.soldelix.tonot.gallery.bitmap.BitmapUtil;
import com.soldelix.tonot.gallery.bitmap.ExifHelper;
import com.veldafen.olog.OLog;

import java.io.File;

public final class ThumbnailLoader {
    /**
     * Cached thumbnail edge in pixels; 0 means it has not been computed yet.
     */
    private static int thumbSize = 0;

    public static Bitmap loadThumbnail(long id, int mediaType, String dataPath, String origPath, int thumbType) {
        // Only the presence of the service is checked: with no query service in GalleryEnvironment
        // every call returns null.
        MediaQueryService queryService = GalleryEnvironment.getQueryService();
        if (queryService == null) {
            return null;
        }
        Bitmap result = null;
        // Any mediaType other than 1 or 2 falls through and returns null.
        switch (mediaType) {
            case 1:  // image
                result = getImageThumb(dataPath, origPath, id, thumbType);
                if (result == null) {
                    OLog.error("MediaManager", "get thumb from content resolver failed: [%s], [%s]",
                            dataPath, origPath);
                }
                break;
            case 2:  // video
                // create a thumb image with MINI_KIND
                result = getVideoThumb(origPath, MediaStore.Video.Thumbnails.MINI_KIND);
                if (result == null) {
                    // not found thumb from video files, try by image file
                    result = getImageThumb(dataPath, origPath, id, 12288);
                }
                break;
        }
        return result;
    }

    public static Bitmap decodeImage(String origPath) {
        MediaQueryService queryService = GalleryEnvironment.getQueryService();
        if (queryService == null || TextUtils.isEmpty(origPath)) {
            return null;
        }
        //超过20M认为时发生异常了
        File fileTemp = new File(origPath);
        // The limit is 20 * 1024 * 1024 = 20,971,520 bytes; a missing file reports length 0 and
        // passes this check.
        if (fileTemp.length() > 20 * 1024 * 1024)
        {
            return null;
        }

        Bitmap bitmap;
        int degrees = ExifHelper.getRotation(origPath);

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        int screenWidth = AppProperties.getInstance().getScreenSize().width;
        int screenHeight = AppProperties.getInstance().getScreenSize().height;
        // With inJustDecodeBounds set, this call only fills outWidth and outHeight, so the pixel
        // count can be compared with the screen before pixel memory is allocated.
        BitmapFactory.decodeFile(origPath, options);
        int originalSize = options.outWidth * options.outHeight;
        int maxNumOfPixels = screenHeight * screenWidth;
        int sampSize = 1;
        // Example: a 4000x3000 photo has 12,000,000 pixels against 2,073,600 for a 1080x1920
        // screen, so a sample size is computed; images at or below the screen's pixel count decode
        // at full size.
        if (originalSize > maxNumOfPixels)
        {
            sampSize = BitmapUtil.calculateInSampleSize(options, -1, maxNumOfPixels);
        }
        options.inInputShareable = true;
        options.inPurgeable = true;
        // RGB_565 stores two bytes per pixel instead of four and drops alpha.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampSize;
        bitmap = BitmapFactory.decodeFile(origPath, options);
        // Only quarter turns are applied; any other rotation value leaves the bitmap as decoded.
        if (90 == degrees || 270 == degrees)
        {
            bitmap = BitmapUtil.rotateBitmap(bitmap, degrees);
        }
        return  bitmap;
    }

    public static Bitmap loadVideoThumbnail(String dataPath) {
        // FULL_SCREEN_KIND keeps the frame at its own size, while loadThumbnail passes
        // MediaStore.Video.Thumbnails.MINI_KIND.
        return getVideoThumb(dataPath, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
    }

    private static Bitmap getVideoThumb(String dataPath, int kind) {
        return ImageUtil.createVideoThumbnail(dataPath, kind);
    }

    private static int getThumbSize() {
        // A non-positive value, including a 0 returned by dpToPx, is recomputed on the next call.
        if (thumbSize > 0) {
            return thumbSize;
        }
        Context context = GalleryContextHolder.getContext();
        thumbSize = MiscUtils.dpToPx(context, 150f);
        return thumbSize;
    }

    private static Bitmap getImageThumb(String thumbPath, String origPath, long id, int type) {
        Bitmap bmp = null;
        switch (type) {
            case 12288:
                // load thumblnail of image
                bmp = loadImageThumb(thumbPath, origPath, id);
                break;
            default:
                OLog.warn("MediaManager", "get image thumb, unknown type %d", type);
                break;
        }
        return bmp;
    }

    private static Bitmap loadImageThumb(String thumbPath, String origPath, long id) {
        OLog.debug("MediaManager", "current thread %s", Thread.currentThread().getName());

        // Without a thumbnail path the original path is not tried either; the method returns null
        // at once.
        if (MiscUtils.isEmptyString(thumbPath)) {
            OLog.error("MediaManager", "thumbPath is null or nill");
            return null;
        }
        long time = System.currentTimeMillis();

        Bitmap bmp = BitmapUtil.extractThumbNail(thumbPath, getThumbSize(),
                getThumbSize(), false);

        OLog.verbose("MediaManager", "getImageThumb[%s]FromThumbFilePath, bmp size[%d, %d]: total time:[%dms]",
                thumbPath,
                bmp == null ? 0 : bmp.getWidth(),
                bmp == null ? 0 : bmp.getHeight(),
                System.currentTimeMillis() - time
        );
        // When the thumbnail file gave nothing, the original file is decoded at the same target
        // size.
        if (bmp == null) {
            OLog.warn("MediaManager", "get bitmap from thumb failed, " +
                    "try to get thumb from orig image:[%s]", origPath);
            if (!MiscUtils.isEmptyString(origPath)) {
                time = System.currentTimeMillis();
                bmp = BitmapUtil.extractThumbNail(origPath, getThumbSize(),
                        getThumbSize(), false);
                OLog.verbose("MediaManager",
                        "getImageThumb[%s] fromOrigFilePath[%s], bmp size[%d, %d]:total time:[%dms]",
                        thumbPath,
                        origPath,
                        bmp == null ? 0 : bmp.getWidth(),
                        bmp == null ? 0 : bmp.getHeight(),
                        System.currentTimeMillis() - time);
            } else {
                OLog.error("MediaManager", "get bit from orig image faield:[%s]", origPath);
            }
        }
        // The rotation is read from the original file's EXIF even when the bitmap came from
        // thumbPath.
        return applyOrientation(origPath, bmp);
    }

    /**
     * Returns null when the source is null or when rotateBitmap returns null, so callers see one
     * null for every failure.
     */
    private static Bitmap applyOrientation(String filePath, Bitmap source) {
        if (source != null) {
            int degree = ExifHelper.getRotation(filePath);
            Bitmap finalBitmap = BitmapUtil.rotateBitmap(source, degree);
            if (finalBitmap != null) {
                return finalBitmap;
            }
        }
        return null;
    }

}
