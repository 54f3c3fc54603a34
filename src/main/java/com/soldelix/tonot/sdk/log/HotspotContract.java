package com.soldelix.tonot.sdk.log;

public interface HotspotContract {
    /**
     * Two hotspot modes, named by the side that hosts the hotspot.
     */
    enum HotspotMode {
        MODE_GLASS_HOTSPOT,
        MODE_MOBILE_HOTSPOT
    }
}
