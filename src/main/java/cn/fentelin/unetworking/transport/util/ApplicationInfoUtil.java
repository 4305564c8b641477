/*
 * Tells whether the running app was built debuggable, by testing FLAG_DEBUGGABLE among its
 * application flags.
 */
package cn.fentelin.unetworking.transport.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class ApplicationInfoUtil {

    public static boolean isApkInDebug(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
