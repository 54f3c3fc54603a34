/*
 * Contract for a chainable request. Each setter returns a Request so calls can be chained, the
 * getters expose the stored values, and execute sends the request and returns a Response. No body
 * setter is declared here, so the content can be read but not set through this type.
 */
package com.beltefen.request;

import com.beltefen.net.http.ContentTypes.ContentType;
import com.beltefen.net.http.HttpMethod;
import com.beltefen.net.parser.ResponseParser;
import com.beltefen.response.Response;

public interface Request {

    Request setUrl(String url);
    String getUrl();

    HttpMethod getMethod();
    Request setMethod(HttpMethod method);

    Request setContentType(ContentType contentType);
    ContentType getContentType();

    String getCharset();
    Request setCharset(String charset);


    byte[] getContent();

    int getConnectTimeout();

    Request setConnectTimeout(int seconds);

    int getSocketTimeout();

    Request setSocketTimeout(int seconds);

    int getReadTimeout();

    Request setReadTimeout(int seconds);

    int getWriteTimeout();

    Request setWriteTimeout(int seconds);

    ResponseParser getResponseParser();

    Response execute();
}
