package com.beltefen.iot_libs.callback;

import com.beltefen.iot_libs.bean.NewVersionInfo;

/**
 * Result of a version check.
 */
public interface CheckVersionCallback {
    /**
     * A new version was found.
     */
    void onNewVersion(NewVersionInfo info);

    /**
     * The check failed: 2101 no update, 2001 device not registered, -1 no readable reply.
     */
    void onCheckFailed(int code);
}
