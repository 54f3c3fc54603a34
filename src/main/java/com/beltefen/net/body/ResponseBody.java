/*
 * Holds a reply's raw bytes; bytes() returns the stored array itself, not a copy.
 */
package com.beltefen.net.body;

/**
 * The bytes of a reply.
 */
public class ResponseBody {
    private final byte[] bytes;

    public ResponseBody(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] bytes() {
        return bytes;
    }
}
