/*
 * Parses the glass's device description from an update-channel reply into six strings and checks
 * that none is missing. CurrentVersionScene and VersionChecker both build one from a reply and
 * stop when isValid fails. VersionChecker then passes the fields to the FOTA agent as device info
 * and machine id.
 */
package com.soldelix.tonot.sdk.sync.update;

import android.text.TextUtils;

import com.soldelix.tonot.sdk.framework.SyncData;

public class VersionInfo {
    public String machineId;
    public String version;
    public String oem;
    public String model;
    public String platform;
    public String deviceType;

    public VersionInfo(SyncData data) {
        machineId = data.getString("mid");
        version = data.getString("version");
        oem = data.getString("oem");
        model = data.getString("model");
        platform = data.getString("platform");
        deviceType = data.getString("deviceType");
    }

    /**
     * Valid only when all six fields are non-empty; a single null or empty value fails the whole
     * check.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(machineId) &&
                !TextUtils.isEmpty(version) &&
                !TextUtils.isEmpty(oem) &&
                !TextUtils.isEmpty(model) &&
                !TextUtils.isEmpty(platform) &&
                !TextUtils.isEmpty(deviceType);
    }

    @Override
    public String toString() {
        return "mid:" + machineId +
                ", version:" + version +
                ", oem:" + oem +
                ", model:" + model +
                ", platform:" + platform +
                ", deviceType:" + deviceType + ".";
    }
}
