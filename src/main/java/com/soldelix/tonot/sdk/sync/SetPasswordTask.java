/*
 * Builds a type 4 request with the hashed password and, inside call, waits on
 * CoreSyncModule.sendAndWait for the glass's reply.
 */
package com.soldelix.tonot.sdk.sync;

import com.soldelix.tonot.sdk.core.GlassCore;
import com.soldelix.tonot.sdk.framework.SyncData;
import com.soldelix.tonot.sdk.log.HexUtils;

import java.util.concurrent.Callable;

/**
 * Sets the glass password. The password goes over the core module as MD5 hex, as the bind sends
 * it; the result is the errorCode of the reply, 0 on success.
 */
public class SetPasswordTask implements Callable<Integer> {

    private final String password;

    public SetPasswordTask(String password) {
        this.password = password;
    }

    @Override
    public Integer call() throws Exception {
        SyncData data = new SyncData();
        data.putInt("type", 4);
        data.putString("password", HexUtils.md5Hex(password));
        SyncData reply = CoreSyncModule.getInstance(GlassCore.getAppContext()).sendAndWait(data);
        // A reply without errorCode yields -1, which cannot be mistaken for the 0 of success.
        return reply.getInt("errorCode", -1);
    }
}
