/*
 * Answers whether a reference is null, as a named static check.
 */
package cn.fentelin.upnp.util;

public class Utils {

    public static boolean isNull(Object obj) {
        return obj == null;
    }
}
