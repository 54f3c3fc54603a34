/*
 * Process-wide singleton holding the app context, settings store, media and network storage, sync
 * task, feature flags and a lazily built HTTP scene queue. init wires up the sync manager, BLE
 * layer, scanner and sync modules; setMediaSavePath must follow before the media, network or
 * sync-task getters are used, since they throw until then. Static getters read the single
 * instance's fields. When the bound binder dies, the sync manager is bound again.
 */
package com.soldelix.tonot.sdk.core;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.SparseBooleanArray;

import com.soldelix.tonot.ble.callback.scan.BleScanner;
import com.soldelix.tonot.ble.BleLayer;
import com.soldelix.tonot.sdk.media.GlassDbHelper;
import com.soldelix.tonot.sdk.media.MediaStorage;
import com.soldelix.tonot.sdk.media.NetworkInfoStorage;
import com.soldelix.tonot.sdk.log.Logger;
import com.soldelix.tonot.sdk.log.GlassUtils;
import com.soldelix.tonot.sdk.log.SettingsStore;
import com.soldelix.tonot.sdk.framework.SyncData;
import com.soldelix.tonot.sdk.framework.SyncManager;
import com.soldelix.tonot.sdk.sync.GlassEventReceiver;
import com.soldelix.tonot.sdk.sync.http.SyncTask;
import com.soldelix.tonot.sdk.sync.command.PhotoSyncModule;
import com.soldelix.tonot.sdk.sync.status.SupportedFeature;
import com.soldelix.tonot.sdk.sync.status.SystemStatusModule;
import com.soldelix.tonot.sdk.sync.update.UpdateModule;
import com.soldelix.tonot.sdk.sync.wifi.WifiModule;
import com.soldelix.tonot.sdk.scene.SceneQueue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * GlassCore 用于保存全局数据
 * <p>
 * 必须调用: init()
 * 必须调用: setMediaSavePath()
 * <p>
 * 此类持有长生命周期对象, 注意内存泄漏
 */

public class GlassCore implements IBinder.DeathRecipient {
    private static final String TAG = "GlassCore";

    /**
     * Holder idiom: the instance is built on first getInstance call, guarded by class
     * initialization.
     */
    private static class InstanceHolder {
        @SuppressLint("StaticFieldLeak")
        private static final GlassCore instance = new GlassCore();
    }

    /**
     * getAppContext and getDataStore return null until this has run.
     */
    public void init(Context appContext, String token, GlassEventReceiver eventReceiver) {
        //应用上下文
        mAppContext = appContext;
        this.eventReceiver = eventReceiver;
        this.eventReceiver.init(appContext);

        SyncManager.getInstance().bind(appContext);

        com.beltefen.iot_libs.utils.FotaPreferences.init(appContext);

        // BLE settings are applied before the BLE layer and scanner are initialized.
        BleLayer.getConfig()
            .setConnectTimeout(20000)
            .setScanTimeout(10000)
            .setOperationTimeout(5000)
            .setMaxRetry(0)
            .setConnectInterval(1000)
            .setRetryCount(3)
            .setRetryInterval(1000)
            .setMaxConnectCount(3);
        BleLayer.getInstance().init(appContext);
        BleScanner.getInstance().init(appContext, token);

        PhotoSyncModule.init(appContext);
        UpdateModule.init(appContext);
        WifiModule.init(appContext);
        SystemStatusModule.init(appContext);

        dataStore = new SettingsStore(appContext);
        // A new array per init, so earlier flags are lost.
        syncFlags = new SparseBooleanArray();

        // 蓝牙打开计数不为 0 时, 直接close所有的clientIf
        if (dataStore.getBleOpenCount() != 0) {
            try {
                closeAllClientIf();
            } catch (Throwable e) {
                Logger.error("GlassCore", "can't close all clientIf");
            }
            GlassCore.getDataStore().resetBleOpenCount();
        }
    }

