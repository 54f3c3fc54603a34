package com.soldelix.tonot.sdk.framework;

/**
 * Collects chunk bytes into a fixed buffer of capacity bytes, starting with target's own bytes.
 */
public class ChunkAssembler {

    private final int capacity;
    private int filled = 0;
    private final SyncData target;
    private final byte[] buffer;

    public ChunkAssembler(int capacity, SyncData target) {
        this.capacity = capacity;
        this.target = target;
        this.buffer = new byte[capacity];

        appendData(target);
    }

    /**
     * Append more bytes
     * @param data chunk whose bytes are appended
     * @return false if the data is more than we can take
     */
    public boolean appendData(SyncData data) {
        byte[] appended = data.getPayload();
        // A chunk that would overflow is rejected whole, leaving the buffer unchanged.
        if (filled + appended.length > capacity) {
            return false;
        }

        System.arraycopy(appended, 0, buffer, filled, appended.length);
        filled += appended.length;

        return true;
    }

    public boolean isFull() {
        return filled == capacity;
    }
    /**
     * Get the assembled SyncData
     */
    public SyncData finish() {
        target.setPayload(buffer);

        return target;
    }
}
