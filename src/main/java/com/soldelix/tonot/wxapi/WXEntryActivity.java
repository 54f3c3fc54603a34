/*
 * Receives both halves of the sign-in. Every intent goes to the login manager's handleIntent2 with
 * this activity as the event handler, and an intent carrying show_content also sends the auth
 * request and closes at once. An answer that reaches onResp is either turned into a token request
 * or ends the wait by cancelling the listeners. The token request runs on an IO thread and
 * delivers its result on the main thread, where the reply is parsed, stored through WxLoginManager
 * and handed to every listener the manager returns. Every path that ends the flow finishes the
 * activity.
 */
package com.soldelix.tonot.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.soldelix.tonot.R;
import com.soldelix.tonot.common.events.account.LoginCallback;
import com.soldelix.tonot.common.net.RetrofitClient;
import com.soldelix.tonot.share.ShareCore;
import com.soldelix.tonot.share.login.WxLoginManager;
import com.soldelix.tonot.share.login.WxTokenInfo;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.veldafen.olog.OLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * WeChat sign-in. ShareCore starts it (extra show_content) to send the auth request to the WeChat
 * app; WeChat starts it again with the answer, whose code is exchanged for the token that
 * WxLoginManager keeps. The waiting listeners get the result, or are cancelled.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "WXEntryActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() in step with the latest delivery when the existing instance
        // is reused.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Every intent is passed on first, whether it carries an answer or the show_content extra.
        ShareCore.getWxLogin().handleIntent2(intent, this);
        if (intent.hasExtra("show_content")) {
            ShareCore.getWxLogin().sendAuthRequest();
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests from WeChat are not handled; the activity just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Both checks are needed because only a successful SendAuth.Resp carries the code. Any
        // error code or other response type cancels the waiting listeners.
        if (resp.errCode == BaseResp.ErrCode.ERR_OK && resp instanceof SendAuth.Resp) {
            requestToken(((SendAuth.Resp) resp).code);
        } else {
            OLog.e(TAG, "wx auth failed: " + resp.errCode + " " + resp.errStr);
            cancelListeners();
        }
    }

    private void requestToken(String code) {
        final Map<String, String> data = new HashMap<>();
        data.put("appid", getString(R.string.wx_app_id));
        data.put("secret", getString(R.string.wx_app_secret));
        data.put("code", code);
        data.put("grant_type", "authorization_code");
        // The full address is given per call through @Url, and the map becomes the query string.
        // subscribeOn puts the network call on an IO thread, and observeOn runs both handlers on
        // the main thread, where they call finish().
        RetrofitClient.getInstance().create(WxTokenApi.class).requestToken(WxLoginManager.apiAddress() + "/sns/oauth2/access_token", data)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onTokenReply, this::onTokenError);
    }

    /**
     * Any failure here, from reading the body to a missing JSON key, falls into the catch and
     * takes the same cancel path as a network error.
     */
    private void onTokenReply(ResponseBody body) {
        try {
            JSONObject jsonObject = new JSONObject(body.string());
            WxLoginManager wxLogin = ShareCore.getWxLogin();
            // A refresh token lasts 30 days.
            wxLogin.saveTokenInfo(WxTokenInfo.create(jsonObject.getString("access_token"),
                    jsonObject.getString("refresh_token"),
                    jsonObject.getString("openid"),
                    WxLoginManager.toExpireTime(jsonObject.getInt("expires_in")),
                    WxLoginManager.toExpireTime(TimeUnit.DAYS.toSeconds(30))));
            // The listeners get the id and token read back from the manager after the save, not
            // the raw JSON values.
            for (LoginCallback callback : wxLogin.drainListeners()) {
                callback.onResult(wxLogin.getOpenId(), wxLogin.getAccessToken());
            }
            finish();
        } catch (Exception e) {
            onTokenError(e);
        }
    }

    private void onTokenError(Throwable e) {
        OLog.e(TAG, "wx access token failed", e);
        cancelListeners();
    }

    /**
     * Used by both the auth-failure and the token-failure paths: every listener the manager hands
     * back gets onCancel, and then the activity closes.
     */
    private void cancelListeners() {
        for (LoginCallback callback : ShareCore.getWxLogin().drainListeners()) {
            callback.onCancel();
        }
        finish();
    }

    /**
     * The Cache-Control: no-cache header stops OkHttp from answering the code exchange from its
     * cache.
     */
    private interface WxTokenApi {
        @Headers("Cache-Control: no-cache")
        @GET
        Observable<ResponseBody> requestToken(@Url String url, @QueryMap Map<String, String> params);
    }
}
