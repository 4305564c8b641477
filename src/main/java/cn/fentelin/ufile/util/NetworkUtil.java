/*
 * Tracks whether the device is on Wi-Fi, mobile data or neither in the shared volatile
 * networkState, and answers transfer questions from it, so refreshNetworkState must run before
 * shouldAllowTransmit and networkAvailable reflect the current connection. It also reads Wi-Fi
 * details (SSID, LAN address, gateway, netmask) from the Wi-Fi and connectivity services. DhcpInfo
 * integers pass through a byte swap so that getIPFormat can print them most-significant octet
 * first. For host discovery, readArp lists IP addresses from the kernel ARP table and
 * sendArpBroadcast sends a single UDP datagram to one host.
 */
package cn.fentelin.ufile.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NetworkUtil {

    /**
     * Values of networkState; in this file only refreshNetworkState assigns them after the initial
     * NETWORK_NONE.
     */
    public static final int NETWORK_WIFI = 0;
    public static final int NETWORK_MOBILE = 1;
    public static final int NETWORK_NONE = 2;
    /**
     * Volatile so a state written by refreshNetworkState is seen by threads reading
     * shouldAllowTransmit and networkAvailable.
     */
    public static volatile int networkState = NETWORK_NONE;
    /**
     * Destination UDP port used by sendArpBroadcast.
     */
    public static final short NBUDPP = 137;
    /**
     * Fixed payload sent unchanged by sendArpBroadcast; it is a shared public array, so writing
     * into it would change every later packet.
     */
    public static final byte[] NBREQ = { -126, 40, 0, 0, 0, 1, 0, 0, 0, 0, 0,0,
            32, 67, 75, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65,
            65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65, 65,0,
            0,33, 0,1};

    /**
     * True on Wi-Fi; otherwise true only when Configurations.isWifiOnly() is false, which includes
     * the NETWORK_NONE state, so callers that need a live connection also need networkAvailable.
     */
    public static boolean shouldAllowTransmit(){
        return networkState == NETWORK_WIFI || !Configurations.isWifiOnly();
    }

    public static boolean networkAvailable()
    {
        return networkState == NETWORK_WIFI || networkState == NETWORK_MOBILE;
    }
    /**
     * 判断网络状态
     *
     * @param context
     */
    public static void refreshNetworkState(Context context) {
        // Wi-Fi is tested first, so when both Wi-Fi and mobile report connected the state becomes
        // NETWORK_WIFI; a null NetworkInfo counts as not connected.
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo nWifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (nWifi != null && nWifi.isConnected()) { // wifi
            networkState = NETWORK_WIFI;
        } else if (mobileInfo != null && mobileInfo.isConnected()) { // GPRS
            networkState = NETWORK_MOBILE;
        } else {
            networkState = NETWORK_NONE;
        }
    }

    /**
     * Returns true only when the Wi-Fi radio is enabled and the Wi-Fi NetworkInfo reports
     * connected; an enabled but unassociated radio gives false.
     */
    public static boolean isWifiAvailable(Context context) {

        WifiManager wm = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // 判断Wifi是否开启
        if (wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            ConnectivityManager connectionManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfor = connectionManager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return netInfor.isConnected();
        }
        return false;
    }

    /**
     * 获取wifi名
     *
     * @param context
     * @return
     */
    public static String getWifiName(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        String name = mWifi.getExtraInfo();
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int wifiState = wm.getWifiState();
        WifiInfo info = wm.getConnectionInfo();

        String ssid = info.getSSID();
        // When the system reports the SSID as "<unknown ssid>", the name is looked up among
        // configured networks by the current network id; if several match, the last one wins, and
        // with no match the placeholder is kept.
        if("<unknown ssid>".equals(ssid)){
            int netId= info.getNetworkId();
            List<WifiConfiguration> configuredNetworks = wm.getConfiguredNetworks();
            for (WifiConfiguration wifiConfig : configuredNetworks) {
                if (wifiConfig.networkId == netId) {
                    ssid = wifiConfig.SSID;
                }
            }
        }
        Log.e("TAG", "getWifiName: "+ssid);
        // A null SSID, from the system or from a matched configuration, is returned as
        // "<unknown>".
        if (ssid == null) {
            return "<unknown>";
        }
        // A quoted SSID such as "Home" with surrounding double quotes becomes Home; each quote is
        // stripped on its own, so an unquoted name passes through unchanged.
        if (ssid.startsWith("\"")) {
            ssid = ssid.substring(1,ssid.length());
        }
        if(ssid.endsWith("\"")){
            ssid = ssid.substring(0,ssid.length()-1);
        }
        return ssid;
    }

    /**
     * 获取网关的子网掩码地址
     *
     * @param context
     * @return
     */
    public static int getNetMask(Context context) {
        int netMask;
        // On API 23 and up, the prefix length of the link address matching this device's LAN
        // address is turned into a mask; older releases read DhcpInfo.netmask directly, and both
        // branches return DhcpInfo byte order.
        if (Build.VERSION.SDK_INT >= 23) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            LinkProperties linkProperties = connectivityManager.getLinkProperties(connectivityManager.getActiveNetwork());
            String localIP = getLANAddressString(context);
            int prefixLength = 32;
            for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
                if (linkAddress.getAddress().toString().endsWith(localIP)) {
                    prefixLength = linkAddress.getPrefixLength();
                    break;
                }
            }
            // Prefix 24 gives -1 << 8 = 0xFFFFFF00, swapped to 0x00FFFFFF to match the DhcpInfo
            // layout; getNetMaskAddressString swaps it back and prints 255.255.255.0.
            netMask = getAdjustedLANAddressValue(-1 << (32 - prefixLength));
        } else {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            netMask = dhcpInfo.netmask;
        }

        return netMask;
    }

    public static int getGateway(Context context){
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        int gateway = dhcpInfo.gateway;
        return gateway;
    }

    public static int getLANAddressValue(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        int ipAddress = dhcpInfo.ipAddress;
        // DhcpInfo holds the first octet in the low byte; the swap moves it to the high byte, so
        // this value is already in getIPFormat order, unlike getNetMask and getGateway.
        ipAddress = getAdjustedLANAddressValue(ipAddress);
        return ipAddress;
    }

    public static String getLANAddressString(Context context) {
        return getIPFormat(getLANAddressValue(context));
    }

    public static String getNetMaskAddressString(Context context) {
        // getNetMask and getGateway return DhcpInfo order, so they are swapped here before
        // formatting; getLANAddressString skips this because getLANAddressValue has already
        // swapped.
        return getIPFormat(getAdjustedLANAddressValue(getNetMask(context)));
    }

    public static String getGatewayAddressString(Context context) {
        return getIPFormat(getAdjustedLANAddressValue(getGateway(context)));
    }

    /**
     * Reverses the four bytes of an int, e.g. 0x0A01A8C0 becomes 0xC0A8010A; applying it twice
     * returns the input.
     */
    private static int getAdjustedLANAddressValue(int ipAddress) {
        int value = ipAddress&0xff;
        value <<= 8;
        value +=ipAddress>>8 &0xff;
        value <<= 8;
        value +=ipAddress>>16 &0xff;
        value <<= 8;
        value +=ipAddress>>24 &0xff;
        return value;
    }

    public static String getIPFormat(int value){
        StringBuffer sb = new StringBuffer();
        sb.append(String.valueOf(value>>24 & 0xff)).append('.').
                append(String.valueOf(value>>16 &0xff)).append('.').
                append(String.valueOf(value>>8&0xff)).append('.').append(String.valueOf(value&0xff));
        return sb.toString();
    }

    /**
     * Parses /proc/net/arp by fixed column offsets and returns IP strings in file order; an
     * unreadable file gives an empty list.
     */
    public static List<String> readArp(){
        String line;
        String mac = null;
        String ip = null;
        String flag = null;
        List<String> ips = new ArrayList<>();
        try {
            BufferedReader br = new BufferedReader(new FileReader("/proc/net/arp"));
            while ((line = br.readLine()) != null) {
                // A line that fails to parse is skipped without ending the loop.
                try {
                    line = line.trim();
                    // Lines shorter than 63 characters cannot hold the hardware-address column and
                    // are skipped; the header row is skipped by its "IP" text.
                    if (line.length() < 63)  continue;
                    if (line.toUpperCase(Locale.US).contains("IP"))  continue;
                    // Columns after trimming: IP in characters 0 to 16, flags in 29 to 31,
                    // hardware address in 41 to 62.
                    ip = line.substring(0, 17).trim();
                    flag= line.substring(29,32).trim();
                    mac = line.substring(41, 63).trim();
                    // Entries whose hardware address is all zeros are left out of the result.
                    if (mac.contains("00:00:00:00:00:00")) continue;
                    Log.e("scanner", "readArp: mac= "+ mac  +" ; ip= "  +ip  +" ;flag= "+ flag);
                    ips.add(ip);
                } catch (Exception e) {
                }
            }
            br.close();
        }
        catch (Exception e) {
            e.getMessage();
        }
        return ips;
    }

    /**
     * Sends a NetBIOS name query packet to the given host.
     * @param ip address of the host
     */
    public static void sendArpBroadcast(String ip) {

        DatagramPacket packet;
        DatagramSocket socket = null;
        try {
            InetAddress address = InetAddress.getByName(ip);
            packet = new DatagramPacket(NBREQ, NBREQ.length, address, NBUDPP);
            // Sends one datagram with NBREQ to port NBUDPP and reads no reply; every failure,
            // including an unresolvable host, is swallowed.
            socket = new DatagramSocket();
            socket.setSoTimeout(200);

            socket.send(packet);
        } catch (SocketException se) {
            se.getMessage();
        } catch (UnknownHostException uhe) {
            uhe.getMessage();
        } catch (IOException io) {
            io.getMessage();
        } finally {
            // The socket is closed in finally whether or not the send succeeded.
            if (socket != null) {
                socket.close();
            }
        }
    }

}
