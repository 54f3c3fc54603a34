// Stand-in for the update SDK's MQTT push agent: no MQTT broker can be had here, so it never
// connects. Nothing turns the "config_mqtt_connect" preference on.
package com.beltefen.iot_libs;

public class MqttAgent {

    public static boolean isConnected() {
        return false;
    }

    public static void connect() {
    }
}
