/*
 * Exposes one permission name as a string constant, grouped in a nested holder class for reuse.
 */
package cn.fentelin.ufile;

public final class Manifest {
    public static final class permission {
        public static final String WS_RECEIVER = "org.ufile.join.ws.permission.WS_RECEIVER";
    }
}
