/*
 * Base for modules that exchange SyncData through SyncManager. The constructor registers a binder
 * callback under the module name. That callback rebuilds chunked transfers and hands only whole
 * messages to the subclass hook. Subclasses override onDataReceived and onConnectStateChanged, and
 * sendData stamps the module name onto outgoing data.
 */
package com.soldelix.tonot.sdk.framework;

import android.content.Context;

/**
 * A module registered with SyncManager under its name. Data for the module arrives in
 * onDataReceived and link changes in onConnectStateChanged; sendData sends under the module name.
 */
public class BaseSyncModule {

    protected final Context mContext;
    private final String mModule;
    /**
     * Non-null only while a chunked transfer is in progress; it goes back to null once the
     * transfer completes or a chunk is rejected.
     */
    private ChunkAssembler mAssembler;

    private final ModuleCallback.Stub mCallback = new ModuleCallback.Stub() {
        @Override
        public void onEnabledChanged(boolean enabled) {
            onConnectStateChanged(enabled);
        }

        @Override
        public void onDataReceived(SyncData data) {
            // Data too large for one binder call comes as chunks carrying key_total_len.
            int totalLen = data.getInt("key_total_len", 0);
            // With no assembler and a total length of 0 or no key at all, the message is not
            // chunked and falls through to be delivered as it is.
            if (mAssembler == null && totalLen > 0) {
                mAssembler = new ChunkAssembler(totalLen, data);
            } else if (mAssembler != null && !mAssembler.appendData(data)) {
                mAssembler = null;
                return;
            }
            if (mAssembler != null) {
                if (!mAssembler.isFull()) {
                    return;
                }
                // The assembled result from finish is delivered, not the last chunk that arrived.
                data = mAssembler.finish();
                mAssembler = null;
            }
            BaseSyncModule.this.onDataReceived(data);
        }

        @Override
        public void onProgress(long progress, int max) {
        }
    };

    public BaseSyncModule(String module, Context context) {
        mModule = module;
        mContext = context;
        SyncManager.getInstance().registerModule(module, mCallback);
    }

    public boolean sendData(SyncData data) throws FrameworkException {
        // This overwrites any module already set on the data, so everything sent through this
        // object goes out under this module's name.
        data.setModule(mModule);
        return SyncManager.getInstance().sendData(data);
    }

    protected void onDataReceived(SyncData data) {
    }

    protected void onConnectStateChanged(boolean connected) {
    }
}
