/*
 * Supplies gallery bitmaps from two GalleryBitmapCache instances: one for thumbnails holding up to
 * 50, and one for full images holding up to 10. loadBitmap returns full images as an Observable
 * that tries memory first and decodes on a miss. Thumbnails go through a queue driven by the given
 * Looper. enqueueThumbnail posts a request, handleRequest drops duplicates and appends a
 * DecodeTask, and processNextDecode runs one task at a time. Each result lands in the thumbnail
 * cache, which fires the listener registered for its path, and when the queue runs dry the
 * thumbnail disk cache is synced.
 */
package com.soldelix.tonot.gallery.model;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.soldelix.tonot.common.app.AppUtil;
import com.soldelix.tonot.common.screen.MiscUtils;
import com.soldelix.tonot.gallery.model.GalleryItem.MediaItem;
import com.soldelix.tonot.gallery.source.MediaPaths;
import com.soldelix.tonot.sdk.log.HexUtils;
import com.veldafen.olog.OLog;

import java.lang.ref.WeakReference;

import rx.Observable;

/**
 * the service to cache gallery bitmaps and decode thumbnails on a background looper
 */
public final class GalleryCacheService {
    private static final String LOG_TAG = "CacheService";

    private static final int MAX_THUMB_COUNT = 50;
    static final int MAX_CACHED_GALLERY_COUNT = 10;

    /**
     * Once more than this many paths are pending, the oldest path and the oldest queued task are
     * dropped before a new one is added.
     */
    private static final int MAX_PENDING_TASK = 60;
    private static final int DECODE_TASK = 1;
    private static final int EXECUTE_TASK = 2;

    private GalleryBitmapCache thumbCache;
    private GalleryBitmapCache galleryCache;
    /**
     * Paths queued or being decoded. A path leaves when its task finishes, when it is cancelled or
     * when the queue empties, so a request for a path already in flight is ignored.
     */
    private SafeLinkedList<String> pendingPaths;
    /**
     * Tasks not yet started; processNextDecode polls them in list order.
     */
    private SafeLinkedList<DecodeTask> pendingTasks;
    private CacheHandler handler;
    /**
     * Set while one task is posted but not finished, so processNextDecode starts no second one. It
     * is cleared in finishDecode, or in startDecode when the polled task is null.
     */
    private volatile boolean decoding = false;

    public GalleryCacheService(Looper looper) {
        thumbCache = new GalleryBitmapCache(MAX_THUMB_COUNT, MediaPaths.FILES_DIR + "gallery-thumb");
        galleryCache = new GalleryBitmapCache(MAX_CACHED_GALLERY_COUNT, MediaPaths.FILES_DIR + "gallery");
        pendingPaths = new SafeLinkedList<>();
        pendingTasks = new SafeLinkedList<>();
        handler = new CacheHandler(looper, this);
    }

    private Observable<Bitmap> memoryObservable(MediaItem mediaItem) {
        return Observable.defer(() -> getFromMemoryCache(mediaItem));
    }

    /**
     * The key is the raw path, or the thumb path when the raw path is empty; storeGalleryBitmap
     * uses the same rule so that stored bitmaps are found here. A missing or recycled bitmap
     * yields an empty Observable, which lets loadBitmap fall through to decoding.
     */
    private Observable<Bitmap> getFromMemoryCache(MediaItem mediaItem) {
        String key = TextUtils.isEmpty(mediaItem.getRawPath())
                ? mediaItem.getThumbPath() : mediaItem.getRawPath();

        return AppUtil.justOrEmpty(galleryCache.getBitmap(key))
                .filter(bitmap -> isCachedBitmapValid(bitmap));
    }

    private static Boolean isCachedBitmapValid(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled();
    }

    private Observable<Bitmap> diskObservable(MediaItem mediaItem) {
        return Observable.defer(() -> decodeAndCache(mediaItem));
    }

