/*
 * Turns a duration in milliseconds into "HH:MM:SS" text, truncating leftover milliseconds.
 */
package cn.fentelin.ufile.util;

import java.util.Formatter;

public class VideoDurationTools {
    public static String mm2hsm(long duration)
    {
        // Example: 3725000 ms gives hour 1, then 125000 ms remain, giving 2 minutes and 5 seconds,
        // "01:02:05". Hours above 99 simply print more digits.
        int hour = (int) (duration / (3600 * 1000));
        int remainder = (int) (duration % (3600 * 1000));
        int min = remainder / (60 * 1000);
        remainder = remainder % (60 * 1000);
        int second = remainder / 1000;
        return new Formatter().format("%02d:%02d:%02d",hour,min,second).toString();
    }
}
