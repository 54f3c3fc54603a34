package com.soldelix.tonot.host.glass;

/*
 * Stand-in for the camera glasses, the device the app drives: it advertises and takes the app's
 * Bluetooth link (GlassRadio), serves the TCP side channel (GlassChannel) on its own loopback
 * address, keeps its photos and videos (GlassMedia) and serves them over Wi-Fi (GlassWeb) once
 * its hotspot is open or it has joined a Wi-Fi, and answers the app's messages by module and
 * type as the app's code reads them: core (bind, with its password, with the wearer's confirm;
 * reconnect with the token it gave; heartbeat; set password), photo, systemstatus, wifi and
 * update. What it is told it keeps as its state, so that a later read shows an earlier write.
 * The start command's steps reach it as glass:on, glass:off, glass:confirm (the wearer confirms
 * a bind), glass:other-phone (another phone binds it), glass:password=<text>, glass:photo (the
 * wearer presses the shutter), glass:refuse-deletes / glass:accept-deletes, glass:no-live (its
 * firmware has no live view), glass:battery=<percent> and glass:free=<MiB> (its storage filled
 * up to that much free space).
 */

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.os.SystemClock;

import com.soldelix.tonot.host.PhoneWifi;
import com.soldelix.tonot.sdk.framework.SyncData;
import com.soldelix.tonot.sdk.log.HexUtils;
import com.soldelix.tonot.sdk.log.IOUtils;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Glass {
    private static Glass glass;

    public final String name = "TONOT-5A3C";
    public final String address = "5A:3C:71:0E:2B:9D";
    /**
     * Its Wi-Fi address, as hotspot and as a Wi-Fi client: a loopback address of this machine, one
     * per process, so that glasses of runs side by side don't share a port.
     */
    public final String ip = "127.0." + (Integer.parseInt(ManagementFactory.getRuntimeMXBean().getName().split("@")[0]) % 250 + 1) + ".2";
    public final String serial = "TN5A3C0E2B9D";
    public final String deviceId = "tonot-5a3c0e2b9d";
    public final String deviceSecret = "7f1c9e04d2b8";
    public final long storageTotal = 8L << 30;
    /** Bytes of its storage that other files than its media take. */
    public volatile long otherFiles;

    public volatile boolean on = true;
    /** MD5 hex of its password, as the app sends it; "" when it has none. */
    public volatile String password = "";
    /** The bond token it gave the phone it is bound to; "" when unbound. */
    public volatile String token = "";
    public volatile int batteryLevel = 80;
    public volatile boolean charging;
    public volatile int volume = 70;
    /** 0 short videos, 1 segments of {@link #segment} seconds. */
    public volatile int videoMode;
    public volatile int segment = 60;
    /** "high" (720P) or "1080p". */
    public volatile String videoQuality = "high";
    public volatile boolean indicator = true;
    /** The Wi-Fi it uploads to on its own; "" when auto-upload is off. */
    public volatile String uploadSsid = "";
    public volatile String uploadPassword = "";
    /** The Wi-Fi it joined, or its hotspot's name when that is open; "" for neither. */
    public volatile String wifiSsid = "";
    public volatile String timeZone = TimeZone.getDefault().getID();
    public volatile boolean recording;
    /** When the recording started, on the phone's clock (SystemClock.elapsedRealtime). */
    public volatile long recordingSince;
    public volatile String rtmpUrl = "";
    public volatile String version = "1.2.0";
    /** Its firmware has live view (feature "1"); glass:no-live for one that hasn't. */
    public volatile boolean live = true;

    public final GlassMedia media;
    public final GlassWeb web;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> new Thread(r, "glass"));
    private final GlassRadio radio;
    private final GlassChannel channel;
    /** The bind waiting for the wearer's confirm. */
    private boolean asking;

    private Glass() throws IOException {
        media = new GlassMedia(Files.createTempDirectory("glass-media").toFile());
        web = new GlassWeb(media, this);
        radio = new GlassRadio(this);
        channel = new GlassChannel(this);
    }

    /**
     * Turns the glass on, with the phone's Bluetooth and location on, as finding glasses needs.
     * Once per app process (sandbox).
     */
    public static Glass start() throws IOException {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        glass = new Glass();
        return glass;
    }

    public static Glass get() {
        return glass;
    }

    /** What its wearer does: see the steps above. */
    public void act(String action) {
        post(() -> {
            if (action.equals("on")) {
                on = true;
            } else if (action.equals("off")) {
                on = false;
                radio.hangUp();
                PhoneWifi.networkDown(name);
                wifiSsid = "";
                web.stop();
            } else if (action.equals("photo")) {
                media.takePhoto();
            } else if (action.endsWith("-deletes")) {
                web.refuseDeletes(action.equals("refuse-deletes"));
            } else if (action.equals("confirm") && asking) {
                asking = false;
                radio.send(bound());
            } else if (action.equals("no-live")) {
                live = false;
            } else if (action.equals("other-phone")) {
                token = newToken();
            } else if (action.startsWith("battery=")) {
                batteryLevel = Integer.parseInt(action.substring("battery=".length()));
            } else if (action.startsWith("free=")) {
                otherFiles = 0;
                otherFiles = storageTotal - (Long.parseLong(action.substring("free=".length())) << 20) - storageUsed();
            } else if (action.startsWith("password=")) {
                password = HexUtils.md5Hex(action.substring("password=".length()));
            } else {
                System.out.println("!! glass can't: " + action);
            }
        });
    }

    void post(Task task) {
        worker.execute(() -> {
            try {
                task.run();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    interface Task {
        void run() throws IOException;
    }

    void linkClosed() {
        post(() -> asking = false);
    }

    /** Runs on the glass's thread: the reply to a message from the phone, or null for none. */
    SyncData answer(SyncData request) throws IOException {
        if ("core".equals(request.getModule())) {
            return core(request);
        }
        if (!token.equals(request.getString("token", ""))) {
            SyncData reply = reply(request, request.getInt("type"));
            reply.putInt("errorCode", -2);
            return reply;
        }
        switch (request.getModule()) {
            case "photo":
                return photo(request);
            case "systemstatus":
                return status(request);
            case "wifi":
                return wifi(request);
            case "update":
                return update(request);
            default:
                return null;
        }
    }

    private SyncData core(SyncData request) {
        int type = request.getInt("type");
        if (type == 0 || type == 3) {
            String given = request.getString("password", "");
            if (!password.isEmpty() && !password.equals(given)) {
                SyncData reply = reply(request, 1005);
                reply.putInt("errorCode", given.isEmpty() ? -4 : -3);
                return reply;
            }
            if (type == 0 && request.getBoolean("need_user_confirm", false)) {
                asking = true;
                return reply(request, 1007);
            }
            return bound();
        } else if (type == 5) {
            boolean mine = !token.isEmpty() && token.equals(request.getString("token"));
            SyncData reply = mine ? features(reply(request, 1002)) : reply(request, 1002);
            reply.putInt("errorCode", mine ? 0 : -2);
            reply.putBoolean("has_password", !password.isEmpty());
            return reply;
        } else if (type == 6) {
            return reply(request, 1006);
        } else if (type == 4) {
            SyncData reply = reply(request, 4);
            boolean mine = token.equals(request.getString("token", ""));
            if (mine) {
                password = request.getString("password", "");
            }
            reply.putInt("errorCode", mine ? 0 : -2);
            return reply;
        }
        // 1: the phone took the bind
        return null;
    }

    /** The bind's result: a new token for this phone, and what the glass is and supports. */
    private SyncData bound() {
        token = newToken();
        SyncData reply = message("core", 1001);
        reply.putInt("errorCode", 0);
        reply.putString("token", token);
        reply.putString("serial", serial);
        reply.putString("deviceId", deviceId);
        reply.putString("deviceSecret", deviceSecret);
        reply.putBoolean("has_password", !password.isEmpty());
        return features(reply);
    }

    private static SyncData features(SyncData reply) {
        for (int feature = glass.live ? 1 : 2; feature <= 5; feature++) {
            reply.putBoolean(String.valueOf(feature), true);
        }
        return reply;
    }

    private SyncData photo(SyncData request) throws IOException {
        int type = request.getInt("type");
        SyncData reply = reply(request, type);
        if (type == 1) {
            media.takePhoto();
        } else if (type == 2) {
            if (recording) {
                media.recordVideo();
            }
            recording = !recording;
            recordingSince = SystemClock.elapsedRealtime();
            push(message("systemstatus", recording ? 15 : 16));
        } else if (type == 3) {
            reply.putInt("pictureCount", media.photos().size());
            reply.putInt("videoCount", media.videos().size());
        } else if (type == 4) {
            videoMode = request.getInt("videoMode");
            segment = videoMode == 1 ? request.getInt("vsdu") : segment;
        } else if (type == 5) {
            videoQuality = request.getString("videoQuality");
        } else if (type == 6) {
            rtmpUrl = request.getString("rtmp_live_url");
        } else if (type == 7) {
            rtmpUrl = "";
        }
        reply.putInt("errorCode", 0);
        return reply;
    }

    private SyncData status(SyncData request) {
        int type = request.getInt("type");
        SyncData reply = reply(request, type);
        if (type == 1) {
            if (request.getString("phone_time_zone") != null) {
                timeZone = request.getString("phone_time_zone");
            }
            reply.putInt("charging", charging ? 1 : 0);
            reply.putInt("batteryLevel", batteryLevel);
            reply.putLong("storageUsed", storageUsed());
            reply.putLong("storageTotal", storageTotal);
            reply.putLong("recording_duration", recording ? SystemClock.elapsedRealtime() - recordingSince : 0);
            reply.putInt("systemVolume", volume);
            reply.putInt("mute_audio", volume == 0 ? 1 : 0);
            reply.putInt("video_mode", videoMode);
            reply.putInt("vsdu", segment);
            reply.putString("videoQuality", videoQuality);
            reply.putBoolean("icio", indicator);
            reply.putBoolean("iaue", !uploadSsid.isEmpty());
            reply.putString("atst", uploadSsid.isEmpty() ? "" : "Uploads over " + uploadSsid);
        } else if (type == 3) {
            volume = request.getInt("systemVolume");
        } else if (type == 8) {
            indicator = request.getBoolean("icio", indicator);
        } else if (type == 9) {
            uploadSsid = request.getString("atus", "");
            uploadPassword = request.getString("atup", "");
        }
        reply.putInt("errorCode", 0);
        return reply;
    }

    private SyncData wifi(SyncData request) throws IOException {
        int type = request.getInt("type");
        SyncData reply = reply(request, type);
        if (type == 3) {
            online(name);
            PhoneWifi.networkUp(name, null);
            reply.putInt("hotspot_state", 2);
            reply.putString("ssid", wifiSsid);
            reply.putString("ip", ip);
            reply.putInt("tcp_channel_port", channel.port());
        } else if (type == 1) {
            // the phone's hotspot, or another Wi-Fi it is told of (one the stand-ins don't hold)
            String ssid = request.getString("ssid", "");
            int reason = PhoneWifi.HOTSPOT_SSID.equals(ssid) ? PhoneWifi.joinHotspot(ssid, request.getString("password"))
                    : ssid.isEmpty() ? 2 : 0;
            if (reason != 0) {
                reply.putInt("reason", reason);
                return reply;
            }
            online(ssid);
            reply.putString("ip", ip);
            reply.putString("ssid", ssid);
            reply.putInt("tcp_channel_port", channel.port());
            reply.putInt("reason", 0);
            SyncData joined = message("wifi", 11);
            for (String key : new String[]{"ip", "ssid", "tcp_channel_port", "reason"}) {
                joined.copyEntry(reply, key);
            }
            push(joined);
        }
        return reply;
    }

    private SyncData update(SyncData request) {
        int type = request.getInt("type");
        if (type == 1) {
            SyncData reply = reply(request, 11);
            reply.putString("checkId", request.getString("checkId"));
            reply.putString("mid", serial);
            reply.putString("version", version);
            reply.putString("oem", "tonot");
            reply.putString("model", "T1");
            reply.putString("platform", "tonot-glass");
            reply.putString("deviceType", "glass");
            return reply;
        }
        SyncData reply = reply(request, type);
        if (type == 2) {
            // it installs the package the phone uploaded to its web server, if that is whole:
            // reading it takes two seconds, told in four pushes; turned off meanwhile, it ends there
            File rom = web.romFile();
            boolean whole = request.getString("md5", "").equalsIgnoreCase(IOUtils.getFileMd5(rom.getPath()));
            new Thread(() -> {
                for (int part = 1; part <= 4; part++) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        return;
                    }
                    SyncData progress = message("update", 13);
                    progress.putLong("downloadedSize", rom.length() * part / 4);
                    progress.putLong("totalSize", request.getLong("size"));
                    push(progress);
                }
                post(() -> {
                    if (!on) {
                        return;
                    }
                    if (whole) {
                        version = request.getString("vname");
                    }
                    SyncData state = message("update", 12);
                    state.putInt("state", whole ? 4 : 9);
                    radio.send(state);
                });
            }, "glass-install").start();
        }
        reply.putInt("errorCode", 0);
        return reply;
    }

    /** On a Wi-Fi (its hotspot's or another): its web server serves there. */
    private void online(String ssid) throws IOException {
        if (wifiSsid.isEmpty()) {
            web.start(ip);
        }
        wifiSsid = ssid;
    }

    private long storageUsed() {
        long used = otherFiles;
        for (String photo : media.photos()) {
            used += media.file("photos", photo).length();
        }
        for (String video : media.videos()) {
            used += media.file("videos", video).length();
        }
        return used;
    }

    /** A reply in the request's module, with its sequence so the app pairs them. */
    private static SyncData reply(SyncData request, int type) {
        SyncData reply = message(request.getModule(), type);
        reply.copyEntry(request, "data_sequence_for_req");
        return reply;
    }

    private static SyncData message(String module, int type) {
        SyncData data = new SyncData();
        data.setModule(module);
        data.putInt("type", type);
        return data;
    }

    private void push(SyncData data) {
        post(() -> radio.send(data));
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
