package com.tencent.wxop.stat;

import java.util.Properties;

/**
 * Stand-in for the MTA analytics SDK's PropertiesLoader (not served; the analytics service is
 * not rebuilt): no event has configured properties.
 */
public class PropertiesLoader {
    public static Properties load(String eventId) {
        return null;
    }
}
