package com.veldafen.olog;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Java OLog API
 *
 */
public class OLog {
    // levels 0 to 4 stand for V, D, I, W, E; messages below logLevel are dropped
    static int logLevel = 2;
    /**
     * Both flags are pushed to LogEntry together, so change them through the setters to keep the
     * native side in step.
     */
    static boolean logcatEnabled = false;

    /**
     * Destination of the log lines written by OLog.
     */
    public interface LogWriter {
        /**
         * Write a log message.
         *
         * @param level the log level
         * @param tag   the tag
         * @param line  the log message
         */
        public void logWriter(int level, String tag, String line);
        /**
         * Uninitialize log writer
         */
        public void uninit();
    }

    static class NoOpLogWriter implements LogWriter {
        @Override
        public void logWriter(int level, String tag, String line) {
        }

        @Override
        public void uninit() {
        }
    }
    /**
     * Starts as a no-op, so output before setWriter is dropped from the writer, though logcat
     * still gets it when enabled.
     */
    public static LogWriter writer = new NoOpLogWriter();

    /**
     * Set the new LogWriter.
     *
     * @param newWriter the new LogWriter
     */
    public static void setWriter(LogWriter newWriter) {
        // Stored as given. A null writer makes the next enabled log call throw
        // NullPointerException.
        writer = newWriter;
    }

    /**
     * Set the log level, logs below this level will be ignored.
     *
     * @param level
     */
    public static void setLogLevel(int level) {
        logLevel = level;
        LogEntry.setLogProperty(logLevel, logcatEnabled);
    }

    public static void setLogcatEnabled(boolean enabled) {
        logcatEnabled = enabled;
        LogEntry.setLogProperty(logLevel, logcatEnabled);
    }

    /**
     * Uninitialize the log writer
     */
    public static void release() {
        writer.uninit();
    }

    public static void v(String tag, String message) {
        // A message passes when its level is at least logLevel. With the default 2, v and d return
        // early while i, w and e go through.
        if (OLog.logLevel > 0) {
            return;
        }
        writer.logWriter(0, tag, message);
        if (OLog.logcatEnabled) {
            Log.v(tag, message);
        }
    }

    public static void d(String tag, String message) {
        if (OLog.logLevel > 1) {
            return;
        }
        writer.logWriter(1, tag, message);
        if (OLog.logcatEnabled) {
            Log.d(tag, message);
        }
    }

    public static void i(String tag, String message) {
        if (OLog.logLevel > 2) {
            return;
        }
        writer.logWriter(2, tag, message);
        if (OLog.logcatEnabled) {
            Log.i(tag, message);
        }
    }

    public static void w(String tag, String message) {
        if (OLog.logLevel > 3) {
            return;
        }
        writer.logWriter(3, tag, message);
        if (OLog.logcatEnabled) {
            Log.w(tag, message);
        }
    }

    public static void e(String tag, String message) {
        // Only a logLevel above 4 silences errors too.
        if (OLog.logLevel > 4) {
            return;
        }
        writer.logWriter(4, tag, message);
        if (OLog.logcatEnabled) {
            Log.e(tag, message);
        }
    }

    /**
     * Write message with stack trace of the Throwable.
     *
     * @param tag   tag of log
     * @param message  log message
     * @param tr stack trace of the throwable
     */
    public static void e(String tag, String message, Throwable tr) {
        // tr must be non-null. Each cause is printed again after the full trace, which already
        // lists it, so nested causes appear more than once.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        Throwable e = tr.getCause();
        while (e != null) {
            e.printStackTrace(pw);
            e = e.getCause();
        }
        pw.close();
        message += "\n" + sw.toString();
        e(tag, message);
    }

    /**
     * The default is log at error level
     *
     * @param tag   tag of log
     * @param tr stack trace of the throwable
     */
    public static void error(String tag, Throwable tr) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        Throwable e = tr.getCause();
        while (e != null) {
            e.printStackTrace(pw);
            e = e.getCause();
        }
        pw.close();
        e(tag, sw.toString());
    }

    /**
     * Formatted log methods follow
     *
     */
    public static void verbose(String tag, String format, Object... args) {
        // String.format runs before the level check, so formatting cost is paid even for dropped
        // messages.
        v(tag, String.format(format, args));
    }

    public static void debug(String tag, String format, Object... args) {
        d(tag, String.format(format, args));
    }

    public static void info(String tag, String format, Object... args) {
        i(tag, String.format(format, args));
    }

    public static void warn(String tag, String format, Object... args) {
        w(tag, String.format(format, args));
    }

    public static void error(String tag, String format, Object... args) {
        e(tag, String.format(format, args));
    }
}
