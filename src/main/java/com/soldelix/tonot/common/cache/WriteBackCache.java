/*
 * Keeps recent key-value pairs in an LruCache and queues each change as one pending operation per
 * key for a CacheWriter. put updates the cache and calls enqueue, which schedules a flush on
 * flushHandler after delayMillis, or at once when more than maxPending keys wait. flush runs under
 * the object's lock and brackets its writes with beginWrite and endWrite. A forced flush drains
 * the whole queue; otherwise it stops once idleHandler, on the main looper, sets flushRequested
 * after flushDelayMillis.
 */
package com.soldelix.tonot.common.cache;

import android.os.Looper;
import android.util.LruCache;

import com.soldelix.tonot.sdk.download.TimerHandler;
import com.veldafen.olog.OLog;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class WriteBackCache<K, V> {
    private final CacheWriter<K, V> writer;
    private final LruCache<K, CacheValue<V>> lruCache;
    /**
     * The map keeps insertion order, and putting a key again replaces its operation without moving
     * it. Only the latest change per key is written.
     */
    private final LinkedHashMap<K, CacheOperation<K, V>> operationMap;
    private final long maxPending;
    private final long delayMillis;
    private final long flushDelayMillis;
    private final TimerHandler flushHandler;
    private final TimerHandler idleHandler;
    /**
     * Set from the main looper by idleHandler and read by the flush loop, so it is volatile.
     */
    private volatile boolean flushRequested = false;

    public WriteBackCache(CacheWriter<K, V> writer, Looper looper, int size) {
        // size becomes the LruCache capacity. The defaults are maxPending 40 and 20 s for both
        // delays.
        this(writer, looper, size, 40, 20 * 1000, 20 * 1000);
    }

    public WriteBackCache(CacheWriter<K, V> writer, Looper looper, int cacheSize, int maxPending, long delayMillis, long flushDelayMillis) {
        this.operationMap = new LinkedHashMap<>();

        if (null == writer) {
            throw new IllegalArgumentException("arg mWriter can not be null!");
        }
        if (null == looper) {
            throw new IllegalArgumentException("arg looper can not be null!");
        }
        if (cacheSize <= 0) {
            throw new IllegalArgumentException("arg size can not be <= 0!");
        }
        this.writer = writer;
        // LruCache counts entries by default, so cacheSize is a number of keys.
        this.lruCache = new LruCache<>(cacheSize);
        // Non-positive arguments fall back to the same defaults; for example, maxPending 0 becomes
        // 40.
        this.maxPending = maxPending > 0 ? maxPending : 40;
        this.delayMillis = delayMillis > 0 ? delayMillis : 20 * 1000;
        this.flushDelayMillis = flushDelayMillis > 0 ? flushDelayMillis : 20 * 1000;
        this.flushHandler = new TimerHandler(looper, new TimerHandler.TickListener() {
            @Override
            public void onTick() {
                long now = System.currentTimeMillis();
                flush(false);
                OLog.i("DWCache", "appendAll takes: " + (System.currentTimeMillis() - now) + " ms");
            }
        });
        this.idleHandler = new TimerHandler(Looper.getMainLooper(), new TimerHandler.TickListener() {
            @Override
            public void onTick() {
                flushRequested = true;
            }
        });
    }

    /**
     * Wraps a value so that a cached null, meaning a pending delete, differs from a key absent
     * from lruCache.
     */
    static class CacheValue<V> {
        final V value;

        CacheValue(V value) {
            this.value = value;
        }

        @Override
        public boolean equals(Object obj) {
            if (null == obj) {
                return false;
            }
            if (!(obj instanceof CacheValue)) {
                return false;
            }
            CacheValue objVal = (CacheValue) obj;
            if (null == this.value) {
                return null == objVal.value;
            }
            return this.value.equals(objVal.value);
        }
    }

    public interface CacheWriter<K, V> {
        boolean beginWrite();

        void write(WriteBackCache<K, V> writeBackCache, CacheOperation<K, V> operation);

        void endWrite();
    }

    public static class CacheOperation<K, V> {
        public K key;
        public V value;
        // 1: insert or update, 2: delete
        public int opType;
    }

    /**
     * Returns only a non-null cached value; in every other case it returns null after writing all
     * pending operations.
     */
    public V get(K key) {
        if (key == null) {
            throw new NullPointerException("key == null");
        }
        CacheValue<V> old = lruCache.get(key);
        if (null != old && null != old.value) {
            return old.value;
        }
        // A miss may be a key evicted while its write is still queued, and a cached null is a
        // queued delete. Flushing first lets a database read see that write.
        flush(true);
        return null;
    }

    public boolean put(K key, V value) {
        if (key == null) {
            throw new NullPointerException("key == null");
        }

        CacheValue<V> old = lruCache.get(key);
        CacheValue<V> newVal = new CacheValue<>(value);
        // equals against a null old is false, so a key not in the cache is always queued. Putting
        // the cached value again, including null over a cached null, returns false and queues
        // nothing.
        if (newVal.equals(old)) {
            return false;
        }
        lruCache.put(key, newVal);
        CacheOperation<K, V> operation = new CacheOperation<>();
        operation.key = key;
        operation.value = value;
        operation.opType = (value == null ? 2 : 1);
        enqueue(key, operation);
        return true;
    }

    public void flush(boolean force) {
        OLog.debug("DWCache", "appendAll force: %b, tid: %d, mOperMap size: %d", force, Thread.currentThread().getId(), operationMap.size());
        synchronized (this) {
            // An empty queue returns before beginWrite, so the writer never opens an empty
            // transaction.
            if (operationMap.isEmpty()) {
                return;
            }
            // When beginWrite declines, the queue is left as it is for a later flush.
            if (!writer.beginWrite()) {
                return;
            }
            Iterator<Map.Entry<K, CacheOperation<K, V>>> it = operationMap.entrySet().iterator();
            if (force) {
                while (it.hasNext()) {
                    writer.write(this, it.next().getValue());
                    it.remove();
                }
            } else {
                // Clearing the flag and then starting the timer limits this pass to about
                // flushDelayMillis. Operations not reached stay in operationMap.
                flushRequested = false;
                idleHandler.startOnce(flushDelayMillis);
                while (!flushRequested && it.hasNext()) {
                    writer.write(this, it.next().getValue());
                    it.remove();
                }
                idleHandler.stop();
            }
            writer.endWrite();
        }
    }

    void enqueue(K key, CacheOperation<K, V> operation) {
        synchronized (this) {
            operationMap.put(key, operation);
            // With maxPending 40, the 41st distinct pending key starts a flush at once. Below
            // that, a delayed start is made only while flushHandler is idle, so later puts make no
            // new start.
            if (operationMap.size() > maxPending) {
                flushHandler.startOnce(0);
            } else if (flushHandler.isIdle()) {
                flushHandler.startOnce(delayMillis);
            }
        }
    }
}
