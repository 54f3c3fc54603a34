package com.soldelix.tonot.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.soldelix.tonot.common.events.account.LoginArgs;
import com.soldelix.tonot.common.events.account.LoginCallback;
import com.soldelix.tonot.host.AppProcessRunner;
import com.soldelix.tonot.share.ShareCore;
import com.soldelix.tonot.share.login.WxLoginManager;
import com.soldelix.tonot.share.login.WxTokenInfo;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * WeChat sign-in as ShareCore answers a LoginArgs (nothing in the app posts one yet), through the
 * served WeChat SDK on a phone without WeChat.
 */
@RunWith(AppProcessRunner.class)
public class WXEntryActivityTest {

    @Test
    public void withoutATokenTheEntryOpensAndClosesWithoutWeChatAndAStoredOneAnswersUntilItExpires() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> results = new ArrayList<>();
        LoginArgs args = new LoginArgs();
        args.activity = activity;
        args.callback = new LoginCallback() {
            @Override
            public void onResult(String openId, String accessToken) {
                results.add(openId + " " + accessToken);
            }
        };
        EventBus.getDefault().post(args);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), started.getComponent().getClassName());
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, started).setup().get();
        assertTrue(entry.isFinishing());
        assertTrue(results.isEmpty());

        WxLoginManager wxLogin = ShareCore.getWxLogin();
        wxLogin.saveTokenInfo(WxTokenInfo.create("token-1", "refresh-1", "open-1",
                WxLoginManager.toExpireTime(7200), WxLoginManager.toExpireTime(TimeUnit.DAYS.toSeconds(30))));
        EventBus.getDefault().post(args);
        assertEquals("[open-1 token-1]", results.toString());
        // A token counts as expired five minutes early.
        wxLogin.updateAccessToken("token-2", WxLoginManager.toExpireTime(300));
        assertFalse(wxLogin.isAccessTokenValid());
        assertTrue(wxLogin.isRefreshTokenValid());
    }
}
