package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Stand-in for the QQ open SDK's Tencent (the QQ SDK and its sign-in service are not served).
 * It plays the QQ app as well: login signs in one local user at once and answers the listener
 * with the reply the QQ app gives (openid, access_token, expires_in in seconds).
 */
public class Tencent {
    public static final String LOCAL_OPENID = "LOCAL0000000000000000000000000001";
    // 90 days, as a QQ access token lasts
    private static final String EXPIRES_IN = "7776000";

    private final QQToken qqToken;

    private Tencent(String appId) {
        qqToken = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /**
     * Unlike the QQ SDK, which hands over to the QQ app or a web page and answers through
     * onActivityResultData, this sets the session before returning and posts the reply to the main
     * thread.
     */
    public int login(Activity activity, String scope, final IUiListener listener) {
        final String token = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        setAccessToken(token, EXPIRES_IN);
        setOpenId(LOCAL_OPENID);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject reply = new JSONObject();
                    reply.put("ret", 0);
                    reply.put("openid", LOCAL_OPENID);
                    reply.put("access_token", token);
                    reply.put("expires_in", EXPIRES_IN);
                    listener.onComplete(reply);
                } catch (JSONException e) {
                    listener.onError(new UiError(-1, e.getMessage(), null));
                }
            }
        });
        return 0;
    }

    /**
     * login answers its listener itself, so no activity result is pending here.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    /**
     * Always true here, while the QQ SDK checks whether the QQ app is installed.
     */
    public boolean isQQInstalled(Context context) {
        return true;
    }

    public boolean isSessionValid() {
        return qqToken.isSessionValid();
    }

    public void logout(Context context) {
        setAccessToken(null, null);
        setOpenId(null);
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        qqToken.setAccessToken(accessToken, expiresIn);
    }

    public void setOpenId(String openId) {
        qqToken.setOpenId(openId);
    }

    public String getAccessToken() {
        return qqToken.getAccessToken();
    }

    public String getOpenId() {
        return qqToken.getOpenId();
    }

    public QQToken getQQToken() {
        return qqToken;
    }
}
