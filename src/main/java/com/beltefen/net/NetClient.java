/*
 * Sends a Request synchronously through one shared OkHttpClient and wraps what comes back as a
 * Response. The Request supplies URL, method, content, content type and charset; a body is built
 * only when content is present. The reply bytes are read fully before the OkHttp response closes,
 * so the returned Response holds no open connection. An IOException is logged and becomes an
 * unsuccessful Response with no bytes.
 */
package com.beltefen.net;

import com.beltefen.log.LogUtil;
import com.beltefen.net.body.ResponseBody;
import com.beltefen.request.Request;
import com.beltefen.response.Response;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

/**
 * Runs requests over OkHttp and blocks until the reply is read. A transport failure gives an
 * unsuccessful response with an empty body.
 */
public class NetClient {
    private static final NetClient INSTANCE = new NetClient();

    /**
     * One OkHttpClient serves every call, so its connection pool and dispatcher are reused.
     */
    private final OkHttpClient client = new OkHttpClient();

    public static NetClient getInstance() {
        return INSTANCE;
    }

    public Response execute(Request request) {
        RequestBody body = null;
        if (request.getContent() != null) {
            // With TYPE_JSON and charset "UTF-8" this parses "application/json; charset=UTF-8".
            MediaType mediaType = MediaType.parse(request.getContentType().getMimeType() + "; charset=" + request.getCharset());
            body = RequestBody.create(mediaType, request.getContent());
        }
        // A null body is passed on when the request has no content.
        okhttp3.Request httpRequest = new okhttp3.Request.Builder()
                .url(request.getUrl())
                .method(request.getMethod().name().toUpperCase(Locale.ENGLISH), body)
                .build();
        // try-with-resources closes the response on every path, so the body has to be read inside
        // this block.
        try (okhttp3.Response httpResponse = client.newCall(httpRequest).execute()) {
            // A missing body becomes an empty array, so ResponseBody never holds null.
            byte[] bytes = httpResponse.body() == null ? new byte[0] : httpResponse.body().bytes();
            // OkHttp's isSuccessful is true only for 2xx codes; a 404 still returns its body but
            // reports failure.
            return new HttpResponse(httpResponse.isSuccessful(), new ResponseBody(bytes), request.getCharset());
        } catch (IOException e) {
            // Only IOException is caught here; other exceptions reach the caller.
            LogUtil.d("NetClient", "request " + request.getUrl() + " failed: " + e);
            return new HttpResponse(false, new ResponseBody(new byte[0]), request.getCharset());
        }
    }

    /**
     * Immutable result; the bytes are decoded only when getContent is called.
     */
    private static class HttpResponse implements Response {
        private final boolean successful;
        private final ResponseBody body;
        private final String charset;

        HttpResponse(boolean successful, ResponseBody body, String charset) {
            this.successful = successful;
            this.body = body;
            this.charset = charset;
        }

        @Override
        public boolean isSuccessful() {
            return successful;
        }

        @Override
        public ResponseBody getBody() {
            return body;
        }

        @Override
        public String getContent() {
            // Decoded again on every call, with the charset the request used.
            return new String(body.bytes(), Charset.forName(charset));
        }
    }
}
