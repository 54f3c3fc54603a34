/*
 * Sends one GET request with OkHttp, hands the outcome to a listener and then reports back to the
 * queue that ran it. execute builds the request and enqueues it, and OkHttp then calls onResponse
 * or onFailure on its own thread; these lead to onSuccess or to the failure path. Both paths post
 * the listener callback to the given looper, if there is one, and call the finisher at once, so
 * the queue may drop the scene before the listener has run.
 */
package com.soldelix.tonot.sdk.scene;

import android.os.Handler;
import android.os.Looper;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.soldelix.tonot.sdk.scene.SceneQueue.SceneFinisher;
import com.soldelix.tonot.sdk.log.Logger;

import java.io.IOException;

public class HttpScene implements Callback {
    String body;
    String url;
    Looper looper;
    Call call = null;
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

    public void execute(OkHttpClient client, SceneFinisher finisher) {
        this.finisher = finisher;
        // Each request carries a no-cache header and the token in a TOKEN header; finisher is
        // stored before enqueue because both callback paths use it without a null check.
        call = client.newCall(new Request.Builder().url(url).header("Cache-Control", "no-cache").header("TOKEN", token).build());
        call.enqueue(this);
    }

    public void cancel() {
        // call stays null until execute runs, so cancelling earlier only logs; a cancelled call is
        // reported through onFailure and still reaches the finisher.
        if (call != null) {
            call.cancel();
        } else {
            Logger.error("HttpScene", "want to cancel HttpScene, but mThisCall is null");
        }

    }

    @Override
    public void onFailure(Call call, IOException ex) {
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
    public void onResponse(Call call, Response response) throws IOException {
        if (response == null) {
            Logger.error("HttpScene", "no response");
            onFailure(call, null);
            return;
        }
        // Only status 200 counts as success; any other code, 201 included, closes the response and
        // takes the failure path with a null exception.
        if (response.code() != 200) {
            Logger.error("HttpScene", "http status: " + response.code());
            response.close();
            onFailure(call, null);
            return;
        } else {
            boolean result = false;
            try {
                // The whole body is read into memory as a string before the response is closed; a
                // read error leaves result false and turns into a failure.
                body = response.body().string();
                result = true;
            } catch (IOException ex) {
                Logger.error("HttpScene", "JSONException while get response, " + ex.getMessage());
            }
            response.close();
            if (result) {
                onSuccess();
            } else {
                onFailure(call, null);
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

    /**
     * Without a looper, the callback runs directly on the OkHttp callback thread.
     */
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
