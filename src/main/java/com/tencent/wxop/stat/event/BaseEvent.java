/*
 * Builds the part shared by every statistics event and writes it as JSON. The constructor records
 * the time in seconds, the session and the identity values. It takes the app key, channel and
 * version from the StatConfig when those are valid, and otherwise from StatBaseInfo and
 * CommonUtils. fillCommonFields writes these common keys and then passes the same JSONObject to
 * the subclass fillJson, whose result it returns; toJsonString turns that object into a string.
 * The static machineId is shared by all events.
 */
package com.tencent.wxop.stat.event;

import android.content.Context;

import com.tencent.mid.core.common.util.MidUtils;
import com.tencent.wxop.stat.StatBaseInfo;
import com.tencent.wxop.stat.StatConfig;
import com.tencent.wxop.stat.StatManager;
import com.tencent.wxop.stat.common.CommonUtils;
import com.tencent.wxop.stat.common.JsonUtils;
import com.tencent.wxop.stat.common.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseEvent {
    /**
     * Static, so one value serves every event; the constructor loads it when the cached value is
     * not a valid MID and falls back to "0".
     */
    protected static String machineId;
    protected Context context;

    protected int index;
    // 是否为重要事件，为真时上报 impt=1
    protected boolean important;
    protected String userKey;
    protected UserInfo userInfo;
    protected String customUserId;
    protected String channel;
    protected String appVersion;
    protected int sessionId;
    // 事件发生的时间戳(秒)
    protected long timestamp;
    private StatConfig statConfig;

    BaseEvent(Context context, int sessionId, StatConfig statConfig) {
        this.userKey = null;
        this.statConfig = null;
        this.userInfo = null;
        this.customUserId = null;
        this.channel = null;
        this.appVersion = null;
        this.important = false;
        this.context = context;
        // Whole seconds since the epoch: for example, 12,345 ms becomes 12.
        this.timestamp = System.currentTimeMillis() / 1000;
        this.sessionId = sessionId;
        this.channel = StatBaseInfo.getChannel(context);
        this.appVersion = CommonUtils.getAppVersion(context);
        this.userKey = StatBaseInfo.getUserKey(context);
        // Config values replace the defaults set just above, but only when CommonUtils.isValid
        // accepts them; important is copied from the config as it is.
        if (statConfig != null) {
            this.statConfig = statConfig;
            if (CommonUtils.isValid(statConfig.getAppKey())) {
                this.userKey = statConfig.getAppKey();
            }
            if (CommonUtils.isValid(statConfig.getInstallChannel())) {
                this.channel = statConfig.getInstallChannel();
            }
            if (CommonUtils.isValid(statConfig.getVersion())) {
                this.appVersion = statConfig.getVersion();
            }
            this.important = statConfig.isImportant();
        }
        this.customUserId = StatBaseInfo.getCustomUserId(context);
        this.userInfo = StatManager.getInstance(context).getUserInfo(context);
        // 网络探测事件以负的事件类型值作为序号
        this.index = getEventType() != EventType.NETWORK_DETECTOR ? CommonUtils.getIndex(context).intValue() : -EventType.NETWORK_DETECTOR.getValue();
        // Short-circuit: StatBaseInfo is asked only when the cached machineId is not a valid MID,
        // and its answer goes into the static field before it is checked.
        if (MidUtils.isMidValid(machineId) || CommonUtils.isValid(machineId = StatBaseInfo.getMachineId(this.context))) {
            return;
        }
        // Reached when neither the cached value nor the freshly loaded one passes its check.
        machineId = "0";
    }

    public abstract boolean fillJson(JSONObject json) throws JSONException;

    public String toJsonString() {
        // fillCommonFields catches its own errors and its boolean is ignored here, so a failed
        // fill still returns whatever keys were written; this catch yields an empty string.
        try {
            JSONObject json = new JSONObject();
            fillCommonFields(json);
            return json.toString();
        } catch (Throwable unused) {
            return "";
        }
    }

    /**
     * Any throwable, including one from the subclass fillJson, becomes false, and json may
     * then be partly filled.
     */
    public boolean fillCommonFields(JSONObject json) {
        try {
            JsonUtils.putString(json, "ky", this.userKey);
            json.put("et", getEventType().getValue());
            if (this.userInfo != null) {
                json.put("ui", this.userInfo.getUid());
                JsonUtils.putString(json, "mc", this.userInfo.getMachineCode());
                int userType = this.userInfo.getUserType();
                json.put("ut", userType);
                // ia is added only for user type 0 when CommonUtils.getNetworkType returns 1.
                if (userType == 0) {
                    if (CommonUtils.getNetworkType(this.context) == 1) {
                        json.put("ia", 1);
                    }
                }
            }
            JsonUtils.putString(json, "cui", this.customUserId);
            // Session environment events leave out av and ch.
            if (getEventType() != EventType.SESSION_ENV) {
                JsonUtils.putString(json, "av", this.appVersion);
                JsonUtils.putString(json, "ch", this.channel);
            }
            if (this.important) {
                json.put("impt", 1);
            }
            JsonUtils.putString(json, "mid", machineId);
            json.put("cch", "wxop");
            json.put("idx", this.index);
            json.put("si", this.sessionId);
            json.put("ts", this.timestamp);
            json.put("dts", CommonUtils.getDts(this.context, false));
            // Runs last, so subclass keys go into the same object and overwrite any common key
            // with the same name.
            return fillJson(json);
        } catch (Throwable unused) {
            return false;
        }
    }

    public Context getContext() {
        return this.context;
    }

    public abstract EventType getEventType();

    public StatConfig getStatConfig() {
        return this.statConfig;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public boolean isImportant() {
        return this.important;
    }
}
