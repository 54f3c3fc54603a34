/*
 * Tests three rules directly against app classes, without screens: when VersionChecker considers a
 * check due, how Md5CheckCallable matches a file to an MD5, and how RomUploader slices a file into
 * uploadfile.cgi requests. The upload test serves the glass's endpoint from a local HttpServer
 * that records every slice's offset and bytes. The helper upload then waits for the listener while
 * idling the main looper.
 */
package com.soldelix.tonot.app.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.soldelix.tonot.host.AppProcessRunner;
import com.soldelix.tonot.sdk.core.GlassCore;
import com.soldelix.tonot.sdk.framework.SyncManager;
import com.soldelix.tonot.sdk.log.IOUtils;
import com.soldelix.tonot.sdk.sync.update.VersionChecker;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * The rules the firmware jobs rest on: the daily check, the MD5 comparison, the upload's slices.
 */
@RunWith(AppProcessRunner.class)
public class UpgradeRulesTest {

    @Test
    public void aCheckIsDueWhenNoneWasMadeOrTheLastIsOverADayOld() {
        // A current device is set, and with nothing saved for it a check is due.
        GlassCore.getDataStore().setCurrentDevice("5A:3C:71:0E:2B:9D");
        assertTrue(VersionChecker.isCheckDue());
        long now = System.currentTimeMillis();
        // 23 hours ago is inside the day, so no check is due. 25 hours ago is over it, so a check
        // is due again.
        SyncManager.getInstance().saveUpdateInfo(String.valueOf(now - TimeUnit.HOURS.toMillis(23)), "1.3.0", "true");
        assertFalse(VersionChecker.isCheckDue());
        SyncManager.getInstance().saveUpdateInfo(String.valueOf(now - TimeUnit.HOURS.toMillis(25)), "1.3.0", "true");
        assertTrue(VersionChecker.isCheckDue());
    }

    @Test
    public void onlyAnExistingFileWithTheSameMd5Matches() throws Exception {
        File rom = rom(1000);
        String md5 = IOUtils.getFileMd5(rom.getPath());
        assertTrue(new Md5CheckCallable(rom.getPath(), md5).call());
        // One appended byte changes the MD5, and a missing path never matches.
        Files.write(rom.toPath(), new byte[]{1}, StandardOpenOption.APPEND);
        assertFalse(new Md5CheckCallable(rom.getPath(), md5).call());
        assertFalse(new Md5CheckCallable(rom.getPath() + ".gone", md5).call());
    }

    @Test
    public void theRomGoesUpInSlicesOfItsOwnBytesAndEndsAtItsSizeOrAtARefusal() throws Exception {
        // With 70000 bytes in slices of 32768, the requests start at offsets 0, 32768 and 65536.
        // The last slice carries 4464 bytes.
        File rom = rom(70000);
        List<String> offsets = new ArrayList<>();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Held in an array so the handler lambda reads the reply the test sets later.
        String[] reply = {"errno: 0\n"};
        // Port 0 lets the system pick a free loopback port.
        HttpServer glass = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        glass.createContext("/uploadfile.cgi", exchange -> {
            // The first query value is the slice's offset. The second is the slice's bytes as hex,
            // decoded two characters at a time.
            String[] query = exchange.getRequestURI().getRawQuery().split("&");
            offsets.add(query[0]);
            for (int i = 0; i < query[1].length(); i += 2) {
                received.write(Integer.parseInt(query[1].substring(i, i + 2), 16));
            }
            byte[] bytes = reply[0].getBytes();
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        glass.start();
        try {
            String ip = "127.0.0.1:" + glass.getAddress().getPort();
            assertEquals("success", upload(ip, rom));
            assertEquals(Arrays.asList("0", "32768", "65536"), offsets);
            // The decoded slices, joined in order, must equal the file exactly.
            assertArrayEquals(Files.readAllBytes(rom.toPath()), received.toByteArray());

            offsets.clear();
            // errno 1 refuses the first slice, so the upload fails after one request.
            reply[0] = "errno: 1\n";
            assertEquals("failed", upload(ip, rom));
            assertEquals(1, offsets.size());
        } finally {
            glass.stop(0);
        }
    }

    /**
     * Returns "success" or "failed" from the listener. It polls up to 200 times 50 ms, idling the
     * main looper so callbacks posted to it run, and returns null if neither arrives in time.
     */
    private static String upload(String ip, File rom) throws InterruptedException {
        String[] end = new String[1];
        new RomUploader().startUpload(ip, rom.getPath(), new RomUploader.UploadListener() {
            @Override
            public void onProgress(long uploadSize, long totalSize) {
            }

            @Override
            public void onSuccess() {
                end[0] = "success";
            }

            @Override
            public void onUploadFailed() {
                end[0] = "failed";
            }
        });
        for (int i = 0; i < 200 && end[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return end[0];
    }

    private static File rom(int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeded with the size, so each test gets the same bytes on every run.
        new Random(size).nextBytes(bytes);
        File file = File.createTempFile("rom", ".zip");
        Files.write(file.toPath(), bytes);
        return file;
    }
}
