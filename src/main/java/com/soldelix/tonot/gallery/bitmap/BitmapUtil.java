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

/**
 * Bitmap decoding helpers. Every decode path returns null instead of throwing for bad input or a
 * failed decode, except where noted.
 */
public class BitmapUtil {

    /**
     * Targets of 0 and 0 mean decode at the original size, with no bounds pass and no sampling.
     */
    public static Bitmap decodeByteArrayFull(byte[] bArr) {
        return decodeByteArray(bArr, 0, 0);
    }

    private static Bitmap decodeByteArray(byte[] bArr, int i, int i2) {
        if (bArr == null || bArr.length == 0) {
            OLog.warn("GalleryBitmapUtil", "error input: data is null");
            return null;
        } else if (i >= 0 && i2 >= 0) {
            return decodeWithFallback(0, null, bArr, null, false, 0.0f, i, i2);
        } else {
            OLog.error("GalleryBitmapUtil", "error input: targetWidth %d, targetHeight %d", Integer.valueOf(i), Integer.valueOf(i2));
            return null;
        }
    }

    /**
     * Decodes once as ARGB_8888; on any other Throwable it retries once as RGB_565 with the same
     * sample size. Returns null if a target is negative or both attempts fail.
     */
    private static Bitmap decodeWithFallback(int i, String str, byte[] bArr, Uri uri, boolean z, float f, int i2, int i3) {
        Options options;
        Bitmap bitmap;
        int i4;
        int i5 = 0;
        // Only the pair 0,0 skips sizing; any other target triggers a bounds pass.
        boolean z3 = i2 == 0 && i3 == 0;
        if (i2 >= 0 && i3 >= 0) {
            try {
                options = new Options();
                if (f != 0.0f) {
                    // The scale factor maps to a density in dpi, e.g. f = 2.0 gives 320.
                    options.inDensity = (int) (f * 160.0f);
                }
                if (!z3) {
                    options.inJustDecodeBounds = true;
                    decodeSource(options, bArr, str, uri, z, i);
                    i4 = options.outWidth;
                    int height = options.outHeight;
                    // A fresh Options is needed so inJustDecodeBounds from the bounds pass does
                    // not make the real decode return no pixels.
                    options = new Options();
                    options.inPreferredConfig = Config.ARGB_8888;
                    if (i4 > i2 || height > i3) {
                        // Uses the larger ratio, truncated, so the result fits both targets. For
                        // example, 4000x3000 into 1000x1000 gives max(4.0, 3.0) = 4.
                        options.inSampleSize = (int) Math.max(((float) i4) / ((float) i2), ((float) height) / ((float) i3));
                        // Kept so the RGB_565 retry samples the same way as the failed attempt.
                        i5 = options.inSampleSize;
                    }
                }
                bitmap = decodeSource(options, bArr, str, uri, z, i);
            } catch (IncompatibleClassChangeError e) {
                OLog.error("MicroMsg.Crash", "May cause dvmFindCatchBlock crash!", e);
                IncompatibleClassChangeError incompatibleClassChangeError = new IncompatibleClassChangeError("May cause dvmFindCatchBlock crash!");
                incompatibleClassChangeError.initCause(e);
                throw incompatibleClassChangeError;
            } catch (Throwable th) {
                // Retry with the smaller RGB_565 config
                options = new Options();
                if (f != 0.0f) {
                    options.inDensity = (int) (f * 160.0f);
                }
                options.inPreferredConfig = Config.RGB_565;
                if (!z3 && i5 != 0) {
                    options.inSampleSize = i5;
                }
                bitmap = null;
                try {
                    bitmap = decodeSource(options, bArr, str, uri, z, i);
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
     * The first available source wins: bytes, then an asset path (z) or Uri, then a resource id,
     * then a file path. Returns null when none is given, or when z is set with an empty path.
     */
    static Bitmap decodeSource(Options options, byte[] bArr, String str, Uri uri, boolean z, int i) throws Exception {
        Bitmap decodeResource;
        if (!MiscUtils.isEmptyBytes(bArr) || !MiscUtils.isEmptyString(str) || uri != null || i > 0) {
            if (!MiscUtils.isEmptyBytes(bArr)) {
                decodeResource = BitmapFactory.decodeByteArray(bArr, 0, bArr.length, options);
            } else if (uri != null || z) {
                InputStream open;
                if (z) {
                    if (MiscUtils.isEmptyString(str)) {
                        return null;
                    }
                    open = GalleryContextHolder.getContext().getAssets().open(str);
                } else {
                    open = GalleryContextHolder.getContext().getContentResolver().openInputStream(uri);
                }
                try {
                    decodeResource = BitmapFactory.decodeStream(open, null, options);
                } finally {
                    open.close();
                }
            } else {
                // A positive resource id takes precedence over the path.
                decodeResource = i > 0 ? BitmapFactory.decodeResource(GalleryContextHolder.getContext().getResources(), i, options) : BitmapFactory.decodeFile(str, options);
            }
            return decodeResource;
        }
        return null;
    }

    /**
     * i is the target height and i2 the width. When z is set, the image is scaled to cover the
     * target and then centre-cropped to exactly i2 x i. Otherwise it is scaled to fit inside.
     */
    public static Bitmap extractThumbNail(String str, int i, int i2, boolean z) {
        if (MiscUtils.isEmptyString(str)) {
            OLog.error("GalleryBitmapUtil", "extractThumbNail path null or nil");
            return null;
        } else if (i > 0 && i2 > 0) {
            Options options;
            int width;
            int height;
            try {
                Bitmap decodeFile;
                options = new Options();
                options.inJustDecodeBounds = true;
                // A bounds-only decode normally returns no bitmap; the recycle only guards against
                // one being returned.
                decodeFile = BitmapFactory.decodeFile(str, options);
                if (decodeFile != null) {
                    OLog.info("GalleryBitmapUtil", "extractThumeNail bitmap recycle, adsf." + decodeFile.toString());
                    decodeFile.recycle();
                }
                if (options.outHeight <= 0 || options.outWidth <= 0) {
                    OLog.error("GalleryBitmapUtil", "decode[%s] error, outHeight[%d] outWidth[%d]", str, Integer.valueOf(options.outHeight), Integer.valueOf(options.outWidth));
                    return null;
                }
                OLog.debug("GalleryBitmapUtil", "extractThumbNail: round=" + i2 + "x" + i + ", crop=" + z);
                double d2 = (1.0d * ((double) options.outHeight)) / ((double) i);
                double d = (1.0d * ((double) options.outWidth)) / ((double) i2);
                OLog.debug("GalleryBitmapUtil", "extractThumbNail: extract beX = " + d + ", beY = " + d2);
                // Cropping uses the smaller ratio so the result still covers the target area
                options.inSampleSize = (int) ((z ? d2 > d : d2 < d) ? d : d2);
                if (options.inSampleSize <= 1) {
                    options.inSampleSize = 1;
                }
                // Caps the decoded pixel count. For 4000x3000 (12,000,000 px), a sample of 2
                // leaves 3,000,000, which is over the cap, so it becomes 3 (1,333,333).
                while ((options.outHeight * options.outWidth) / options.inSampleSize / options.inSampleSize > 2764800) {
                    options.inSampleSize++;
                }
                // Keeps the aspect ratio. For a crop of 4000x3000 into 400x400: height 400, width
                // ceil(400 * 4000 / 3000) = 534.
                if (z) {
                    if (d2 > d) {
                        height = (int) Math.ceil((((double) i2) * 1.0d) * ((double) options.outHeight) / ((double) options.outWidth));
                        width = i2;
                    } else {
                        width = (int) Math.ceil((((double) i) * 1.0d) * ((double) options.outWidth) / ((double) options.outHeight));
                        height = i;
                    }
                } else if (d2 < d) {
                    height = (int) Math.ceil((((double) i2) * 1.0d) * ((double) options.outHeight) / ((double) options.outWidth));
                    width = i2;
                } else {
                    width = (int) Math.ceil((((double) i) * 1.0d) * ((double) options.outWidth) / ((double) options.outHeight));
                    height = i;
                }
                // Extreme aspect ratios can round to 0, which createScaledBitmap rejects.
                if (height <= 0) {
                    height = 1;
                }
                if (width <= 0) {
                    width = 1;
                }
                options.inJustDecodeBounds = false;
                options.inMutable = true;
                OLog.verbose("GalleryBitmapUtil", "bitmap required size= %dx%d, orig=%dx%d, sample=%d", Integer.valueOf(width), Integer.valueOf(height), Integer.valueOf(options.outWidth), Integer.valueOf(options.outHeight), Integer.valueOf(options.inSampleSize));
                decodeFile = BitmapFactory.decodeFile(str, options);
                if (decodeFile == null) {
                    OLog.error("GalleryBitmapUtil", "bitmap decode failed");
                    return null;
                }
                OLog.debug("GalleryBitmapUtil", "bitmap decoded size=" + decodeFile.getWidth() + "x" + decodeFile.getHeight());
                Bitmap createScaledBitmap = Bitmap.createScaledBitmap(decodeFile, width, height, true);
                // createScaledBitmap may hand back its input; recycling that input would destroy
                // the result.
                if (!(decodeFile == createScaledBitmap || createScaledBitmap == null)) {
                    OLog.debug("GalleryBitmapUtil", "extractThumbNail bitmap recycle adsfad." + decodeFile.toString());
                    decodeFile.recycle();
                    decodeFile = createScaledBitmap;
                }
                if (z) {
                    // Centres the crop window. For example, 534 - 400 = 134, so the offset is 67.
                    int x = decodeFile.getWidth() - i2 >> 1;
                    int y = decodeFile.getHeight() - i >> 1;
                    if (x < 0 || y < 0) {
                        OLog.error("GalleryBitmapUtil", "fix crop image error %d %d %d %d", Integer.valueOf(decodeFile.getWidth()), Integer.valueOf(decodeFile.getHeight()), Integer.valueOf(i2), Integer.valueOf(i));
                        if (x < 0) {
                            x = 0;
                        }
                        if (y < 0) {
                            y = 0;
                        }
                    }
                    createScaledBitmap = Bitmap.createBitmap(decodeFile, x, y, i2, i);
                    if (createScaledBitmap != null) {
                        if (createScaledBitmap != decodeFile) {
                            OLog.debug("GalleryBitmapUtil", "extractThumbNail bitmap recycle adsfaasdfad." + decodeFile.toString());
                            decodeFile.recycle();
                            decodeFile = createScaledBitmap;
                        }
                        OLog.debug("GalleryBitmapUtil", "bitmap croped size=" + decodeFile.getWidth() + "x" + decodeFile.getHeight());
                    }
                }
                return decodeFile;
            } catch (OutOfMemoryError e) {
                OLog.error("GalleryBitmapUtil", "decode bitmap failed: " + e.getMessage());
                return null;
            }
        } else {
            OLog.error("GalleryBitmapUtil", "extractThumbNail height:" + i + " width:" + i2);
            return null;
        }
    }

    /**
     * Angles that are multiples of 360 return the input itself. Otherwise, the input is recycled
     * whenever a new bitmap results, so callers must use only the returned one.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float f) {
        if (f % 360.0f == 0.0f) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.reset();
        matrix.setRotate(f, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        Bitmap createBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        OLog.debug("GalleryBitmapUtil", "resultBmp is null: " + (createBitmap == null) + "  degree:" + f);
        if (bitmap != createBitmap) {
            OLog.info("GalleryBitmapUtil", "rotate bitmap recycle ajsdfasdf adsf." + bitmap.toString());
            bitmap.recycle();
        }
        return createBitmap;
    }

    /**
     * Ratios up to 8 round up to a power of two (3 to 4, 5 to 8); larger ones round up to a
     * multiple of 8 (13 to 16, 17 to 24).
     */
    public static int calculateInSampleSize(Options options, int i, int i2) {
        int calculateSampleRatio = calculateSampleRatio(options, i, i2);
        int i3 = 1;
        if (calculateSampleRatio <= 8) {
            while (i3 < calculateSampleRatio) {
                i3 <<= 1;
            }
        } else {
            i3 = ((calculateSampleRatio + 7) / 8) * 8;
        }
        return i3;
    }

    /**
     * i is a minimum side length and i2 a pixel budget; -1 means no limit for either. The pixel
     * limit gives ceil(sqrt(w * h / i2)), e.g. 4000x3000 at 1,000,000 gives 4. The side limit
     * gives the smaller floor(side / i), e.g. 500 gives 6. The larger of the two wins.
     */
    private static int calculateSampleRatio(Options options, int i, int i2) {
        double d = (double) options.outWidth;
        double d2 = (double) options.outHeight;
        int ceil = i2 == -1 ? 1 : (int) Math.ceil(Math.sqrt((d * d2) / ((double) i2)));
        int min = i == -1 ? 128 : (int) Math.min(Math.floor(d / ((double) i)), Math.floor(d2 / ((double) i)));
        if (min < ceil) {
            return ceil;
        }
        return (i2 != -1 || i != -1) ? i == -1 ? ceil : min : 1;
    }
}
