/*
 * Maps port numbers to protocol names through two parallel arrays, and to numeric protocol codes
 * through a fixed switch.
 */
package cn.fentelin.ufile.util;

public class Constants {

    public static final String[] OPTIONAL_PROTOCOL_NAMES = {"SAMBA", "FTP", "FTPIS", "SFTP", "WEBDAV", "NFS"};
    /**
     * Ports pair with names by index, so getNameByPort(990) returns FTPIS; an unlisted port
     * returns null.
     */
    public static final int[] OPTIONAL_PROTOCOL_PORTS = {445, 21, 990, 22, 80, 111};

    public static String getNameByPort(int port) {
        for (int i = 0; i < OPTIONAL_PROTOCOL_PORTS.length; i++) {
            if (port == OPTIONAL_PROTOCOL_PORTS[i]) {
                return OPTIONAL_PROTOCOL_NAMES[i];
            }
        }
        return null;
    }

    /**
     * Unlisted ports give -1.
     */
    public static int getProtocolByPort(int port) {
        switch (port) {
            case 21:
                return 1100;
            case 22:
                return 1200;
            case 80:
                return 1400;
            case 111:
                return 1500;
            case 445:
                return 1300;
            case 990:
                return 1102;
            default:
                return -1;
        }
    }
}
