/*
 * Sync module for the "update" channel that links the glass, the FOTA agent library and the
 * version check. VersionChecker sends its check requests through this module and registers itself
 * under a checkId. Replies of type 11 go to every registered checker, while types 12 and 13 report
 * state and download progress for an upgrade started by requestDeviceUpgrade. Each reconnect
 * copies the stored device credentials into the FOTA agent again.
 */
package com.soldelix.tonot.sdk.sync.update;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.beltefen.iot_libs.bean.DeviceCredentials;
import com.beltefen.iot_libs.bean.NewVersionInfo;
import com.soldelix.tonot.ble.exception.BleException;
import com.soldelix.tonot.sdk.core.GlassCore;
import com.soldelix.tonot.sdk.framework.FrameworkException;
import com.soldelix.tonot.sdk.framework.SyncData;
import com.soldelix.tonot.sdk.log.Logger;
import com.soldelix.tonot.sdk.sync.SequenceSyncModule;

import java.util.HashMap;
import java.util.Map;

public class UpdateModule extends SequenceSyncModule {
    @SuppressLint("StaticFieldLeak")
    private static UpdateModule instance = null;
    private final String TAG = "UpdateModule";
    private boolean fotaInitialized =  false;
    /**
     * Pending version checks keyed by checkId; every access synchronizes on the map itself.
     */
    private final Map<String, VersionChecker> deviceTasks = new HashMap<>();
    /**
     * Receiver for upgrade state and progress; null until the first requestDeviceUpgrade, then
     * replaced by each later call.
     */
    private UpdateCallback upgradeCallback;

    public static void init(Context context) {
        // Keeps the application context rather than the context passed in.
        instance = new UpdateModule(context.getApplicationContext());
    }

    public static UpdateModule getInstance() {
        return instance;
    }

    private UpdateModule(Context context) {
        super("update", context);
        // Ties the checker to this module; attachUpdateModule throws a RuntimeException if a
        // module is already attached, so a second init fails here.
        VersionChecker.getInstance().attachUpdateModule(this);
    }

    public void registerVersionCallback(VersionChecker.VersionCheckCallback callback) {
        // The FOTA agent is initialised first because the check ends in an agent version query.
        initFota();
        VersionChecker.getInstance().checkVersion(callback);
    }

    public void unregisterVersionCallback(VersionChecker.VersionCheckCallback callback) {
        VersionChecker.getInstance().removeCallback(callback);
    }

    public void sendRegisterInfo() {
        String deviceId = DeviceCredentials.getInstance().deviceId;
        String deviceSecret = DeviceCredentials.getInstance().deviceSecret;
        // Nothing is sent unless both credentials are present. A send failure is logged and
        // swallowed, so callers are not told whether the device received them.
        if (!TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(deviceSecret)) {
            SyncData data = new SyncData();
            data.putInt("type", 3);
            data.putString("deviceId", deviceId);
            data.putString("deviceSecret", deviceSecret);
            try {
                sendData(data);
            } catch (FrameworkException e1) {
                Logger.error("UpdateModule", "send register info to device failed", e1);
            }
        }
    }

    /**
     * 请求固件在线升级
     */
    public void requestDeviceUpgrade(NewVersionInfo fotaInfo, UpdateCallback callback) {
        // Set before sending so that state and progress messages for this upgrade reach the new
        // callback. A failed send is only logged and leaves the callback in place.
        upgradeCallback = callback;
        SyncData data = new SyncData();
        data.putInt("type", 2);
        data.putString("url", fotaInfo.deltaUrl);
        data.putString("deltaid", fotaInfo.deltaId);
        data.putString("md5", fotaInfo.md5sum);
        data.putLong("size", fotaInfo.fileSize);
        data.putString("vname", fotaInfo.versionName);
        data.putBoolean("use_package_from_boa", true);
        try {
            sendAndWait(data);
        } catch (BleException e) {
            Logger.error("UpdateModule", "request device upgrade failed", e);
        }
    }

