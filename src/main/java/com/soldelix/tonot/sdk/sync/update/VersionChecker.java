/*
 * Runs a firmware update check in two stages and reports the result to the registered callbacks on
 * the main thread. checkVersion asks the glass, through UpdateModule, for its device info. The
 * reply comes back through UpdateModule as onFotaInfoReceived, which gives the info to the FOTA
 * agent and starts its version check; the agent's listener then ends the run with
 * notifyCheckSuccess or notifyCheckFailed. While checkInProgress is set, callbacks added by
 * checkVersion only wait for the running check. attachUpdateModule must run before checkVersion,
 * since it supplies the module and the main-thread handler.
 */
package com.soldelix.tonot.sdk.sync.update;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.beltefen.iot_libs.OtaAgentPolicy;
import com.beltefen.iot_libs.bean.NewVersionInfo;
import com.beltefen.iot_libs.callback.CheckVersionCallback;
import com.soldelix.tonot.ble.common.BleError;
import com.soldelix.tonot.ble.exception.BleException;
import com.soldelix.tonot.sdk.core.GlassCore;
import com.soldelix.tonot.sdk.framework.SyncData;
import com.soldelix.tonot.sdk.framework.SyncManager;
import com.soldelix.tonot.sdk.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class VersionChecker {
    public interface VersionCheckCallback {
        void onVersionAvailable(String currentVersion);
        void onCheckSuccess(NewVersionInfo newVersion);
        void onCheckFailed(@Nullable BleException exception);
    }

    private static VersionChecker instance = new VersionChecker();
    public static VersionChecker getInstance() {
        return instance;
    }
    private UpdateModule updateModule;
    /**
     * Callbacks stay registered after a check finishes and are told again on later checks until
     * removeCallback drops them.
     */
    private List<VersionCheckCallback> callbacks = new ArrayList<>();
    /**
     * Uptime in milliseconds at the start of the current check; replies carrying any other checkId
     * are ignored.
     */
    private String checkId;
    /**
     * True when a check started before isCheckDue reported it due; such runs do not move the saved
     * check time.
     */
    private boolean forced;
    private Handler handler;
    private boolean checkInProgress;
    /**
     * Allows one extra agent query after a 2001 status; cleared when that retry starts.
     */
    private boolean retryAvailable = true;
    private VersionInfo versionInfo;
    /**
     * Fires 20 seconds after the request unless a matching reply or a send failure cancels it. It
     * reports a failure with a null exception, and because timeout is true the saved check time is
     * left alone.
     */
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            Logger.error("VersionCheckTask", "waitting for fota info timeout");
            notifyCheckFailed(0, true, null);
        }
    };


    public void attachUpdateModule(UpdateModule updateModule) {
        if (this.updateModule != null) {
            throw new RuntimeException("VersionCheckTask has been initialized!");
        }
        this.updateModule = updateModule;
        handler = new Handler(Looper.getMainLooper());
    }

    public void checkVersion(VersionCheckCallback callback) {
        synchronized (this) {
            Logger.infoFormatted("VersionCheckTask", "add version check callback: %s", callback);
            // The same callback object is registered only once, even if checkVersion is called
            // with it again.
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }

            if (checkInProgress) {
                return;
            }

            checkInProgress = true;
            forced = !isCheckDue();
            Logger.infoFormatted("VersionCheckTask", "start version check isForce(%b)", forced);

            // 让stem检测fota信息
            SyncData data = new SyncData();
            checkId = String.valueOf(SystemClock.uptimeMillis());
            data.putString("checkId", checkId);
            data.putInt("type", 1);
            // Registered before the send, so that a fast reply finds the task and its timeout.
            updateModule.putDeviceTask(checkId, this);
            handler.postDelayed(timeoutTask, 20000);
            try {
                updateModule.sendData(data);
            } catch (Exception e) {
                Logger.error("VersionCheckTask", "send sync failed.", e);
                handler.removeCallbacks(timeoutTask);
                notifyCheckFailed(0, false, updateModule.createException(BleError.CONNECT_ERR));
                return;
            }
            Logger.info("VersionCheckTask", "already send data to device, waiting for fota info");
        }
    }

    public void removeCallback(VersionCheckCallback callback) {
        synchronized (this) {
            callbacks.remove(callback);
        }
    }

    public void onFotaInfoReceived(SyncData response) {
        if (!checkId.equals(response.getString("checkId"))) {
            return;
        }

        Logger.info("VersionCheckTask", "onReceiveFotaDeviceInfo");
        // A matching reply cancels the timeout before any result is reported, so the timeout
        // cannot add a second failure.
        handler.removeCallbacks(timeoutTask);

        versionInfo = new VersionInfo(response);
        // Invalid info is logged and ends the check as failed.
        if (!versionInfo.isValid()) {
            Logger.errorFormatted("VersionCheckTask", "fota info is invalid, %s", versionInfo);
            notifyCheckFailed(0, false, null);
            return;
        }

        // Copied so that the main-thread loop is unaffected by callbacks added or removed
        // meanwhile; each notify method takes the same kind of snapshot.
        final List<VersionCheckCallback> callbackSnapshot = new ArrayList<>(callbacks);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (VersionCheckCallback callback : callbackSnapshot) {
                    callback.onVersionAvailable(versionInfo.version);
                }
            }
        });

        // The agent query starts only after onVersionAvailable is posted. Since all results go
        // through the same handler, callers hear the current version before the check result.
        startFotaRequest();
    }

    /**
     * 向stem要了fota信息后开始请求fota检测更新
     */
    private void startFotaRequest() {
        // The agent version check starts even when setting the device info or mid throws; that
        // error is only logged.
        if (versionInfo != null) {
            try {
                OtaAgentPolicy.setDeviceInfo(versionInfo.version, versionInfo.oem, versionInfo.model,
                        versionInfo.platform, versionInfo.deviceType);
                OtaAgentPolicy.setMid(versionInfo.machineId);
            } catch (Exception e) {
                Logger.error("VersionCheckTask", "set device info failed", e);
            }
            OtaAgentPolicy.startVersionCheck(fotaListener);
        }
    }

    private CheckVersionCallback fotaListener = new CheckVersionCallback() {
        @Override
        public void onNewVersion(NewVersionInfo info) {
            Logger.infoFormatted("VersionCheckTask", "checksuccess versioninfo: %s", info);

            // 检测到新版本时，将fota sdk里面的deviceid信息通过sync指令发送给stem
            updateModule.sendRegisterInfo();

            // 向fota后台检测版本更新成功，可以保存一下当前成功的时间戳
            SyncManager.getInstance().saveUpdateInfo(String.valueOf(System.currentTimeMillis()), info.versionName, Boolean.toString(true));

            // 保存这次检查成功之后，将结果报告给当前任务的调用者
            notifyCheckSuccess(info);
        }

        @Override
        public void onCheckFailed(int status) {
            Logger.errorFormatted("VersionCheckTask", "status: %d", status);
            // Status 2001 clears the stored credentials and re-registers. The first time,
            // notifyCheckFailed returns early because retryAvailable is still set, and retry then
            // queries the agent once more, so callers hear only the retry's outcome. A second 2001
            // finds retryAvailable cleared and is reported as a failure.
            if (status == 2001) {
                // 清空保存的设备信息，重新注册
                GlassCore.getDataStore().putDeviceValue("fota_device_id", "", true);
                GlassCore.getDataStore().putDeviceValue("fota_device_secret", "", true);
                updateModule.registerDeviceToFota();

                // 保存这次检查失败，将结果报告给当前任务的调用者
                notifyCheckFailed(status, false, null);

                // 重新刷新一下fota信息
                retry();
            } else if (status == 2101) {
                // 没有更新时，也将deviceid信息通过sync指令发送给stem
                updateModule.sendRegisterInfo();
                // The update info is saved with an empty version name and "false". Callers then
                // receive onCheckSuccess with null, which stands for no new version.
                SyncManager.getInstance().saveUpdateInfo(String.valueOf(System.currentTimeMillis()), "", Boolean.toString(false));

                // 没有更新也是成功的一种状态
                notifyCheckSuccess(null);
            } else {
                // Any other status is reported with a null exception; callbacks receive only the
                // exception, never the numeric status.
                notifyCheckFailed(status, false, null);
            }
        }
    };

    private void retry() {
        if (retryAvailable) {
            retryAvailable = false;
            startFotaRequest();
        }
    }

    private void notifyCheckFailed(int errorCode, boolean timeout, BleException exception) {
        // The check is marked finished and its device task removed before the 2001 early return,
        // so that path also clears checkInProgress.
        checkInProgress = false;
        updateModule.removeDeviceTask(checkId);

        if (errorCode == 2001 && retryAvailable) {
            // 第一次出现无效时，不立刻返回结果，等待第一次重试的结果
            return;
        }

        final List<VersionCheckCallback> callbackSnapshot = new ArrayList<>(callbacks);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (VersionCheckCallback callback : callbackSnapshot) {
                    callback.onCheckFailed(exception);
                }
            }
        });

        if(!forced && !timeout) {
            // 保存这次操作，30分钟之后才可以再次检测
            // 如果这次是强制检测，那么不影响定时检测的时间
            long timestamp = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1) + TimeUnit.MINUTES.toMillis(30);
            // Stored as now minus one day plus 30 minutes, so isCheckDue, which needs more than a
            // day past the stored value, becomes due 30 minutes later. Failing at T stores
            // T−24h+30m, and at T+31m the test T+31m−(T−24h+30m)−24h gives 1 minute, which is
            // above 0.
            GlassCore.getDataStore().putDeviceValue("update_last_check_timestamp", String.valueOf(timestamp), true);
        }
    }

    private void notifyCheckSuccess(final NewVersionInfo info) {
        checkInProgress = false;
        // Success writes no timestamp here; the agent listener saves the update info through
        // SyncManager before calling this.
        updateModule.removeDeviceTask(checkId);

        final List<VersionCheckCallback> callbackSnapshot = new ArrayList<>(callbacks);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (VersionCheckCallback callback : callbackSnapshot) {
                    Logger.infoFormatted("VersionCheckTask", "onTaskSuccess, this: %s, callback: %s", this, callback);
                    callback.onCheckSuccess(info);
                }
            }
        });
    }

    /**
     * 判断版本检测是否到时间
     * 如果没有记录，或者距离上次记录的时间已经超过24小时，就可以检测一下
     */
    public static boolean isCheckDue() {
        // Returns true when nothing is stored, when the value fails to parse or is 0, or when more
        // than 24 hours have passed; exactly 24 hours is not yet due. For example, a value from 25
        // hours ago gives 1 hour, above 0, so the check is due.
        String timestampString = SyncManager.getInstance().getUpdateLastCheckTimestamp();
        if (TextUtils.isEmpty(timestampString)) {
            return true;
        }

        long oldTimestap = 0;
        try {
            oldTimestap = Long.parseLong(timestampString);
        } catch (Exception e) {
            Logger.error("VersionCheckTask", "parseLong error " + timestampString, e);
        }
        return (oldTimestap == 0) ||  ( (System.currentTimeMillis() - oldTimestap - TimeUnit.DAYS.toMillis(1)) > 0);
    }
}
