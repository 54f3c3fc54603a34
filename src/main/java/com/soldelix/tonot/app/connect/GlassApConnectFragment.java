/*
 * Runs a multi-step flow that gets the phone onto a Wi-Fi hotspot described by HotspotInfoTask,
 * then checks that the hotspot's assigned IP is reachable before handing ssid, IP and port to the
 * parent fragment through ApConnectCallback. startConnect turns Wi-Fi on if needed, either
 * directly or through a settings dialog plus wifiEnableReceiver. createGlassAp then fetches the
 * hotspot info off the main thread, and WifiHotspotHandler.connectOpen joins it; a
 * ConnectionStateEvent or the connection receiver leads to onApConnected and a retried
 * reachability probe. The connecting flag is the shared state: it blocks re-entry, and results
 * that arrive after finishConnect or cancelAll are ignored. When the app is in the background, a
 * receiver relaunches MainActivity with an intent extra, and onStart reads that extra to resume
 * the flow.
 */
package com.soldelix.tonot.app.connect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.soldelix.tonot.R;
import com.soldelix.tonot.app.main.MainActivity;
import com.soldelix.tonot.app.main.WifiHotspotHandler;
import com.soldelix.tonot.ble.common.BleError;
import com.soldelix.tonot.ble.exception.BleException;
import com.soldelix.tonot.common.app.AppProperties;
import com.soldelix.tonot.common.app.AppUtil;
import com.soldelix.tonot.common.app.NetUtils;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.events.StatusEvent;
import com.soldelix.tonot.common.events.connection.BluetoothConnectEvent;
import com.soldelix.tonot.common.events.connection.ConnectionStateEvent;
import com.soldelix.tonot.common.net.HostReachableTask;
import com.soldelix.tonot.sdk.bluetooth.GattSyncManager;
import com.soldelix.tonot.sdk.sync.wifi.HotspotInfo;
import com.soldelix.tonot.sdk.sync.wifi.HotspotInfoTask;
import com.soldelix.tonot.uibase.confirm.ConfirmRequest;
import com.soldelix.tonot.uibase.frags.AppChildFragment;
import com.veldafen.olog.OLog;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * glass connect ap workflow
 */
public class GlassApConnectFragment extends AppChildFragment {

    private static final String TAG = "GlassApConnectFragment";

    /**
     * ap connect workflow callback
     */
    public interface ApConnectCallback {
        /**
         * Every callback defaults to a no-op, so the parent only overrides the steps it reacts to.
         */
        default void onWifiEnabled(boolean isUserOperation) {}
        default void onSsidChanged(String newSsid) {}
        default void onApReady(String ssid, String assignedIp, int port) {}
        default void onSwitchToMobileAp() {}
        default void onGlassApConnected() {}
        default void onSyncCancelledByGlass() {}
        default void onSyncCancelled() {}
    }

    /**
     * Taken from the parent fragment in onAttach; the cast throws ClassCastException if the parent
     * does not implement ApConnectCallback.
     */
    private ApConnectCallback callback;

    /**
     * When false, the create-failed dialog offers no switch-to-mobile-hotspot button. Read from
     * the "need_switch" argument, which defaults to true.
     */
    private boolean needSwitch = true;

    /**
     * Hotspot details from the last successful HotspotInfoTask; each startConnect resets them to
     * empty strings and 0.
     */
    private String ssid;
    private String assignedIp;
    private int port;
    /**
     * Set on every onStop so the next onStart checks whether the flow can resume after the user
     * comes back from settings or MainActivity is relaunched.
     */
    private boolean pendingResume = false;
    /**
     * True from startConnect until finishConnect, cancelAll, a successful onDataRead, or
     * enableWifi finding no WifiManager. It guards against re-entry and makes the async handlers
     * drop late results.
     */
    private boolean connecting = false;
    private WifiManager wifiManager;
    /**
     * Wi-Fi state captured before the state receivers are registered. A DISABLED broadcast cancels
     * the flow only when it differs from this value, so a broadcast that merely repeats the
     * starting state (DISABLED while enabling) does not cancel.
     */
    private int initialWifiState;

