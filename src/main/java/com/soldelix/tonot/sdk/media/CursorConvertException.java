/*
 * Checked exception that keeps its cause and prefixes its message with the class name.
 */
package com.soldelix.tonot.sdk.media;

public class CursorConvertException extends Exception {

    public CursorConvertException(String message, Throwable cause) {
        super("CursorConvertException: " + message, cause);
    }

}
