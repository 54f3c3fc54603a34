/*
 * A GLSurfaceView that owns a VideoRenderer and posts every control call to the GL thread with
 * queueEvent. This means the renderer's native handle is only touched on the same thread as its
 * draw callbacks.
 */
package com.soldelix.tonot.lqplayer;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public final class VideoView extends GLSurfaceView {
    private VideoRenderer renderer;

    public VideoView(Context context) {
        super(context);
        initRenderer();
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRenderer();
    }

    @Override
    public void	onResume() {
        super.onResume();
    }
    @Override
    public void	onPause() {
        // The native context's release is queued before super.onPause; the next surface creation
        // after resume builds a fresh context.
        queueEvent(new Runnable(){
            @Override
            public void run() {
                renderer.release();
            }});
        super.onPause();
    }

    public void startLive() {
        queueEvent(new Runnable(){
            @Override
            public void run() {
                renderer.startLive();
            }});

    }

    public void stopLive() {
        queueEvent(new Runnable(){
            @Override
            public void run() {
                renderer.stopLive();
            }});

    }

    public void setFrameRatio(final int frameRatio) {
        queueEvent(new Runnable(){
            @Override
            public void run() {
                renderer.setFrameRatio(frameRatio);
            }});

    }

    public void setFrameRotation(final int rotation) {
        queueEvent(new Runnable(){
            @Override
            public void run() {
                renderer.setFrameRotation(rotation);
            }});

    }

    private void initRenderer() {
        // The OpenGL ES 2 request must come before setRenderer, and continuous mode calls
        // onDrawFrame repeatedly without explicit render requests.
        setEGLContextClientVersion(2);
        renderer = new VideoRenderer();
        setRenderer(renderer);
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }
}
