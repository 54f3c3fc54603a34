package com.soldelix.tonot.host;

/*
 * Starts the stand-ins of stubs/host that the app's jobs need (the glass, the servers), before
 * the app is launched by the start command or a job test.
 */
public final class StandIns {
    private static boolean started;

    private StandIns() {
    }

    /** Once per run: a relaunch of the app finds them running. */
    public static void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        PhoneWifi.start();
        com.soldelix.tonot.host.glass.Glass.start();
        System.setProperty("fota.server.url", UpdateServer.start());
        System.setProperty("qzone.server.url", QzoneServer.start());
        System.setProperty("wx.api.url", WeChatServer.start());
    }
}
