/*
 * Works on a glass bound through GlassBindJobsTest.launch and bind. It checks that the dashboard
 * shows the glass's status and drives its camera, that each manage setting lands in a Glass field
 * and is read back, and that the auto-upload switch sends and clears Wi-Fi details. Glass fields
 * are set before an action so the app reads them, and asserted after an action to see what the app
 * sent.
 */
package com.soldelix.tonot.app.glassmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.TextView;

import com.soldelix.tonot.R;
import com.soldelix.tonot.app.glassbind.GlassBindJobsTest;
import com.soldelix.tonot.host.AppProcessRunner;
import com.soldelix.tonot.host.Phone;
import com.soldelix.tonot.host.glass.Glass;
import com.soldelix.tonot.sdk.framework.SyncManager;
import com.soldelix.tonot.sdk.log.HexUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The dashboard, manage and auto-upload jobs of a bound glass, through the app's screens and the glass stand-in. */
@RunWith(AppProcessRunner.class)
public class GlassManageJobsTest {

    /**
     * Plays a semicolon-separated step list in order.
     */
    private static void play(Phone phone, String steps) throws Exception {
        for (String step : steps.split(";")) {
            phone.play(step);
        }
    }

    @Test
    public void theDashboardShowsTheGlassesStatusAndTakesPhotosAndVideos() throws Exception {
        Phone phone = GlassBindJobsTest.launch();
        Glass glass = Glass.get();
        // Set before binding, so the status read at connect reports 45.
        glass.batteryLevel = 45;
        GlassBindJobsTest.bind(phone);
        assertTrue(phone.screen(), phone.screen().contains("\"Battery 45%\""));
        // Only the suffix is checked, because the free space figure comes from the glass.
        assertTrue(phone.screen(), phone.screen().contains(" GB free\""));

        // Counts are taken before each capture, so each assertion sees exactly one new file.
        int photos = glass.media.photos().size();
        play(phone, "tap:btn_take_photo;wait:3");
        assertEquals(photos + 1, glass.media.photos().size());
        int videos = glass.media.videos().size();
        phone.play("tap:btn_take_video");
        assertTrue(glass.recording);
        // The prefix matches the timer during its first ten seconds.
        assertTrue(phone.screen(), phone.screen().contains("\"Recording 00:0"));
        phone.play("tap:btn_take_video");
        assertFalse(glass.recording);
        assertEquals(videos + 1, glass.media.videos().size());
        assertTrue(phone.screen(), phone.screen().contains("#btn_take_video \"Video\""));
    }

    @Test
    public void locationTurnedOnAfterTheDeclinedDialogsScreenIsGoneIsNoCrash() throws Exception {
        Phone phone = GlassBindJobsTest.launch();
        GlassBindJobsTest.bind(phone);
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With the glass off, quick connect has to search, and with GPS off that search shows the
        // open-GPS tip.
        play(phone, "glass:off;wait:1;tap:btn_connect_quick");
        assertTrue(phone.screen(), phone.screen().contains(phone.top().getString(R.string.str_open_gps_tips_for_connect)));
        // back declines the tip and restart rebuilds the app, so the providers-changed broadcast
        // below arrives with that screen gone.
        play(phone, "back;restart");
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        play(phone, "wait:2;tap:tab_glass");
        assertTrue(phone.screen(), phone.screen().contains("#btn_connect_quick"));
    }

    @Test
    public void eachSettingReachesTheGlassAndIsReadBackAndRemovingReturnsToSearch() throws Exception {
        Phone phone = GlassBindJobsTest.launch();
        Glass glass = Glass.get();
        GlassBindJobsTest.bind(phone);
        // Options are tapped by label. "Camera light>switch_btn" means the switch inside the row
        // labelled Camera light. The values that reach the glass are High to volume 100, Segments
        // to videoMode 1, 5 min to segment 300 (seconds), 1080P to "1080p", and light off to
        // indicator false.
        play(phone, "tap:text_glass_manage;wait:2;tap:High;tap:Segments;wait:1;tap:5 min;tap:1080P;tap:Camera light>switch_btn;wait:1");
        assertEquals(100, glass.volume);
        assertEquals(1, glass.videoMode);
        assertEquals(300, glass.segment);
        assertEquals("1080p", glass.videoQuality);
        assertFalse(glass.indicator);

        play(phone, "tap:Name;type:et_input=Lab glasses;tap:btn_confirm;swipe:Video quality;tap:Set password;type:et_input=2468;tap:btn_confirm;wait:1");
        assertTrue(phone.screen(), phone.screen().contains("\"Lab glasses\""));
        // The glass stores the password as the MD5 hex of the typed digits, not the digits
        // themselves.
        assertEquals(HexUtils.md5Hex("2468"), glass.password);

        // the wearer mutes the glass: the screen reads it back when it opens again
        glass.volume = 0;
        play(phone, "back;tap:text_glass_manage;wait:2");
        int selected = phone.top().getResources().getColor(R.color.app_setting_select_option);
        // The selected option is drawn in app_setting_select_option, so Mute wears that color once
        // the read-back volume is 0.
        assertEquals(selected, ((TextView) phone.find("Mute")).getCurrentTextColor());

        play(phone, "swipe:Video quality;tap:Remove glasses;tap:btn_positive;wait:1");
        assertTrue(phone.screen(), phone.screen().contains("#btn_add_glass"));
        // Removing the glass clears the stored bond address to an empty string and returns to the
        // add screen.
        assertEquals("", SyncManager.getInstance().getBondAddress());
    }

    @Test
    public void theGlassJoinsTheAutoUploadWifiAndForgetsItWhenSwitchedOff() throws Exception {
        Phone phone = GlassBindJobsTest.launch();
        Glass glass = Glass.get();
        GlassBindJobsTest.bind(phone);
        // The first input is the network name and the second its password. The glass both joins
        // the network and keeps it as its upload network.
        play(phone, "tap:text_glass_manage;wait:2;tap:Auto upload over Wi-Fi>switch_btn;type:et_first_input=HomeNet;"
                + "type:et_second_input=sunflower7;tap:btn_confirm;wait:2");
        assertEquals("HomeNet", glass.wifiSsid);
        assertEquals("HomeNet", glass.uploadSsid);
        assertEquals("sunflower7", glass.uploadPassword);

        play(phone, "tap:Auto upload over Wi-Fi>switch_btn;wait:1");
        // Switching off clears only the upload network on the glass. wifiSsid is not checked.
        assertEquals("", glass.uploadSsid);
    }
}
