// Stand-in for the update SDK's upgrade-state database. The phone never installs an update package
// itself (the glass does), so no upgrade state is ever pending: 0.
package com.beltefen.iot_libs.db;

import android.content.Context;

public class DbUtil {
    private static final DbUtil INSTANCE = new DbUtil();

    public static DbUtil getInstance(Context context) {
        return INSTANCE;
    }

    public int queryUpdateState() {
        return 0;
    }
}
