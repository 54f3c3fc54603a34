/*
 * Player, server and publish state live in static fields behind the class lock, so every native
 * call is answered from memory and tests read it back through the public getters.
 */
package com.soldelix.tonot.host;

/*
 * Stand-in for the native player behind lqplayer.LQPlayer (libLQPlayer.so and libolog.so can't be
 * had): a Robolectric shadow that keeps what the native side would keep. The RTMP server the glass
 * pushes to (started, port), each player context (size, live, frame ratio and rotation, frames
 * drawn) and the stream being published, with no network or video.
 */

import com.soldelix.tonot.lqplayer.LQPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.HashMap;
import java.util.Map;

@Implements(LQPlayer.class)
public class ShadowLQPlayer {

    public static class PlayerContext {
        public int width;
        public int height;
        public boolean live;
        public int frameRatio;
        public int rotation;
        public int frames;
    }

    private static final Map<Long, PlayerContext> contexts = new HashMap<>();
    private static long nextContext = 1;
    private static boolean serverStarted;
    private static int serverPort;
    private static LQPlayer.ServerCallback serverCallback;
    private static LQPlayer.PublishParams published;

    /**
     * Left empty, so Robolectric runs none of LQPlayer's own static initializer in place of this
     * shadow.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static synchronized long Create() {
        long context = nextContext++;
        contexts.put(context, new PlayerContext());
        return context;
    }

    @Implementation
    protected static synchronized void Release(long nativeContext) {
        contexts.remove(nativeContext);
    }

    @Implementation
    protected static synchronized void SizeChanged(long nativeContext, int w, int h) {
        PlayerContext context = contexts.get(nativeContext);
        if (context != null) {
            context.width = w;
            context.height = h;
        }
    }

    @Implementation
    protected static synchronized void DrawFrame(long nativeContext) {
        PlayerContext context = contexts.get(nativeContext);
        if (context != null && context.live && serverStarted) {
            context.frames++;
        }
    }

    @Implementation
    protected static synchronized boolean StartLive(long nativeContext, int reqWidth, int reqHeight) {
        PlayerContext context = contexts.get(nativeContext);
        if (context == null) {
            return false;
        }
        context.live = true;
        return true;
    }

    @Implementation
    protected static synchronized boolean StopLive(long nativeContext) {
        PlayerContext context = contexts.get(nativeContext);
        if (context == null) {
            return false;
        }
        context.live = false;
        return true;
    }

    @Implementation
    protected static synchronized void SetFrameRatio(long nativeContext, int frameRatio) {
        PlayerContext context = contexts.get(nativeContext);
        if (context != null) {
            context.frameRatio = frameRatio;
        }
    }

    @Implementation
    protected static synchronized void SetFrameRotation(long nativeContext, int rotation) {
        PlayerContext context = contexts.get(nativeContext);
        if (context != null) {
            context.rotation = rotation;
        }
    }

    @Implementation
    protected static synchronized int StartServer(int port, LQPlayer.ServerCallback callback) {
        if (serverStarted) {
            return port == serverPort ? 0 : -1;
        }
        serverStarted = true;
        serverPort = port;
        serverCallback = callback;
        return 0;
    }

    @Implementation
    protected static synchronized int StopServer() {
        serverStarted = false;
        serverCallback = null;
        published = null;
        return 0;
    }

    @Implementation
    protected static synchronized boolean IsServerStarted() {
        return serverStarted;
    }

    /**
     * A null url stops publishing. A stream can only be published while the server takes the
     * glass's push.
     */
    @Implementation
    protected static synchronized int PublishStream(int width, int height, int rotation, int frameRate,
                                                    String url, int bitrate, String streamName, String token) {
        if (url == null) {
            published = null;
            return 0;
        }
        if (!serverStarted) {
            return -1;
        }
        published = new LQPlayer.PublishParams();
        published.width = width;
        published.height = height;
        published.rotation = rotation;
        published.frameRate = frameRate;
        published.url = url;
        published.bitrate = bitrate;
        published.streamName = streamName;
        published.token = token;
        return 0;
    }

    public static synchronized int getServerPort() {
        return serverStarted ? serverPort : 0;
    }

    public static synchronized LQPlayer.PublishParams getPublished() {
        return published;
    }

    public static synchronized Map<Long, PlayerContext> getContexts() {
        return new HashMap<>(contexts);
    }

    /**
     * As a Robolectric resetter it clears all of this shadow's static state, and context handles
     * start again at 1.
     */
    @Resetter
    public static synchronized void reset() {
        contexts.clear();
        nextContext = 1;
        serverStarted = false;
        serverPort = 0;
        serverCallback = null;
        published = null;
    }
}
