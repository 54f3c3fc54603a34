/*
 * Exposes typed get and put calls over the parent size-bounded cache and reports removed entries
 * to an optional listener. Null values are dropped on put. The listener runs from the parent's
 * removal hook, and only when the removal carries no replacement value.
 */
package com.soldelix.tonot.gallery.model;

public class BitmapLruCache<K, O> extends SizedCache<K, O> {
    private EvictionListener<K, O> evictionListener = null;

    public BitmapLruCache(int maxSize, EvictionListener<K, O> listener) {
        super(maxSize);
        this.evictionListener = listener;
    }

    /**
     * A null value returns early, so put never receives null.
     */
    public void putValue(K key, O value) {
        if (value == null) {
            return;
        }
        put(key, value);
    }

    public void clear() {
        // Clears the cache by asking the parent to trim to -1, a target that no non-negative total
        // size can meet.
        trimToSize(-1);
    }

    public O getValue(K key) {
        return get(key);
    }

    @Override
    public void trimToSize(int maxSize) {
        super.trimToSize(maxSize);
    }

    @Override
    protected O create(K key) {
        return super.create(key);
    }

    @Override
    protected void entryRemoved(boolean evicted, K key, O oldValue, O newValue) {
        super.entryRemoved(evicted, key, oldValue, newValue);
        // A non-null newValue means a put replaced the entry, so the listener is not told.
        if (evictionListener != null && newValue == null) {
            evictionListener.onEvicted(key, oldValue);
        }
    }

    @Override
    protected int sizeOf(K key, O value) {
        return super.sizeOf(key, value);
    }

    public interface EvictionListener<K, O> {
        void onEvicted(K key, O oldValue);
    }
}
