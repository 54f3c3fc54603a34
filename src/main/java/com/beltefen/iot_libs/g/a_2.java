package com.beltefen.iot_libs.g;

/**
 * The update client could not be set up.
 */
public class a_2 extends Exception {
    public a_2(String message) {
        super(message);
    }
}
