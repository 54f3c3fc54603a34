/*
 * Every WifiManager shadow shares the static in-range table and hotspot flag. join adds an open
 * network and goes through the shadow's connect, so it meets the same range check as the app.
 * networkDown and forget go through the private disconnect, which clears the connection info and
 * the active network and sends the sticky DISCONNECTED broadcast. start must run first so the
 * hotspot configuration and the Wi-Fi state broadcast exist before the app asks for them.
 */
package com.soldelix.tonot.host;

/*
 * Stand-in for the phone's Wi-Fi and hotspot: Robolectric's WifiManager shadow with what a phone
 * adds. Wi-Fi is on, joined to nothing. Joining a saved network (the hidden connect(netId) the app
 * calls) works only while a network of that name is in range (the glass's hotspot, put up by the
 * glass stand-in with networkUp); the phone then has an address on it (127.0.0.3) and the sticky
 * NETWORK_STATE_CHANGED broadcast says so. forget(netId) drops a saved network, and the link if it
 * is the one in use; the user joins an open Wi-Fi with step wifi:<ssid>. The phone's own hotspot
 * (off at start; steps hotspot:on and hotspot:off) has a name and a password that the app reads
 * through getWifiApConfiguration, isWifiApEnabled and the WIFI_AP_STATE_CHANGED broadcast; the
 * glass joins it with joinHotspot.
 */

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

@Implements(WifiManager.class)
public class PhoneWifi extends ShadowWifiManager {
    public static final String HOTSPOT_SSID = "AndroidAP_7F3A";
    public static final String HOTSPOT_PASSWORD = "tonot2020";
    private static final String ADDRESS = "127.0.0.3";

    /** Networks in range: name to password ("" for an open one). */
    private static final Map<String, String> inRange = new HashMap<>();
    private static boolean hotspotOn;

    /** The phone as it is switched on: Wi-Fi on, its hotspot set up but off. */
    public static void start() {
        WifiConfiguration hotspot = new WifiConfiguration();
        hotspot.SSID = HOTSPOT_SSID;
        hotspot.preSharedKey = HOTSPOT_PASSWORD;
        wifi().setWifiApConfiguration(hotspot);
        context().sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        setHotspot(false);
    }

    /** A network comes in range (password null for an open one). */
    public static synchronized void networkUp(String ssid, String password) {
        inRange.put(ssid, password == null ? "" : password);
    }

    /** A network goes away; the phone drops off it if it was on it. */
    public static synchronized void networkDown(String ssid) {
        inRange.remove(ssid);
        if (ssid.equals(connectedSsid())) {
            shadow().disconnect();
        }
    }

    /** The user joins an open Wi-Fi in the system settings (in range from then on). */
    public static void join(String ssid) {
        networkUp(ssid, null);
        WifiConfiguration network = new WifiConfiguration();
        network.SSID = "\"" + ssid + "\"";
        shadow().connect(wifi().addNetwork(network), null);
    }

    /** The user switches the phone's hotspot on or off in the system settings. */
    public static synchronized void setHotspot(boolean on) {
        hotspotOn = on;
        context().sendStickyBroadcast(new Intent(WifiManager.WIFI_AP_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_AP_STATE, on ? 13 : 11));
    }

    /** The glass joining the phone's hotspot: 0 joined, 1 wrong password, 2 no such hotspot up. */
    public static synchronized int joinHotspot(String ssid, String password) {
        if (!hotspotOn || !HOTSPOT_SSID.equals(ssid)) {
            return 2;
        }
        return HOTSPOT_PASSWORD.equals(password) ? 0 : 1;
    }

    @Implementation
    protected void connect(int netId, WifiManager.ActionListener listener) {
        WifiConfiguration saved = getWifiConfiguration(netId);
        synchronized (PhoneWifi.class) {
            String ssid = saved == null ? null : saved.SSID.replace("\"", "");
            String key = saved == null ? null : saved.preSharedKey != null ? saved.preSharedKey : saved.wepKeys[0];
            String password = inRange.get(ssid);
            if (password == null || !password.equals(key == null ? "" : key.replace("\"", ""))) {
                return;
            }
        }
        super.connect(saved, listener);
        WifiInfo info = getConnectionInfo();
        try {
            ((ShadowWifiInfo) Shadow.extract(info)).setInetAddress(InetAddress.getByName(ADDRESS));
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
        announce(NetworkInfo.DetailedState.CONNECTED, info);
    }

    @Implementation
    protected void forget(int netId, WifiManager.ActionListener listener) {
        boolean current = getConnectionInfo().getNetworkId() == netId;
        removeNetwork(netId);
        if (current) {
            disconnect();
        }
        if (listener != null) {
            listener.onSuccess();
        }
    }

    @Implementation
    protected boolean isWifiApEnabled() {
        synchronized (PhoneWifi.class) {
            return hotspotOn;
        }
    }

    @Implementation
    protected int getWifiApState() {
        return isWifiApEnabled() ? 13 : 11;
    }

    private void disconnect() {
        WifiInfo none = ShadowWifiInfo.newInstance();
        setConnectionInfo(none);
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        announce(NetworkInfo.DetailedState.DISCONNECTED, none);
    }

    private static void announce(NetworkInfo.DetailedState state, WifiInfo info) {
        NetworkInfo network = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true,
                state == NetworkInfo.DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        context().sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, network)
                .putExtra(WifiManager.EXTRA_WIFI_INFO, info));
    }

    private static String connectedSsid() {
        WifiInfo info = wifi().getConnectionInfo();
        return info.getIpAddress() == 0 ? null : info.getSSID().replace("\"", "");
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static WifiManager wifi() {
        return (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
    }

    private static PhoneWifi shadow() {
        return Shadow.extract(wifi());
    }
}
