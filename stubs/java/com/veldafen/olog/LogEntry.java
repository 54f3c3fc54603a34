// Stands in for the native olog library (LogEntry's native methods), which can't be had: it
// writes each line as plain text to the log file that logInit names.
package com.veldafen.olog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class LogEntry {

    private static Writer writer;

    public static synchronized void logInit(String dir, String name, String prefix, byte[] key) {
        logUninit();
        try {
            File file = new File(dir, name);
            file.getParentFile().mkdirs();
            writer = new FileWriter(file, true);
        } catch (IOException e) {
            writer = null;
        }
    }

    public static synchronized void logWrite(String line) {
        if (writer == null) {
            return;
        }
        try {
            writer.write(line);
            writer.write('\n');
            writer.flush();
        } catch (IOException ignored) {
        }
    }

    public static synchronized void logUninit() {
        if (writer == null) {
            return;
        }
        try {
            writer.close();
        } catch (IOException ignored) {
        }
        writer = null;
    }

    // OLog filters by level and writes logcat itself, so the library's copy of these is not kept.
    public static void setLogProperty(int level, boolean logcatEnabled) {
    }
}