    /**
     * Each receiver is created lazily, registered once and nulled when unregistered, so repeated
     * register or unregister calls do nothing extra.
     */
    private BroadcastReceiver ssidReceiver;
    private BroadcastReceiver wifiEnableReceiver;
    private BroadcastReceiver connectionReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_ap_connect_null_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The application context is used so the WifiManager does not hold on to the activity.
        wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // wifiManager is assigned just above, so an immediate startConnect from
            // "connect_after_created" can use it.
            needSwitch = getArguments().getBoolean("need_switch", true);
            if (bundle.getBoolean("connect_after_created", false)) {
                startConnect();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        callback = (ApConnectCallback) getParentFragment();
    }

    /**
     * start connect work flow
     */
    public void startConnect() {
        // A second call while a flow is running is ignored rather than restarting it.
        if (connecting) {
            OLog.info(TAG, "ap is connecting");
            return;
        }

        connecting = true;
        // Clears values from any earlier run so receivers and readDataFromGlass never see a stale
        // SSID or IP.
        ssid = "";
        assignedIp = "";
        port = 0;

        // On devices selected by AppUtil's device check, an active phone hotspot has to be turned
        // off first. The flow waits on the close-hotspot dialog, and onFragmentFinish ends it
        // whichever button is chosen.
        if (AppUtil.isXiaomiDevice() && NetUtils.isWifiApEnabled(getContext())) {
            OLog.info(TAG, "mobile hotspot is available，request close first!");
            showCloseApDialog();
            return;
        }

        // A null WifiManager also goes to enableWifi, which ends the flow at once.
        if (wifiManager == null || !wifiManager.isWifiEnabled()) {
            enableWifi();
        } else {
            createGlassAp();
        }
    }

    private void enableWifi() {
        if (wifiManager == null) {
            connecting = false;
            return;
        }

        initialWifiState = wifiManager.getWifiState();
        OLog.info(TAG, "wifi is disable now, try to enable");
        // Registered before setWifiEnabled so the ENABLED broadcast cannot be missed. It stays
        // registered while the settings dialog is open, so turning Wi-Fi on by hand also continues
        // the flow.
        registerWifiEnableReceiver();
        // When setWifiEnabled reports failure, the user is asked to turn Wi-Fi on in system
        // settings instead.
        if (!wifiManager.setWifiEnabled(true)) {
            OLog.info(TAG, "auto enable wifi failed, jump to wifi setting");
            showEnableWifiDialog();
        }
    }

    private void showEnableWifiDialog() {
        if (getActivity() == null) {
            return;
        }

        // If the parent already shows another child fragment, no dialog is stacked on top of it
        // and the flow ends as a user cancel.
        if (isParentHaveChildren()) {
            OLog.info(TAG, "parent fragment already have a children, cancel");
            finishConnect(false);
            return;
        }

        ConfirmRequest confirmRequest = new ConfirmRequest();
        confirmRequest.setTitle(getString(R.string.str_try_enable_wifi_title));
        confirmRequest.setPositiveButton(
                getString(R.string.str_open_setting_tips),
                R.style.first_choice_no_shadow);
        confirmRequest.setNegativeButton(
                getString(R.string.str_cancel),
                R.style.another_choice_no_shadow);
        // The user's choice comes back in onFragmentFinish under this request code.
        startFragmentForResult(this,
                R.id.request_code_confirm_enable_wifi,
                confirmRequest);
    }

