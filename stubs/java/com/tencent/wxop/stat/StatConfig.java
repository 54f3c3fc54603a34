package com.tencent.wxop.stat;

/**
 * Stand-in for the MTA analytics SDK's StatConfig (not served; the analytics service is not
 * rebuilt): the per-event settings that BaseEvent reads.
 */
public class StatConfig {
    private String appKey;
    private String installChannel;
    private String version;
    private boolean important;

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getInstallChannel() {
        return installChannel;
    }

    public String getVersion() {
        return version;
    }

    public boolean isImportant() {
        return important;
    }
}
