/*
 * Runs the library's version check against an in-process HTTP server on a free local port. The
 * fota.server.url system property points the library at that server before OtaAgentPolicy.init
 * runs. The server records the request's method, content type and JSON body, and answers with
 * whatever replyCode and reply the test has set. The callback stores the result and releases a
 * one-shot latch that check() waits on, so each test can then assert on both what was sent and
 * what came back. Two further tests cover init without the property and the periodic job's
 * threads.
 */
package com.beltefen.iot_libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.beltefen.iot_libs.bean.DeviceCredentials;
import com.beltefen.iot_libs.bean.NewVersionInfo;
import com.beltefen.iot_libs.callback.CheckVersionCallback;
import com.beltefen.iot_libs.service.JobSchedulerService;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.soldelix.tonot.host.AppProcessRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowJobService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The version check against a local update server.
 */
@RunWith(AppProcessRunner.class)
public class VersionCheckTest {
    private HttpServer server;
    /**
     * These fields are shared between the test thread and the server's handler thread.
     */
    private volatile int replyCode;
    private volatile String reply;
    private volatile String requestMethod;
    private volatile String requestContentType;
    private volatile JSONObject requestBody;

    /**
     * With a count of 1, whichever callback method fires first releases check(). JUnit builds a
     * new instance for each test, so every test gets a fresh latch.
     */
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile NewVersionInfo found;
    /**
     * failure stays 0 until onCheckFailed runs, and found stays null until onNewVersion runs, so
     * each test can tell which path ran.
     */
    private volatile int failure;

