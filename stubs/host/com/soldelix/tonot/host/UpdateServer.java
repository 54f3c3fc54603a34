package com.soldelix.tonot.host;

/*
 * Stand-in for the update (FOTA) server, which can't be had. It holds ROM files (small files
 * made at start in a temp folder, each with its version name and the device info it fits),
 * answers the update client's check (POST /check_version, see com.beltefen.iot_libs.OtaAgentPolicy) with
 * the newest ROM that fits the device info sent and is newer than its version (version name,
 * download address, MD5 and size computed from the file), or with the no-update code 2101, and
 * serves the files (GET /roms/<name>), both at about a cloud server's pace.
 * It listens on a loopback port; the socket is kept JVM-wide, so a second start (a new sandbox
 * in the same JVM) closes the earlier one first.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;

public final class UpdateServer {
    /** The device info of the glass stand-in, which the first two ROMs below fit. */
    private static final String OEM = "tonot";
    private static final String MODEL = "T1";
    private static final String PLATFORM = "tonot-glass";
    private static final String DEVICE_TYPE = "glass";

    private static final String HOLDER = "tonot.host.UpdateServer";
    private static final List<Rom> roms = new ArrayList<>();
    private static volatile boolean corruptNext;

    private UpdateServer() {
    }

    private static final class Rom {
        final String versionName;
        final String oem;
        final String model;
        final String platform;
        final String deviceType;
        final File file;

        Rom(String versionName, String oem, String model, String platform, String deviceType, File file) {
            this.versionName = versionName;
            this.oem = oem;
            this.model = model;
            this.platform = platform;
            this.deviceType = deviceType;
            this.file = file;
        }

        boolean fits(JSONObject device) {
            return oem.equals(device.optString("oem")) && model.equals(device.optString("model"))
                    && platform.equals(device.optString("platform")) && deviceType.equals(device.optString("deviceType"));
        }
    }

    /** Makes the ROM files, starts listening and returns the server's address. */
    public static String start() throws IOException {
        Object earlier = System.getProperties().get(HOLDER);
        if (earlier instanceof HttpServer) {
            ((HttpServer) earlier).stop(0);
        }
        File dir = Files.createTempDirectory("update-server").toFile();
        dir.deleteOnExit();
        synchronized (roms) {
            roms.clear();
            add(dir, "1.1.0", OEM, MODEL, PLATFORM, DEVICE_TYPE, 200 * 1024);
            add(dir, "1.3.0", OEM, MODEL, PLATFORM, DEVICE_TYPE, 300 * 1024);
            add(dir, "2.0.0", OEM, "T2", PLATFORM, DEVICE_TYPE, 400 * 1024);
        }
        corruptNext = false;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/check_version", UpdateServer::check);
        server.createContext("/roms/", UpdateServer::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.getProperties().put(HOLDER, server);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Step update-server:corrupt: the next download of a ROM comes with one byte changed, as a broken transfer gives it. */
    public static void act(String action) {
        if (action.equals("corrupt")) {
            corruptNext = true;
        } else {
            System.out.println("!! update server can't: " + action);
        }
    }

    private static void add(File dir, String versionName, String oem, String model, String platform,
                            String deviceType, int size) throws IOException {
        byte[] bytes = new byte[size];
        new Random(versionName.hashCode()).nextBytes(bytes);
        byte[] head = String.format("ROM %s %s %s %s %s\n", versionName, oem, model, platform, deviceType)
                .getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(head, 0, bytes, 0, head.length);
        File file = new File(dir, versionName + ".zip");
        Files.write(file.toPath(), bytes);
        file.deleteOnExit();
        roms.add(new Rom(versionName, oem, model, platform, deviceType, file));
    }

    private static void check(HttpExchange exchange) throws IOException {
        JSONObject reply = new JSONObject();
        try {
            // a cloud server's round trip
            Thread.sleep(1000);
            JSONObject device = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            Rom newest = null;
            synchronized (roms) {
                for (Rom rom : roms) {
                    if (rom.fits(device) && compare(rom.versionName, device.optString("version")) > 0
                            && (newest == null || compare(rom.versionName, newest.versionName) > 0)) {
                        newest = rom;
                    }
                }
            }
            if (newest == null) {
                reply.put("status", 2101);
            } else {
                String host = exchange.getRequestHeaders().getFirst("Host");
                JSONObject data = new JSONObject();
                data.put("versionName", newest.versionName);
                data.put("deltaUrl", "http://" + host + "/roms/" + newest.file.getName());
                data.put("deltaID", String.valueOf(roms.indexOf(newest) + 1));
                data.put("md5sum", md5(newest.file));
                data.put("fileSize", newest.file.length());
                reply.put("status", 1000);
                reply.put("data", data);
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        LoopbackServer.sendJson(exchange, reply);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        File file = null;
        synchronized (roms) {
            for (Rom rom : roms) {
                if (exchange.getRequestURI().getPath().equals("/roms/" + rom.file.getName())) {
                    file = rom.file;
                }
            }
        }
        if (file == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        if (corruptNext) {
            corruptNext = false;
            bytes[bytes.length / 2] ^= 0x5a;
        }
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // 32 KiB each 0.1 s, so a download takes about a second.
            for (int at = 0; at < bytes.length; at += 32 * 1024) {
                out.write(bytes, at, Math.min(32 * 1024, bytes.length - at));
                out.flush();
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Compares version names by their numbers in order ("1.10.0" > "1.3.0"). */
    private static int compare(String a, String b) {
        String[] x = a.replaceAll("^\\D+", "").split("\\D+");
        String[] y = b.replaceAll("^\\D+", "").split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) {
                return Long.compare(p, q);
            }
        }
        return 0;
    }

    private static String md5(File file) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }
}
