/*
 * Re-exports selected string resource IDs from the generated R class as constants under StringIds,
 * so callers reach them through this class instead of R.
 */
package com.soldelix.tonot.sdk;

public final class ResourceIds {
    public static final class StringIds {
        public static final int app_name = R.string.app_name;
        public static final int status_bar_notification_info_overflow = R.string.status_bar_notification_info_overflow;
        public static final int str_bluetooth_disconnected_tips = R.string.str_bluetooth_disconnected_tips;
        public static final int str_bluetooth_sync_failed_tips = R.string.str_bluetooth_sync_failed_tips;
        public static final int str_ingenic_fake_ssl_cert = R.string.str_ingenic_fake_ssl_cert;
    }
}
