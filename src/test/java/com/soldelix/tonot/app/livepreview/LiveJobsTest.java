/*
 * Tests the glass page's preview and live buttons. Each test first calls bind, whose step
 * arguments set up the phone (Wi-Fi, SIM, Play services, glass features) before the app's main
 * screen, and which leaves the glass bound and its page open. Outcomes are read from
 * ShadowLQPlayer's server port, render contexts and published stream, from Glass.get().rtmpUrl,
 * and from the screen. A server port of 0 and a null published stream mean nothing was started.
 */
package com.soldelix.tonot.app.livepreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.soldelix.tonot.R;
import com.soldelix.tonot.host.AppProcessRunner;
import com.soldelix.tonot.host.Phone;
import com.soldelix.tonot.host.ShadowLQPlayer;
import com.soldelix.tonot.host.glass.Glass;
import com.soldelix.tonot.lqplayer.LQPlayer;
import com.soldelix.tonot.sdk.core.GlassCore;
import com.soldelix.tonot.share.ShareCore;
import com.tencent.tauth.Tencent;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The glass page's live jobs through the app's screens, against the glass, the player and the
 * phone's Wi-Fi and Google stand-ins.
 */
@RunWith(AppProcessRunner.class)
public class LiveJobsTest {
    /**
     * Set by bind, so every helper below needs bind to have run first.
     */
    private Phone phone;

    @Test
    public void thePreviewShowsTheGlassStreamPushedToThePhoneAndLeavingStopsBoth() throws Exception {
        bind("wifi:HomeWiFi");
        play("tap:rtmp_preview", "wait:1");

        // The glass is told to push to the phone's RTMP server on port 1935, with resolution and
        // bitrate carried in the path.
        assertEquals("rtmp://127.0.0.3:1935/live/tonot-resolution:912-videoBitRate:2000000", Glass.get().rtmpUrl);
        assertEquals(1935, ShadowLQPlayer.getServerPort());
        ShadowLQPlayer.PlayerContext view = ShadowLQPlayer.getContexts().values().iterator().next();
        // The first render context must be playing live, have drawn frames, and be 360 wide.
        assertTrue(view.live && view.frames > 0 && view.width == 360);
        assertShows(R.string.str_live_preview);
        assertNull(phone.screen(), phone.find("tv_live_tips"));

        play("back", "wait:1");
        // Leaving the page stops both ends: the glass's URL is emptied, the server port returns to
        // 0, and all render contexts are released.
        assertEquals("", Glass.get().rtmpUrl);
        assertEquals(0, ShadowLQPlayer.getServerPort());
        assertTrue(ShadowLQPlayer.getContexts().isEmpty());
    }

    @Test
    public void qzoneLiveSignsInToQQThenPublishesTheStream() throws Exception {
        bind("wifi:HomeWiFi");
        // No valid QQ session exists before the tap, so the live button has to sign in first. The
        // token checked below is the one that sign-in produced.
        assertFalse(ShareCore.getQqLogin().isSessionValid());
        play("tap:rtmp_live", "wait:1");

        assertPublishedUntilLeft(R.string.url_qzone_live_publish, Tencent.LOCAL_OPENID, ShareCore.getQqLogin().getAccessToken());
    }

    @Test
    public void youTubeLivePublishesWithTheGoogleAccountsToken() throws Exception {
        // The SIM step selects the YouTube path, as the YouTube tips and publish URL checked below
        // show.
        bind("sim:310", "wifi:HomeWiFi");
        // grant answers the permission request the live tap raises. With no Google account
        // present, the tip shows and nothing is published.
        play("tap:rtmp_live", "grant", "wait:1");
        assertShows(R.string.str_youtube_live_no_account_tips);
        assertNull(ShadowLQPlayer.getPublished());

        play("back", "wait:1", "google:account=wearer@gmail.com", "tap:rtmp_live", "wait:1");
        Account account = new Account("wearer@gmail.com", "com.google");
        // peekAuthToken returns only a token already fetched, so a non-null value shows the app
        // requested the YouTube scope for this account.
        String token = AccountManager.get(phone.top()).peekAuthToken(account, "oauth2:https://www.googleapis.com/auth/youtube");
        assertNotNull(token);
        assertPublishedUntilLeft(R.string.url_youtube_live_publish, account.name, token);
    }

