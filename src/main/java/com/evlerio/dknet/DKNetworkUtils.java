/*
 * Reports the device's network state: whether Wi-Fi carries the connection, the local IPv4
 * address, a named interface's hardware address, the Wi-Fi access point's BSSID and a neighbor's
 * MAC from the kernel ARP table. getLocalIP(Context) picks its source by the active network type:
 * the Wi-Fi manager for Wi-Fi, an interface whose name contains "eth" for Ethernet, and otherwise
 * the first non-loopback IPv4 address. Every method is static and keeps no state between calls.
 * Most lookups return null, or an empty string for getMacAddress, when nothing is found;
 * getMacByIP can also throw IOException.
 */
package com.evlerio.dknet;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class DKNetworkUtils {
    private static String TAG = "DKNetworkUtils";

    /**
     * Reads the four bytes from lowest to highest as octets, the order WifiInfo.getIpAddress uses;
     * e.g. 0x0101A8C0 gives 192.168.1.1. Masking with 0xff after each shift also drops the sign
     * bits of negative values.
     */
    private static String ip2String(int ip) {
        return String.format("%d.%d.%d.%d", (ip & 0xff), (ip >> 8 & 0xff),
                (ip >> 16 & 0xff), (ip >> 24 & 0xff));
    }

    /**
     * True only when some network is active and connected and the Wi-Fi network itself is in state
     * CONNECTED. The active network need not be the Wi-Fi one, so an active Ethernet link with
     * Wi-Fi also connected still gives true.
     */
    public static boolean isUsingWifi(Context context) {
        boolean isConnected = true;
        ConnectivityManager conn = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conn != null && conn.getActiveNetworkInfo() != null
                && conn.getActiveNetworkInfo().isConnected()) {
            NetworkInfo wifi = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (null == wifi || NetworkInfo.State.CONNECTED != wifi.getState()) {
                isConnected = false;
            }
        } else {
            isConnected = false;
        }

        return isConnected;
    }

    /**
     * Returns null when no network is active and connected, or when any exception is thrown while
     * asking; the caught exception is only printed.
     */
    public static String getLocalIP(Context context) {
        String ip = null;
        try {
            ConnectivityManager connMgr =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connMgr.getActiveNetworkInfo();
            if (activeNetInfo != null && activeNetInfo.isConnected()) {
                switch (activeNetInfo.getType()) {
                    case ConnectivityManager.TYPE_WIFI:
                        ip = getWifiAddress(context);
                        Log.i(TAG, "Wifi is active connectivity: " + ip);
                        break;
                    case ConnectivityManager.TYPE_ETHERNET:
                        ip = getEthernetAddress(context);
                        Log.i(TAG, "Ethernet is active connectivity: " + ip);
                        break;
                    default:
                        ip = getLocalIP();
                        Log.i(TAG, "Unknown active connectivity: " + activeNetInfo.getType()
                                + " ip: " + ip);
                        break;
                }
            } else {
                Log.e(TAG, "There is no activeConnectivity");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ip;
    }

    /**
     * Scans interfaces in the order the platform lists them and returns the first IPv4 address on
     * the first non-loopback interface that has one. IPv6 addresses are only logged, and null
     * means no such address or a failure.
     */
    private static String getLocalIP() {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                Log.d(TAG, "DisplayName:" + intf.getDisplayName());
                Log.d(TAG, "Name:" + intf.getName());
                if (!intf.isLoopback()) {
                    Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                    while (enumIpAddr.hasMoreElements()) {
                        InetAddress iAddr = enumIpAddr.nextElement();
                        if (iAddr instanceof Inet4Address) {
                            String ip4 = iAddr.getHostAddress();
                            Log.d(TAG, "IP:" + ip4);
                            return ip4;
                        } else if (iAddr instanceof Inet6Address) {
                            Log.d(TAG, "IPv6:" + iAddr.getHostAddress());
                        } else {
                            Log.w(TAG, "invalid ip");
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * name is tested with contains against the lowercased interface name, so it must itself be
     * lowercase: "wlan" matches "wlan0" but "WLAN" matches nothing. The first match that has a
     * hardware address wins, and matches without one are skipped.
     */
    public static String getMacAddress(String name) {
        String ret = "";
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                Log.d(TAG, intf.toString());
                if (intf.getName().toLowerCase().contains(name)) {
                    byte[] ha = intf.getHardwareAddress();
                    if (ha != null) {
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < ha.length; i++) {
                            // Two lowercase hex digits per byte with no separators, e.g. bytes
                            // 0x00 0x1A 0xFF give "001aff"; a negative byte prints as its unsigned
                            // value.
                            sb.append(String.format("%1$02x", ha[i]));
                        }
                        return sb.toString();
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e(TAG, ex.toString());
        }
        return ret;
    }

    /**
     * Unlike isUsingWifi, this does not require an active network; it only asks whether the Wi-Fi
     * network reports itself connected.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return null != wifi && wifi.isConnected();
    }

    /**
     * Same scan as getLocalIP(), limited to non-loopback interfaces whose lowercased name contains
     * "eth"; returns that interface's first IPv4 address or null.
     */
    private static String getEthernetAddress(Context context) {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                Log.d(TAG, "DisplayName:" + intf.getDisplayName());
                Log.d(TAG, "Name:" + intf.getName());
                if (!intf.isLoopback() && intf.getName().toLowerCase().contains("eth")) {
                    Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                    while (enumIpAddr.hasMoreElements()) {
                        InetAddress iAddr = enumIpAddr.nextElement();
                        if (iAddr instanceof Inet4Address) {
                            String ip4 = iAddr.getHostAddress();
                            Log.i(TAG, "\tIP:" + ip4);
                            return ip4;
                        } else if (iAddr instanceof Inet6Address) {
                            Log.i(TAG, "\tIPv6:" + iAddr.getHostAddress());
                        } else {
                            Log.w(TAG, "\tinvalid ip");
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * WIFI_STATE_ENABLED means the radio is on, not that it has joined a network, so the string is
     * built from whatever address the connection info holds at that moment.
     */
    public static String getWifiAddress(Context context) {
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiMgr == null) {
            Log.i(TAG, "wifi manager is not ready, ignore");
        } else {
            int wifiState = wifiMgr.getWifiState();
            if (WifiManager.WIFI_STATE_ENABLED == wifiState) {
                WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                int ipAddress = wifiInfo.getIpAddress();
                return ip2String(ipAddress);
            } else {
                Log.i(TAG, "wifi not enabled, ignore");
            }
        }
        return null;
    }

    /**
     * The BSSID of the current Wi-Fi connection is the access point's MAC; null when there is no
     * connection info or no BSSID.
     */
    public static String getWifiAPMac(Context context) {
        String macAddress = null;
        WifiManager wifiMan = (WifiManager) context.getSystemService(
                Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMan.getConnectionInfo();

        if (wifiInfo != null) {
            if (wifiInfo.getBSSID() != null) {
                macAddress = wifiInfo.getBSSID();
                Log.d("AP MAC: ", macAddress);
            }
        }

        return macAddress;
    }

    /**
     * Looks up targetIP in the kernel ARP table. Makes three passes with a 1 s sleep between them, so a
     * miss takes about 2 s before null is returned. Returns null at once for a null targetIP. An
     * IOException from opening the table propagates to the caller.
     */
    public static String getMacByIP(String targetIP) throws IOException {
        String macAddress = null;

        if (targetIP != null) {
            int retryTime = 0;
            do {
                BufferedReader localBufferdReader =
                        new BufferedReader(new FileReader(new File("/proc/net/arp")));
                // A null first line means the table was read as empty. The waits that follow are
                // not counted among the three passes, so the method blocks for as long as the
                // table stays empty.
                String line = localBufferdReader.readLine();
                // keep reopening the arp table until it has content
                while (line == null) {
                    localBufferdReader.close();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    localBufferdReader =
                            new BufferedReader(new FileReader(new File("/proc/net/arp")));
                    line = localBufferdReader.readLine();
                }
                while (line != null) {
                    // Linux lists each ARP entry as IP address, HW type, flags, HW address, mask
                    // and device, separated by spaces, so token 0 is the address and token 3 the
                    // MAC.
                    String[] ipmac = line.split("[ ]+");
                    // Skips the header row, whose first token is exactly "IP".
                    if (!ipmac[0].matches("IP")) {
                        String ip = ipmac[0];
                        if (ip.equalsIgnoreCase(targetIP)) {
                            Log.d(TAG, "found the mac: " + ipmac[3]);
                            localBufferdReader.close();
                            return ipmac[3];
                        }
                    }
                    line = localBufferdReader.readLine();
                }

                localBufferdReader.close();

                retryTime++;

                if (retryTime <= 2) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } while (retryTime <= 2);

            Log.e(TAG, "failed to find mac for ip: " + targetIP);
        }

        // Reached only without a match, so the result here is null; a found MAC returns from
        // inside the loop.
        return macAddress;
    }
}
