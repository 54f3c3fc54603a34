/*
 * OkHttp interceptor that logs each request's shortened URL before sending it and the elapsed time
 * after the response arrives. A failure further down the chain is logged and rethrown wrapped in a
 * new IOException, so the call still fails.
 */
package com.soldelix.tonot.sdk.scene;

import android.text.TextUtils;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import com.soldelix.tonot.sdk.log.Logger;
import com.soldelix.tonot.sdk.log.GlassUtils;

import java.io.IOException;

public class LoggingInterceptor implements Interceptor {
    private static final String SCENE_TAG = "LoggingInterceptor";
    private static final int MAX_URL_SIZE = 1024;

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();

        long t1 = System.nanoTime();
        String url = shortenUrl(request.url().toString());
        Logger.infoFormatted(SCENE_TAG, "Sending request %s", url);

        Response response = null;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            Logger.errorFormatted(SCENE_TAG, "Sending request %s failed, errMsg: %s",
                    url, GlassUtils.isEmpty(e.getMessage()) ? e : e.getMessage());
            throw new IOException("proceed failed", e);
        }

        long t2 = System.nanoTime();
        // Elapsed time is the nanoTime difference divided by a million, so 12,345,678 ns prints as
        // 12.3ms.
        Logger.infoFormatted(SCENE_TAG, "Received response for %s in %.1fms",
                shortenUrl(response.request().url().toString()), (t2 - t1) / 1e6d);

        return response;
    }

    private String shortenUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        // A long url is cut at its query, or at MAX_URL_SIZE when it has none.
        return url.length() > MAX_URL_SIZE ? url.substring(0, url.contains("?") ? url.indexOf("?") : MAX_URL_SIZE) : url;
    }
}
