package com.beltefen.iot_libs.e;

import com.beltefen.iot_libs.d.h;

/**
 * Result of a version check.
 */
public interface a_2 {
    /**
     * A new version was found.
     */
    void a(h info);

    /**
     * The check failed: 2101 no update, 2001 device not registered, -1 no readable reply.
     */
    void r(int code);
}
