package com.soldelix.tonot.wxapi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.soldelix.tonot.host.AppProcessRunner;
import com.soldelix.tonot.share.ShareCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * WeChat sign-in through the served WeChat SDK on a phone without WeChat. Nothing in the app asks
 * for it yet (no LoginArgs is posted), so the entry activity is started as ShareCore would start it.
 */
@RunWith(AppProcessRunner.class)
public class WXEntryActivityTest {

    @Test
    public void withoutWeChatTheAuthRequestGoesNowhereAndTheEntryCloses() {
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), WXEntryActivity.class.getName())
                .putExtra("show_content", true);
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
        assertTrue(entry.isFinishing());
        assertFalse(ShareCore.getWxLogin().isAccessTokenValid());
    }
}
