/*
 * Checks under Robolectric that DKNetworkUtils does not report Wi-Fi when the active network is
 * Ethernet and the ConnectivityManager shadow holds no Wi-Fi NetworkInfo at all.
 */
package com.evlerio.dknet;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** What DKNetworkUtils reports of the phone's networks. */
@RunWith(RobolectricTestRunner.class)
public class DKNetworkUtilsTest {

    @Test
    public void aDeviceWithoutWifiOnEthernetIsNotOnWifi() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Ethernet is made the active, connected network, so an answer taken from the active
        // network alone must not be Wi-Fi.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        // A null Wi-Fi NetworkInfo must make both calls below return false; an exception from
        // either would fail the test.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null); // no Wi-Fi hardware

        assertFalse(DKNetworkUtils.isUsingWifi(app));
        assertFalse(DKNetworkUtils.isWifiConnected(app));
    }
}