    public void putDeviceTask(String checkId, VersionChecker task) {
        synchronized (deviceTasks) {
            deviceTasks.put(checkId, task);
        }
    }

    public void removeDeviceTask(String checkId) {
        synchronized (deviceTasks) {
            deviceTasks.remove(checkId);
        }
    }

    /**
     * 使用保存的设备ID信息在Fota后台注册
     */
    public void registerDeviceToFota() {
        Logger.info("UpdateModule", "register device to fota");

        initFota();

        // Copies the stored FOTA credentials into the agent preferences, and only after both are
        // written reinitialises DeviceCredentials. After a 2001 status, VersionChecker clears the
        // stored pair before calling this.
        String deviceId = GlassCore.getDataStore().get("fota_device_id");
        String deviceSecret = GlassCore.getDataStore().get("fota_device_secret");

        com.beltefen.iot_libs.utils.FotaPreferences.putString(com.beltefen.iot_libs.utils.FotaPreferences.KEY_DEVICE_ID, deviceId);
        com.beltefen.iot_libs.utils.FotaPreferences.putString("deviceSecret", deviceSecret);
        DeviceCredentials.getInstance().init();
    }

    @Override
    protected void onConnectStateChanged(boolean online) {
        super.onConnectStateChanged(online);
        // Only the change to online triggers registration; going offline just runs the base
        // handling.
        if (online) {
            registerDeviceToFota();
        }
    }

    @Override
    protected void onDataReceived(SyncData data) {
        super.onDataReceived(data);
        int type = data.getInt("type");
        Logger.infoFormatted("UpdateModule", "onRetrive request type: %d", type);
        // Other message types are logged and otherwise left to the base class.
        switch (type) {
            case 11:
                dispatchToTasks(data);
                break;
            case 12:
                onFotaState(data);
                break;
            case 13:
                onDownloadProgress(data);
                break;
        }
    }

    private synchronized void initFota() {
        if (fotaInitialized) {
            return;
        }

        // The flag is set before init is attempted, so a SetupException is logged once and
        // initialisation is not tried again.
        fotaInitialized = true;

        try {
            com.beltefen.iot_libs.OtaAgentPolicy.init(mContext);
            com.beltefen.iot_libs.OtaAgentPolicy.setShowTrace(true);
        } catch (com.beltefen.iot_libs.exception.SetupException e) {
            Logger.error(TAG, "init Fota failed", e);
        }
    }

    private void onFotaState(SyncData data) {
        int state = data.getInt("state");
        if (upgradeCallback != null) {
            upgradeCallback.onUpgradeState(state);
        }
        Logger.infoFormatted(TAG, "state: %d", state);
    }

    private void onDownloadProgress(SyncData data) {
        long downloadedSize = data.getLong("downloadedSize");
        long totalSize = data.getLong("totalSize");
        if (upgradeCallback != null) {
            upgradeCallback.onDownloadProgress(downloadedSize, totalSize);
        }
        Logger.debugFormatted(TAG, "DownloadedSize: %d, TotalSize: %d", downloadedSize, totalSize);
    }

    private void dispatchToTasks(SyncData data) {
        synchronized (deviceTasks) {
            // Iterates over a copy because a checker handling the message removes itself through
            // removeDeviceTask on the same thread. The lock is reentrant, so without the copy that
            // removal would throw a ConcurrentModificationException from the live map's iterator.
            Map<String, VersionChecker> tasks = new HashMap<>(deviceTasks);
            for (VersionChecker task : tasks.values()) {
                task.onFotaInfoReceived(data);
            }
        }
    }

    /**
     * Both methods run on whatever thread delivers onDataReceived, not on the main thread.
     */
    public interface UpdateCallback {
        void onUpgradeState(int state);
        void onDownloadProgress(long downloadedSize, long totalSize);
    }

}