    /**
     * Decodes synchronously when the deferred Observable is subscribed. Without a raw path, the
     * thumb file is decoded; a local raw path is decoded as an image, and a remote one goes
     * through loadVideoThumbnail. An OutOfMemoryError becomes a RuntimeException, which defer
     * delivers as onError. Only a valid bitmap is emitted, and it is put in the gallery cache as
     * it passes.
     */
    private Observable<Bitmap> decodeAndCache(MediaItem mediaItem) {
        Bitmap newBitmap;

        try {
            if (TextUtils.isEmpty(mediaItem.getRawPath())) {
                newBitmap = ThumbnailLoader.decodeImage(mediaItem.getThumbPath());
            } else {
                String rawPath = mediaItem.getRawPath();
                if (! mediaItem.isRemote()) {
                    newBitmap = ThumbnailLoader.decodeImage(rawPath);
                } else {
                    newBitmap = ThumbnailLoader.loadVideoThumbnail(rawPath);
                }
            }
        } catch (OutOfMemoryError e) {
            OLog.error(LOG_TAG, "failed to getGalleryBitmapFromMediaData, with error:", e);
            throw new RuntimeException("oom happened");
        }

        return AppUtil.justOrEmpty(newBitmap)
                .filter(bitmap -> isDecodedBitmapValid(bitmap))
                .doOnNext(bitmap -> storeGalleryBitmap(mediaItem, bitmap));
    }

    private static Boolean isDecodedBitmapValid(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled();
    }

    private void storeGalleryBitmap(MediaItem mediaItem, Bitmap bitmap) {
        String key = TextUtils.isEmpty(mediaItem.getRawPath())
                ? mediaItem.getThumbPath() : mediaItem.getRawPath();
        galleryCache.putBitmap(key, bitmap, mediaItem.getType());
    }

    public static class CacheRequest {
        String filePath;
        int mediaType;
        String rawPath;
        long mediaId;
        public CacheRequest(String path, int type, String rawPath, long mediaId) {
            filePath = path;
            mediaType = type;
            this.rawPath = rawPath;
            this.mediaId = mediaId;
        }
    }

    /**
     * Holds the service weakly, so messages arriving after the service is collected do nothing.
     * DECODE_TASK carries a CacheRequest and EXECUTE_TASK carries a DecodeTask.
     */
    static class CacheHandler extends Handler {
        WeakReference<GalleryCacheService> ownerRef;
        public CacheHandler(Looper looper, GalleryCacheService service) {
            super(looper);
            ownerRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            GalleryCacheService service = ownerRef.get();
            if (service == null) {
                return;
            }
            switch (msg.what) {
                case DECODE_TASK:
                    service.handleRequest((CacheRequest) msg.obj);
                    break;
                case EXECUTE_TASK:
                    service.finishDecode((DecodeTask) msg.obj);
                    break;
            }
        }
    }

    // thumbnail decode job, run on the handler's looper
    class DecodeTask {
        String thumbPath;
        String rawPath;
        long mediaId;
        int thumbType;
        Bitmap bitmap;
        int mediaType;

        public DecodeTask(String thumbPath, int mediaType, String rawPath, long mediaId) {
            this(thumbPath, mediaType, rawPath, mediaId, 12288);
        }

        public DecodeTask(String thumbPath, int mediaType, String rawPath, long mediaId, int thumbType) {
            this.thumbPath = thumbPath;
            this.mediaId = mediaId;
            this.rawPath = rawPath;
            this.thumbType = thumbType;
            this.mediaType = mediaType;
        }

        /**
         * Tries the thumbnail disk cache first and decodes only on a miss, writing a fresh decode
         * back to disk. The path leaves pendingPaths whether or not a bitmap came out. A bitmap is
         * then put in the memory cache, which fires its path's listener, and the field is nulled
         * so the task keeps no bitmap afterwards.
         */
        public void decodeAndStore() {
            bitmap = thumbCache.readFromDisk(thumbPath);
            if (bitmap != null)
                OLog.debug(LOG_TAG, "get bmp from disk cache ok, thumbPath[%s]", thumbPath);
            else {
                bitmap = ThumbnailLoader.loadThumbnail(mediaId, mediaType, thumbPath, rawPath, 12288);
                if (bitmap != null)
                    thumbCache.writeToDisk(thumbPath, bitmap);
            }

            pendingPaths.removeItem(thumbPath);
            OLog.verbose(LOG_TAG, "remove mFilePathInService at position 0 : now position:[%d]",
                    pendingPaths.size());
            if (bitmap == null) {
                OLog.error(LOG_TAG, "decode file failed, %s ", thumbPath);
            } else {
                thumbCache.putBitmap(thumbPath, bitmap, thumbType);
                bitmap = null;
            }
        }

        /**
         * Tasks are equal when their thumb paths match, so a task built anew from a request stands
         * for the queued one in equals-based lookups.
         */
        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (this == o) {
                return true;
            }

