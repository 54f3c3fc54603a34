package com.tencent.wxop.stat.event;

/**
 * Stand-in for the MTA analytics SDK's EventType (not served; the analytics service is not
 * rebuilt). The code fixes no values; these are the stand-in's own.
 */
public enum EventType {
    PAGE_VIEW(1),
    SESSION_ENV(2),
    ERROR(3),
    CUSTOM(1000),
    NETWORK_MONITOR(1001),
    NETWORK_DETECTOR(1002);

    private final int value;

    EventType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
