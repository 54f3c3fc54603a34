/*
 * Keeps bitmaps at two levels: an LRU of soft-referenced entries in memory and a disk cache
 * addressed by the path's hash code. Entries pushed out of the LRU come back through onEvicted,
 * and their bitmaps are recycled later on the main thread. putBitmap also tells the listener
 * registered for that key that its bitmap is ready. After release, the read, write and sync calls
 * become no-ops or return null.
 */
package com.soldelix.tonot.gallery.model;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.soldelix.tonot.common.screen.MiscUtils;
import com.veldafen.olog.OLog;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

public final class GalleryBitmapCache implements BitmapLruCache.EvictionListener {
    private BitmapLruCache<String, CacheEntry> lruCache;
    private GalleryDiskCache diskCache;
    /**
     * One listener per key; registering again for the same key replaces the earlier listener.
     */
    private ConcurrentHashMap<String, BitmapListener> listeners = new ConcurrentHashMap<>();

    /**
     * The soft reference lets the garbage collector clear the bitmap under memory pressure, so get
     * can return null while the entry is still in the LRU.
     */
    class CacheEntry {
        SoftReference<Bitmap> bitmapRef;
        int type;

        public CacheEntry(Bitmap bitmap, int type) {
            bitmapRef = new SoftReference<>(bitmap);
            this.type = type;
        }

        public Bitmap get() {
            return bitmapRef.get();
        }
    }

    public interface BitmapListener {
        public void onBitmapReady(String path, Bitmap bmp);
    }

    @Override
    public void onEvicted(Object key, Object value) {
        scheduleRecycle((String) key, (CacheEntry) value);
    }

    public GalleryBitmapCache(int maxCount, String cachePath) {
        initCaches(maxCount, cachePath);
    }

    private void notifyListener(String key, Bitmap bmp) {
        BitmapListener l = listeners.get(key);
        if (l != null) {
            l.onBitmapReady(key, bmp);
        } else {
            OLog.error("GalleryCache", "no listener for path:" + key);
        }
    }

    public void registerListener(String key, BitmapListener l) {
        listeners.put(key, l);
    }

    private void initCaches(int maxCount, String cachePath) {
        lruCache = new BitmapLruCache<>(maxCount, this);
        diskCache = GalleryDiskCache.create(new File(cachePath));
    }

    /**
     * Recycling is posted to the main thread through the shared worker threads rather than done on
     * the thread that caused the eviction.
     */
    public void scheduleRecycle(String key, CacheEntry value) {
        GalleryHandlerThreads bgThreads = GalleryEnvironment.getWorkerThread();
        bgThreads.postToMainThread(() -> recycleEntry(value));
    }

    private static void recycleEntry(CacheEntry entry) {
        if (entry == null) {
            return;
        }

        if (entry.get() == null) {
            return;
        }

        entry.get().recycle();
    }

    /**
     * Returns a bitmap only when the key is present, its entry and soft reference are non-null and
     * the bitmap is not recycled. Each stale case removes the key so the next lookup misses at
     * once.
     */
    public Bitmap getBitmap(String key) {
        if (MiscUtils.isEmptyString(key)) {
            OLog.error("GalleryCache", "null filepath");
            return null;
        }

        if (lruCache == null) {
            return null;
        }

        if (lruCache.containsKey(key)) {
            CacheEntry entry = lruCache.getValue(key);
            if (entry == null) {
                // remove entry to avoid containsKey return true
                lruCache.remove(key);
                return null;
            }
            Bitmap bmp = entry.get();
            if (bmp != null) {
                if (bmp.isRecycled()) {
                    lruCache.remove(key);
                    return null;
                }
                return bmp;
            } else {
                lruCache.remove(key);
            }
        }
        return null;
    }

    public void putBitmap(String key, Bitmap bmp, int type) {
        if (lruCache == null) {
            return;
        }

        lruCache.putValue(key, new CacheEntry(bmp, type));
        notifyListener(key, bmp);
    }

    /**
     * Disk entries are keyed by path.hashCode(), so readFromDisk and writeToDisk must be given the
     * same path string to meet.
     */
    public Bitmap readFromDisk(String path) {
        if (diskCache == null || TextUtils.isEmpty(path)) {
            return null;
        }
        return diskCache.getBitmap(path.hashCode());
    }

    public void writeToDisk(String path, Bitmap bmp) {
        if (bmp == null) {
            return;
        }
        if (diskCache == null) {
            return;
        }
        diskCache.putBitmap(path.hashCode(), bmp);
    }

    public void syncDisk() {
        if (diskCache != null) {
            diskCache.sync();
        }
    }

    public void release() {
        if (lruCache != null) {
            lruCache.clear();
            lruCache = null;
        }
        if (diskCache != null) {
            diskCache.quit();
            diskCache = null;
        }
    }
}
