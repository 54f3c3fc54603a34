/*
 * Formats a millisecond duration as mm:ss, or as HH:mm:ss from one hour up, by printing it as a
 * GMT time after the epoch.
 */
package com.soldelix.tonot.gallery.bitmap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 用来显示时长的工具类,使用SimpleDateFormat
 */
public class TimeFormatter {
    public static String formatDuration(long duration) {
        // Rounds up to whole seconds, e.g. 1,500 ms becomes 2,000 and prints "00:02"; 3,661,000 ms
        // prints "01:01:01".
        duration = (long) Math.ceil(duration / 1000.0) * 1000;
        Date date = new Date(duration);
        SimpleDateFormat sdf;
        if(duration >= 3600000){
            sdf = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
        }else{
            sdf = new SimpleDateFormat("mm:ss", Locale.ENGLISH);
        }
        // GMT keeps the device's time zone offset out, so the time after the epoch reads as
        // elapsed time.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(date);
    }
}
