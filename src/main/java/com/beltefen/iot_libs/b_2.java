package com.beltefen.iot_libs;

import android.content.Context;
import android.text.TextUtils;

import com.beltefen.iot_libs.d.e;
import com.beltefen.iot_libs.d.h;
import com.beltefen.log.LogUtil;
import com.beltefen.request.JsonRequest;
import com.beltefen.response.Response;

import org.json.JSONObject;

/**
 * The update (FOTA) client: the device's info and the version check at the update server.
 * <p>
 * The server's address is the system property {@code fota.server.url} (for example
 * {@code http://127.0.0.1:8080}). A check posts JSON to {@code <url>/check_version}:
 * {@code {mid, version, oem, model, platform, deviceType, deviceId, deviceSecret}}. The reply is
 * {@code {"status": 1000, "data": {versionName, deltaUrl, deltaID, md5sum, fileSize}}} when a new
 * version is found, otherwise {@code {"status": code}} (2101 no update, 2001 device not
 * registered).
 */
public class b_2 {
    private static final String TAG = "OtaAgentPolicy";
    private static final String SERVER_URL_PROPERTY = "fota.server.url";
    private static final int STATUS_FOUND = 1000;
    private static final int STATUS_NO_REPLY = -1;

    private static String version;
    private static String oem;
    private static String model;
    private static String platform;
    private static String deviceType;
    private static String mid;

    /**
     * Loads the stored preferences and device id; fails when no update server is set.
     */
    public static void w(Context context) throws com.beltefen.iot_libs.g.a_2 {
        com.beltefen.iot_libs.h.a_2.z(context);
        e.be().init();
        if (TextUtils.isEmpty(System.getProperty(SERVER_URL_PROPERTY))) {
            throw new com.beltefen.iot_libs.g.a_2("no update server set in " + SERVER_URL_PROPERTY);
        }
    }

    /**
     * Shows the client's traces in the log.
     */
    public static void n(boolean show) {
        LogUtil.showTrace = show;
    }

    public static void a(String version, String oem, String model, String platform, String deviceType) {
        b_2.version = version;
        b_2.oem = oem;
        b_2.model = model;
        b_2.platform = platform;
        b_2.deviceType = deviceType;
    }

    public static void y(String mid) {
        b_2.mid = mid;
    }

    /**
     * Checks for a new version on a thread of its own; the callback runs on that thread.
     */
    public static void a(final com.beltefen.iot_libs.e.a_2 callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkVersion(callback);
            }
        }, "fota_check_version").start();
    }

    private static void checkVersion(com.beltefen.iot_libs.e.a_2 callback) {
        JSONObject reply;
        try {
            JSONObject body = new JSONObject();
            body.put("mid", mid);
            body.put("version", version);
            body.put("oem", oem);
            body.put("model", model);
            body.put("platform", platform);
            body.put("deviceType", deviceType);
            body.put("deviceId", e.be().eC);
            body.put("deviceSecret", e.be().eB);
            String url = System.getProperty(SERVER_URL_PROPERTY) + "/check_version";
            Response response = new JsonRequest(url).setJsonBody(body).execute();
            LogUtil.d(TAG, "check version reply: " + response.getContent());
            reply = response.isSuccessful() ? new JSONObject(response.getContent()) : null;
        } catch (Exception ex) {
            LogUtil.d(TAG, "check version failed: " + ex);
            reply = null;
        }
        if (reply == null) {
            callback.r(STATUS_NO_REPLY);
            return;
        }
        int status = reply.optInt("status", STATUS_NO_REPLY);
        JSONObject data = reply.optJSONObject("data");
        if (status != STATUS_FOUND || data == null) {
            callback.r(status == STATUS_FOUND ? STATUS_NO_REPLY : status);
            return;
        }
        h info = new h();
        info.versionName = data.optString("versionName");
        info.eM = data.optString("deltaUrl");
        info.eo = data.optString("deltaID");
        info.eL = data.optString("md5sum");
        info.eK = data.optLong("fileSize");
        callback.a(info);
    }
}
