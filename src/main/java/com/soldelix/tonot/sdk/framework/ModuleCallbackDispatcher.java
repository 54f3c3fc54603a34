/*
 * Forwards sync data and enabled-state changes to a ModuleCallback, catching and logging any
 * exception the callback throws. When data delivery fails with TransactionTooLargeException, the
 * payload is resent in smaller pieces through the same callback.
 */
package com.soldelix.tonot.sdk.framework;

import android.os.TransactionTooLargeException;

import com.soldelix.tonot.sdk.log.Logger;

public class ModuleCallbackDispatcher {

    private final ModuleCallback callback;

    public ModuleCallbackDispatcher(ModuleCallback callback) {
        if (callback == null) {
            throw new NullPointerException("IModuleCallback can not be null!");
        }

        this.callback = callback;
    }

    public void sendData(SyncData data) {
        try {
            callback.onDataReceived(data);
        } catch (Exception e) {
            // Only this exception triggers chunked resending; the error is logged afterwards in
            // either case.
            if (e instanceof TransactionTooLargeException) {
                sendInChunks(data);
            }
            Logger.error(	"ThirdPartyModule", "Exception occurs in ThirdPartyException onRetrive:", e);
        }
    }

    public void notifyConnectivityChanged(boolean enabled) {
        try {
            callback.onEnabledChanged(enabled);
        } catch (Exception e) {
            Logger.error("ThirdPartyModule", "exception occurs in onConnectivityStateChange\n", e);
        }
    }

    private void sendInChunks(SyncData syncData) {
        Logger.warn("ThirdPartyModule", "TransactionTooLargeException occurs.");

        byte[] serialDatas = syncData.getPayload();
        if (serialDatas == null) {
            Logger.error( "ThirdPartyModule", "Can not get serialDatas when parceling TooLargeSyncData.");
            return;
        }

        // One SyncData object is reused for every chunk, carrying the original extras plus
        // key_total_len so the receiver knows how many bytes to expect.
        SyncData dataTemp = new SyncData();
        dataTemp.setExtras(syncData.getExtras());
        dataTemp.putInt("key_total_len", serialDatas.length);

        int offset = 0;
        try {
            // send the serialized data in chunks of at most 996 bytes
            do {
                // Example: 2500 bytes gives chunks of 996, 996 and 508 as offset goes 0, 996,
                // 1992; offset 2988 ends the loop. An empty payload still sends one zero-length
                // chunk.
                int size = Math.min(	996, (serialDatas.length - offset));


                byte[] tempData = new byte[size];
                System.arraycopy(serialDatas, offset, tempData, 0, size);
                dataTemp.setPayload(tempData);

                callback.onDataReceived(dataTemp);

                offset += 996;
            } while (serialDatas.length > offset);
        } catch (Exception e) {
            // A failure partway through stops the remaining chunks.
            Logger.error("ThirdPartyModule", "",e);
        }
    }

}
