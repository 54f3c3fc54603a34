/*
 * Keeps one process-wide binding to the app's own sync service and forwards device, pairing,
 * module and data calls to it. bind must be called first. Until onServiceConnected sets service,
 * connectDevice, registerModule and sendData queue Runnables that the connection callback replays
 * in order, while the other calls throw, log, return a default or do nothing. All public methods
 * except isReady are synchronized on the instance, so they are serialized with each other and with
 * the replay of queued work. Bond and update details are written to and read from GlassCore's data
 * store under fixed string keys.
 */
package com.soldelix.tonot.sdk.framework;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;
import android.text.TextUtils;

import com.soldelix.tonot.ble.model.BluetoothLeDevice;
import com.soldelix.tonot.sdk.core.GlassCore;
import com.soldelix.tonot.sdk.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class SyncManager {

    private static class SingletonHolder {

        /**
         * The holder class creates INSTANCE on the first getInstance call, and class
         * initialization guarantees that only one instance is made.
         */
        @SuppressLint("StaticFieldLeak")
        private static final SyncManager INSTANCE = new SyncManager();
    }

    public static SyncManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Set from the connection callbacks, this is null before the service connects and again after
     * it disconnects.
     */
    private ISyncService service;
    /**
     * Calls made before the service connects, drained in onServiceConnected. Added under its own
     * monitor by methods that hold the SyncManager lock, and drained under that lock.
     */
    private final List<Runnable> pendingTasks = new ArrayList<>();
    /**
     * This flag only causes a warning in sendData; the data is still sent.
     */
    private boolean transmitEnabled = true;

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Logger.verbose("DefaultSyncManager", "onServiceConnected for " + name);
            // asInterface returns null for a null binder, and the early return then leaves the
            // pending tasks queued.
            service = ISyncService.Stub.asInterface(binder);
            if (service == null) {
                return;
            }
            try {
                // GlassCore is registered as the death recipient so it is notified if the service
                // process dies; a failure is logged and draining continues.
                binder.linkToDeath(GlassCore.getInstance(), 0);
            } catch (Exception e) {
                Logger.error("DefaultSyncManager", "Exception:", e);
            }

            // process pending tasks
            synchronized (SyncManager.this) {
                // Copying and clearing before running means a task that queues itself again, for
                // example because service became null, adds to the fresh list instead of the one
                // being iterated.
                final List<Runnable> pending = new ArrayList<>(pendingTasks);
                pendingTasks.clear();

                for (final Runnable r : pending) {
                    // Runs on the thread that delivers the connection callback, with the
                    // SyncManager lock held, the lock each task then takes again.
                    r.run();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.verbose("DefaultSyncManager", "onServiceDisconnected for " + name);
            // After a disconnect, the queueing calls go back to queueing until the next
            // connection.
            service = null;
        }
    };


    public synchronized void bind(Context context) {
        final Intent intent = new Intent();
        // The action is the package name plus ".SYNC_SERVICE", for example
        // "com.example.app.SYNC_SERVICE", and setPackage limits the match to this app's own
        // service.
        intent.setAction(context.getPackageName() + ".SYNC_SERVICE");
        intent.setPackage(context.getPackageName());
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }


    public synchronized void setTransmitEnabled(boolean enable) {
        transmitEnabled = enable;
    }

    public synchronized void sendDevice(BluetoothLeDevice device) throws RemoteException {
        sendAddress(device.getAddress());
    }

    public synchronized void sendAddress(String address) throws RemoteException {
        // Unlike connectDevice, this throws instead of queueing when the service is not bound.
        if (service == null) {
            throw new RemoteException("service is not exist!");
        }
        service.sendAddress(address);
    }

    public synchronized void sendPairInfo(String address, String password) throws RemoteException {
        if (service == null) {
            throw new RemoteException("service is not exist!");
        }
        service.sendPairInfo(address, password);
    }

    public synchronized void connect() {
        // getBondAddress returns an empty string when nothing was saved, and that value is passed
        // on unchanged.
        connectDevice(getBondAddress());
    }

    /**
     * When not bound, the request is dropped with a warning, not queued.
     */
    public synchronized void connectSocket(String host, int port) throws RemoteException {
        if (service == null) {
            Logger.warn("DefaultSyncManager", "SyncService doesn't create yet");
            return;
        }
        service.connectSocket(host, port);
    }

    /**
     * This is not synchronized, so it does not wait on the lock; a RemoteException is reported as
     * not ready.
     */
    public boolean isReady() {
        try {
            return service != null && service.isReady();
        } catch (RemoteException e) {
            return false;
        }
    }

    public synchronized void reset() {
        // disconnect does nothing when unbound, but the stored current device is cleared either
        // way.
        disconnect();
        GlassCore.getDataStore().clearCurrentDevice();
    }

    public synchronized void connectDevice(final String address) {
        if (service == null) {
            // On replay, the Runnable calls connectDevice again, which checks service again.
            enqueue(new Runnable() {
                @Override
                public void run() {
                    SyncManager.this.connectDevice(address);
                }
            });
            return;
        }
        try {
            service.connectDevice(address);
        } catch (RemoteException e) {
            // The failure is only logged; the caller is not told.
            Logger.error("DefaultSyncManager", "connect to device failed.");
        }
    }

    public synchronized void disconnect() {
        if (service == null) {
            return;
        }
        try {
            service.disconnect();
        } catch (RemoteException e) {
            Logger.error("DefaultSyncManager", "disconnect failed");
        }
    }

    @SuppressLint("ApplySharedPref")
    public synchronized void saveBondInfo(String name, String serialNo, String address, String token, String certificate) {
        Logger.debugFormatted("DefaultSyncManager", "setBondAddress: %s, name: %s", address, name);
        final SharedPreferences.Editor editor = GlassCore.getDataStore().getDeviceEditor();
        // Without an editor, nothing is saved and the method returns silently.
        if (editor == null) {
            return;
        }
        editor.putString("bond_device_address", address);
        editor.putString("bond_serial_no", serialNo);
        editor.putString("bond_device_token", token);
        editor.putString("bond_device_name", name);
        editor.putString("bond_ssl_certificate", certificate);

        // Saving a new bond resets the update state, with an empty last-check timestamp and a
        // has-new flag of "false", while update_rom_version keeps its old value.
        editor.putString("update_last_check_timestamp", "");
        editor.putString("update_has_new_rom", Boolean.toString(false));
        // commit writes synchronously, so the values are stored before the method returns.
        editor.commit();
    }

    @SuppressLint("ApplySharedPref")
    public synchronized void saveUpdateInfo(String checkTimestamp, String updateRomVersion, String hasNew) {
        Logger.debugFormatted("DefaultSyncManager", "setUpdateInfo: checkTimestamp: %s, updateRomVersion: %s, hasNew: %s", checkTimestamp, updateRomVersion, hasNew);
        final SharedPreferences.Editor editor = GlassCore.getDataStore().getDeviceEditor();
        if (editor == null) {
            return;
        }
        // A null or empty argument leaves the stored value unchanged, so this method cannot clear
        // a value.
        if (!TextUtils.isEmpty(checkTimestamp)) {
            editor.putString("update_last_check_timestamp", checkTimestamp);
        }
        if (!TextUtils.isEmpty(updateRomVersion)) {
            editor.putString("update_rom_version", updateRomVersion);
        }
        if (!TextUtils.isEmpty(hasNew)) {
            editor.putString("update_has_new_rom", hasNew);
        }
        editor.commit();
    }

    public synchronized String getBondAddress() {
        // These getters default to an empty string when the key is absent; getUpdateHasNewRom
        // defaults to "false".
        return GlassCore.getDataStore().get("bond_device_address", "");
    }

    public synchronized String getBondName() {
        return GlassCore.getDataStore().get("bond_device_name", "");
    }

    public synchronized String getBondToken() {
        return GlassCore.getDataStore().get("bond_device_token", "");
    }

    public synchronized String getUpdateRomVersion() {
        return GlassCore.getDataStore().get("update_rom_version", "");
    }

    public synchronized String getUpdateLastCheckTimestamp() {
        return GlassCore.getDataStore().get("update_last_check_timestamp", "");
    }

    public synchronized String getUpdateHasNewRom() {
        return GlassCore.getDataStore().get("update_has_new_rom", Boolean.toString(false));
    }

    public synchronized boolean isDeviceConnected() {
        if (service == null) {
            return false;
        }
        try {
            // Any exception, including RemoteException, is reported as not connected.
            return service.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    synchronized void registerModule(final String name, final ModuleCallback callback) {
        // Registration is queued while unbound and retried when the service connects.
        if (service == null) {
            enqueue(new Runnable() {
                @Override
                public void run() {
                    SyncManager.this.registerModule(name, callback);
                }
            });
            return;
        }
        try {
            service.registerModule(name, callback);
        } catch (Exception e) {
            Logger.error("DefaultSyncManager", "register module " + name + " failed. " + e.getMessage());
        }
    }

    @Deprecated
    public synchronized boolean sendData(SyncData data) throws FrameworkException {
        if (!transmitEnabled) {
            Logger.warnFormatted("DefaultSyncManager",
                    "try to send data from %s when transmit is disabled", data.getModule());
        }

        if (service == null) {
            // The data is queued for replay, and false is returned right away even though it may
            // be sent later.
            queueData(data);
            return false;
        }
        try {
            // Each chunk of a split payload also passes through here by recursion.
            data.putString("token", GlassCore.getDataStore().get("bond_device_token", ""));
            return service.sendData(data);
        } catch (RemoteException e) {
            // Only TransactionTooLargeException leads to chunking; other RemoteExceptions are
            // wrapped and thrown.
            if (e instanceof TransactionTooLargeException) {
                // Try to split the bundle data to send if the size of data is too large.
                Logger.warn("DefaultSyncManager", "TransactionTooLargeException occurs in send().");

                final byte[] payload = data.getPayload();
                // Without a payload there is nothing to split, so the original exception is
                // wrapped and thrown.
                if (payload == null) {
                    throw new FrameworkException(e);
                }

                boolean ret = false;
                int offset = 0;
                // One SyncData is reused for every chunk, carrying the original extras plus
                // key_total_len so the receiver knows the full length.
                final SyncData temp = new SyncData();
                temp.setExtras(data.getExtras());
                temp.putInt("key_total_len", payload.length);

                do {
                    // Chunks hold at most 996 bytes. For a payload of 2500 bytes, offsets 0, 996
                    // and 1992 give chunks of 996, 996 and 508 bytes. An empty payload still sends
                    // one zero-length chunk, because the loop runs at least once.
                    final int len = (payload.length - offset >= 996) ? 996 : payload.length - offset;
                    final byte[] raw = new byte[len];
                    System.arraycopy(payload, offset, raw, 0, len);
                    temp.setPayload(raw);
                    // Each chunk can split again if it is still too large, and ret ends up holding
                    // only the result of the last chunk.
                    ret = sendData(temp);

                    offset += len;
                } while (offset < payload.length);

                return ret;
            } else {
                Logger.error("DefaultSyncManager", "SyncException:", e);
                throw new FrameworkException(e);
            }
        }
    }

    private void enqueue(final Runnable runnable) {
        // Tasks are added under the list's own monitor, separate from the instance lock.
        synchronized (pendingTasks) {
            pendingTasks.add(runnable);
        }
    }

    private void queueData(final SyncData data) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                try {
                    // On replay this runs with the instance lock held, and it queues the data
                    // again if the service is unbound by then.
                    SyncManager.this.sendData(data);
                } catch (FrameworkException e) {
                    Logger.error("DefaultSyncManager", "send data failed. " + e.getMessage());
                }
            }
        });
    }
}
