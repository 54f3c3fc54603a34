/*
 * createWXAPI wraps the SDK's own object. isWXAppInstalled, sendReq and handleIntent consult the
 * static install flag and the pending request, and every other call passes straight to the SDK.
 */
package com.soldelix.tonot.host;

/*
 * Stand-in for WeChat on the phone (a host app, not rebuilt): a shadow of the served WeChat SDK's
 * WXAPIFactory, whose createWXAPI hands out the SDK's own IWXAPI as the phone's WeChat answers it.
 * (Robolectric can't instrument the SDK's IWXAPI class itself: its obfuscated constructor stores
 * fields before the super call.) The phone has no WeChat at first and the SDK's own code runs.
 * With step wechat:on it has: isWXAppInstalled is true, and a SendAuth.Req waits for the user in
 * WeChat; steps wechat:confirm and wechat:cancel answer it by starting the app's
 * wxapi.WXEntryActivity with a SendAuth.Resp (a new code from the token service stand-in,
 * WeChatServer, and the request's state; or ERR_USER_CANCEL), and handleIntent hands that answer
 * to the handler.
 */

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mm.opensdk.utils.ILog;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

@Implements(WXAPIFactory.class)
public class PhoneWeChat {
    private static boolean installed;
    /** The sign-in request waiting for the user in WeChat, and the app id that sent it. */
    private static SendAuth.Req pending;
    private static String pendingAppId;

    /** Step wechat:on. */
    public static void install() {
        installed = true;
    }

    @Implementation
    protected static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature, int launchMode) {
        return new Api(reflector(Factory.class).createWXAPI(context, appId, checkSignature, launchMode), appId);
    }

    /**
     * Steps wechat:confirm and wechat:cancel: the user's answer to the waiting request, as the
     * intent WeChat starts the app's entry activity with; null when nothing waits.
     */
    public static synchronized Intent answer(boolean confirm) {
        if (pending == null) {
            return null;
        }
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.transaction = pending.transaction;
        resp.state = pending.state;
        if (confirm) {
            resp.errCode = BaseResp.ErrCode.ERR_OK;
            resp.code = WeChatServer.newCode(pendingAppId);
        } else {
            resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        }
        pending = null;
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        String app = RuntimeEnvironment.getApplication().getPackageName();
        return new Intent().setClassName(app, app + ".wxapi.WXEntryActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtras(extras);
    }

    /** The SDK's IWXAPI, with the calls that reach WeChat answered by the phone's WeChat once it has one. */
    private static final class Api implements IWXAPI {
        private final IWXAPI sdk;
        private final String appId;

        Api(IWXAPI sdk, String appId) {
            this.sdk = sdk;
            this.appId = appId;
        }

        @Override
        public boolean isWXAppInstalled() {
            return installed || sdk.isWXAppInstalled();
        }

        @Override
        public boolean sendReq(BaseReq req) {
            // With WeChat "installed", a SendAuth.Req is only stored, not handed to WeChat as the
            // SDK would hand it. A second request before an answer replaces the first.
            if (!installed || !(req instanceof SendAuth.Req)) {
                return sdk.sendReq(req);
            }
            synchronized (PhoneWeChat.class) {
                pending = (SendAuth.Req) req;
                pendingAppId = appId;
            }
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (!installed || intent.getIntExtra("_wxapi_command_type", 0) != ConstantsAPI.COMMAND_SENDAUTH) {
                return sdk.handleIntent(intent, handler);
            }
            handler.onResp(new SendAuth.Resp(intent.getExtras()));
            return true;
        }

        @Override
        public boolean registerApp(String appId) {
            return sdk.registerApp(appId);
        }

        @Override
        public boolean registerApp(String appId, long flags) {
            return sdk.registerApp(appId, flags);
        }

        @Override
        public void unregisterApp() {
            sdk.unregisterApp();
        }

        @Override
        public int getWXAppSupportAPI() {
            return sdk.getWXAppSupportAPI();
        }

        @Override
        public boolean openWXApp() {
            return sdk.openWXApp();
        }

        @Override
        public boolean sendResp(BaseResp resp) {
            return sdk.sendResp(resp);
        }

        @Override
        public void detach() {
            sdk.detach();
        }

        @Override
        public void setLogImpl(ILog log) {
            sdk.setLogImpl(log);
        }
    }

    /** The served SDK's own factory. */
    @ForType(WXAPIFactory.class)
    interface Factory {
        @Static
        @Direct
        IWXAPI createWXAPI(Context context, String appId, boolean checkSignature, int launchMode);
    }
}
