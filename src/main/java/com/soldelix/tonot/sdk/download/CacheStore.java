package com.soldelix.tonot.sdk.download;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Write target for downloads: each stream from open is passed once to commit, whose success flag
 * decides whether the file is kept or dropped.
 */
public interface CacheStore {
    /**
     * open new outputstream for the cache file
     *
     * @param name the name of the cache file
     * @return a stream for writing to the cache
     * @throws IOException thrown when underlying I/O issue happens
     */
    OutputStream open(String name) throws IOException;

    /**
     * close the cache file outputstream and commit the cached file
     *
     * @param outputStream the outputstream to be closed
     * @param success      whether download is success, vise versa
     * @throws IOException thrown when underlying I/O issue happens
     */

    void commit(OutputStream outputStream, boolean success) throws IOException;
}