    @SuppressLint("PrivateApi")
    private static void closeAllClientIf() throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Logger.info(TAG, "close all clientIf");
        BluetoothAdapter bleAdapter = BluetoothAdapter.getDefaultAdapter();
        Method getBluetoothManagerMethod = bleAdapter.getClass().getDeclaredMethod("getBluetoothManager");
        getBluetoothManagerMethod.setAccessible(true);
        Object instance = getBluetoothManagerMethod.invoke(bleAdapter);
        Method getBluetoothGattMethod = instance.getClass().getDeclaredMethod("getBluetoothGatt");
        Object iBluetoothGattObject = getBluetoothGattMethod.invoke(instance);
        Method unregisterClientMethod = iBluetoothGattObject.getClass().getDeclaredMethod("unregisterClient", int.class);
        for (int i = 1; i <= 32; i++) {
            unregisterClientMethod.invoke(iBluetoothGattObject, i);
        }
    }

    public static GlassCore getInstance() {
        return GlassCore.InstanceHolder.instance;
    }

    public static Context getAppContext() {
        return GlassCore.getInstance().mAppContext;
    }

    public static SettingsStore getDataStore() {
        return GlassCore.getInstance().dataStore;
    }

    /**
     * These three getters throw RuntimeException until setMediaSavePath has run.
     */
    public static MediaStorage getMediaManager() {
        GlassCore.getInstance().checkMediaPath();
        return GlassCore.getInstance().mediaManager;
    }

    public static NetworkInfoStorage getNetworkInfoStorage() {
        GlassCore.getInstance().checkMediaPath();
        return GlassCore.getInstance().networkInfoStorage;
    }

    public static SyncTask getSyncTask() {
        GlassCore.getInstance().checkMediaPath();
        return GlassCore.getInstance().syncTask;
    }

    public static SparseBooleanArray getSyncFlags() {
        return GlassCore.getInstance().syncFlags;
    }

    /**
     * 设置媒体文件保存的路径
     * 若重新设置, 将会导致数据库重新打开
     */
    public void setMediaSavePath(String mediaPath, String cachePath) {
        Logger.infoFormatted(TAG, "save media save path to %s", mediaPath);
        GlassUtils.createDirectory(mediaPath);
        GlassUtils.createDirectory(cachePath);
        // All three stores are built on one helper; a repeated call replaces them, while
        // references obtained earlier keep the old objects.
        dbHelper = new GlassDbHelper(mAppContext, mediaPath);
        mediaManager = new MediaStorage(dbHelper);
        networkInfoStorage = new NetworkInfoStorage(dbHelper);
        syncTask = new SyncTask(mediaPath);
    }

    public boolean isSyncRunning() {
        // False before setMediaSavePath, since syncTask is null then.
        return syncTask != null && syncTask.isSyncing();
    }

    // the HTTP queue that trusts the stored ssl certificate
    public SceneQueue getSceneQueue() {
        // Double-checked creation on a volatile field; with no stored certificate it stays null
        // and later calls try again.
        if (sceneQueue == null) {
            String base64Str = GlassCore.getDataStore().get("bond_ssl_certificate");
            synchronized (GlassCore.class) {
                if (sceneQueue == null && !TextUtils.isEmpty(base64Str)) {
                    sceneQueue = new SceneQueue(base64Str);
                }
            }
        }
        return sceneQueue;
    }

    public boolean isMediaPathSet() {
        return dbHelper != null;
    }

    @Override
    public void binderDied() {
        SyncManager.getInstance().bind(mAppContext);
    }

    public boolean isSyncFlagEnabled(SupportedFeature type) {
        // Features missing from the last reply read as disabled.
        return syncFlags.get(type.getType(), false);
    }

    public void loadSyncFlags(SyncData reply) {
        // Cleared first, so features absent from the reply become disabled.
        syncFlags.clear();

        for (final SupportedFeature item : SupportedFeature.values()) {
            // Only keys present in the reply are stored, each read with default false.
            if (reply.keySet().contains(String.valueOf(item.getType()))) {
                boolean enabled = reply.getBoolean(String.valueOf(item.getType()), false);
                syncFlags.put(item.getType(), enabled);
            }
        }
    }

    private void checkMediaPath() {
        // dbHelper being non-null is the only sign that setMediaSavePath() ran.
        if (dbHelper == null) {
            throw new RuntimeException("Please set media save path first!");
        }
    }

    @SuppressLint("StaticFieldLeak")
    private SettingsStore dataStore;

    private GlassDbHelper dbHelper;
    private MediaStorage mediaManager;
    private NetworkInfoStorage networkInfoStorage;
    private SyncTask syncTask;
    @SuppressLint("StaticFieldLeak")
    private GlassEventReceiver eventReceiver;

    private volatile SceneQueue sceneQueue;

    private SparseBooleanArray syncFlags;

    private Context mAppContext;
}
