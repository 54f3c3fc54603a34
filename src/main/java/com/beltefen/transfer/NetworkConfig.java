/*
 * Process-wide defaults held in public static fields; a change affects every later reader.
 */
package com.beltefen.transfer;

import javax.net.ssl.SSLSocketFactory;

public class NetworkConfig {
    public static int connectTimeoutMillis = 30000;
    public static int readTimeoutMillis = 30000;
    public static int maxRetries = 1;
    public static int maxConcurrent = 5;
    public static int retryDelayMillis = 1000;

    /**
     * 1024 × 1024 = 1,048,576 bytes.
     */
    public static long chunkSize = 1024 * 1024; // 1MB

    public static long maxCacheSize = 20 * 1024 * 1024; // 20MB
    public static boolean cacheEnabled = true;

    /**
     * Stays null until some code assigns it.
     */
    public static SSLSocketFactory sslSocketFactory;
}
