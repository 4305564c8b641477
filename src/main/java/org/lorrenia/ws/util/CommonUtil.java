/*
 * Reads the Wi-Fi address from WifiManager's connection info and formats its int as a dotted IPv4
 * string.
 */
package org.lorrenia.ws.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

public class CommonUtil {
    /**
     * The phone's address on the Wi-Fi network, e.g. "192.168.1.5".
     */
    public static String getLocalIpAddress(Context context) {
        // Any Context works, since the service is taken from the application context.
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
    }
}
