/*
 * Keeps the device's id and secret in one shared instance that init fills from the preferences and
 * that each version check reads when building its request body.
 */
package com.beltefen.iot_libs.bean;

import com.beltefen.iot_libs.utils.FotaPreferences;

/**
 * The device's id and secret at the update server, as stored in the client's preferences.
 */
public class DeviceCredentials {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final DeviceCredentials INSTANCE = new DeviceCredentials();

    /** Device id. */
    public String deviceId;
    /** Device secret. */
    public String deviceSecret;

    public static DeviceCredentials getInstance() {
        return INSTANCE;
    }

    /**
     * Loads the stored id and secret.
     */
    public void init() {
        // getString returns "" for a missing key, so after init both fields are non-null;
        // FotaPreferences.init must already have run.
        deviceId = FotaPreferences.getString(FotaPreferences.KEY_DEVICE_ID);
        deviceSecret = FotaPreferences.getString("deviceSecret");
    }
}