    private void showConnectApDialog() {
        // Needs ssid, which is only set after createGlassAp succeeds.
        if (getActivity() == null || TextUtils.isEmpty(ssid)) {
            return;
        }

        if (isParentHaveChildren()) {
            OLog.info(TAG, "parent fragment already have a children, cancel");
            finishConnect(false);
            return;
        }

        ConfirmRequest confirmRequest = new ConfirmRequest();
        confirmRequest.setTitle(getString(R.string.str_try_connect_assign_ap_tips, ssid));
        confirmRequest.setPositiveButton(
                getString(R.string.str_open_setting_tips),
                R.style.first_choice_no_shadow);
        confirmRequest.setNegativeButton(
                getString(R.string.str_cancel),
                R.style.another_choice_no_shadow);
        startFragmentForResult(this,
                R.id.request_code_confirm_connect_ap,
                confirmRequest);

        // While the dialog is up, starts watching for the phone reaching ssid by any route (for
        // example through system settings) and for Wi-Fi being switched off.
        initialWifiState = wifiManager.getWifiState();
        registerConnectionReceiver();
    }

    private void showCloseApDialog() {
        if (getActivity() == null) {
            return;
        }

        if (isParentHaveChildren()) {
            OLog.info(TAG, "parent fragment already have a children, cancel");
            finishConnect(false);
            return;
        }

        ConfirmRequest confirmRequest = new ConfirmRequest();
        confirmRequest.setTitle(getString(R.string.str_try_close_ap_title));
        confirmRequest.setPositiveButton(getString(R.string.str_try_close_ap), R.style.first_choice_no_shadow);
        confirmRequest.setNegativeButton(getString(R.string.str_cancel), R.style.another_choice_no_shadow);
        startFragmentForResult(this,
                R.id.request_code_confirm_close_ap,
                confirmRequest);
    }

    private void openTetherSettings() {
        Intent intent = new Intent("/");
        // Opens the system tethering screen by its explicit component so the user can turn the
        // phone hotspot off. The caller has already finished the flow, so startConnect has to be
        // called again afterwards.
        intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.TetherSettings"));
        intent.setAction(Intent.ACTION_VIEW);
        startActivity(intent);
    }

    private void showCreateApFailedDialog() {
        if (getActivity() == null) {
            return;
        }

        if (isParentHaveChildren()) {
            OLog.info(TAG, "parent fragment already have a children, cancel");
            finishConnect(false);
            return;
        }

        ConfirmRequest confirmRequest = new ConfirmRequest();
        confirmRequest.setTitle(getString(R.string.str_glass_ap_create_failed_tips));
        confirmRequest.setPositiveButton(
                getString(R.string.str_operate_confirm),
                R.style.first_choice_no_shadow);
        if (needSwitch) {
            confirmRequest.setNegativeButton(
                    getString(R.string.str_switch_mobile_ap_mode),
                    R.style.another_choice_no_shadow);
            // Makes cancel report 11, which onFragmentFinish maps to onSwitchToMobileAp. Without
            // needSwitch, any non-11 result ends the flow.
            confirmRequest.setCanceledResultCode(11);
        }
        startFragmentForResult(this,
                R.id.request_code_create_ap_failed,
                confirmRequest);
    }

    private void showBleError(BleException exception) {
        // The flow ends first. CONNECT_ERR is then dropped silently, while other BLE errors show
        // their description in a toast.
        finishConnect(false);
        if (exception.getError() == BleError.CONNECT_ERR) {
            return;
        }
        Toast.makeText(AppProperties.getInstance().getAppContext(), exception.getDescription(), Toast.LENGTH_SHORT).show();
    }

    private void registerConnectionReceiver() {
        if (connectionReceiver != null) {
            return;
        }

        connectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleConnectionChange(intent);
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        // Both actions are needed: the state change cancels the flow when Wi-Fi turns off, and the
        // network change detects joining ssid.
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        getContext().registerReceiver(connectionReceiver, intentFilter);
    }

    private void unregisterConnectionReceiver() {
        if (connectionReceiver == null) {
            return;
        }
        getContext().unregisterReceiver(connectionReceiver);
        connectionReceiver = null;
    }