    @Test
    public void youTubeLiveWithoutPlayServicesShowsTheirErrorDialog() throws Exception {
        bind("sim:310", "play-services:off");
        // Taps the YouTube start button by its label. Without Play services the app shows the Play
        // services error, and no server starts.
        play("tap:" + phone.top().getString(R.string.str_start_youtube_live));
        assertTrue(phone.screen(), phone.screen().contains("Google Play services"));
        assertEquals(0, ShadowLQPlayer.getServerPort());
    }

    @Test
    public void withoutTheLiveFeatureAFirmwareUpdateIsSuggested() throws Exception {
        // The glass reports no live feature, so both buttons suggest a firmware update.
        // btn_negative dismisses the dialog, and btn_positive opens the update screen.
        bind("glass:no-live");
        play("tap:rtmp_preview");
        assertShows(R.string.str_rtmp_recommend_upgrade_rom);
        play("tap:btn_negative", "tap:rtmp_live");
        assertShows(R.string.str_rtmp_recommend_upgrade_rom);
        play("tap:btn_positive");
        assertShows(R.string.str_firmware_update);
        assertEquals(0, ShadowLQPlayer.getServerPort());
    }

    @Test
    public void anImportAsksToBeStoppedAndRecordingDisablesLive() throws Exception {
        bind();
        // tv_operation on the gallery tab starts an import from the glass. The preview then asks
        // to stop the import before it can start.
        play("tap:tab_gallery", "tap:tv_operation", "tap:tab_glass", "tap:rtmp_preview");
        assertShows(R.string.str_rtmp_sync_cancel_tips);
        assertTrue(GlassCore.getInstance().isSyncRunning());
        play("tap:btn_positive", "wait:1");
        assertFalse(GlassCore.getInstance().isSyncRunning());
        assertEquals(1935, ShadowLQPlayer.getServerPort());

        // While the glass records video the preview button is disabled. Taps on the buttons start
        // no server and open no dialog.
        play("back", "wait:1", "tap:btn_take_video", "wait:1");
        assertTrue(Glass.get().recording);
        assertFalse(phone.find("rtmp_preview").isEnabled());
        play("tap:rtmp_preview", "tap:rtmp_live");
        assertEquals(0, ShadowLQPlayer.getServerPort());
        assertNull(phone.screen(), phone.find("btn_positive"));
    }

    /** The glass bound and its page shown, after the steps given (before the app's main screen). */
    private void bind(String... before) throws Exception {
        phone = Phone.launch();
        play(before);
        // The glass is picked by its name. No version is set on the glass, so after the wait:3 a
        // firmware offer appears, and btn_negative declines it before the glass tab opens.
        play("grant", "back", "tap:btn_add_glass", "wait:2", "tap:" + Glass.get().name, "wait:2", "glass:confirm", "wait:3",
                "tap:btn_negative", "tap:tab_glass", "wait:1");
    }

    /**
     * Plays the steps in order on the phone that bind created.
     */
    private void play(String... steps) throws Exception {
        for (String step : steps) {
            phone.play(step);
        }
    }

    /** The glass's stream is published to this address, as this name with this token, until the page is left. */
    private void assertPublishedUntilLeft(int urlId, String streamName, String token) throws Exception {
        // ShadowLQPlayer holds the parameters of the stream currently published. Leaving the page
        // must reset it to null.
        LQPlayer.PublishParams published = ShadowLQPlayer.getPublished();
        assertEquals(phone.top().getString(urlId), published.url);
        assertEquals(streamName, published.streamName);
        assertEquals(token, published.token);
        assertShows(R.string.str_live_publishing_tips);

        play("back", "wait:1");
        assertNull(ShadowLQPlayer.getPublished());
    }

    /**
     * Looks the text up by id in the top activity, and prints the screen dump on failure.
     */
    private void assertShows(int stringId) {
        assertTrue(phone.screen(), phone.screen().contains(phone.top().getString(stringId)));
    }
}
