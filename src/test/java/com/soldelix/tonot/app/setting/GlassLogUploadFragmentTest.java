/*
 * Checks the log upload page. Without a glass, only the phone's log files are zipped. With a bound
 * glass, the glass's log is fetched over the phone's hotspot and added as the Lq_rom_log entry.
 * Both tests end in sharedZip, which takes the last intent sent outside the app, follows it to the
 * cached zip, and reads every entry. The expected names come from the files in
 * StoragePaths.logDir.
 */
package com.soldelix.tonot.app.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.soldelix.tonot.common.paths.StoragePaths;
import com.soldelix.tonot.host.AppProcessRunner;
import com.soldelix.tonot.host.Phone;
import com.soldelix.tonot.host.glass.Glass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(AppProcessRunner.class)
public class GlassLogUploadFragmentTest {

    @Test
    public void withoutGlassesOnlyThePhonesLogsAreZippedAndShared() throws Exception {
        Phone phone = Phone.launch();
        phone.play("grant");
        phone.play("back");
        phone.play("tap:tab_settings");
        phone.play("tap:Upload logs");
        // Without a glass, the page says it is not connected and offers the phone's logs only.
        assertTrue(phone.screen(), phone.screen().contains("\"The glasses are not connected\""));
        phone.play("tap:Upload app logs only");

        Map<String, String> zip = sharedZip(phone);
        // Only entry names are compared. phoneLogs maps each name to an empty string.
        assertEquals(new TreeMap<>(phoneLogs()).keySet(), zip.keySet());
    }

    @Test
    public void withGlassesTheirLogComesOverThePhonesHotspotIntoTheZip() throws Exception {
        Phone phone = Phone.launch();
        for (String step : "grant;back;tap:btn_add_glass;wait:2;tap:textview_title;wait:2;glass:confirm;wait:2".split(";")) {
            phone.play(step);
        }
        // The firmware offer appears only when the glass is older than the update server's
        // version, so it is dismissed only if shown.
        if (phone.find("btn_negative") != null) {
            // Not now to the firmware update the glasses are offered.
            phone.play("tap:btn_negative");
        }
        // Writes a line into the glass's log, so the zip can be checked for content as well as
        // names.
        Glass.get().web.log("lens cover opened");
        // The glass joins the phone's hotspot once the password is typed, and the phone then
        // fetches its log.
        for (String step : "tap:tab_settings;tap:Upload logs;hotspot:on;type:second_input_edittext=tonot2020;tap:Connect;wait:1".split(";")) {
            phone.play(step);
        }
        assertTrue(phone.screen(), phone.screen().contains("\"The logs of your glasses are ready\""));
        phone.play("tap:btn_upload");

        Map<String, String> zip = sharedZip(phone);
        Map<String, String> expected = new TreeMap<>(phoneLogs());
        expected.put("Lq_rom_log", "");
        assertEquals(expected.keySet(), zip.keySet());
        // The glass's entry must hold the line written above.
        assertTrue(zip.get("Lq_rom_log"), zip.get("Lq_rom_log").contains("lens cover opened"));
    }

    /** The zip in the share sheet the page opened: its entries' names and texts. */
    private static Map<String, String> sharedZip(Phone phone) throws Exception {
        // Lets the zip be written and the share sheet opened before the last outside intent is
        // read.
        phone.waitFor(1);
        // The last intent that left the app wraps the send intent in EXTRA_INTENT, in the way a
        // chooser does.
        Intent send = phone.outside.get(phone.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/zip", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The zip is shared through the app's provider as a cache path, which maps to the file
        // read below.
        assertEquals("content://com.soldelix.tonot.provider/cache/Lq_rom_log.zip", uri.toString());
        Map<String, String> entries = new TreeMap<>();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Lq_rom_log.zip");
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(file))) {
            // getNextEntry moves to the next entry, and the inner loop reads the current entry to
            // its end before the entry's text is stored.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                entries.put(entry.getName(), out.toString("UTF-8"));
            }
        }
        return entries;
    }

    private static Map<String, String> phoneLogs() {
        Map<String, String> logs = new TreeMap<>();
        // Every file in the log directory counts, whatever its name.
        for (File log : new File(StoragePaths.logDir).listFiles()) {
            logs.put(log.getName(), "");
        }
        // With no phone logs, the key set comparison could pass with an empty zip, so at least one
        // log must exist.
        assertTrue(logs.size() > 0);
        return logs;
    }
}
