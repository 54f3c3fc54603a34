/*
 * Decodes images into Bitmaps from byte arrays, files, assets, content Uris or resources, builds
 * thumbnails and rotates bitmaps. decodeByteArrayFull leads through decodeByteArray to
 * decodeWithFallback, which tries one decode (ARGB_8888 when targets are given, after a bounds
 * pass) and, on any failure other than IncompatibleClassChangeError, retries once with RGB_565.
 * decodeSource picks the actual source for both attempts. extractThumbNail reads bounds, samples,
 * scales and optionally centre-crops a file, recycling each intermediate bitmap it replaces, and
 * rotateBitmap likewise recycles its input. All methods are static and share no state.
 */
package com.soldelix.tonot.gallery.bitmap;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.net.Uri;

import com.soldelix.tonot.common.screen.MiscUtils;
import com.soldelix.tonot.gallery.model.GalleryContextHolder;
import com.veldafen.olog.OLog;

import java.io.InputStream;

public class BitmapUtil {

    /**
     * Passes 0 x 0 targets, which decodeWithFallback treats as keeping the original size: no
     * bounds pass and no sampling.
     */
    public static Bitmap decodeByteArrayFull(byte[] data) {
        return decodeByteArray(data, 0, 0);
    }

    /**
     * Targets of 0 mean no downsampling; a negative target is logged and yields null, just as null
     * or empty data does.
     */
    private static Bitmap decodeByteArray(byte[] data, int targetWidth, int targetHeight) {
        if (data == null || data.length == 0) {
            OLog.warn("GalleryBitmapUtil", "error input: data is null");
            return null;
        } else if (targetWidth >= 0 && targetHeight >= 0) {
            return decodeWithFallback(0, null, data, null, false, 0.0f, targetWidth, targetHeight);
        } else {
            OLog.error("GalleryBitmapUtil", "error input: targetWidth %d, targetHeight %d", targetWidth, targetHeight);
            return null;
        }
    }

    /**
     * The source is picked by decodeSource's order. A non-zero scale sets inDensity to scale *
     * 160. Returns null for negative targets, or when both decode attempts fail.
     */
    private static Bitmap decodeWithFallback(int resId, String path, byte[] data, Uri uri, boolean fromAsset, float scale, int targetWidth, int targetHeight) {
        Options options;
        Bitmap bitmap;
        int width;
        int sampleSize = 0;
        boolean keepOriginalSize = targetWidth == 0 && targetHeight == 0;
        if (targetWidth >= 0 && targetHeight >= 0) {
            try {
                options = new Options();
                if (scale != 0.0f) {
                    // The scale factor maps to a density in dpi, e.g. scale = 2.0 gives 320.
                    options.inDensity = (int) (scale * 160.0f);
                }
                if (!keepOriginalSize) {
                    // The bounds-only pass fills outWidth/outHeight without allocating pixels; a
                    // fresh Options is then built so inJustDecodeBounds does not carry into the
                    // real decode.
                    options.inJustDecodeBounds = true;
                    decodeSource(options, data, path, uri, fromAsset, resId);
                    width = options.outWidth;
                    int height = options.outHeight;
                    options = new Options();
                    options.inPreferredConfig = Config.ARGB_8888;
                    if (width > targetWidth || height > targetHeight) {
                        // E.g. 4000x3000 into 1000x1000 gives max(4.0, 3.0) = 4; a fractional
                        // ratio such as 2.7 truncates to 2, leaving the bitmap larger than the
                        // target. Images already within the target keep inSampleSize unset.
                        options.inSampleSize = (int) Math.max((float) width / targetWidth, (float) height / targetHeight);
                        // Saved so the RGB_565 retry uses the same sampling; it stays 0 when no
                        // sampling was needed or when the failure came before this point, and the
                        // retry then decodes unsampled.
                        sampleSize = options.inSampleSize;
                    }
                }
                bitmap = decodeSource(options, data, path, uri, fromAsset, resId);
            } catch (IncompatibleClassChangeError e) {
                OLog.error("MicroMsg.Crash", "May cause dvmFindCatchBlock crash!", e);
                IncompatibleClassChangeError incompatibleClassChangeError = new IncompatibleClassChangeError("May cause dvmFindCatchBlock crash!");
                incompatibleClassChangeError.initCause(e);
                throw incompatibleClassChangeError;
            } catch (Throwable th) {
                // Retry with the smaller RGB_565 config
                options = new Options();
                if (scale != 0.0f) {
                    options.inDensity = (int) (scale * 160.0f);
                }
                // RGB_565 stores 2 bytes per pixel against 4 for ARGB_8888, halving the memory of
                // the retry at the cost of alpha.
                options.inPreferredConfig = Config.RGB_565;
                if (!keepOriginalSize && sampleSize != 0) {
                    options.inSampleSize = sampleSize;
                }
                bitmap = null;
                try {
                    // A second failure of any kind other than IncompatibleClassChangeError is
                    // swallowed and bitmap stays null.
                    bitmap = decodeSource(options, data, path, uri, fromAsset, resId);
                } catch (IncompatibleClassChangeError e2) {
                    OLog.error("MicroMsg.Crash", "May cause dvmFindCatchBlock crash!", e2);
                    IncompatibleClassChangeError incompatibleClassChangeError2 = new IncompatibleClassChangeError("May cause dvmFindCatchBlock crash!");
                    incompatibleClassChangeError2.initCause(e2);
                    throw incompatibleClassChangeError2;
                } catch (Throwable th2) {
                    // give up, null is returned
                }
            }
            return bitmap;
        }
        return null;
    }

