/*
 * Network monitor event that reports the operator, the carrier name from OperatorManager and an
 * optional service parameter set after construction.
 */
package com.tencent.wxop.stat.event;

import android.content.Context;

import com.tencent.wxop.stat.OperatorManager;
import com.tencent.wxop.stat.StatConfig;
import com.tencent.wxop.stat.common.CommonUtils;
import com.tencent.wxop.stat.common.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkMonitorEvent extends BaseEvent {
    /**
     * Static, and read only by the first instance built while it is null; later instances reuse
     * that value.
     */
    private static String operator;
    private String carrierName = null;
    private String serviceParam = null;

    public NetworkMonitorEvent(Context context, int sessionId, StatConfig statConfig) {
        super(context, sessionId, statConfig);
        // Read again for each instance, unlike operator.
        this.carrierName = OperatorManager.getInstance(context).getCarrierName();
        if (operator == null) {
            operator = CommonUtils.getOperator(context);
        }
    }

    public void setServiceParam(String serviceParam) {
        this.serviceParam = serviceParam;
    }

    @Override
    public boolean fillJson(JSONObject json) throws JSONException {
        JsonUtils.putString(json, "op", operator);
        JsonUtils.putString(json, "cn", this.carrierName);
        // With org.json, putting a null value removes the key, so sp is absent until
        // setServiceParam supplies a value.
        json.put("sp", this.serviceParam);
        return true;
    }

    @Override
    public EventType getEventType() {
        return EventType.NETWORK_MONITOR;
    }
}
