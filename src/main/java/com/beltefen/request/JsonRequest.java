/*
 * Preset POST request with a JSON content type; setJsonBody turns a JSONObject into its string
 * form and stores it as the body bytes.
 */
package com.beltefen.request;

import com.beltefen.net.http.ContentTypes.ContentType;
import com.beltefen.net.http.HttpMethod;

import org.json.JSONObject;

public class JsonRequest extends BaseRequest {

    public JsonRequest(String url) {
        this.setUrl(url);
        this.setMethod(HttpMethod.Post);
        this.setContentType(ContentType.TYPE_JSON);
    }

    public JsonRequest setJsonBody(JSONObject jsonObject) {
        // The cast always succeeds because setContent returns this. getBytes() with no argument
        // uses the platform default charset, and a null object throws NullPointerException.
        return (JsonRequest) this.setContent(jsonObject.toString().getBytes());
    }
}
