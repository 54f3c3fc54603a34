/*
 * Joins and forgets Wi-Fi networks for the glass hotspot by passing every request through one
 * Handler on the main looper. The static connect, connectOpen, forget and cancelAll methods only
 * build a WifiConfiguration and post a message. handleMessage then adds or reuses the saved
 * network and calls WifiManager's connect or forget by reflection. It tracks the outcome with a
 * broadcast receiver and a 15-second timer. Both are shared fields, so only one attempt is watched
 * at a time, and every outcome path tears both down around posting a ConnectionStateEvent on the
 * EventBus.
 */
package com.soldelix.tonot.app.main;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.soldelix.tonot.common.app.AppProperties;
import com.soldelix.tonot.common.app.NetUtils;
import com.soldelix.tonot.common.events.connection.ConnectionStateEvent;
import com.veldafen.olog.OLog;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * The only instance is built with the main looper, and the receiver and timer callbacks also run
 * on the main thread, so the mutable fields are only touched from that one thread.
 */
public class WifiHotspotHandler extends Handler {
    private static final String TAG = "WifiAssignManager";
    private static final int MSG_ADD_NETWORK_AND_CONNECT = 1;
    private static final int MSG_CANCEL_CONNECT = 3;
    private static final int MSG_REMOVE_HOTSPOT = 2;
    /**
     * Seconds a connect attempt may run before onConnectTimeout decides its result.
     */
    private static final int TIME_OUT = 15;
    private Context mContext;
    private BroadcastReceiver stateReceiver;
    private WifiManager wifiManager;
    /**
     * Non-null while a countdown is running; startConnectTimeout will not start another until
     * cancelTimeout clears it.
     */
    private Subscription timeoutSubscription;


    /**
     * The holder's field is created when HandlerHolder is first used, on the first static call, so
     * the application context must already be available by then.
     */
    private interface HandlerHolder {
        // 使用内部类持有单例, 所有场景共用同一个Handler调度
        @SuppressLint("StaticFieldLeak")
        WifiHotspotHandler sharedHandler = new WifiHotspotHandler(AppProperties.getInstance().getAppContext(),
                Looper.getMainLooper());
    }

    private WifiHotspotHandler(Context context, Looper looper) {
        super(looper);
        mContext = context;
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
    }

    /**
     * Watches Wi-Fi state and network state broadcasts for one attempt and ends it when Wi-Fi is
     * switched off or a connection to the target SSID is reported.
     */
    private class HotspotStateReceiver extends BroadcastReceiver {
        private String targetSsid;

