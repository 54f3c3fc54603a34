/*
 * Progress event with an index, a total and a completion flag, all set by the constructor and
 * publicly mutable.
 */
package com.soldelix.tonot.common.events.progress;

public class ProgressEvent {

    public int index ;
    public int total ;
    public boolean isCompleted;

    public ProgressEvent(int index, int total, boolean isCompleted){
        this.index = index;
        this.total = total;
        this.isCompleted = isCompleted;
    }
}
