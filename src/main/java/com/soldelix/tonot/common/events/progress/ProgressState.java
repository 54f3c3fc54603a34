/*
 * Progress snapshot of a current count, a total and a completion flag, each copied in by the
 * constructor.
 */
package com.soldelix.tonot.common.events.progress;

public class ProgressState {

    public int current;
    public int total;
    public boolean isCompleted;

    public ProgressState(int current, int total, boolean isCompleted){
        this.current = current;
        this.total = total;
        this.isCompleted = isCompleted;
    }
}
