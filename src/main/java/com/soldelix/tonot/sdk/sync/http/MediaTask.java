/*
 * Contract for a job tied to one media item id that can be started and cancelled.
 */
package com.soldelix.tonot.sdk.sync.http;

public interface MediaTask {

    long getItemId();

    void cancel();

    void start();
}
