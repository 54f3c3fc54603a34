/*
 * Turns one-way data sending into request–reply calls. Each outgoing SyncData is stamped with a
 * sequence number, and the caller blocks on its own lock object. onDataReceived matches a reply
 * that carries the same number, stores it and wakes that caller, while a disconnect wakes every
 * waiter at once. Two maps are shared between threads: the lock map, filled before sending and
 * emptied after waking, and the response map, which carries the reply from the receiving thread to
 * the waiting one.
 */
package com.soldelix.tonot.sdk.sync;

import android.content.Context;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;

import com.soldelix.tonot.ble.common.BleError;
import com.soldelix.tonot.ble.exception.BleException;
import com.soldelix.tonot.sdk.ResourceIds;
import com.soldelix.tonot.sdk.framework.BaseSyncModule;
import com.soldelix.tonot.sdk.framework.FrameworkException;
import com.soldelix.tonot.sdk.framework.SyncData;
import com.soldelix.tonot.sdk.framework.SyncManager;
import com.soldelix.tonot.sdk.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class SequenceSyncModule extends BaseSyncModule {

    /**
     * Shared by every module instance and changed only under the class lock, so two modules never
     * hand out the same number at once.
     */
    private static int sequenceCounter = 0;

    private static int nextSequence() {
        synchronized (SequenceSyncModule.class) {
            sequenceCounter++;
            // Wraps to 1 after 100000000, so numbers stay positive; onDataReceived ignores zero
            // and below, which is why 0 is never issued.
            if (sequenceCounter > 100000000) {
                sequenceCounter = 1;
            }

            return sequenceCounter;
        }
    }

    /**
     * Guarded by synchronizing on the map itself; it holds one entry per caller currently inside
     * sendAndWait.
     */
    private final Map<Integer, Object> pendingLocks = new HashMap<>();
    private final ConcurrentHashMap<Integer, SyncData> pendingResponses = new ConcurrentHashMap<>();

    public SequenceSyncModule(String module, Context context) {
        super(module, context);
    }

    /**
     * Blocks for up to 20 seconds for the reply. A failed send gives OTHER_ERR and a missing reply
     * gives TIMEOUT, and createException may replace either with CONNECT_ERR.
     */
    @NonNull
    public SyncData sendAndWait(SyncData syncData) throws BleException {
        int sequence = SequenceSyncModule.nextSequence();
        syncData.putInt("data_sequence_for_req", sequence);

        // Registered before sending, so a reply that comes back at once finds its waiter.
        Object lock = new Object();
        synchronized (pendingLocks) {
            pendingLocks.put(sequence, lock);
        }

        try {
            if (!sendData(syncData)) {
                throw createException(BleError.OTHER_ERR);
            }
        } catch (FrameworkException e) {
            throw createException(BleError.OTHER_ERR);
        }

        try {
            synchronized (lock) {
                // Wakes on a matching reply, on disconnect or on timeout; the response map, not
                // the wake-up, decides the outcome. A reply stored before this point needs no wait.
                if (!pendingResponses.containsKey(sequence)) {
                    lock.wait(20 * 1000); // 20秒
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that callers higher up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw createException(BleError.TIMEOUT);
        }

        // Once the lock is removed, a late reply finds no lock in onDataReceived and is dropped
        // instead of being left in pendingResponses.
        synchronized (pendingLocks) {
            pendingLocks.remove(sequence);
        }

        SyncData responseData = pendingResponses.get(sequence);
        pendingResponses.remove(sequence);
        if (responseData == null) {
            throw createException(BleError.TIMEOUT);
        }

        return responseData;
    }

    @Override
    @CallSuper
    protected void onDataReceived(SyncData syncData) {
        super.onDataReceived(syncData);
        // The default of -1 marks data that was not sent as a reply to sendAndWait.
        final int sequence = syncData.getInt("data_sequence_for_req", -1);
        if (sequence <= 0) {
            return;
        }

        final Object lock = pendingLocks.get(sequence);
        if (lock != null) {
            // The reply is stored before notifying, so the woken caller finds it.
            pendingResponses.put(sequence, syncData);
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    @Override
    protected void onConnectStateChanged(boolean connected) {
        super.onConnectStateChanged(connected);
        if (connected) {
            return;
        }

        // The locks are copied under the map lock and then notified outside it, so pendingLocks is
        // not held while each per-request monitor is taken. Woken callers find no response and
        // throw.
        List<Object> waitingLocks =  null;
        synchronized (pendingLocks) {
            waitingLocks = new ArrayList<>(pendingLocks.values());
        }

        for (Object lock : waitingLocks) {
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    /**
     * Example: a TIMEOUT that happens while the device is disconnected is reported as CONNECT_ERR,
     * with the disconnected message in place of the sync-failed one.
     */
    public BleException createException(BleError code) {
        String errMsg = mContext.getResources().getString(ResourceIds.StringIds.str_bluetooth_sync_failed_tips);
        if (!SyncManager.getInstance().isDeviceConnected()) {
            code = BleError.CONNECT_ERR;
            errMsg = mContext.getResources().getString(ResourceIds.StringIds.str_bluetooth_disconnected_tips);
        }
        Logger.errorFormatted("SequenceSyncModule", "throws bleException\uff0c code: %s ", code);
        return new BleException(code, errMsg);
    }
}
