/*
 * Re-exports the share module's app ids and network tip strings as constants in StringResources,
 * so other code reads them from here.
 */
package com.soldelix.tonot.share;

import com.soldelix.tonot.R;

public final class ResourceIds {
    public static final class StringResources {
        public static final int qq_app_id = R.string.qq_app_id;
        public static final int wx_app_id = R.string.wx_app_id;
        public static final int str_share_no_network_tips = R.string.str_share_no_network_tips;
        public static final int str_share_network_anomaly_tips = R.string.str_share_network_anomaly_tips;
    }
}
