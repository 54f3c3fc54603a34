/*
 * Callback for LocalServiceManager; returning true stops delivery to later listeners.
 */
package com.soldelix.tonot.sdk.event;

public interface RequestListener {
    boolean onReceiveRequest(Request request);
}
