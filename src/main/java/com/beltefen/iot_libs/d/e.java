package com.beltefen.iot_libs.d;

import com.beltefen.iot_libs.h.a_2;

/**
 * The device's id and secret at the update server, as stored in the client's preferences.
 */
public class e {
    private static final e INSTANCE = new e();

    /** Device id. */
    public String eC;
    /** Device secret. */
    public String eB;

    public static e be() {
        return INSTANCE;
    }

    /**
     * Loads the stored id and secret.
     */
    public void init() {
        eC = a_2.getString(a_2.fS);
        eB = a_2.getString("deviceSecret");
    }
}
