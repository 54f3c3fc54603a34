/*
 * Runs the view's renderer from a scheduled daemon thread, so tests get surface and frame
 * callbacks without EGL.
 */
package com.soldelix.tonot.host;

/*
 * Stand-in for the phone's OpenGL ES surface behind GLSurfaceView (Robolectric has no EGL): a
 * shadow that runs the view's renderer on a render thread of its own, as GLSurfaceView's GL thread
 * does. Queued events run there in order; while the view is attached, laid out and not paused,
 * its surface is created (onSurfaceCreated, then onSurfaceChanged with the view's size) and a
 * frame is drawn every 40 ms (onDrawFrame, continuous mode). Pausing loses the surface (created
 * again on resume); the thread ends once the view has left its window.
 */

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@Implements(GLSurfaceView.class)
public class PhoneGLSurface extends ShadowSurfaceView {
    private GLSurfaceView.Renderer renderer;
    private ScheduledExecutorService thread;
    private volatile boolean paused;
    private boolean attached;
    private boolean surface;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        thread = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "GLThread");
            t.setDaemon(true);
            return t;
        });
        thread.scheduleAtFixedRate(this::frame, 40, 40, TimeUnit.MILLISECONDS);
    }

    /**
     * The mode is ignored here and frames come every 40 ms, unlike GLSurfaceView, which in
     * RENDERMODE_WHEN_DIRTY draws only on requestRender.
     */
    @Implementation
    protected void setRenderMode(int renderMode) {
    }

    @Implementation
    protected void queueEvent(Runnable r) {
        thread.execute(r);
    }

    @Implementation
    protected void onResume() {
        paused = false;
    }

    @Implementation
    protected void onPause() {
        paused = true;
    }

    /** On the render thread. */
    private void frame() {
        boolean inWindow = realView.isAttachedToWindow();
        attached |= inWindow;
        if (paused || !inWindow || realView.getWidth() == 0) {
            surface = false;
            if (attached && !inWindow) {
                thread.shutdown();
            }
            return;
        }
        if (!surface) {
            surface = true;
            // The GL10 and EGLConfig arguments are always null here; GLSurfaceView passes real
            // objects.
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, realView.getWidth(), realView.getHeight());
        }
        renderer.onDrawFrame(null);
    }
}
