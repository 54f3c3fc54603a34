/*
 * Checked exception that wraps another exception as its cause.
 */
package com.soldelix.tonot.sdk.framework;

public class FrameworkException extends Exception{

    public FrameworkException(Exception e) {
        super(e);
    }
}
