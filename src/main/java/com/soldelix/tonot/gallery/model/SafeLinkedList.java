/*
 * Guards a few LinkedList operations with a private lock: poll, contains, remove, removing the
 * head, add and size. Only these wrappers and the two overrides take the lock; other inherited
 * methods do not.
 */
package com.soldelix.tonot.gallery.model;

import java.util.LinkedList;

/**
 * 线程安全的LinkedList
 */
public class SafeLinkedList<E> extends LinkedList<E> {
    private final byte[] lock = new byte[0];

    public E pollItem() {
        synchronized (lock) {
            if (size() > 0) {
                return super.poll();
            }
        }

        return null;
    }

    public boolean containsItem(E e) {
        synchronized (lock) {
            return super.contains(e);
        }
    }

    public void removeItem(E e) {
        synchronized (lock) {
            // Java monitors are reentrant, so calling containsItem while already holding the lock
            // does not block.
            if (containsItem(e)) {
                super.remove(e);
            }
        }
    }

    public void removeFirstItem() {
        synchronized (lock) {
            if (size() > 0) {
                super.removeFirst();
            }
        }
    }

    @Override
    public boolean add(E e) {
        synchronized (lock) {
            return super.add(e);
        }
    }

    @Override
    public int size() {
        synchronized (lock) {
            return super.size();
        }
    }
}
