/*
 * Lazily creates one shared set of gallery services: worker threads, a query service and a cache
 * service whose handler runs on the worker threads' decode looper. Users register with initialize
 * and leave with releaseReference. Destroying at a count of zero releases the thumbnail caches,
 * quits the threads and drops the instance, so the next static getter builds a fresh set.
 */
package com.soldelix.tonot.gallery.model;

/**
 * Reference-counted holder of the gallery's shared services: the cache service,
 * the query service and the worker threads.
 */
public final class GalleryEnvironment {
    private static int refCount;
    private static GalleryEnvironment instance;
    private MediaQueryService queryService;
    private GalleryCacheService cacheService;
    private GalleryHandlerThreads workerThread;

    /**
     * Defaults to true; the pager reads it to choose overlays and the spinner. Calling the setter
     * creates the environment if none exists.
     */
    private boolean fullQualityEnabled = true;

    private static GalleryEnvironment getInstance() {
        if (instance == null) {
            instance = new GalleryEnvironment();
        }
        return instance;
    }

    private GalleryEnvironment() {
        if (queryService == null) {
            queryService = new MediaQueryService();
        }
        if (workerThread == null) {
            workerThread = new GalleryHandlerThreads();
        }
        if (cacheService == null) {
            cacheService = new GalleryCacheService(workerThread.getDecodeHandler().getLooper());
        }
    }

    public static boolean isFullQualityEnabled() {
        return getInstance().fullQualityEnabled;
    }

    public static void setFullQualityEnabled(boolean enabled) {
        getInstance().fullQualityEnabled = enabled;
    }

    public static GalleryCacheService getCacheService() {
        return getInstance().cacheService;
    }

    public static MediaQueryService getQueryService() {
        return getInstance().queryService;
    }

    public static GalleryHandlerThreads getWorkerThread() {
        return getInstance().workerThread;
    }

    public static void initialize() {
        synchronized (GalleryEnvironment.class) {
            refCount++;
        }
    }

    /**
     * The count never drops below zero, and a release with delete false only decrements. Example:
     * after two initialize calls, releaseReference(true) leaves 1 and keeps everything; a second
     * call leaves 0 and destroys.
     */
    public static void releaseReference(boolean delete) {
        synchronized (GalleryEnvironment.class) {
            if (refCount > 0) {
                refCount--;
            }
            if (delete && refCount == 0) {
                destroyEnvironment();
            }
        }
    }

    private static void destroyEnvironment() {
        getInstance().queryService = null;
        if (getInstance().cacheService != null) {
            getInstance().cacheService.releaseCaches();
            getInstance().cacheService = null;
        }

        getInstance().workerThread.quit();
        getInstance().workerThread = null;
        instance = null;
    }
}