    /**
     * The first available source wins: bytes, then an asset path (fromAsset) or Uri, then a
     * resource id, then a file path. Returns null when none is given, or when fromAsset is set
     * with an empty path.
     */
    static Bitmap decodeSource(Options options, byte[] data, String path, Uri uri, boolean fromAsset, int resId) throws Exception {
        Bitmap bitmap;
        // With inJustDecodeBounds set, the BitmapFactory calls below return null but still fill
        // outWidth/outHeight, which decodeWithFallback relies on.
        if (!MiscUtils.isEmptyBytes(data) || !MiscUtils.isEmptyString(path) || uri != null || resId > 0) {
            if (!MiscUtils.isEmptyBytes(data)) {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            } else if (uri != null || fromAsset) {
                InputStream input;
                if (fromAsset) {
                    if (MiscUtils.isEmptyString(path)) {
                        return null;
                    }
                    input = GalleryContextHolder.getContext().getAssets().open(path);
                } else {
                    input = GalleryContextHolder.getContext().getContentResolver().openInputStream(uri);
                }
                // The finally closes the stream even when decoding throws, so a failed first
                // attempt does not leave it open; the retry reopens the source.
                try {
                    bitmap = BitmapFactory.decodeStream(input, null, options);
                } finally {
                    input.close();
                }
            } else {
                // With no bytes, no Uri and fromAsset unset, a positive resId takes precedence
                // over path.
                bitmap = resId > 0 ? BitmapFactory.decodeResource(GalleryContextHolder.getContext().getResources(), resId, options) : BitmapFactory.decodeFile(path, options);
            }
            return bitmap;
        }
        return null;
    }

