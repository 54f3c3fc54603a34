/*
 * Checks that GalleryDiskCache stores bitmaps by integer key in a directory with an index file, so
 * that a second cache created on the same directory finds them again. The test writes through one
 * instance and closes it with quit. It then reads the index as text and reads the bitmaps back
 * through a fresh instance.
 */
package com.soldelix.tonot.gallery.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.soldelix.tonot.host.AppProcessRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The gallery's disk cache finds a bitmap again through its saved index, also after it is reopened. */
@RunWith(AppProcessRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryDiskCacheTest {

    /**
     * Gives a solid ARGB_8888 bitmap of one colour, so any pixel shows which put it came from.
     */
    private static Bitmap filled(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void aBitmapIsReadBackThroughTheIndexAfterAReopen() throws Exception {
        File dir = Files.createTempDirectory("gallery-cache").toFile();
        GalleryDiskCache cache = GalleryDiskCache.create(dir);
        cache.putBitmap(11, filled(40, 30, Color.RED));
        cache.putBitmap(12, filled(20, 10, Color.BLUE));
        // A second put under key 11 replaces the first. The reopened read expects the green
        // bitmap's width of 16, not the red one's 40.
        cache.putBitmap(11, filled(16, 16, Color.GREEN));
        cache.quit();

        String index = new String(Files.readAllBytes(new File(dir, "cache.idx").toPath()), StandardCharsets.UTF_8);
        // Both keys must appear in the saved index text, and the whole index is the failure
        // message.
        assertTrue(index, index.contains("\"key\":12") && index.contains("\"key\":11"));

        GalleryDiskCache reopened = GalleryDiskCache.create(dir);
        Bitmap blue = reopened.getBitmap(12);
        assertEquals(20, blue.getWidth());
        // Pixel (10,5) lies inside the 20x10 bitmap. Thresholds instead of exact values leave room
        // for any change the stored form makes to the channels.
        assertTrue(Color.blue(blue.getPixel(10, 5)) > 240 && Color.red(blue.getPixel(10, 5)) < 16);
        assertEquals(16, reopened.getBitmap(11).getWidth());
        // Key 13 was never put, so the lookup must give null rather than throw.
        assertNull(reopened.getBitmap(13));
    }
}
