package com.soldelix.tonot.sdk.scene;

import android.os.Handler;
import android.os.Looper;

import b.aa;
import b.ac;
import b.e;
import b.f;
import b.x;

import com.soldelix.tonot.sdk.scene.SceneQueue.SceneFinisher;
import com.soldelix.tonot.sdk.log.Logger;

import java.io.IOException;

public class HttpScene implements f {
    String body;
    String url;
    Looper looper;
    e call = null;
    String token;
    SceneFinisher finisher;
    SceneListener listener;

    public HttpScene(String url, String token, Looper looper) {
        this.url = url;
        this.token = token;
        this.looper = looper;
    }

    public void setListener(SceneListener listener) {
        this.listener = listener;
    }

    public void execute(x client, SceneFinisher finisher) {
        this.finisher = finisher;
        call = client.a(new aa.a_2().de(url).Z("Cache-Control", "no-cache").Z("TOKEN", token).uD());
        call.a(this);
    }

    public void cancel() {
        if (call != null) {
            call.cancel();
        } else {
            Logger.error("HttpScene", "want to cancel HttpScene, but mThisCall is null");
        }

    }

    @Override
    public void a(e call, IOException ex) {
        if (listener != null) {
            runOnLooper(new Runnable() {
                @Override
                public void run() {
                    listener.onSceneFailure(HttpScene.this, body);
                }
            });
        }
        finisher.finish(this, listener);
    }

    @Override
    public void a(e call, ac response) throws IOException {
        if (response == null) {
            Logger.error("HttpScene", "no response");
            a(call, (IOException) null);
            return;
        }
        if (response.uE() != 200) {
            Logger.error("HttpScene", "http status: " + response.uE());
            response.close();
            a(call, (IOException) null);
            return;
        } else {
            boolean result = false;
            try {
                body = response.uG().uO();
                result = true;
            } catch (IOException ex) {
                Logger.error("HttpScene", "JSONException while get response, " + ex.getMessage());
            }
            response.close();
            if (result) {
                onSuccess();
            } else {
                a(call, (IOException) null);
            }
        }
    }

    void onSuccess() {
        if (listener != null) {
            runOnLooper(new Runnable() {
                @Override
                public void run() {
                    listener.onSceneSuccess(HttpScene.this, body);
                }
            });
        }
        finisher.finish(this, listener);
    }

    void runOnLooper(Runnable runnable) {
        if (looper != null) {
            Handler handler = new Handler(looper);
            handler.post(runnable);
        } else {
            runnable.run();
        }
    }

    public interface SceneListener {

        void onSceneSuccess(HttpScene scene, String body);

        void onSceneFailure(HttpScene scene, String body);

    }
}
