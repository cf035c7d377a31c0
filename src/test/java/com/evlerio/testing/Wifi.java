package com.evlerio.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.evlerio.dknet.DKHttpsConstants;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

/**
 * Makes the host report the phone on Wi-Fi, connected, at 127.0.0.1 (gateway and DHCP server too).
 * The SDP server is then looked for on 127.0.0.1 too: at a closed port, until a test points
 * DKHttpsConstants.Settings.sSdpServer at its SDP stand-in (after this call).
 */
public final class Wifi {
    public static final int LOOPBACK = 0x0100007f; // 127.0.0.1, little-endian as Android gives it

    public static void connected() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);

        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(info).setSSID("test-ssid");
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf(info).setMacAddress("02:00:00:00:00:02");
        shadowOf(wm).setConnectionInfo(info);

        DhcpInfo d = new DhcpInfo();
        d.ipAddress = d.gateway = d.dns1 = d.serverAddress = LOOPBACK;
        d.netmask = 0x00ffffff;
        shadowOf(wm).setDhcpInfo(d);
        DKHttpsConstants.Settings.sSdpServer = "http://127.0.0.1:1";
    }
}
