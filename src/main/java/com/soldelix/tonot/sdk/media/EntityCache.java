/*
 * Gives storage classes an LRU cache of entities keyed by row id, plus three listener lists for
 * insert (0), delete (1) and update (2) events. Entries pass through the subclass's copy on both
 * put and get, so callers and the cache hold separate objects as long as copy returns a new one.
 * The instance lock guards the listener lists, while notification runs on a snapshot outside that
 * lock.
 */
package com.soldelix.tonot.sdk.media;

import android.util.LruCache;

import java.util.LinkedList;

/**
 * 数据库实体缓存
 *
 */

public abstract class EntityCache<T> {

    /**
     * what: 0 插入，1 删除，2 更新
     */
    public interface CacheListener {
        void onChanged(int what, long itemId, int dirtyFlags);
    }

    private LruCache<Long, T> cache;
    /**
     * Indexed by the event code, so any value of what outside 0..2 throws
     * ArrayIndexOutOfBoundsException in add, remove or notify.
     */
    private LinkedList<CacheListener>[] listeners = new LinkedList[3];

    public EntityCache() {
        // Default capacity is five entries.
        this(5);
    }

    public EntityCache(int size) {
        for (int i = 0; i < 3; i++)
            listeners[i] = new LinkedList<>();
        cache = new LruCache<>(size);
    }

    protected void putToCache(long id, T obj) {
        cache.put(id, copy(obj));
    }

    protected T getFromCache(long id) {
        T hit = cache.get(id);
        return hit == null ? null : copy(hit);
    }

    protected void evict(long id) {
        cache.remove(id);
    }

    protected void clearCache() {
        cache.evictAll();
    }

    protected void addListener(int what, CacheListener listener) {
        synchronized (this) {
            listeners[what].add(listener);
        }
    }

    protected void removeListener(int what, CacheListener listener) {
        synchronized (this) {
            listeners[what].remove(listener);
        }
    }

    protected void notifyListeners(int what, long itemId, int dirtyFlags) {
        // Copying under the lock lets a listener add or remove listeners from inside onChanged
        // without a ConcurrentModificationException, and keeps the lock released during callbacks.
        LinkedList<CacheListener> all = new LinkedList<>();
        synchronized (this) {
            all.addAll(listeners[what]);
        }
        for (CacheListener listener : all) {
            listener.onChanged(what, itemId, dirtyFlags);
        }
    }

    protected abstract T copy(T obj);
}
