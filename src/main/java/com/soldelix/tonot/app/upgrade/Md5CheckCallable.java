/*
 * Compares a file's MD5 with an expected value, as a Callable meant to run off the main thread. A
 * missing file, an empty digest or a mismatch returns false. Anything thrown while hashing is
 * rethrown as an IOException, so it reaches the subscriber's error handler.
 */
package com.soldelix.tonot.app.upgrade;

import android.text.TextUtils;

import com.soldelix.tonot.sdk.log.IOUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

public class Md5CheckCallable implements Callable<Boolean> {

    private String filePath;
    private String expectMd5;

    public Md5CheckCallable(String filePath, String expectMd5) {
        this.filePath = filePath;
        this.expectMd5 = expectMd5;
    }

    @Override
    public Boolean call() throws Exception {
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                return false;
            }
            String fileMd5 = IOUtils.getFileMd5(filePath);
            // Uses exact string equality, so a null expectMd5 never matches.
            if (TextUtils.isEmpty(fileMd5) ||
                    !fileMd5.equals(expectMd5)) {
                return false;
            }
            return true;
        } catch (Throwable throwable) {
            throw new IOException(throwable);
        }
    }
}
