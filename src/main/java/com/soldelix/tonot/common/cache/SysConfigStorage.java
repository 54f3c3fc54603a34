/*
 * Binds the config storage to the sysconfig table that CommonDbHelper creates.
 */
package com.soldelix.tonot.common.cache;

import android.os.Looper;

public class SysConfigStorage extends ConfigStorageBase {
    public SysConfigStorage(CommonDbHelper helper, Looper looper) {
        super(helper, "sysconfig", looper);
    }
}
