package com.tencent.wxop.stat;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Stand-in for the MTA analytics SDK's OperatorManager (not served; the analytics service is not
 * rebuilt): the carrier name from TelephonyManager.
 */
public class OperatorManager {
    private static OperatorManager instance;
    private final Context context;

    private OperatorManager(Context context) {
        this.context = context;
    }

    public static synchronized OperatorManager getInstance(Context context) {
        if (instance == null) {
            instance = new OperatorManager(context.getApplicationContext());
        }
        return instance;
    }

    public String getCarrierName() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null ? tm.getNetworkOperatorName() : null;
    }
}
