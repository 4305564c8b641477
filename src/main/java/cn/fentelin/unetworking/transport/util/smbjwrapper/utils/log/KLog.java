package cn.fentelin.unetworking.transport.util.smbjwrapper.utils.log;

import android.util.Log;

/**
 * Error log shorthand for the SMB code; a null message is logged as "null".
 */
public class KLog {

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
