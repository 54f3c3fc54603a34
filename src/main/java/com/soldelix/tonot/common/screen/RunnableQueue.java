/*
 * Collects Runnables and later runs them all in enqueue order, then empties the list. Both methods
 * lock on the list, so an enqueue from another thread waits while runAll is running.
 */
package com.soldelix.tonot.common.screen;

import java.util.ArrayList;
import java.util.List;

public class RunnableQueue {
    final List<Runnable> runnables = new ArrayList<>();

    public void enqueue(Runnable r) {
        synchronized (runnables) {
            runnables.add(r);
        }
    }

    public void runAll() {
        synchronized (runnables) {
            if (runnables.size() == 0)
                return;

            int size = runnables.size();
            // The loop rereads the size each pass, so a runnable enqueued from this same thread
            // during the run is executed too and then triggers the exception below.
            for (int i = 0; i < runnables.size(); ++i) {
                runnables.get(i).run();
            }

            // Throwing here skips the clear, so every runnable stays queued; a runnable that
            // throws likewise leaves the list uncleared.
            if(size != runnables.size())
                throw new RuntimeException("can't add runnable to list when it call all runnable!");

            runnables.clear();
        }
    }
}
