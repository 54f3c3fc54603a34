/*
 * Declares the Java side of a native player library. The static block loads the native libraries
 * and initializes both this class and LQVideoEncoder before any other call can run. Callers get a
 * native context handle from Create, pass it to every per-context call, and free it with Release.
 * Server and publish calls take no handle. publish unpacks a PublishParams object into the flat
 * argument list of PublishStream.
 */
package com.soldelix.tonot.lqplayer;

public final class LQPlayer {
    static {
        // The libraries are loaded before the Init calls below, so those native methods can link
        // as soon as LQPlayer is first used.
        System.loadLibrary("olog");
        System.loadLibrary("LQPlayer");
        Init();
        LQVideoEncoder.Init();
    }
    public interface ServerCallback {

    }
    public native static long Create();
    public native static void Release(long nativeContext);
    private native static void Init();
    public native static void SizeChanged(long nativeContext, int w, int h);
    public native static void DrawFrame(long nativeContext);
    public native static boolean StartLive(long nativeContext, int reqWidth, int reqHeight);
    public native static boolean StopLive(long nativeContext);
    public native static void SetFrameRatio(long nativeContext, int frameRatio);
    public native static void SetFrameRotation(long nativeContext, int rotation);
    public native static int StartServer(int port, ServerCallback callback);
    public native static int StopServer();
    public native static boolean IsServerStarted();

    public static class PublishParams {
        public int width;
        public int height;
        public int rotation;
        public int frameRate;
        public String url;
        public int bitrate;
        public String streamName;
        public String token;
        public PublishParams() {
            // Rotation defaults to 270, while every other field stays zero or null until the
            // caller sets it.
            rotation = 270;
        }
    }
    private native static int PublishStream(int width, int height,
                                            int rotation, int frameRate, String url, int bitrate, String streamName, String token);
    public static int publish(PublishParams params) {
        if (params == null) {
            // A null params object sends zero sizes and rates and null strings instead of
            // throwing.
            return PublishStream(0, 0, 0, 0, null, 0, null, null);
        } else {
            return PublishStream(params.width, params.height, params.rotation, params.frameRate, params.url, params.bitrate, params.streamName, params.token);
        }
    }
}
