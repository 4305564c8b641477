/*
 * Formats a millisecond epoch time as "yyyy-MM-dd HH:mm" in the default time zone, using one
 * shared formatter.
 */
package cn.fentelin.ufile.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {
    private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    public static String getModifyTimeFormat(long modifytime)
    {
        return format.format(new Date(modifytime));
    }
}
