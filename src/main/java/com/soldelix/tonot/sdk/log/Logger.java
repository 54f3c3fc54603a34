/*
 * Static logging front end that forwards every call to one replaceable LogWriter, with an int
 * priority from 0 (verbose) to 4 (error). Until setWriter installs a writer, NoOpLogWriter drops
 * every message. The formatted variants build the text with String.format before forwarding it.
 */
package com.soldelix.tonot.sdk.log;

import android.util.Log;

import java.util.Locale;

public class Logger {
    /**
     * Must not be null, because every logging method calls through it.
     */
    public static LogWriter writer = new NoOpLogWriter();

    public static void setWriter(LogWriter logWriter) {
        writer = logWriter;
    }

    public static void verbose(String tag, String msg) {
        writer.logWriter(0, tag, msg);
    }

    public static void debug(String tag, String msg) {
        writer.logWriter(1, tag, msg);
    }

    public static void info(String tag, String msg) {
        writer.logWriter(2, tag, msg);
    }

    public static void warn(String tag, String msg) {
        writer.logWriter(3, tag, msg);
    }

    public static void error(String tag, String msg) {
        writer.logWriter(4, tag, msg);
    }

    public static void error(String tag, String msg, Throwable throwable) {
        // The stack trace is appended after a newline and logged at priority 4.
        msg = msg + "\n" + Log.getStackTraceString(throwable);
        error(tag, msg);
    }

    public static void verboseFormatted(String tag, String format, Object... args) {
        // Only this variant pins Locale.ENGLISH. The other formatted variants use the default
        // locale, which can change digits and decimal marks.
        verbose(tag, String.format(Locale.ENGLISH, format, args));
    }

    public static void debugFormatted(String tag, String format, Object... args) {
        debug(tag, String.format(format, args));
    }

    public static void infoFormatted(String tag, String format, Object... args) {
        info(tag, String.format(format, args));
    }

    public static void warnFormatted(String tag, String format, Object... args) {
        warn(tag, String.format(format, args));
    }

    public static void errorFormatted(String tag, String format, Object... args) {
        error(tag, String.format(format, args));
    }

    public interface LogWriter {
        void logWriter(int priority, String tag, String msg);
    }

    static class NoOpLogWriter implements LogWriter {
        @Override
        public void logWriter(int priority, String tag, String msg) {

        }
    }
}
