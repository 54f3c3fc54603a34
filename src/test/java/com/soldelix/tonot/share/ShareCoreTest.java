/*
 * Asks ShareCore questions by posting events on the default EventBus and reading the answers
 * written into them: before a QQ sign-in, after one, and after a logout request. The sign-in calls
 * the QQ SDK's login with a listener, saves the returned session, and stores the login
 * observable's single value in DataCenter under key 275.
 */
package com.soldelix.tonot.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.events.account.AuthTokenEvent;
import com.soldelix.tonot.common.events.account.FlagEvent;
import com.soldelix.tonot.common.events.account.LogoutRequest;
import com.soldelix.tonot.common.events.account.UserProfile;
import com.soldelix.tonot.share.login.QQLoginManager;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.soldelix.tonot.host.AppProcessRunner;

/** ShareCore answers the screens' EventBus questions from the QQ session (QQ SDK stand-in). */
@RunWith(AppProcessRunner.class)
public class ShareCoreTest {

    @Test
    public void answersTokenInstalledAndNicknameUntilLogout() throws Exception {
        AuthTokenEvent token = new AuthTokenEvent();
        EventBus.getDefault().post(token);
        // The answer must be in the event by the time post returns, so a fresh event is posted for
        // each question.
        assertFalse(token.valid);
        FlagEvent installed = new FlagEvent();
        EventBus.getDefault().post(installed);
        assertTrue(installed.ready);

        QQLoginManager qq = ShareCore.getQqLogin();
        final JSONObject[] reply = new JSONObject[1];
        qq.getTencent().login(Robolectric.buildActivity(Activity.class).get(), "all", new IUiListener() {
            public void onComplete(Object o) { reply[0] = (JSONObject) o; }
            public void onError(UiError e) { }
            public void onCancel() { }
        });
        // Idling the main looper runs what login queued there, so reply[0] is set before it is
        // saved.
        shadowOf(Looper.getMainLooper()).idle();
        qq.saveSession(reply[0]);
        // toBlocking().single() blocks for the observable's one value and throws if it emits none
        // or more than one.
        DataCenter.getOperator().setString(275, qq.createLoginObservable(qq.getTencent()).toBlocking().single());

        token = new AuthTokenEvent();
        EventBus.getDefault().post(token);
        assertTrue(token.valid);
        assertEquals(reply[0].getString("openid"), token.openId);
        UserProfile profile = new UserProfile();
        EventBus.getDefault().post(profile);
        assertTrue(profile.valid);
        assertEquals("Local QQ user", profile.nickname);

        // After the logout, both questions are answered invalid again.
        EventBus.getDefault().post(new LogoutRequest());
        token = new AuthTokenEvent();
        EventBus.getDefault().post(token);
        assertFalse(token.valid);
        profile = new UserProfile();
        EventBus.getDefault().post(profile);
        assertFalse(profile.valid);
    }
}
