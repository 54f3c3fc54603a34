/*
 * Reports progress as a current count against a total, both set at construction.
 */
package com.soldelix.tonot.common.events.connection;

public class ProgressEvent {
    public int current;
    public int total;

    public ProgressEvent(int current, int total) {
        this.current = current;
        this.total = total;
    }
}