            if (o instanceof DecodeTask) {
                DecodeTask other = (DecodeTask) o;
                return HexUtils.nullToEmpty(thumbPath).equals(other.thumbPath);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return HexUtils.nullToEmpty(thumbPath).hashCode();
        }
    }


    /**
     * Returns the request as a handle for cancelRequest, or null for an empty path. Posting at the
     * front of the queue means the newest request is handled before older messages still waiting.
     */
    public CacheRequest enqueueThumbnail(String thumbPath, int mediaType, String rawPath, long mediaId) {
        if (MiscUtils.isEmptyString(thumbPath)) {
            OLog.warn(LOG_TAG, "file path is null");
            return null;
        }

        CacheRequest request = new CacheRequest(thumbPath, mediaType, rawPath, mediaId);
        handler.sendMessageAtFrontOfQueue(handler.obtainMessage(DECODE_TASK, request));
        return request;
    }

    /**
     * Runs on the handler's looper. Example of the cap: with 61 paths pending, a new request drops
     * the first path and first task, leaving 60, then adds its own to make 61 again. Both exits
     * call processNextDecode, so the queue keeps moving after each request, duplicate or not.
     */
    private void handleRequest(CacheRequest request) {
        String thumbPath = request.filePath;

        if (pendingPaths.containsItem(thumbPath)) {
            processNextDecode();
            return;
        }

        if (pendingPaths.size() > MAX_PENDING_TASK) {
            pendingPaths.removeFirstItem();
            if (!pendingTasks.isEmpty()) {
                pendingTasks.removeFirstItem();
            }
        }

        pendingPaths.add(thumbPath);
        pendingTasks.add(new DecodeTask(thumbPath, request.mediaType, request.rawPath, request.mediaId));

        processNextDecode();
    }


    public Bitmap getCachedThumbnail(String thumbPath) {
        if (MiscUtils.isEmptyString(thumbPath)) {
            OLog.warn(LOG_TAG, "file path is null");
            return null;
        }

        Bitmap thumb = thumbCache.getBitmap(thumbPath);
        if (thumb != null) {
            OLog.verbose(LOG_TAG, "get bitmap from cache: %s", thumbPath);
            return thumb;
        }

        return null;
    }

    /**
     * When nothing is queued, pendingPaths is cleared and the thumbnail disk cache is synced.
     */
    private void processNextDecode() {
        if (decoding) {
            OLog.warn(LOG_TAG, "is decoding now, wait a minute");
            return;
        }
        if (pendingTasks != null && pendingTasks.size() > 0) {
            decoding = true;
            startDecode(pendingTasks.pollItem());
        } else {
            pendingPaths.clear();
            thumbCache.syncDisk();
        }
    }

    private void startDecode(DecodeTask task) {
        if (task == null) {
            OLog.error(LOG_TAG, "obj is null");
            decoding = false;
            processNextDecode();
            return;
        }

        // The task runs through the handler rather than inline, posted at the front so it goes
        // ahead of requests still waiting.
        handler.sendMessageAtFrontOfQueue(handler.obtainMessage(EXECUTE_TASK, task));
    }

    private void finishDecode(DecodeTask task) {
        task.decodeAndStore();
        decoding = false;
        processNextDecode();
    }

    public void releaseCaches() {
        thumbCache.release();
    }

    public void registerThumbListener(String thumbPath, GalleryBitmapCache.BitmapListener l) {
        thumbCache.registerListener(thumbPath, l);
    }

    /**
     * concat subscribes to the disk decode only if the memory lookup completes empty, and first
     * takes the emitted bitmap; if both are empty, first signals an error.
     */
    public Observable<Bitmap> loadBitmap(MediaItem mediaItem) {
        return Observable.concat(memoryObservable(mediaItem), diskObservable(mediaItem))
                .first();
    }

    /**
     * Drops the request's queued DECODE_TASK message, then removes the task and path for its thumb
     * path from the pending lists.
     */
    public void cancelRequest(CacheRequest request) {
        if (request == null) {
            return;
        }

        handler.removeMessages(DECODE_TASK, request);

        DecodeTask task = new DecodeTask(request.filePath, request.mediaType, request.rawPath, request.mediaId);
        handler.removeMessages(EXECUTE_TASK, task);

        pendingTasks.removeItem(task);
        pendingPaths.removeItem(request.filePath);
    }
}
