/*
 * LruCache subclass that adds a key test which leaves the eviction order untouched.
 */
package com.soldelix.tonot.gallery.model;

import android.util.LruCache;

/**
 * LruCache bounded by maxSize that can also tell whether it holds a key.
 */
public class SizedCache<K, V> extends LruCache<K, V> {

    public SizedCache(int maxSize) {
        super(maxSize);
    }

    /**
     * Looks at a snapshot, so the entry's place in the LRU order is not changed.
     */
    public boolean containsKey(K key) {
        // snapshot() copies the whole map, so each call takes time linear in the number of
        // entries.
        return snapshot().containsKey(key);
    }
}
