/*
 * Drives WeChat sign-in through Phone steps: switch WeChat on, post a login request, confirm or
 * cancel in WeChat, and let time pass, with phone.weChatLogin holding the callback's answer. The
 * checks cover the token WxLoginManager stores, a new manager reading the same one, and how an
 * expiring or refused token changes the next answer.
 */
package com.soldelix.tonot.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.soldelix.tonot.host.AppProcessRunner;
import com.soldelix.tonot.host.Phone;
import com.soldelix.tonot.share.ShareCore;
import com.soldelix.tonot.share.login.WxLoginManager;
import com.soldelix.tonot.share.login.WxTokenInfo;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.concurrent.TimeUnit;

/**
 * WeChat sign-in as ShareCore answers a LoginArgs (step wechat:login), through the start, the
 * WeChat stand-in on the phone and the token service stand-in.
 */
@RunWith(AppProcessRunner.class)
public class WeChatLoginJobsTest {
    private Phone phone;

    @Test
    public void signInGetsTheServicesTokenThenAnswersFromItAndRefreshesItOnceExpired() throws Exception {
        play("wechat:on", "wechat:login", "wait:1");
        // Before WeChat confirms, no answer has come.
        assertNull(phone.weChatLogin);
        play("wechat:confirm", "wait:1");
        WxLoginManager wxLogin = ShareCore.getWxLogin();
        String openId = wxLogin.getOpenId();
        String first = "openId=" + openId + " token=" + wxLogin.getAccessToken();
        assertNotNull(wxLogin.getAccessToken());
        assertEquals(first, phone.weChatLogin);
        // A new manager reads the same token, so it is kept beyond this instance.
        assertEquals(wxLogin.getAccessToken(), new WxLoginManager().getAccessToken());

        // answered at once from the stored token: WeChat is not asked
        play("wechat:login");
        assertEquals(first, phone.weChatLogin);

        // a token counts as expired five minutes early: the service refreshes it
        wxLogin.updateAccessToken(wxLogin.getAccessToken(), WxLoginManager.toExpireTime(300));
        // 300 seconds falls inside that five-minute margin, so this login goes to the service and
        // gets a new token for the same openId.
        play("wechat:login", "wait:1");
        assertNotEquals(first, phone.weChatLogin);
        assertEquals("openId=" + openId + " token=" + wxLogin.getAccessToken(), phone.weChatLogin);
        assertTrue(wxLogin.isAccessTokenValid());

        // a refresh token the service refuses (40030) clears the stored one
        wxLogin.saveTokenInfo(WxTokenInfo.create("token-1", "refresh-1", openId,
                WxLoginManager.toExpireTime(0), WxLoginManager.toExpireTime(TimeUnit.DAYS.toSeconds(30))));
        // The access token expires now (0 s) but the refresh token has 30 days left, so a refresh
        // is tried; when it is refused, the login ends cancelled.
        play("wechat:login", "wait:1");
        assertEquals("cancelled", phone.weChatLogin);
        assertNull(wxLogin.getAccessToken());
        assertNull(new WxLoginManager().getAccessToken());
    }

    @Test
    public void withoutWeChatNothingAnswersAndACancelInWeChatCancelsTheLogin() throws Exception {
        // WeChat is not installed yet, so the request gets no answer at all.
        play("wechat:login", "wait:1");
        assertNull(phone.weChatLogin);
        play("wechat:on", "wechat:login", "wait:1", "wechat:cancel", "wait:1");
        assertEquals("cancelled", phone.weChatLogin);
        assertNull(ShareCore.getWxLogin().getAccessToken());
    }

    /** The app started and on its main screen, then these steps. */
    private void play(String... steps) throws Exception {
        // The first call launches the app, grants its permission request and presses Back; later
        // calls reuse the same phone.
        if (phone == null) {
            phone = Phone.launch();
            play("grant", "back");
        }
        for (String step : steps) {
            phone.play(step);
        }
    }
}
