/*
 * Answers QQ and WeChat login requests and QQ sharing requests that arrive as EventBus events.
 * init builds the single instance, which creates one QQ login manager, one QQ share helper and one
 * WeChat login manager and registers itself on the default bus. Other modules then post
 * LoginRequestEvent, AuthTokenEvent, UserProfile and similar objects, and read results back from
 * the fields filled in here. getInstance throws until init has run.
 */
package com.soldelix.tonot.share;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.soldelix.tonot.common.cache.SysConfigStorage;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.events.account.AuthTokenEvent;
import com.soldelix.tonot.common.events.account.FlagEvent;
import com.soldelix.tonot.common.events.account.LoginArgs;
import com.soldelix.tonot.common.events.account.LoginRequestEvent;
import com.soldelix.tonot.common.events.account.LogoutRequest;
import com.soldelix.tonot.common.events.account.UserProfile;
import com.soldelix.tonot.common.events.progress.ActivityPayload;
import com.soldelix.tonot.common.screen.MiscUtils;
import com.soldelix.tonot.share.login.QQLoginActivity;
import com.soldelix.tonot.share.login.QQLoginManager;
import com.soldelix.tonot.share.login.WxLoginManager;
import com.soldelix.tonot.share.qqshare.QQShareHelper;
import com.soldelix.tonot.share.qqshare.QQShareSession;
import com.veldafen.olog.OLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressWarnings("unused")
public class ShareCore {

    @SuppressLint("StaticFieldLeak")
    private static ShareCore instance;
    /**
     * Call once: each call creates a new instance that registers on the bus, and earlier instances
     * stay registered.
     */
    public static void init(Context appContext) {
        instance = new ShareCore(appContext);
        OLog.i("ShareCore", "init share core");
    }
    public static ShareCore getInstance() {
        if (instance == null) {
            throw new RuntimeException("Please init ShareCore first!");
        }
        return instance;
    }

    /**
     * Static shortcuts; they throw if init hasn't run.
     */
    public static QQLoginManager getQqLogin() {
        return getInstance().qqLogin;
    }

    public static WxLoginManager getWxLogin() {
        return getInstance().wxLogin;
    }

    private QQShareHelper qqShare;
    private QQLoginManager qqLogin;
    private WxLoginManager wxLogin;
    private Context mAppContext;

    public ShareCore(Context context) {
        mAppContext = context;
        qqLogin = new QQLoginManager(mAppContext);
        qqShare = new QQShareHelper();
        wxLogin = new WxLoginManager();
        EventBus.getDefault().register(this);
    }



    public QQShareHelper getQqShare() {
        return qqShare;
    }

    /**
     * Runs on the main thread because it may start an activity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void requestQQLogin(LoginRequestEvent args) {
        // A valid session with a callback is answered at once with the current openid and token.
        // Otherwise the callback is queued on the QQ login manager and the QQ login activity is
        // started.
        if (qqLogin.isSessionValid() && args.callback != null) {
            args.callback.onResult(qqLogin.getOpenId(), qqLogin.getAccessToken());
        } else {
            // addListener drops a null callback, but the login screen still opens.
            getQqLogin().addListener(args.callback);
            Intent intent = new Intent(args.activity, QQLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("show_content", args.finishOnSuccess);
            args.activity.startActivity(intent);
        }
    }

    /**
     * 获取 QQ 的验证信息
     */
    @Subscribe
    public void requestQQSession(@NonNull AuthTokenEvent tokenInfo) {
        // With the default thread mode this runs on the poster's thread, so the poster sees these
        // fields set as soon as post returns.
        tokenInfo.valid = qqLogin.isSessionValid();
        tokenInfo.openId = qqLogin.getOpenId();
        tokenInfo.accessToken = qqLogin.getAccessToken();
    }

    /**
     * 获取 QQ 的用户信息
     */
    @Subscribe
    public void requestQQUserInfo(@NonNull UserProfile userProfile) {
        // Without a valid session the profile is marked invalid and no stored data is read.
        if (!qqLogin.isSessionValid()) {
            userProfile.valid = false;
            return;
        }
        SysConfigStorage operator = DataCenter.getOperator();
        // 275: 保存的用户信息 json
        String userInfo = operator.getString(275);
        try {
            // If the stored text is missing or can't be parsed, this block throws. The catch then
            // logs out, which clears the saved session and profile, and marks the caller's profile
            // invalid.
            UserProfile storedProfile = MiscUtils.getGson().fromJson(userInfo, UserProfile.class);
            storedProfile.valid = true;
            userProfile.copyFrom(storedProfile);
        } catch (Exception ex) {
            qqLogin.logout();
            userProfile.valid = false;
            OLog.e("ShareCore", "can't parse useinfo", ex);
        }
    }

    @Subscribe
    public void requestQQLogout(@NonNull LogoutRequest request) {
        // Clears both the SDK session and the saved keys; see QQLoginManager.logout.
        qqLogin.logout();
    }

    /**
     * A null payload is passed straight to the new share session.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void requestQzoneShare(@Nullable ActivityPayload payload) {
        QQShareSession session = new QQShareSession();
        session.startShare(payload);
    }

    /**
     * 请求是否安装 QQ
     * */
    @Subscribe
    public void requestQQInstallCheck(@NonNull FlagEvent flag) {
        flag.ready = qqLogin.isQQInstalled();
    }

    /**
     * Three paths. A valid access token with a callback is answered at once. Otherwise a
     * still-valid refresh token fetches a new access token in the background and reports to the
     * callback. Otherwise the callback is queued and the app's WeChat entry activity is started.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void requestWxLogin(LoginArgs args) {
        if (wxLogin.isAccessTokenValid() && args.callback != null) {
            args.callback.onResult(wxLogin.getOpenId(), wxLogin.getAccessToken());
        } else if (wxLogin.isRefreshTokenValid()) {
            wxLogin.refreshToken(args.callback);
        } else {
            wxLogin.addListener(args.callback);
            final String packageName = args.activity.getPackageName();
            Intent intent = new Intent();
            // The activity is addressed by name inside the calling app's own package, under its
            // wxapi subpackage.
            intent.setClassName(packageName, packageName + ".wxapi.WXEntryActivity");
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("show_content", args.finishOnSuccess);
            args.activity.startActivity(intent);
        }
    }
}
