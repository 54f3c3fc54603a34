/*
 * Wraps the QQ SDK's Tencent object. It reads the app id from resources and restores a saved
 * session from config storage on construction. It saves or clears that session in keys 272–274,
 * with 275 holding the profile. Login callbacks queue in a synchronized list until drainListeners
 * hands them out and empties it. createLoginObservable fetches the user's profile through the SDK
 * and emits it as a JSON string on an Observable subscribed on the io scheduler.
 */
package com.soldelix.tonot.share.login;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.soldelix.tonot.common.app.AppProperties;
import com.soldelix.tonot.common.cache.SysConfigStorage;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.events.account.LoginCallback;
import com.soldelix.tonot.common.events.account.UserInfoEvent;
import com.soldelix.tonot.share.ResourceIds;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import rx.Emitter;
import rx.Observable;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class QQLoginManager {
    private String appId;
    private final List<LoginCallback> listeners = new ArrayList<>();
    /**
     * Null callbacks are dropped, so a drained list holds none; duplicates are kept.
     */
    public void addListener(LoginCallback callback) {
        if (callback != null) {
            synchronized (listeners) {
                listeners.add(callback);
            }
        }
    }

    /**
     * Copies and clears in one locked step, so a callback added at the same time lands in this
     * batch or the next, never both and never neither.
     */
    public List<LoginCallback> drainListeners() {
        synchronized (listeners) {
            List<LoginCallback> result = new ArrayList<>(listeners);
            listeners.clear();
            return result;
        }
    }

    @NonNull
    private final Tencent tencent;

    public QQLoginManager(@NonNull Context appContext) {
        appId = appContext.getResources().getString(ResourceIds.StringResources.qq_app_id);
        tencent = Tencent.createInstance(appId, appContext);
        // Runs after tencent is created, so a stored session is active before isSessionValid is
        // first asked.
        restoreSession();
    }

    public Tencent getTencent() {
        return tencent;
    }

    public boolean isSessionValid() {
        return tencent.isSessionValid();
    }

    public boolean isQQInstalled() {
        return tencent.isQQInstalled(AppProperties.getInstance().getAppContext());
    }

    public void logout() {
        // The saved keys are set to empty text, not removed; restoreSession treats empty as
        // absent.
        tencent.logout(AppProperties.getInstance().getAppContext());
        SysConfigStorage operator = DataCenter.getOperator();
        // 272-274: token、过期时间、openid；275: 用户信息
        operator.setString(272, "");
        operator.setString(273, "");
        operator.setString(274, "");
        operator.setString(275, "");
        operator.flush();
        // The in-memory token and openid are cleared as well. Then a UserInfoEvent with valid
        // false tells subscribers the user is gone.
        tencent.setAccessToken(null, null);
        tencent.setOpenId(null);

        UserInfoEvent userInfo = new UserInfoEvent();
        userInfo.valid = false;
        EventBus.getDefault().post(userInfo);
    }

    /**
     * Stores only when all three fields are non-empty; a partial response leaves earlier saved
     * values untouched. Nothing is set on the Tencent object here.
     */
    public void saveSession(JSONObject jsonObject) {
        String token = jsonObject.optString("access_token");
        String expires = jsonObject.optString("expires_in");
        String openId = jsonObject.optString("openid");
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires) && !TextUtils.isEmpty(openId)) {
            SysConfigStorage operator = DataCenter.getOperator();
            operator.setString(272, token);
            operator.setString(273, expires);
            operator.setString(274, openId);
            operator.flush();
        }
    }

    /**
     * Any empty value skips restoring, so a cleared or partial save leaves the SDK without a
     * session.
     */
    public void restoreSession() {
        SysConfigStorage operator = DataCenter.getOperator();
        String token = operator.getString(272);
        String expires = operator.getString(273);
        String openId = operator.getString(274);
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires) && !TextUtils.isEmpty(openId)) {
            tencent.setAccessToken(token, expires);
            tencent.setOpenId(openId);
        }
    }

    public String getAccessToken() {
        return tencent.getAccessToken();
    }

    public String getOpenId() {
        return tencent.getOpenId();
    }

    public String getAppId() {
        return appId;
    }

    /**
     * One listener object serves every subscription of this Observable, and each subscription
     * replaces its emitter. BUFFER keeps the emitted string until the subscriber takes it.
     */
    public Observable<String> createLoginObservable(Tencent tencentInstance) {
        return Observable.create(
                new QQLoginListener(tencentInstance),
                Emitter.BackpressureMode.BUFFER
        ).subscribeOn(Schedulers.io());
    }

    /**
     * Bridges the SDK callback to an RxJava Emitter. call receives the emitter, and
     * requestUserInfo stores it and starts the request. The three IUiListener methods then end the
     * stream with the JSON, an error, or a cancel error.
     */
    private static class QQLoginListener implements IUiListener, Action1 {
        private Tencent tencent;
        private Emitter<String> emitter;

        QQLoginListener(Tencent tencent) {
            this.tencent = tencent;
        }

        @Override
        public void onComplete(Object response) {
            // Casts the response to JSONObject, emits its string form once and completes.
            JSONObject jsonObject = (JSONObject) response;
            emitter.onNext(jsonObject.toString());
            emitter.onCompleted();
        }

        @Override
        public void onError(UiError uiError) {
            // The message joins the SDK's errorMessage and errorDetail with a space.
            emitter.onError(new RuntimeException(uiError.errorMessage + " " + uiError.errorDetail));
        }

        @Override
        public void onCancel() {
            emitter.onError(new RuntimeException("user info request cancelled"));
        }

        @Override
        public void call(Object newEmitter) {
            // Action1 is raw here, so the emitter arrives as Object and is cast unchecked.
            requestUserInfo((Emitter<String>)newEmitter);
        }

        public void requestUserInfo(Emitter<String> emitter) {
            // The emitter must be stored before the request starts, because the SDK callbacks read
            // it.
            this.emitter = emitter;
            UserInfo userInfo = new UserInfo(AppProperties.getInstance().getAppContext(), tencent.getQQToken());
            userInfo.getUserInfo(this);
        }
    }
}
