/*
 * The only request method; NetClient upper-cases its name and sends "POST".
 */
package com.beltefen.net.http;

public enum HttpMethod {
    Post
}