    private void handleConnectionChange(Intent intent) {
        // Network-state intents carry no EXTRA_WIFI_STATE, so state is -1 for them and they fall
        // through to the network check below.
        int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
        if (state !=  initialWifiState && state == WifiManager.WIFI_STATE_DISABLED) {
            OLog.info(TAG, "mobile wifi disabled, force cancel sync");
            unregisterConnectionReceiver();
            finishConnect(true);
            return;
        }

        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
            WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
            // Falls back to asking WifiManager when the broadcast carries no WifiInfo.
            String connectedSsid = wifiInfo == null
                    ? NetUtils.getConnectedSsid(wifiManager)
                    : wifiInfo.getSSID();

            // WifiInfo.getSSID wraps UTF-8 names in quotes; for example "\"abc\"" becomes "abc",
            // so it can be compared with ssid.
            if (null != connectedSsid
                    && connectedSsid.startsWith("\"")
                    && connectedSsid.endsWith("\"")){
                connectedSsid = connectedSsid.substring(1, connectedSsid.length() - 1);
            }

            // Other networks are ignored, and the receiver stays registered until the target SSID
            // is reached.
            if (TextUtils.isEmpty(ssid) || !ssid.equals(connectedSsid)) {
                return;
            }

            unregisterConnectionReceiver();

            // In the foreground the flow continues here. Otherwise MainActivity is brought forward
            // with start_sync_if_ap_connected, and onStart's resumeSyncIfUserConnected picks the
            // flow up.
            if (DataCenter.getInstance().isForeground()) {
                onApConnected();
            } else {
                Intent mainIntent = new Intent(AppProperties.getInstance().getAppContext(), MainActivity.class);
                mainIntent.putExtra("start_sync_if_ap_connected", true);
                // CLEAR_TOP clears any activities above an existing MainActivity instead of
                // stacking a new one on top.
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainIntent);
            }

        }
    }

    private void registerWifiEnableReceiver() {
        if (wifiEnableReceiver != null) {
            return;
        }

        wifiEnableReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleWifiEnableChange(intent);
            }
        };

        // Only Wi-Fi on/off transitions matter here.
        IntentFilter intentFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        getContext().registerReceiver(wifiEnableReceiver, intentFilter);
    }

    private void unregisterWifiEnableReceiver() {
        if (wifiEnableReceiver == null) {
            return;
        }
        getContext().unregisterReceiver(wifiEnableReceiver);
        wifiEnableReceiver = null;
    }

    /**
     * 告诉此界面已经成功连接新的热点，请暂停ssid观察
     */
    public void stopWatchingSsid() {
        unregisterSsidReceiver();
    }

    private void handleWifiEnableChange(Intent intent) {
        int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
        // Example with initialWifiState DISABLED: a repeated DISABLED broadcast fails the first
        // test and is ignored, ENABLING passes through both checks and does nothing, and ENABLED
        // continues the flow.
        if (state !=  initialWifiState && state == WifiManager.WIFI_STATE_DISABLED) {
            OLog.info(TAG, "mobile wifi disabled, force cancel sync");
            unregisterWifiEnableReceiver();
            finishConnect(true);
            return;
        }

        // The receiver is removed only once ENABLED arrives; until then it keeps waiting.
        if (state == WifiManager.WIFI_STATE_ENABLED) {
            unregisterWifiEnableReceiver();

            // In the background, MainActivity is relaunched with start_create_ap_if_wifi_enabled,
            // so onStart's resumeCreateApIfWifiEnabled calls createGlassAp.
            if (DataCenter.getInstance().isForeground()) {
                OLog.info(TAG, "auto enable wifi succeed, try to create glass ap");
                createGlassAp();
            } else {
                Intent mainIntent = new Intent(AppProperties.getInstance().getAppContext(), MainActivity.class);
                mainIntent.putExtra("start_create_ap_if_wifi_enabled", true);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainIntent);
            }
        }
    }

    /**
     * Registered only after onApReady, to report when the phone moves to another network.
     */
    private void registerSsidReceiver() {
        if (ssidReceiver != null) {
            return;
        }

        ssidReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleSsidChange(intent);
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        getContext().registerReceiver(ssidReceiver, intentFilter);
    }

    private void unregisterSsidReceiver() {
        if (ssidReceiver == null) {
            return;
        }
        getContext().unregisterReceiver(ssidReceiver);
        ssidReceiver = null;
    }

    private void handleSsidChange(Intent intent) {
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (networkInfo == null || networkInfo.getState() != NetworkInfo.State.CONNECTED) {
            return;
        }

        WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
        if (wifiInfo == null) {
            return;
        }

        String connectedSsid = wifiInfo.getSSID();
        if (connectedSsid.startsWith("\"")
                && connectedSsid.endsWith("\"")){
            connectedSsid = connectedSsid.substring(1, connectedSsid.length() - 1);
        }
        // Non-connected states, empty names and the hotspot's own SSID are ignored. Any other SSID
        // counts as leaving the hotspot; it is reported once and watching stops.
        if (TextUtils.isEmpty(connectedSsid) || connectedSsid.equals(ssid)) {
            return;
        }

        unregisterSsidReceiver();
        OLog.debug(TAG, "wifi from %s changed to %s", ssid, connectedSsid);
        if (callback != null) {
            callback.onSsidChanged(connectedSsid);
        }
    }

    @SuppressLint("CheckResult")
    private void createGlassAp() {
        OLog.info(TAG, "start create glass hotspot");
        // HotspotInfoTask runs on an io thread and its result is handled on the main thread. The
        // subscription is not stored, so the handlers rely on the connecting check to drop results
        // after the flow ends.
        Observable.fromCallable(new HotspotInfoTask())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        //处理结果
                        this::onGlassApCreated,
                        //处理错误
                        this::onCreateApError);
    }

    private void onGlassApCreated(HotspotInfo result) {
        // A result that arrives after the flow was cancelled or finished is dropped.
        if (!connecting) {
            return;
        }
        // A null result brings up the failure dialog instead of ending the flow straight away.
        if (result == null) {
            showCreateApFailedDialog();
            return;
        }

        assignedIp = result.hotspotIp;
        ssid = result.hotspotSsid;
        port = result.tcpChannelPort;
        OLog.info(TAG, "create glass hotspot success, ssid: " + ssid);

        if (wifiManager != null && ssid.equals(NetUtils.getConnectedSsid(wifiManager))) {
            // 若用户已经连接了热点，则直接传输数据
            onApConnected();
        } else {
            // 将手机连接到指定热点
            WifiHotspotHandler.connectOpen(ssid);
        }
    }

    private void onCreateApError(Throwable error) {
        OLog.e(TAG, "create glass hotspot failed ", error);
        // Every failure ends the flow. showBleError ends it for BLE failures and may also show
        // their description.
        if (error instanceof BleException) {
            showBleError((BleException) error);
        } else {
            finishConnect(false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGlassApConnectStateChanged(ConnectionStateEvent event) {
        // As the log messages describe, 273 is a successful automatic join and 274 is a join
        // timeout; any other state is ignored.
        if (event.state == 273) {
            OLog.info(TAG, "mobile auto connect ap success, prepare to ping");
            onApConnected();
        } else if (event.state == 274) {
            OLog.info(TAG, "mobile auto connect ap overtime, show wifi setting dialog");
            // On timeout the user is asked to join ssid through system Wi-Fi settings.
            showConnectApDialog();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGattStateChanged(BluetoothConnectEvent event) {
        // Only a transition from connected to idle ends the flow, reported with retry true, that
        // is through onSyncCancelledByGlass.
        if (event.source == GattSyncManager.GattState.STATE_CONNECTED
                && event.target == GattSyncManager.GattState.STATE_IDLE) {
            OLog.info(TAG, "glass disconnected");
            finishConnect(true);
        }
    }

    private void onApConnected() {
        // Reached from several paths (the join event, the connection receiver, a resume, or
        // already being on the SSID); it does nothing once the flow has ended.
        if (!connecting) {
            return;
        }

        if (callback != null) {
            callback.onGlassApConnected();
        }

        readDataFromGlass();
    }

    @SuppressLint("CheckResult")
    private void readDataFromGlass() {
        // Without an IP there is nothing to probe; the method returns without ending the flow.
        if (TextUtils.isEmpty(assignedIp)) {
            return;
        }

        OLog.info(TAG, "mobile connect ap succeed, force cancel dialog");
        // Posted before probing; as the log line says, it forces an open dialog to close.
        EventBus.getDefault().post(new StatusEvent(-2));

        OLog.debug(TAG, "try to read data from assign ip %s", assignedIp);
        // startTime is taken once, so the 20 s budget covers every retry together rather than each
        // attempt.
        long startTime = System.currentTimeMillis();
        Observable.fromCallable(new HostReachableTask(assignedIp))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .retryWhen(new ReadRetryFunc(startTime, 20000, 500))
                .subscribe(
                        //处理结果
                        this::onDataRead,
                        //处理错误
                        this::onReadDataError);
    }

    private void onDataRead(Boolean isReachable) {
        // Only errors are retried. A false reachability result returns here without retrying and
        // without ending the flow.
        if (!isReachable) {
            return;
        }

        OLog.info(TAG, "read data succeed, start to transfer");
        // connecting is cleared before onApReady, so later finishConnect calls do nothing. The
        // SSID watcher registered next is then removed only by stopWatchingSsid, cancelAll or
        // onDestroy.
        if (callback != null && connecting) {
            connecting = false;
            callback.onApReady(ssid, assignedIp, port);
            registerSsidReceiver();
        }
    }

    private void onReadDataError(Throwable error) {
        OLog.info(TAG, "read data timeout, transfer canceled");
        // A timed-out probe is reported with retry true, through onSyncCancelledByGlass.
        finishConnect(true);
    }

    /**
     * retry picks the callback: true gives onSyncCancelledByGlass (Wi-Fi off, BLE link drop, read
     * timeout), and false gives onSyncCancelled (dialog cancels and UI conflicts).
     */
    private void finishConnect(boolean retry) {
        // Only the first call after a flow starts tears it down and notifies the parent.
        if (!connecting) {
            return;
        }

        connecting = false;
        // 停止监听ssid变化
        unregisterSsidReceiver();
        unregisterWifiEnableReceiver();
        unregisterConnectionReceiver();
        WifiHotspotHandler.cancelAll();
        // ssid is still empty here if no hotspot info had arrived.
        WifiHotspotHandler.forget(ssid);
        if (callback != null) {
            if (retry) {
                callback.onSyncCancelledByGlass();
            } else {
                callback.onSyncCancelled();
            }
        }
    }

    /**
     * 没有任何回调的取消
     */
    public void cancelAll() {
        // Unlike finishConnect, this runs whatever the value of connecting, so it also removes the
        // SSID watcher left behind after onApReady.
        connecting = false;
        unregisterSsidReceiver();
        unregisterWifiEnableReceiver();
        unregisterConnectionReceiver();
        WifiHotspotHandler.cancelAll();
        WifiHotspotHandler.forget(ssid);
    }

    @Override
    public void onFragmentFinish(int requestCode, int resultCode, Bundle args, Bundle results) {
        if (requestCode == R.id.request_code_confirm_close_ap) {
            // The flow ends whichever button is chosen; OK also opens tethering settings.
            if (resultCode == Activity.RESULT_OK) {
                finishConnect(false);
                openTetherSettings();
            } else {
                finishConnect(false);
            }
        } else if (requestCode == R.id.request_code_create_ap_failed) {
            // 11 is the cancel code set by showCreateApFailedDialog when needSwitch is true.
            // connecting stays true, and the parent takes over through onSwitchToMobileAp.
            if (resultCode == 11) {
                if (callback != null && connecting) {
                    callback.onSwitchToMobileAp();
                }
            } else {
                finishConnect(false);
            }
        } else if (requestCode == R.id.request_code_confirm_enable_wifi
                || requestCode == R.id.request_code_confirm_connect_ap) {
            // OK opens Wi-Fi settings and leaves the flow running, so the registered receiver or
            // onStart's resume checks continue it. Result codes other than OK and CANCELED are
            // ignored.
            if (resultCode == Activity.RESULT_OK) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            } else if (resultCode == Activity.RESULT_CANCELED) {
                finishConnect(false);
            }
        }
        super.onFragmentFinish(requestCode, resultCode, args, results);
    }

    private boolean resumeSyncIfUserConnected() {
        // Acts only when MainActivity was relaunched by handleConnectionChange with this extra;
        // getActivity() is expected to be non-null because this is only called from onStart.
        if (!getActivity().getIntent().getBooleanExtra("start_sync_if_ap_connected", false)) {
            return false;
        }

        if (wifiManager == null || TextUtils.isEmpty(ssid)) {
            return false;
        }

        String connectedSsid = NetUtils.getConnectedSsid(wifiManager);
        if (ssid.equals(connectedSsid)) {
            OLog.info(TAG, "mobile connect ap by user succeed, prepare to get file list");
            // Clears the extra so a later onStart with the same intent does not resume a second
            // time.
            getActivity().getIntent().putExtra("start_sync_if_ap_connected", false);
            onApConnected();
            return true;
        }
        return false;
    }

    private boolean resumeCreateApIfWifiEnabled() {
        if (!getActivity().getIntent().getBooleanExtra("start_create_ap_if_wifi_enabled", false)) {
            return false;
        }

        if (wifiManager == null || !wifiManager.isWifiEnabled()) {
            return false;
        }

        OLog.info(TAG, "enable wifi by user succeed, try to create glass ap");
        // Clears the extra for the same reason as in resumeSyncIfUserConnected.
        getActivity().getIntent().putExtra("start_create_ap_if_wifi_enabled", false);
        if (callback != null && connecting) {
            callback.onWifiEnabled(true);
        }
        createGlassAp();
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The EventBus subscription lasts from onStart to onStop, so ConnectionStateEvent and
        // BluetoothConnectEvent are not received while the fragment is stopped.
        EventBus.getDefault().register(GlassApConnectFragment.this);
        if (!pendingResume) {
            return;
        }
        pendingResume = false;

        if (!connecting) {
            return;
        }

        // Example: the user opens Wi-Fi settings and returns without turning Wi-Fi on. No relaunch
        // extra is set, both checks return false, and the flow ends as a user cancel.
        if (!resumeCreateApIfWifiEnabled() && !resumeSyncIfUserConnected()) {
            finishConnect(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        pendingResume = true;
        EventBus.getDefault().unregister(GlassApConnectFragment.this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes any receivers still registered, such as the SSID watcher left after onApReady.
        unregisterSsidReceiver();
        unregisterWifiEnableReceiver();
        unregisterConnectionReceiver();
    }

    /**
     * retryWhen handler: each upstream error becomes either a delay timer, whose emission
     * resubscribes to the probe, or, once timeoutMillis has elapsed since startTime, the same
     * error, which ends the sequence.
     */
    private class ReadRetryFunc implements Func1<Observable<? extends Throwable>, Observable<?>> {
        /**
         * Used only in the debug log.
         */
        private int retryCount;
        private final int retryDelayMillis;
        private final long timeoutMillis;
        private final long startTime;

        public ReadRetryFunc(long startTime, long timeoutMillis, int retryDelayMillis) {
            this.startTime = startTime;
            this.timeoutMillis = timeoutMillis;
            this.retryDelayMillis = retryDelayMillis;
        }

        @Override
        public Observable<?> call(Observable<? extends Throwable> observable) {
            return observable.flatMap(new Func1<Throwable, Observable<?>>() {
                @Override
                public Observable<?> call(Throwable throwable) {
                    // Elapsed time counts from the first attempt. For example, an error at
                    // startTime+19800 ms schedules another try 500 ms later, while an error at
                    // startTime+20100 ms is passed on as final.
                    long duration = System.currentTimeMillis() - startTime;
                    if (duration >= timeoutMillis) {
                        return Observable.error(throwable);
                    }
                    OLog.debug(TAG, "read data failed, it will try after %s milliseconds, retry count %s", retryDelayMillis, ++retryCount);
                    return Observable.timer(retryDelayMillis, TimeUnit.MILLISECONDS);
                }
            });
        }
    }
}
