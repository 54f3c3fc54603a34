/*
 * Lists optional device features, each tied to a fixed numeric code that getType returns.
 */
package com.soldelix.tonot.sdk.sync.status;

public enum SupportedFeature {
    SUPPORT_LIVE_PREVIEW(1),
    SUPPORT_DISABLE_FRONT_LIGHT(2),
    SUPPORT_BOA_RANGE(3),
    SUPPORT_VIDEO_SEGMENT(4),
    SUPPORT_AUTO_UPLOADING(5),
    ;

    private int type;
    SupportedFeature(int type) {
        this.type = type;
    }

    public int getType() {
        return this.type;
    }
}
