package com.soldelix.tonot.sdk;

public final class ResourceIds {
    public static final class StringIds {
        public static final int app_name = R.string.app_name;
        public static final int status_bar_notification_info_overflow = R.string.status_bar_notification_info_overflow;
        public static final int str_bluetooth_disconnected_tips;
        public static final int str_bluetooth_sync_failed_tips;
        public static final int str_ingenic_fake_ssl_cert;

        static {
            str_bluetooth_disconnected_tips = 2131558564;
            str_bluetooth_sync_failed_tips = 2131558565;
            str_ingenic_fake_ssl_cert = 2131558645;
        }
    }
}