    private final CheckVersionCallback callback = new CheckVersionCallback() {
        @Override
        public void onNewVersion(NewVersionInfo info) {
            found = info;
            done.countDown();
        }

        @Override
        public void onCheckFailed(int code) {
            failure = code;
            done.countDown();
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 asks the system for any free port; the real port is read back from getAddress()
        // below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/check_version", exchange -> {
            requestMethod = exchange.getRequestMethod();
            requestContentType = exchange.getRequestHeaders().getFirst("Content-Type");
            try {
                // A body that is not JSON leaves requestBody null instead of failing the exchange,
                // so the reply is still sent.
                requestBody = new JSONObject(readAll(exchange.getRequestBody()));
            } catch (Exception ex) {
                requestBody = null;
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            // The declared length must match the bytes written, so the UTF-8 byte count is used
            // rather than the string length, which would be wrong for multi-byte characters.
            exchange.sendResponseHeaders(replyCode, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // Must be set before OtaAgentPolicy.init, which throws when the property is missing, as
        // initFailsWithoutAServer shows.
        System.setProperty("fota.server.url", "http://127.0.0.1:" + server.getAddress().getPort());

        OtaAgentPolicy.init(RuntimeEnvironment.getApplication());
        // The device id and secret stored here are read in by DeviceCredentials.init(). The first
        // test then finds them as deviceId and deviceSecret in the request body.
        com.beltefen.iot_libs.utils.FotaPreferences.putString(com.beltefen.iot_libs.utils.FotaPreferences.KEY_DEVICE_ID, "dev-1");
        com.beltefen.iot_libs.utils.FotaPreferences.putString("deviceSecret", "secret-1");
        DeviceCredentials.getInstance().init();
        OtaAgentPolicy.setDeviceInfo("1.0.2", "oem-a", "model-b", "platform-c", "glass");
        OtaAgentPolicy.setMid("mid-9");
        // This is the default status; each test sets reply itself, and only aFailedReplyIsNoReply
        // changes the code.
        replyCode = 200;
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Cleared so that a later test's init does not see this server's port.
        System.clearProperty("fota.server.url");
    }

    @Test
    public void sendsTheDeviceInfoAndReadsTheVersionFound() throws Exception {
        // Status 1000 with a data object is the found case. The fields are checked below after
        // mapping, for example deltaID arrives as deltaId.
        reply = "{\"status\":1000,\"data\":{\"versionName\":\"1.1.0\",\"deltaUrl\":\"http://127.0.0.1/rom.zip\","
                + "\"deltaID\":\"77\",\"md5sum\":\"0123456789abcdef0123456789abcdef\",\"fileSize\":123456789}}";
        check();

        assertEquals("POST", requestMethod);
        assertTrue(requestContentType.startsWith("application/json"));
        assertEquals("mid-9", requestBody.getString("mid"));
        assertEquals("1.0.2", requestBody.getString("version"));
        assertEquals("oem-a", requestBody.getString("oem"));
        assertEquals("model-b", requestBody.getString("model"));
        assertEquals("platform-c", requestBody.getString("platform"));
        assertEquals("glass", requestBody.getString("deviceType"));
        assertEquals("dev-1", requestBody.getString("deviceId"));
        assertEquals("secret-1", requestBody.getString("deviceSecret"));

        assertEquals("1.1.0", found.versionName);
        assertEquals("http://127.0.0.1/rom.zip", found.deltaUrl);
        assertEquals("77", found.deltaId);
        assertEquals("0123456789abcdef0123456789abcdef", found.md5sum);
        assertEquals(123456789L, found.fileSize);
    }

    @Test
    public void noUpdateIs2101() throws Exception {
        // A non-success status reaches onCheckFailed with the status value itself as the code.
        reply = "{\"status\":2101}";
        check();
        assertNull(found);
        assertEquals(2101, failure);
    }

    @Test
    public void unregisteredDeviceIs2001() throws Exception {
        reply = "{\"status\":2001}";
        check();
        assertNull(found);
        assertEquals(2001, failure);
    }

    @Test
    public void aFailedReplyIsNoReply() throws Exception {
        // An HTTP 500 with a body that is not JSON is reported as -1, which is distinct from any
        // server status.
        replyCode = 500;
        reply = "server error";
        check();
        assertNull(found);
        assertEquals(-1, failure);
    }

    @Test
    public void initFailsWithoutAServer() {
        // setUp already ran init with the property set; with it cleared, init must now throw
        // SetupException.
        System.clearProperty("fota.server.url");
        try {
            OtaAgentPolicy.init(RuntimeEnvironment.getApplication());
            fail("no update server set");
        } catch (com.beltefen.iot_libs.exception.SetupException expected) {
            // expected
        }
    }

    @Test
    public void thePeriodicJobAsksForARerunWhileMqttIsDownAndLeavesNoThread() throws Exception {
        // commit() writes synchronously, so the flag is already stored when onStartJob runs.
        com.beltefen.iot_libs.utils.FotaPreferences.getPreferences().edit().putBoolean("config_mqtt_connect", true).commit();
        JobSchedulerService job = new JobSchedulerService();
        // Threads alive before the job starts are recorded so that only threads the job creates
        // are watched afterwards.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        job.onStartJob(null);
        Set<Thread> timers = new HashSet<>(Thread.getAllStackTraces().keySet());
        // Keeps only new threads whose names start with pool-, the default naming for executor
        // threads.
        timers.removeIf(t -> before.contains(t) || !t.getName().startsWith("pool-"));

        ShadowJobService shadow = Shadows.shadowOf(job);
        // Polls for up to 400 × 100 ms, which is 40 seconds, for jobFinished to be called.
        for (int i = 0; i < 400 && !shadow.getIsJobFinished(); i++) {
            Thread.sleep(100);
        }
        assertTrue("the job never finished", shadow.getIsJobFinished());
        for (Thread timer : timers) {
            // Each timer thread gets up to 2 seconds to end after the job has finished.
            timer.join(2000);
            assertFalse("the job's timer thread stays", timer.isAlive());
        }
        // The shadow records the reschedule flag passed to jobFinished, and that flag must be
        // true.
        assertTrue(shadow.getIsRescheduleNeeded());
    }

    private void check() throws InterruptedException {
        OtaAgentPolicy.startVersionCheck(callback);
        // The ten-second limit makes a lost callback fail the test instead of hanging it.
        assertTrue("no reply from the version check", done.await(10, TimeUnit.SECONDS));
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        // Reads 1 KB at a time until end of stream, then decodes the whole body as UTF-8 at once,
        // so a character split across two reads comes out intact.
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
