/*
 * Drives the native player from GLSurfaceView's render thread. The surface-created callback makes
 * the native context and replays the stored frame ratio and rotation, and the size and draw
 * callbacks forward to that context. The public control methods act on the context or, when it
 * does not exist yet, remember their effect. A nativeContext of zero means there is no context.
 */
package com.soldelix.tonot.lqplayer;

import android.opengl.GLSurfaceView;

import com.soldelix.tonot.sdk.log.Logger;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class VideoRenderer implements GLSurfaceView.Renderer {
    private int frameRatio = 1;
    private int frameRotation = 90;

    private long nativeContext = 0;
    // set when live start is requested before the native context exists
    private boolean startPending = false;

    @Override
    public void	onSurfaceCreated(GL10 unused, EGLConfig config) {
        // The context survives surface re-creation; a new one is made only after release has set
        // the handle back to zero.
        if (0 == nativeContext) {
            nativeContext = LQPlayer.Create();
            setFrameRatio(frameRatio);
            setFrameRotation(frameRotation);
        }

        // A startLive that arrived before the context existed runs here, once the context is
        // ready.
        if (startPending) {
            startLive();
        }
    }
    @Override
    public void	onSurfaceChanged(GL10 unused, int width, int height) {
        if (0 != nativeContext) {
            LQPlayer.SizeChanged(nativeContext, width, height);
        } else {
            Logger.warnFormatted(TAG, "onSurfaceChanged renderer context null w %d h %d", width, height);
        }
    }
    @Override
    public void	onDrawFrame(GL10 unused) {
        if (0 != nativeContext) {
            LQPlayer.DrawFrame(nativeContext);
        }
    }

    public void release() {
        if (0 != nativeContext) {
            LQPlayer.Release(nativeContext);
            nativeContext = 0;
        } else {
            Logger.warn(TAG, "release renderer context null");
        }
    }

    public void startLive() {
        if (0 != nativeContext) {
            // Starting live also sets the native frame ratio to 1 without changing the stored
            // frameRatio field.
            LQPlayer.StartLive(nativeContext, 24, 2);
            LQPlayer.SetFrameRatio(nativeContext, 1);
        } else {
            startPending = true;
            Logger.warn(TAG, "startLive renderer context null");
        }
    }

    public void stopLive() {
        // Clearing the pending flag keeps a later surface creation from starting a stream that was
        // already stopped.
        startPending = false;
        if (0 != nativeContext) {
            LQPlayer.StopLive(nativeContext);
        } else {
            Logger.warn(TAG, "stopLive renderer context null");
        }
    }

    public void setFrameRatio(int frameRatio) {
        // The value is stored even without a context, so onSurfaceCreated can apply it later.
        this.frameRatio = frameRatio;
        if (0 != nativeContext) {
            LQPlayer.SetFrameRatio(nativeContext, frameRatio);
        } else {
            Logger.warn(TAG, "setFrameRatio renderer context null");
        }
    }

    public void setFrameRotation(int rotation) {
        this.frameRotation = rotation;
        if (0 != nativeContext) {
            LQPlayer.SetFrameRotation(nativeContext, frameRotation);
        } else {
            Logger.warn(TAG, "setFrameRotation renderer context null");
        }
    }
    private static final String TAG = "VideoRenderer";
}
