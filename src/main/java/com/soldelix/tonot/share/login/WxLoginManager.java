/*
 * Keeps the WeChat token pair in memory and as JSON in config key 281, loading it on construction.
 * It decides whether a login can be answered from the access token, renewed with the refresh
 * token, or needs a new auth request. A refresh calls the OAuth refresh endpoint through Retrofit
 * on the io scheduler and handles the reply on the Android main thread, saving the new token and
 * answering the callback. The WeChat API object is created when the holder class is first used.
 */
package com.soldelix.tonot.share.login;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import okhttp3.ResponseBody;

import com.soldelix.tonot.common.app.AppProperties;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.events.account.LoginCallback;
import com.soldelix.tonot.common.net.RetrofitClient;
import com.soldelix.tonot.common.screen.MiscUtils;
import com.soldelix.tonot.share.ResourceIds;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.veldafen.olog.OLog;

import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

@SuppressWarnings("WeakerAccess")
public class WxLoginManager {
    private WxTokenInfo tokenInfo;
    private final List<LoginCallback> listeners;

    public WxLoginManager() {
        String userInfo = DataCenter.getOperator().getString(281);
        tokenInfo = null;
        if (!TextUtils.isEmpty(userInfo)) {
            // The stored JSON is parsed without a guard, so malformed text makes the constructor
            // throw.
            tokenInfo = MiscUtils.getGson().fromJson(userInfo, WxTokenInfo.class);
        }
        listeners = new ArrayList<>();
    }

    public void addListener(LoginCallback callback) {
        if (callback != null) {
            synchronized (listeners) {
                listeners.add(callback);
            }
        }
    }

    /**
     * Copies and clears in one locked step, so no callback is lost or handed out twice.
     */
    public List<LoginCallback> drainListeners() {
        synchronized (listeners) {
            List<LoginCallback> result = new ArrayList<>(listeners);
            listeners.clear();
            return result;
        }
    }

    /**
     * Asks for the user-info scope with state "login"; the result does not come back from this
     * method.
     */
    public void sendAuthRequest() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "login";
        WxApiHolder.INSTANCE.getApi().sendReq(req);
    }

    public boolean isAccessTokenValid() {
        // Expiry times are epoch seconds, so the clock in milliseconds is divided by 1000 before
        // comparing; e.g. 5,000,500 ms becomes 5,000 s.
        return tokenInfo != null && System.currentTimeMillis() / 1000L < tokenInfo.accessTokenExpireTime;
    }

    public boolean isRefreshTokenValid() {
        return tokenInfo != null && System.currentTimeMillis() / 1000L < tokenInfo.refreshTokenExpireTime;
    }

    public String getOpenId() {
        return tokenInfo != null ? tokenInfo.openId : null;
    }

    public String getAccessToken() {
        return tokenInfo != null ? tokenInfo.accessToken : null;
    }

    /**
     * Reads tokenInfo.refreshToken, so tokenInfo must be set; ShareCore calls this only after
     * isRefreshTokenValid. The callback gets onResult or onCancel on the main thread.
     */
    public void refreshToken(@NonNull final LoginCallback callback) {
        final Map<String, String> data = new HashMap<>();
        data.put("appid", AppProperties.getInstance().getAppContext().getString(ResourceIds.StringResources.wx_app_id));
        data.put("grant_type", "refresh_token");
        data.put("refresh_token", tokenInfo.refreshToken);
        // The URL is built from apiAddress, so the wx.api.url system property redirects this call.
        RetrofitClient.getInstance().create(WxRefreshApi.class).requestRefresh(apiAddress() + "/sns/oauth2/refresh_token", data)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((body) -> onRefreshSuccess(callback, body), (e) -> onRefreshError(callback, e));
    }

    private void onRefreshSuccess(LoginCallback callback, ResponseBody body) {
        handleRefreshResponse(callback, body);
    }

    /**
     * Any failure of the request ends as a cancel, and the error itself is not logged.
     */
    private static void onRefreshError(LoginCallback callback, Throwable e) {
        callback.onCancel();
    }

    private void handleRefreshResponse(LoginCallback callback, ResponseBody body) {
        try {
            JSONObject jsonObject = new JSONObject(body.string());
            // A missing errcode reads as 0 and takes the success path.
            int ret = jsonObject.optInt("errcode", 0);
            if (ret == 40030) {
                // invalid refresh_token
                OLog.e("WxLoginWrapper", "invalid refresh token");
                // A rejected refresh token wipes both the memory copy and the stored JSON, so the
                // next login falls through to a full auth request.
                saveTokenInfo(null);
                callback.onCancel();
            } else {
                // getString and getInt throw on missing fields, which the catch turns into a
                // cancel. The refresh token and its expiry stay as they were.
                String accessToken = jsonObject.getString("access_token");
                int expiresIn = jsonObject.getInt("expires_in");
                // e.g. expires_in 7200 at 1,000,000 s gives 1,000,000 + 7200 − 300 = 1,006,900.
                updateAccessToken(accessToken, toExpireTime(expiresIn));
                callback.onResult(tokenInfo.openId, tokenInfo.accessToken);
            }
        } catch (Exception e) {
            OLog.e("WxLoginWrapper", "refresh token failed", e);
            callback.onCancel();
        }
    }

    @SuppressWarnings("SameParameterValue")
    public void handleIntent2(Intent intent, IWXAPIEventHandler handler) {
        WxApiHolder.INSTANCE.getApi().handleIntent(intent, handler);
    }

    public void saveTokenInfo(@Nullable WxTokenInfo info) {
        tokenInfo = info;
        // null clears the stored entry; otherwise the whole object is written as JSON.
        String json = info != null ? MiscUtils.getGson().toJson(info) : null;
        DataCenter.getOperator().setString(281, json);
    }

    public void updateAccessToken(String accessToken, long expireTime) {
        // Does nothing when there is no token info; the refresh token fields keep their values.
        if (tokenInfo != null) {
            tokenInfo.accessToken = accessToken;
            tokenInfo.accessTokenExpireTime = expireTime;
            saveTokenInfo(tokenInfo);
        }
    }

    /**
     * The WeChat API's address: the setting wx.api.url, else WeChat's own.
     */
    public static String apiAddress() {
        return System.getProperty("wx.api.url", "https://api.weixin.qq.com");
    }

    public static long toExpireTime(long expiresIn) {
        // Gives an absolute expiry in epoch seconds, five minutes early, so a token counts as
        // expired 300 s before its stated lifetime runs out.
        return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) + expiresIn - TimeUnit.MINUTES.toSeconds(5);
    }

    private static class WxApiHolder {
        /**
         * Built on first access to INSTANCE, which Java class initialization does once and
         * thread-safely.
         */
        private static final WxApiHolder INSTANCE = new WxApiHolder();
        private IWXAPI api;

        private WxApiHolder() {
            final Context appContext = AppProperties.getInstance().getAppContext();
            final String appId = appContext.getString(ResourceIds.StringResources.wx_app_id);
            api = WXAPIFactory.createWXAPI(appContext, appId, true);
            api.registerApp(appId);
        }

        private IWXAPI getApi() {
            return api;
        }
    }

    private interface WxRefreshApi {
        /**
         * The full URL is passed in, the map becomes query parameters, and the no-cache header
         * asks caches not to answer with a stored response.
         */
        @Headers("Cache-Control: no-cache")
        @GET
        Observable<ResponseBody> requestRefresh(@Url String url, @QueryMap Map<String, String> params);
    }
}
