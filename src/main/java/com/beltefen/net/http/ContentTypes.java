/*
 * Maps each supported content type to its MIME string; NetClient appends the request's charset to
 * it.
 */
package com.beltefen.net.http;

public class ContentTypes {

    public enum ContentType {
        TYPE_JSON("application/json");

        private final String mimeType;

        ContentType(String mimeType) {
            this.mimeType = mimeType;
        }

        public String getMimeType() {
            return mimeType;
        }
    }
}
