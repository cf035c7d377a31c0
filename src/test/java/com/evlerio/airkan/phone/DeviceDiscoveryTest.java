/*
 * Checks that a client bound to AirkanClientService learns of a TV started after the bind: the TV
 * comes through `onDeviceAdded` with its type, address and TXT text, it shows in `queryDevices`,
 * and its stop comes through `onDeviceRemoved`. `setUp` marks the phone as on Wi-Fi and points the
 * client at a fresh SDP server. `tearDown` unbinds, idles the looper, and stops any TV still
 * running and the SDP server.
 */
package com.evlerio.airkan.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.evlerio.airkan.phone.aidl.IAirkanClientService;
import com.evlerio.airkan.phone.aidl.IDeviceServiceCallback;
import com.evlerio.dknet.DKHttpsConstants;
import com.evlerio.testing.Remote;
import com.evlerio.testing.Wifi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.sdp.SdpServer;
import stubs.tv.AirkanSession;
import stubs.tv.Tv;

/** A client app bound to AirkanClientService hears of the TVs found by mDNS. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDiscoveryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<IBinder> bound = new LinkedBlockingQueue<>();
    private final ServiceConnection conn = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName n, IBinder b) { bound.add(b); }
        @Override public void onServiceDisconnected(ComponentName n) { }
    };
    private SdpServer sdp;
    /**
     * The test sets this to null after stopping the TV itself, so `tearDown` does not stop it a
     * second time.
     */
    private Tv tv;

    @Before
    public void setUp() throws Exception {
        Wifi.connected();
        sdp = new SdpServer().start();
        // The SDP server URL is a static setting that must be set before the service is bound.
        DKHttpsConstants.Settings.sSdpServer = sdp.getUrl();
    }

    @After
    public void tearDown() {
        app.unbindService(conn);
        shadowOf(Looper.getMainLooper()).idle();
        if (tv != null) tv.stop();
        sdp.stop();
    }

    @Test
    public void clientIsToldOfATvComingAndGoing() throws Exception {
        String name = "tv-" + UUID.randomUUID().toString().substring(0, 8);
        String extra = Tv.extraText(6089);
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        app.bindService(new Intent(app, AirkanClientService.class), conn, Context.BIND_AUTO_CREATE);
        IAirkanClientService svc = IAirkanClientService.Stub.asInterface(Remote.of(poll(bound)));
        svc.registerDeviceCallback(new IDeviceServiceCallback.Stub() {
            @Override public void onDeviceAdded(ParcelDeviceData d) {
                // Events are filtered by name, so other TVs on the network leave the queue
                // untouched.
                if (name.equals(d.mName)) events.add("added " + d.mType + " " + d.ip + " " + d.extraText);
            }
            @Override public void onDeviceRemoved(ParcelDeviceData d) {
                if (name.equals(d.mName)) events.add("removed " + d.ip);
            }
        });
        // Started only after the callback is registered, so its arrival has to come through
        // `onDeviceAdded`.
        tv = new Tv(name, "_airkan._tcp.local.", extra, new AirkanSession(false)).start(null);

        String added = "added _airkan._tcp.local. 127.0.0.1 " + extra, e = poll(events);
        if (!added.equals(e)) { // reported before its TXT came: the resolved report replaces it
            assertEquals("removed 127.0.0.1", poll(events));
            e = poll(events);
        }
        assertEquals(added, e);
        List<ParcelDeviceData> devices = new ArrayList<>();
        svc.queryDevices(devices);
        // `queryDevices` fills the given list, which must contain this TV by then.
        assertTrue(devices.stream().anyMatch(d -> name.equals(d.mName)));
        tv.stop();
        tv = null;
        assertEquals("removed 127.0.0.1", poll(events));
    }

    /** Waits (bounded) for the next item, delivering the main looper's posts meanwhile. */
    static <T> T poll(BlockingQueue<T> q) throws InterruptedException {
        // 300 rounds of 50 ms make the 15 s in the message, with the main looper idled before each
        // poll.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T t = q.poll(50, TimeUnit.MILLISECONDS);
            if (t != null) return t;
        }
        throw new AssertionError("nothing came in 15 s");
    }
}
