/*
 * Holds the settings of one HTTP request as mutable fields: URL, method, content type, charset,
 * body bytes, four timeouts and a response parser. Each setter stores its value and returns this
 * same object, so calls can be chained before execute. execute passes the whole object to the
 * shared NetClient instance and returns whatever Response that produces.
 */
package com.beltefen.request;

import com.beltefen.net.NetClient;
import com.beltefen.net.http.ContentTypes.ContentType;
import com.beltefen.net.http.HttpMethod;
import com.beltefen.net.parser.ResponseParser;
import com.beltefen.response.Response;

public abstract class BaseRequest implements Request {
    /**
     * Built from Request rather than the subclass, so the value is "Request" for every subclass.
     */
    private static final String TAG = Request.class.getSimpleName();

    private String url;

    private HttpMethod method;

    private ContentType contentType;

    private String charset = "UTF-8";

    /**
     * Only the reference is kept, so later changes to the caller's array show up in what
     * getContent returns.
     */
    private byte[] content;


    /**
     * Each timeout stays -1 until its setter is called; setters store any int as given, with no
     * range check.
     */
    private int connectTimeout = -1;
    private int socketTimeout = -1;
    private int readTimeout = -1;
    private int writeTimeout = -1;


    private ResponseParser responseParser;

    @Override
    public Request setUrl(String url) {
        this.url = url;
        return this;
    }
    @Override
    public String getUrl() {
        return url;
    }


    @Override
    public HttpMethod getMethod() {
        return method;
    }
    @Override
    public Request setMethod(HttpMethod method) {
        this.method = method;
        return this;
    }


    @Override
    public Request setContentType(ContentType contentType) {
        this.contentType = contentType;
        return this;
    }
    @Override
    public ContentType getContentType() {
        return contentType;
    }



    @Override
    public String getCharset() {
        return charset;
    }
    @Override
    public Request setCharset(String charset) {
        this.charset = charset;
        return this;
    }

    /**
     * Not part of the Request interface, so callers must hold a BaseRequest or a subclass to set
     * the body.
     */
    public Request setContent(byte[] content) {
        this.content = content;
        return this;
    }

    @Override
    public byte[] getContent() {
        return content;
    }






    @Override
    public int getConnectTimeout() {
        return this.connectTimeout;
    }
    @Override
    public Request setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    @Override
    public int getSocketTimeout() {
        return this.socketTimeout;
    }
    @Override
    public Request setSocketTimeout(int seconds) {
        this.socketTimeout = seconds;
        return this;
    }


    @Override
    public int getReadTimeout() {
        return this.readTimeout;
    }
    @Override
    public Request setReadTimeout(int seconds) {
        this.readTimeout = seconds;
        return this;
    }

    @Override
    public int getWriteTimeout() {
        return this.writeTimeout;
    }
    @Override
    public Request setWriteTimeout(int seconds) {
        this.writeTimeout = seconds;
        return this;
    }




    @Override
    public ResponseParser getResponseParser() {
        return responseParser;
    }

    /**
     * Runs the request synchronously from the caller's view: the result is the value
     * NetClient.getInstance().execute returns for this object.
     */
    @Override
    public Response execute() {
        return NetClient.getInstance().execute(this);
    }

    /**
     * Returns this object typed as the Request interface.
     */
    public Request self() {
        return this;
    }
}