        public HotspotStateReceiver(String targetSsid) {
            this.targetSsid = targetSsid;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Network-state broadcasts carry no Wi-Fi state extra, so they read -1 and fall
            // through to the else branch.
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
            if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                OLog.info(TAG, "mobile wifi disabled, connect hotspot (%s) failed", targetSsid);
                cancelTimeout();
                unregisterStateReceiver();
                // Wi-Fi being switched off ends the attempt at once instead of waiting for the
                // timer, posting the same 274 code as the other failure paths.
                EventBus.getDefault().post(new ConnectionStateEvent(targetSsid, 274));
                return;
            } else {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // Only CONNECTED states are examined; connecting or disconnected reports leave the
                // attempt running until the timer fires.
                if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
                    WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                    if (wifiInfo == null) {
                        return;
                    }
                    String ssid = wifiInfo.getSSID();
                    // The reported SSID is usually wrapped in double quotes; stripping them, e.g.
                    // "abc" to abc, makes it comparable with the unquoted target.
                    if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                        ssid = ssid.substring(1, ssid.length() - 1);
                    }
                    // A connection to any other network is ignored, and the receiver keeps
                    // listening.
                    if (!TextUtils.isEmpty(targetSsid) && targetSsid.equals(ssid)) {
                        OLog.info(TAG, "connect hotspot (%s) succeed", ssid);
                        cancelTimeout();
                        unregisterStateReceiver();
                        EventBus.getDefault().post(new ConnectionStateEvent(ssid, 273));
                    }
                }
            }
        }
    }

    public static void connectOpen(String ssid) {
        // Security 0 leaves both key fields unset in buildConfiguration, so no password is needed.
        connect(ssid, null, 0);
    }

    public static void connect(String ssid, String password, int security) {
        WifiConfiguration configuration = buildConfiguration(ssid, password, security);
        // The security value travels as arg1 and the configuration as obj, so applySecurity can
        // run later on the handler.
        HandlerHolder.sharedHandler.sendMessage(HandlerHolder.sharedHandler.obtainMessage(
                MSG_ADD_NETWORK_AND_CONNECT, security, 0, configuration));
    }

    public static void forget(String ssid) {
        // An empty SSID is dropped here before any message is posted.
        if (TextUtils.isEmpty(ssid)) {
            return;
        }
        WifiConfiguration configuration = buildConfiguration(ssid, null, 0);
        HandlerHolder.sharedHandler.sendMessage(HandlerHolder.sharedHandler.obtainMessage(
                MSG_REMOVE_HOTSPOT, configuration));
    }

    public static void cancelAll() {
        // Queued like the other requests, so it takes effect only after any connect already posted
        // ahead of it.
        HandlerHolder.sharedHandler.sendMessage(HandlerHolder.sharedHandler.obtainMessage(MSG_CANCEL_CONNECT));
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_ADD_NETWORK_AND_CONNECT:
                addNetworkAndConnect(msg.arg1, (WifiConfiguration) msg.obj);
                break;
            case MSG_REMOVE_HOTSPOT:
                removeHotspot((WifiConfiguration) msg.obj);
                break;
            case MSG_CANCEL_CONNECT:
                resetConnectState();
                break;
            default:
                break;
        }
    }

    private void resetConnectState() {
        cancelTimeout();
        unregisterStateReceiver();
    }

    private void addNetworkAndConnect(int security, WifiConfiguration configuration) {
        // With Wi-Fi off or no configuration, the request ends here and no ConnectionStateEvent is
        // posted for it.
        if (!wifiManager.isWifiEnabled() || configuration == null) {
            return;
        }
        String ssid = configuration.SSID;
        // The unquoted name is used for logging and becomes the receiver's target, while the
        // quoted SSID is used for the lookup.
        if (ssid.startsWith("\"")) {
            ssid = ssid.replace("\"", "");
        }
        // A saved network with the same SSID is reused by its networkId, so its stored credentials
        // and settings apply instead of the ones passed in.
        WifiConfiguration configured = findConfiguredNetwork(configuration.SSID);
        if (configured != null) {
            OLog.info(TAG, "the hotspot (%s) with netId (%s) is already exist", ssid, configured.networkId);
            connectNetwork(ssid, configured.networkId);
        } else {
            int netId = wifiManager.addNetwork(applySecurity(configuration, security));
            // addNetwork returns -1 when the system rejects the configuration.
            if (netId != -1) {
                OLog.info(TAG, "add network (%s) with netId (%s) success", ssid, netId);
                connectNetwork(ssid, netId);
            } else {
                OLog.info(TAG, "add network (%s) failed", ssid);
                // Clears any watch left over from an earlier attempt before reporting this
                // failure.
                cancelTimeout();
                unregisterStateReceiver();
                EventBus.getDefault().post(new ConnectionStateEvent(ssid, 274));
            }
        }
    }


    /**
     * An unknown SSID does nothing, and no event is posted in either case.
     */
    private void removeHotspot(WifiConfiguration configuration) {
        if (configuration == null) {
            return;
        }
        WifiConfiguration configured = findConfiguredNetwork(configuration.SSID);
        if (configured != null) {
            OLog.info(TAG, "disable hotspot: %s", configuration.SSID);
            // Disabled before forgetting; if the reflective forget throws, the network stays saved
            // but disabled.
            wifiManager.disableNetwork(configured.networkId);
            try {
                OLog.info(TAG, "try to forget hotspot %s with netId (%s)", configuration.SSID, configured.networkId);
                forgetNetworkById(wifiManager, configured.networkId);
            } catch (Exception e) {
                OLog.info(TAG, "forget hotspot %s throws exception", configuration.SSID);
            }
        }
    }

    private void connectNetwork(String ssid, int netId) {
        try {
            OLog.info(TAG, "start connect hotspot (%s) with netId (%s)", ssid, netId);
            // The receiver is registered before connecting so an early CONNECTED broadcast is
            // caught, and the timer starts last.
            registerStateReceiver(ssid);
            connectNetworkById(wifiManager, netId);
            startConnectTimeout(ssid);
        } catch (Exception e) {
            // Any reflection failure, for example the method being absent on a platform, ends the
            // attempt at once with the 274 event.
            OLog.info(TAG, "connect hotspot (%s) with netId (%s) throws exception", ssid, netId);
            cancelTimeout();
            unregisterStateReceiver();
            EventBus.getDefault().post(new ConnectionStateEvent(ssid, 274));
        }
    }

    // security: 0 open, 1 WEP, 2 WPA-PSK; a WPA password goes into preSharedKey, any other
    // non-open type's into wepKeys[0]
    private static WifiConfiguration buildConfiguration(String ssid, String password, int security) {
        WifiConfiguration configuration = new WifiConfiguration();
        // WifiConfiguration holds SSIDs and keys as quoted strings, e.g. ssid abc becomes "abc". A
        // null password turns into the quoted text null.
        configuration.SSID = "\"" + ssid + "\"";
        if (security == 2) {
            configuration.preSharedKey = "\"" + password + "\"";
        } else if (security != 0) {
            configuration.wepKeys[0] = "\"" + password + "\"";
        }
        return configuration;
    }

    private WifiConfiguration applySecurity(WifiConfiguration configuration, int security) {
        if (configuration == null) {
            return null;
        }
        // All five bit sets are cleared first, so only the flags chosen below remain; a security
        // value outside 0 to 2 returns with every set empty.
        configuration.allowedAuthAlgorithms.clear();
        configuration.allowedGroupCiphers.clear();
        configuration.allowedKeyManagement.clear();
        configuration.allowedPairwiseCiphers.clear();
        configuration.allowedProtocols.clear();
        if (security == 0) {
            // hiddenSSID makes the system probe for this SSID directly, so the hotspot can be
            // joined even if it does not broadcast its name.
            configuration.hiddenSSID = true;
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

        } else if (security == 1) {
            configuration.hiddenSSID = true;
            configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            configuration.wepTxKeyIndex = 0;

        } else if (security == 2) {
            configuration.hiddenSSID = true;
            configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            //For CCMP
            configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            configuration.status = WifiConfiguration.Status.ENABLED;
        }
        return configuration;
    }

    private WifiConfiguration findConfiguredNetwork(String ssid) {
        // Accepts quoted or unquoted SSIDs and compares them in quoted form against the saved
        // list.
        if (!ssid.startsWith("\"")) {
            ssid = "\"" + ssid + "\"";
        }
        List<WifiConfiguration> wifiConfigurationList = wifiManager.getConfiguredNetworks();
        // A null list counts as not found.
        if (wifiConfigurationList == null) {
            return null;
        }
        // If several saved entries share the SSID, the first one wins.
        for (WifiConfiguration configuration : wifiConfigurationList) {
            if (configuration.SSID.equals(ssid)) {
                return configuration;
            }
        }
        return null;
    }

    @SuppressLint("PrivateApi")
    private void connectNetworkById(WifiManager wifiManager, int netId)
            throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // WifiManager.connect(int, ActionListener) is hidden from the SDK, so the listener type is
        // loaded by name and the method is found by reflection. null is passed as the listener, so
        // the outcome is seen only through the broadcasts and the timer.
        Class actionListenerClass = WifiHotspotHandler.class.getClassLoader()
                .loadClass("android.net.wifi.WifiManager$ActionListener");
        Method connect = WifiManager.class.getMethod("connect", int.class, actionListenerClass);
        connect.invoke(wifiManager, netId, null);
    }

    @SuppressLint("PrivateApi")
    private void forgetNetworkById(WifiManager wifiManager, int netId)
            throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Class actionListenerClass = WifiHotspotHandler.class.getClassLoader()
                .loadClass("android.net.wifi.WifiManager$ActionListener");
        // Same lookup for forget; any failure propagates to the catch in removeHotspot.
        Method method = WifiManager.class.getMethod("forget", int.class, actionListenerClass);
        method.invoke(wifiManager, netId, null);
    }

    private void startConnectTimeout(final String ssid) {
        // A countdown that is already running is kept along with the SSID it was started for.
        if (timeoutSubscription != null) {
            return;
        }
        OLog.info(TAG, "start connect count down");
        // The result is delivered on the main thread, where the receiver and timer fields are
        // used.
        timeoutSubscription = Observable.timer(TIME_OUT, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {
                        onConnectTimeout(ssid);
                    }
                });
    }

    private void cancelTimeout() {
        if (timeoutSubscription != null) {
            OLog.info(TAG, "stop connect count down");
            timeoutSubscription.unsubscribe();
            timeoutSubscription = null;
        }
    }

    private void onConnectTimeout(String ssid) {
        // Checks the current connection once more, so being on the target network when time runs
        // out still posts 273 rather than 274.
        if (ssid.equals(NetUtils.getConnectedSsid(wifiManager))) {
            OLog.info(TAG, "try connect hotspot (%s) succeed when timeout", ssid);
            EventBus.getDefault().post(new ConnectionStateEvent(ssid, 273));
        } else {
            OLog.info(TAG, "try connect hotspot (%s) overtime", ssid);
            EventBus.getDefault().post(new ConnectionStateEvent(ssid, 274));
        }
        // Posts first, then unregisters the receiver and clears the timer so a new attempt can
        // start.
        unregisterStateReceiver();
        cancelTimeout();
    }

    private void registerStateReceiver(String ssid) {
        // Only one receiver exists at a time: while one is registered, a new SSID is not watched,
        // and an empty SSID registers nothing.
        if (stateReceiver == null && !TextUtils.isEmpty(ssid)) {
            stateReceiver = new HotspotStateReceiver(ssid);
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            mContext.registerReceiver(stateReceiver, filter);
        }
    }

    private void unregisterStateReceiver() {
        // Returns at once when nothing is registered, so every teardown path can call it
        // unconditionally.
        if (stateReceiver == null) {
            return;
        }
        mContext.unregisterReceiver(stateReceiver);
        // Clearing the field lets the next attempt register a fresh receiver.
        stateReceiver = null;
    }
}
