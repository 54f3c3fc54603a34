/*
 * Checks an update server for a new firmware version for this device and reports the outcome
 * through a callback. init must run first: it opens the preferences that the stored device id and
 * secret are read from, and it refuses to go on when the server URL property is empty.
 * setDeviceInfo and setMid fill static fields that checkVersion copies into the request body when
 * its thread runs, so they should be set before startVersionCheck. Each check posts the JSON,
 * parses the reply and ends in a call to either onCheckFailed or onNewVersion.
 */
package com.beltefen.iot_libs;

import android.content.Context;
import android.text.TextUtils;

import com.beltefen.iot_libs.bean.DeviceCredentials;
import com.beltefen.iot_libs.bean.NewVersionInfo;
import com.beltefen.iot_libs.callback.CheckVersionCallback;
import com.beltefen.iot_libs.exception.SetupException;
import com.beltefen.iot_libs.utils.FotaPreferences;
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
public class OtaAgentPolicy {
    private static final String TAG = "OtaAgentPolicy";
    private static final String SERVER_URL_PROPERTY = "fota.server.url";
    /**
     * Only this status counts as a new version; any other server status is handed to onCheckFailed
     * unchanged.
     */
    private static final int STATUS_FOUND = 1000;
    /**
     * Reported for a transport failure, an unsuccessful HTTP reply, an unparsable body, a reply
     * without a status, or a 1000 reply that has no data object.
     */
    private static final int STATUS_NO_REPLY = -1;

    /**
     * Static device fields shared by all checks; each check reads whatever values they hold when
     * its thread builds the body.
     */
    private static String version;
    private static String oem;
    private static String model;
    private static String platform;
    private static String deviceType;
    private static String mid;

    /**
     * Loads the stored preferences and device id; fails when no update server is set.
     */
    public static void init(Context context) throws SetupException {
        // Preferences are opened before the credentials load, because DeviceCredentials.init reads
        // from them and would otherwise hit a null preferences field.
        FotaPreferences.init(context);
        DeviceCredentials.getInstance().init();
        // This runs after the credentials are loaded, so a failed setup still leaves them loaded.
        // TextUtils.isEmpty treats a missing property (null) and an empty one alike.
        if (TextUtils.isEmpty(System.getProperty(SERVER_URL_PROPERTY))) {
            throw new SetupException("no update server set in " + SERVER_URL_PROPERTY);
        }
    }

    /**
     * Shows the client's traces in the log.
     */
    public static void setShowTrace(boolean show) {
        // The flag is static and global, so it turns traces on or off for every LogUtil caller at
        // once.
        LogUtil.showTrace = show;
    }

    public static void setDeviceInfo(String version, String oem, String model, String platform, String deviceType) {
        // All five values are replaced together; passing null for one clears it for later checks.
        OtaAgentPolicy.version = version;
        OtaAgentPolicy.oem = oem;
        OtaAgentPolicy.model = model;
        OtaAgentPolicy.platform = platform;
        OtaAgentPolicy.deviceType = deviceType;
    }

    public static void setMid(String mid) {
        OtaAgentPolicy.mid = mid;
    }

    /**
     * Checks for a new version on a thread of its own; the callback runs on that thread.
     */
    public static void startVersionCheck(final CheckVersionCallback callback) {
        // Every call starts a new thread, so two calls run two independent checks, each ending in
        // its own callback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkVersion(callback);
            }
        }, "fota_check_version").start();
    }

    /**
     * Builds the body, posts it, and ends in exactly one callback call on every path through the
     * code below.
     */
    private static void checkVersion(CheckVersionCallback callback) {
        JSONObject reply;
        try {
            JSONObject body = new JSONObject();
            body.put("mid", mid);
            body.put("version", version);
            body.put("oem", oem);
            body.put("model", model);
            body.put("platform", platform);
            body.put("deviceType", deviceType);
            body.put("deviceId", DeviceCredentials.getInstance().deviceId);
            body.put("deviceSecret", DeviceCredentials.getInstance().deviceSecret);
            String url = System.getProperty(SERVER_URL_PROPERTY) + "/check_version";
            Response response = new JsonRequest(url).setJsonBody(body).execute();
            LogUtil.d(TAG, "check version reply: " + response.getContent());
            // A reply with a non-2xx status is not parsed at all; a body that is not JSON makes
            // the constructor throw, which the catch below turns into a null reply.
            reply = response.isSuccessful() ? new JSONObject(response.getContent()) : null;
        } catch (Exception ex) {
            // Any exception from building, sending or parsing ends up here, so the thread never
            // dies with an uncaught error.
            LogUtil.d(TAG, "check version failed: " + ex);
            reply = null;
        }
        if (reply == null) {
            callback.onCheckFailed(STATUS_NO_REPLY);
            return;
        }
        // A reply without a status key falls back to -1.
        int status = reply.optInt("status", STATUS_NO_REPLY);
        JSONObject data = reply.optJSONObject("data");
        if (status != STATUS_FOUND || data == null) {
            // Examples: {"status": 2101} gives onCheckFailed(2101); {"status": 1000} without data
            // gives onCheckFailed(-1).
            callback.onCheckFailed(status == STATUS_FOUND ? STATUS_NO_REPLY : status);
            return;
        }
        NewVersionInfo info = new NewVersionInfo();
        // The opt getters return "" for a missing string key and 0 for a missing fileSize, so a
        // sparse data object still yields an info object.
        info.versionName = data.optString("versionName");
        info.deltaUrl = data.optString("deltaUrl");
        // The reply key is spelled "deltaID" while the field is deltaId.
        info.deltaId = data.optString("deltaID");
        info.md5sum = data.optString("md5sum");
        info.fileSize = data.optLong("fileSize");
        callback.onNewVersion(info);
    }
}
