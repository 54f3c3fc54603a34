/*
 * Log writer that formats each line with level, time, tag and thread id, and passes it to the
 * native LogEntry code. Construction stores the directory, name and prefix, then initializes
 * LogEntry with a fresh random 32-byte key. uninit hands teardown back to LogEntry.
 */
package com.veldafen.olog;

import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.util.Random;

/**
 * A LogWriter that writes through the native LogEntry code.
 */
public class NativeLogWriter implements OLog.LogWriter {
    String logDir;
    String logName;
    String logPrefix;

    public NativeLogWriter(String logDir, String logName, String logPrefix) {
        this.logDir = logDir;
        this.logName = logName;
        this.logPrefix = logPrefix;
        init();
    }

    /**
     * Level strings on each log line
     */
    private static final String[] LEVEL_NAMES = { "V", "D", "I", "W", "E" };

    void init() {
        byte[] key = randomKey(32);
        LogEntry.logInit(logDir, logName, logPrefix, key);
    }

    @Override
    public void logWriter(int level, String tag, String line) {
        StringBuilder sb = new StringBuilder();
        // level indexes LEVEL_NAMES, so it must be 0 to 4; any other value throws
        // ArrayIndexOutOfBoundsException.
        sb.append("[").append(LEVEL_NAMES[level]).append("]");
        sb.append("[").append(System.currentTimeMillis()).append("]");
        sb.append("[").append(tag).append("]");
        sb.append("[").append(Thread.currentThread().getId()).append("]");
        sb.append("[").append(line);
        LogEntry.logWrite(sb.toString());
    }

    @Override
    public void uninit() {
        LogEntry.logUninit();
    }

    private static byte[] randomKey(int length) {
        if (length % 4 != 0) {
            throw new InvalidParameterException("length must be in multiples of four");
        }
        byte[] buf = new byte[length];
        Random rand = new SecureRandom();
        // Each random int fills four bytes, high byte first: 0x01020304 gives 1, 2, 3, 4. A
        // 32-byte key therefore takes eight ints.
        for (int i = 0; i < length; i += 4) {
            int rnd = rand.nextInt();
            buf[i + 0] = (byte) (rnd >> 24);
            buf[i + 1] = (byte) (rnd >> 16);
            buf[i + 2] = (byte) (rnd >> 8);
            buf[i + 3] = (byte) (rnd >> 0);
        }
        return buf;
    }
}
