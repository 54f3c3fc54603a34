package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the QQ open SDK's UserInfo (the QQ SDK and its user info service are not
 * served): answers the profile of the local user that the Tencent stand-in signs in.
 */
public class UserInfo {
    public static final String LOCAL_NICKNAME = "Local QQ user";

    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    /**
     * Answers inside this call, on the caller's thread, with no request made, while the QQ SDK
     * asks the QQ server and answers later.
     */
    public void getUserInfo(IUiListener listener) {
        if (!token.isSessionValid()) {
            listener.onError(new UiError(100030, "not signed in", null));
            return;
        }
        try {
            JSONObject reply = new JSONObject();
            reply.put("ret", 0);
            reply.put("msg", "");
            reply.put("nickname", LOCAL_NICKNAME);
            listener.onComplete(reply);
        } catch (JSONException e) {
            listener.onError(new UiError(-1, e.getMessage(), null));
        }
    }
}
