/*
 * Holds a hotspot's ip, ssid and TCP channel port, set once by a package-private constructor.
 */
package com.soldelix.tonot.sdk.sync.wifi;

public class HotspotInfo {
    public String hotspotIp;
    public String hotspotSsid;
    public int tcpChannelPort;
    HotspotInfo(String ip, String ssid, int channelPort) {
        hotspotIp = ip;
        hotspotSsid = ssid;
        tcpChannelPort = channelPort;
    }
}
