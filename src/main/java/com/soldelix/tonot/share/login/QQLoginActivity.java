/*
 * Runs a QQ login through the Tencent SDK instance held by QQLoginManager. onCreate starts the
 * login, and onActivityResult forwards the SDK's result to this listener. onComplete saves the
 * session, loads it into the SDK and fetches the user profile, handling the result on the main
 * thread. Every path ends by draining the manager's listeners once, with onResult or onCancel, and
 * then finishing.
 */
package com.soldelix.tonot.share.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.soldelix.tonot.common.cache.SysConfigStorage;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.events.account.LoginCallback;
import com.soldelix.tonot.common.events.account.UserInfoEvent;
import com.soldelix.tonot.common.events.account.UserProfile;
import com.soldelix.tonot.common.screen.MiscUtils;
import com.soldelix.tonot.share.ShareCore;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.veldafen.olog.OLog;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;

/**
 * Signs in to QQ for the listeners waiting in QQLoginManager. On success it keeps the session and
 * the user's profile (key 275), posts UserInfoEvent and hands openid and token to the listeners;
 * otherwise it cancels them. It closes when done.
 */
public class QQLoginActivity extends Activity implements IUiListener {
    private static final String TAG = "QQLoginActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ShareCore.getQqLogin().getTencent().login(this, "all", this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Lets the SDK deliver the login result to onComplete, onError or onCancel on this
        // activity.
        Tencent.onActivityResultData(requestCode, resultCode, data, this);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onComplete(Object response) {
        // The SDK's response is read as a JSONObject holding access_token, expires_in and openid.
        JSONObject json = (JSONObject) response;
        QQLoginManager qqLogin = ShareCore.getQqLogin();
        qqLogin.saveSession(json);
        // saveSession only stores the session; the SDK instance gets it here.
        qqLogin.getTencent().setAccessToken(json.optString("access_token"), json.optString("expires_in"));
        qqLogin.getTencent().setOpenId(json.optString("openid"));
        // The profile result is observed on the main thread, so onUserInfo and onUserInfoError can
        // post events and finish the activity.
        qqLogin.createLoginObservable(qqLogin.getTencent())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onUserInfo, this::onUserInfoError);
    }

    private void onUserInfo(String userInfo) {
        SysConfigStorage operator = DataCenter.getOperator();
        // 275: 保存的用户信息 json
        operator.setString(275, userInfo);
        operator.flush();

        UserInfoEvent event = new UserInfoEvent();
        event.valid = true;
        // Only the nickname is parsed into UserProfile, while the full JSON string is what gets
        // stored.
        event.nickname = MiscUtils.getGson().fromJson(userInfo, UserProfile.class).nickname;
        EventBus.getDefault().post(event);

        QQLoginManager qqLogin = ShareCore.getQqLogin();
        // The openid and token are read back from the manager after saveSession stored them in
        // onComplete.
        for (LoginCallback callback : qqLogin.drainListeners()) {
            callback.onResult(qqLogin.getOpenId(), qqLogin.getAccessToken());
        }
        finish();
    }

    private void onUserInfoError(Throwable e) {
        OLog.e(TAG, "get qq user info failed", e);
        // A failed profile fetch is answered like a cancelled login, although the session was
        // already saved.
        onCancel();
    }

    @Override
    public void onError(UiError uiError) {
        OLog.e(TAG, "qq login failed: " + uiError.errorMessage + " " + uiError.errorDetail);
        onCancel();
    }

    @Override
    public void onCancel() {
        for (LoginCallback callback : ShareCore.getQqLogin().drainListeners()) {
            callback.onCancel();
        }
        finish();
    }
}