    /**
     * When crop is set, the image is scaled to cover the target and then centre-cropped to
     * exactly targetWidth x targetHeight. Otherwise it is scaled to fit inside.
     */
    public static Bitmap extractThumbNail(String path, int targetHeight, int targetWidth, boolean crop) {
        if (MiscUtils.isEmptyString(path)) {
            OLog.error("GalleryBitmapUtil", "extractThumbNail path null or nil");
            return null;
        } else if (targetHeight > 0 && targetWidth > 0) {
            Options options;
            int width;
            int height;
            try {
                Bitmap bitmap;
                options = new Options();
                options.inJustDecodeBounds = true;
                // A bounds-only decode normally returns null; the recycle covers a bitmap returned
                // anyway.
                bitmap = BitmapFactory.decodeFile(path, options);
                if (bitmap != null) {
                    OLog.info("GalleryBitmapUtil", "extractThumeNail bitmap recycle, adsf." + bitmap.toString());
                    bitmap.recycle();
                }
                // Non-positive bounds mean the file could not be read as an image.
                if (options.outHeight <= 0 || options.outWidth <= 0) {
                    OLog.error("GalleryBitmapUtil", "decode[%s] error, outHeight[%d] outWidth[%d]", path, options.outHeight, options.outWidth);
                    return null;
                }
                OLog.debug("GalleryBitmapUtil", "extractThumbNail: round=" + targetWidth + "x" + targetHeight + ", crop=" + crop);
                double heightRatio = (1.0d * options.outHeight) / targetHeight;
                double widthRatio = (1.0d * options.outWidth) / targetWidth;
                OLog.debug("GalleryBitmapUtil", "extractThumbNail: extract beX = " + widthRatio + ", beY = " + heightRatio);
                // Cropping uses the smaller ratio so the result still covers the target area
                options.inSampleSize = (int) ((crop ? heightRatio > widthRatio : heightRatio < widthRatio) ? widthRatio : heightRatio);
                if (options.inSampleSize <= 1) {
                    options.inSampleSize = 1;
                }
                // Caps the sampled pixel count at 2,764,800 using integer division; e.g. 4000x3000
                // at sample 1 steps to 3 (12,000,000, then 3,000,000, then 1,333,333), while
                // sample 15 stops at once.
                while ((options.outHeight * options.outWidth) / options.inSampleSize / options.inSampleSize > 2764800) {
                    options.inSampleSize++;
                }
                // Cropping scales the side with the smaller ratio to its target so the other side
                // overflows; fitting scales the larger-ratio side so both fit. Continuing
                // 4000x3000 into 200x200, crop gives 267x200 (ceil(200 * 4000 / 3000)) and fit
                // gives 200x150.
                if (crop) {
                    if (heightRatio > widthRatio) {
                        height = (int) Math.ceil(targetWidth * 1.0d * options.outHeight / options.outWidth);
                        width = targetWidth;
                    } else {
                        width = (int) Math.ceil(targetHeight * 1.0d * options.outWidth / options.outHeight);
                        height = targetHeight;
                    }
                } else if (heightRatio < widthRatio) {
                    height = (int) Math.ceil(targetWidth * 1.0d * options.outHeight / options.outWidth);
                    width = targetWidth;
                } else {
                    width = (int) Math.ceil(targetHeight * 1.0d * options.outWidth / options.outHeight);
                    height = targetHeight;
                }
                if (height <= 0) {
                    height = 1;
                }
                if (width <= 0) {
                    width = 1;
                }
                options.inJustDecodeBounds = false;
                options.inMutable = true;
                OLog.verbose("GalleryBitmapUtil", "bitmap required size= %dx%d, orig=%dx%d, sample=%d", width, height, options.outWidth, options.outHeight, options.inSampleSize);
                bitmap = BitmapFactory.decodeFile(path, options);
                if (bitmap == null) {
                    OLog.error("GalleryBitmapUtil", "bitmap decode failed");
                    return null;
                }
                OLog.debug("GalleryBitmapUtil", "bitmap decoded size=" + bitmap.getWidth() + "x" + bitmap.getHeight());
                // This sets the exact size whatever sampling the decoder applied; it may return
                // the same bitmap when sizes already match, so the source is recycled only when a
                // new one was made.
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
                if (!(bitmap == scaled || scaled == null)) {
                    OLog.debug("GalleryBitmapUtil", "extractThumbNail bitmap recycle adsfad." + bitmap.toString());
                    bitmap.recycle();
                    bitmap = scaled;
                }
                if (crop) {
                    // Shift binds looser than subtraction, so this is (width - targetWidth) halved
                    // and rounded down: 267x200 gives x = 33, y = 0, centring the crop.
                    int x = bitmap.getWidth() - targetWidth >> 1;
                    int y = bitmap.getHeight() - targetHeight >> 1;
                    // If the scaled bitmap is narrower or shorter than the target, the offset is
                    // logged and clamped to 0.
                    if (x < 0 || y < 0) {
                        OLog.error("GalleryBitmapUtil", "fix crop image error %d %d %d %d", bitmap.getWidth(), bitmap.getHeight(), targetWidth, targetHeight);
                        if (x < 0) {
                            x = 0;
                        }
                        if (y < 0) {
                            y = 0;
                        }
                    }
                    scaled = Bitmap.createBitmap(bitmap, x, y, targetWidth, targetHeight);
                    if (scaled != null) {
                        if (scaled != bitmap) {
                            OLog.debug("GalleryBitmapUtil", "extractThumbNail bitmap recycle adsfaasdfad." + bitmap.toString());
                            bitmap.recycle();
                            bitmap = scaled;
                        }
                        OLog.debug("GalleryBitmapUtil", "bitmap croped size=" + bitmap.getWidth() + "x" + bitmap.getHeight());
                    }
                }
                // The caller owns the returned bitmap; each replaced intermediate has already been
                // recycled.
                return bitmap;
            } catch (OutOfMemoryError e) {
                OLog.error("GalleryBitmapUtil", "decode bitmap failed: " + e.getMessage());
                return null;
            }
        } else {
            OLog.error("GalleryBitmapUtil", "extractThumbNail height:" + targetHeight + " width:" + targetWidth);
            return null;
        }
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        // Any multiple of 360, including 0 and negatives, returns the same bitmap without copying
        // or recycling.
        if (degrees % 360.0f == 0.0f) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.reset();
        // createBitmap maps the source rectangle through this matrix, so 90 degrees on 400x300
        // yields a 300x400 bitmap.
        matrix.setRotate(degrees, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        OLog.debug("GalleryBitmapUtil", "resultBmp is null: " + (rotated == null) + "  degree:" + degrees);
        // The input is recycled once a new bitmap exists, so callers must use only the returned
        // one.
        if (bitmap != rotated) {
            OLog.info("GalleryBitmapUtil", "rotate bitmap recycle ajsdfasdf adsf." + bitmap.toString());
            bitmap.recycle();
        }
        return rotated;
    }

    /**
     * Rounds the ratio up to a power of two while it is at most 8 (3 becomes 4, 6 becomes 8) and
     * above 8 up to a multiple of 8 (9 becomes 16, 20 becomes 24). A ratio of 1 or less gives 1.
     */
    public static int calculateInSampleSize(Options options, int minSideLength, int maxNumOfPixels) {
        int ratio = calculateSampleRatio(options, minSideLength, maxNumOfPixels);
        int sampleSize = 1;
        if (ratio <= 8) {
            while (sampleSize < ratio) {
                sampleSize <<= 1;
            }
        } else {
            sampleSize = ((ratio + 7) / 8) * 8;
        }
        return sampleSize;
    }

    /**
     * -1 means no limit for either minSideLength or maxNumOfPixels. The pixel limit gives
     * ceil(sqrt(w * h / maxNumOfPixels)), e.g. 4000x3000 at 1,000,000 gives 4. The side limit
     * gives the smaller floor(side / minSideLength), e.g. 500 gives 6. The larger of the two wins.
     */
    private static int calculateSampleRatio(Options options, int minSideLength, int maxNumOfPixels) {
        double width = options.outWidth;
        double height = options.outHeight;
        int lowerBound = maxNumOfPixels == -1 ? 1 : (int) Math.ceil(Math.sqrt((width * height) / maxNumOfPixels));
        // A minSideLength larger than a side floors to 0, so the pixel bound wins through the
        // check below.
        int upperBound = minSideLength == -1 ? 128 : (int) Math.min(Math.floor(width / minSideLength), Math.floor(height / minSideLength));
        if (upperBound < lowerBound) {
            return lowerBound;
        }
        // With minSideLength -1 the 128 placeholder is never returned, since lowerBound comes back
        // either here or above; with both limits -1 the result is 1.
        return (maxNumOfPixels != -1 || minSideLength != -1) ? minSideLength == -1 ? lowerBound : upperBound : 1;
    }
}
