/*
 * Collection helpers that treat a null collection as empty.
 */
package com.soldelix.tonot.common.screen;

import java.util.Collection;
import java.util.Comparator;

public class CollectionUtil {

    public static <T> boolean isEmpty(Collection<T> col) {
        return (col == null || col.size() == 0);
    }

    /**
     * Walks the collection in iteration order and returns the position of the first element the
     * comparator ranks equal to needle, not using equals; returns -1 when nothing matches or the
     * collection is null or empty.
     */
    public static <T> int indexOf(T needle, Collection<T> hayStack, Comparator<T> comparator) {
        if (isEmpty(hayStack)) {
            return -1;
        }

        int index = 0;
        for (T i : hayStack) {
            if (comparator.compare(needle, i) == 0) {
                return index;
            }
            index++;
        }

        return -1;
    }

}
