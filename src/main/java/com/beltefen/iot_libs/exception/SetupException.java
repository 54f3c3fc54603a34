/*
 * Checked exception that init throws when setup cannot finish.
 */
package com.beltefen.iot_libs.exception;

/**
 * The update client could not be set up.
 */
public class SetupException extends Exception {
    public SetupException(String message) {
        super(message);
    }
}
