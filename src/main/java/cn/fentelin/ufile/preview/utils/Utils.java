package cn.fentelin.ufile.preview.utils;

public class Utils {
    /** A DLNA time "H:MM:SS" (seconds may have a fraction) in milliseconds. */
    public static int getRealTime(String time) {
        String[] parts = time.split(":");
        double seconds = 0;
        for (String part : parts) seconds = seconds * 60 + Double.parseDouble(part);
        return (int) (seconds * 1000);
    }
}
