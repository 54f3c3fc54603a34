package com.soldelix.tonot.sdk.framework;

/**
 * Plain holder for progress values with an optional payload and key. Nothing checks current
 * against total, and setPayload stores the given array reference.
 */
public class SyncProgress {
    /**
     * Current progress.
     */
    private int current;

    /**
     * Total progress.
     */
    private int total;

    /**
     * Specific content.
     */
    private byte[] payload = null;

    private String key = null;

    /**
     * Return the current progress.
     *
     * @return Current progress
     */
    public int getCurrent() {
        return current;
    }

    /**
     * Set the current progress.
     *
     * @param current The current progress to be set
     */
    public void setCurrent(int current) {
        this.current = current;
    }

    /**
     * Return the total progress.
     *
     * @return The total progress
     */
    public int getTotal() {
        return total;
    }

    /**
     * Set the total progress.
     *
     * @param total Total progress to be set
     */
    public void setTotal(int total) {
        this.total = total;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
