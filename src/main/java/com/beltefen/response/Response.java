/*
 * Result of an executed request: a success flag, a ResponseBody and a String content.
 */
package com.beltefen.response;

import com.beltefen.net.body.ResponseBody;

public interface Response {
    boolean isSuccessful();

    ResponseBody getBody();

    String getContent();
}
