package com.soldelix.tonot.sdk.scene;

import android.text.TextUtils;

import b.aa;
import b.ac;
import b.u;

import com.soldelix.tonot.sdk.log.Logger;
import com.soldelix.tonot.sdk.util.StringUtils;

import java.io.IOException;

public class LoggingInterceptor implements u {
    private static final String SCENE_TAG = "LoggingInterceptor";
    private static final int MAX_URL_SIZE = 1024;

    @Override
    public ac a(u.a_2 chain) throws IOException {
        aa request = chain.tZ();

        long t1 = System.nanoTime();
        String url = shortenUrl(request.sR().toString());
        Logger.infoFormatted(SCENE_TAG, "Sending request %s", url);

        ac response = null;
        try {
            response = chain.b(request);
        } catch (IOException e) {
            Logger.errorFormatted(SCENE_TAG, "Sending request %s failed, errMsg: %s",
                    url, StringUtils.isEmpty(e.getMessage()) ? e : e.getMessage());
            throw new IOException("proceed failed", e);
        }

        long t2 = System.nanoTime();
        Logger.infoFormatted(SCENE_TAG, "Received response for %s in %.1fms",
                shortenUrl(response.tZ().sR().toString()), (t2 - t1) / 1e6d);

        return response;
    }

    private String shortenUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        return url.length() > MAX_URL_SIZE ? url.substring(0, url.indexOf("?")) : url;
    }
}
