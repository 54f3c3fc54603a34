/*
 * Walks through firmware update: a check that finds 1.3.0, then download, upload and install onto
 * a glass that starts at 1.2.0, and the checks that stop it (corrupt download, low battery, low
 * storage, lost glass). bind leaves the glass older than the server's version, so every test
 * begins with the new-ROM offer. The steps before and after each button tap are read back through
 * the button and progress texts.
 */
package com.soldelix.tonot.app.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.soldelix.tonot.R;
import com.soldelix.tonot.host.AppProcessRunner;
import com.soldelix.tonot.host.Phone;
import com.soldelix.tonot.host.glass.Glass;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The firmware jobs through the app's screens, against the glass and the update server stand-ins.
 */
@RunWith(AppProcessRunner.class)
public class UpgradeJobsTest {
    private Phone phone;

    @Test
    public void aCheckShowsTheNewRomWhichIsDownloadedUploadedAndInstalledThenTheGlassIsLatest() throws Exception {
        bind();
        // The offer shows right after binding, because bind sets no version on the glass.
        assertShows(R.string.str_new_rom_download_tips);
        play("tap:btn_negative", "tap:tab_glass");
        assertNotNull(phone.screen(), phone.find("iv_version_new_label"));

        play("tap:text_glass_manage", "tap:" + phone.top().getString(R.string.str_firmware_update), "wait:2");
        // The check shows the version the update server offers.
        assertShows(phone.top().getString(R.string.str_new_version_checked, "1.3.0"));
        // btn_positive confirms the download that btn_operate_quick started.
        play("tap:btn_operate_quick", "tap:btn_positive");
        assertShows(R.string.str_rom_downloading);
        play("wait:2");
        // A finished download turns the same button into install.
        assertEquals(phone.top().getString(R.string.str_install_quick), text("btn_operate_quick"));

        play("tap:btn_operate_quick", "wait:5");
        // Both sizes in the progress text read 0.3, so the whole ROM reached the glass before
        // installing started.
        assertEquals(phone.top().getString(R.string.str_rom_size_change, 0.3f, 0.3f), text("tv_progress_detail"));
        assertShows(R.string.str_upgrade_started);
        assertEquals("1.3.0", Glass.get().version);

        play("tap:btn_finish", "wait:1");
        // Once installed, the new-version label is gone and a new check reports the glass as
        // latest.
        assertNull(phone.find("iv_version_new_label"));
        play("tap:text_glass_manage", "tap:" + phone.top().getString(R.string.str_firmware_update), "wait:2");
        assertShows(R.string.str_is_latest_version);
    }

    @Test
    public void aCorruptDownloadLowBatteryLowStorageAndALostGlassStopTheUpgrade() throws Exception {
        bind();
        // Here btn_positive accepts the offer straight after bind. The corrupted server file fails
        // its check, and the button stays on download.
        play("tap:btn_positive", "wait:2", "update-server:corrupt", "tap:btn_operate_quick", "tap:btn_positive", "wait:2");
        assertEquals(phone.top().getString(R.string.str_download_quick), text("btn_operate_quick"));
        // The server is no longer set to corrupt, so this second download succeeds and installing
        // is offered.
        play("tap:btn_operate_quick", "tap:btn_positive", "wait:2");

        // Each stop is tried in turn: battery 20 gives the low-power tip, free 30 with battery 80
        // gives the low-storage tip, and switching the glass off mid-install gives the disconnect
        // tip. btn_positive dismisses each tip.
        play("glass:battery=20", "tap:btn_operate_quick", "wait:1");
        assertShows(R.string.str_upgrade_power_shortage_tips);
        play("tap:btn_positive", "glass:battery=80", "glass:free=30", "tap:btn_operate_quick", "wait:1");
        assertShows(R.string.str_upgrade_storage_shortage_tips);

        play("tap:btn_positive", "glass:free=1000", "tap:btn_operate_quick", "wait:1", "glass:off", "wait:1");
        assertShows(R.string.str_bluetooth_disconnected);
        // No install finished, so the glass keeps its starting version.
        assertEquals("1.2.0", Glass.get().version);
    }

    private void bind() throws Exception {
        phone = Phone.launch();
        play("grant", "back", "tap:btn_add_glass", "wait:2", "tap:" + Glass.get().name, "wait:2", "glass:confirm", "wait:3");
    }

    private void play(String... steps) throws Exception {
        for (String step : steps) {
            phone.play(step);
        }
    }

    /**
     * Fails with the screen dump if no view has this id.
     */
    private String text(String id) {
        TextView view = (TextView) phone.find(id);
        assertNotNull(phone.screen(), view);
        return view.getText().toString();
    }

    private void assertShows(int string) {
        assertShows(phone.top().getString(string));
    }

    private void assertShows(String text) {
        assertTrue(phone.screen(), phone.screen().contains(text));
    }
}
