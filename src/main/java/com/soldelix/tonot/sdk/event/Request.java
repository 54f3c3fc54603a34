/*
 * Base for dispatched requests; a subclass sets id, and LocalServiceManager uses it as the service
 * key.
 */
package com.soldelix.tonot.sdk.event;

public abstract class Request {
    protected String id;

    public Request() {
    }

    public String getId() {
        return this.id;
    }
}
