package com.tencent.wxop.stat;

import android.content.Context;

import com.tencent.wxop.stat.common.UserInfo;

/**
 * Stand-in for the MTA analytics SDK's StatManager (not served; the analytics service is not
 * rebuilt): hands out the one local user.
 */
public class StatManager {
    private static StatManager instance;
    private final UserInfo userInfo;

    private StatManager(Context context) {
        userInfo = new UserInfo(StatBaseInfo.getMachineId(context));
    }

    public static synchronized StatManager getInstance(Context context) {
        if (instance == null) {
            instance = new StatManager(context.getApplicationContext());
        }
        return instance;
    }

    public UserInfo getUserInfo(Context context) {
        return userInfo;
    }
}
