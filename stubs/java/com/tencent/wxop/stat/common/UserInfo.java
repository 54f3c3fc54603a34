package com.tencent.wxop.stat.common;

/**
 * Stand-in for the MTA analytics SDK's UserInfo (not served; the analytics service is not
 * rebuilt): one local user of type 0, keyed by the machine id.
 */
public class UserInfo {
    private final String machineCode;

    public UserInfo(String machineCode) {
        this.machineCode = machineCode;
    }

    public String getUid() {
        return machineCode;
    }

    public String getMachineCode() {
        return machineCode;
    }

    public int getUserType() {
        return 0;
    }
}
