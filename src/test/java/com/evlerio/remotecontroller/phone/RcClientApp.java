/*
 * Base class for Robolectric tests that drive RCClientService the way a separate client app would.
 * setUp copies everything printed to System.out into a buffer while still echoing it, fakes a
 * Wi-Fi connection, binds the service, and registers device and remote-control callbacks that turn
 * each callback into one text line in a queue. Subclasses call startTv or connect and read those
 * lines with next, which keeps the main looper running while it waits. logged searches the
 * captured output and the RCHandler log. tearDown unbinds the service and restores System.out.
 */
package com.evlerio.remotecontroller.phone;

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
import com.evlerio.remotecontroller.phone.aidl.IDeviceServiceCallback;
import com.evlerio.remotecontroller.phone.aidl.IRCClientService;
import com.evlerio.remotecontroller.phone.aidl.IRCServiceCallback;
import com.evlerio.testing.Remote;
import com.evlerio.testing.Wifi;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.tv.Session;
import stubs.tv.Tv;

/** A client app bound to RCClientService (through Parcels, as from its own process) and an `_rc` TV stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class RcClientApp {
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * A random suffix, so the name filter in the device callback ignores devices announced by
     * other tests.
     */
    protected final String name = "rc-" + UUID.randomUUID().toString().substring(0, 8);
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Collects all System.out output for logged; it is locked on its own monitor because TV
     * threads also print.
     */
    private final ByteArrayOutputStream tvOut = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    /**
     * Set only by onServiceConnected, which runs when the main looper is idled.
     */
    private IBinder binder;
    protected IRCClientService rc;
    protected Tv tv;

    private final ServiceConnection conn = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName n, IBinder b) { binder = b; }
        @Override public void onServiceDisconnected(ComponentName n) { }
    };

    @Before
    public void setUp() throws Exception {
        // Each byte goes to the buffer and also to the real stdout, so test output stays visible.
        System.setOut(new PrintStream(new OutputStream() {
            @Override public void write(int b) { synchronized (tvOut) { tvOut.write(b); } stdout.write(b); }
        }, true));
        Wifi.connected();
        app.bindService(new Intent(app, RCClientService.class), conn, Context.BIND_AUTO_CREATE);
        // Robolectric posts the connection to the main looper, so without idling here binder would
        // still be null on the next line.
        shadowOf(Looper.getMainLooper()).idle();
        // The Remote wrapper's queryLocalInterface returns null, so asInterface builds the Proxy
        // and every call is marshalled through Parcels.
        rc = IRCClientService.Stub.asInterface(Remote.of(binder));
        rc.registerDeviceCallback(new IDeviceServiceCallback.Stub() {
            @Override public void onDeviceAdded(ParcelDeviceData d) { if (name.equals(d.mName)) events.add("added " + d.mType + " " + d.ip + " " + d.extraText); }
            @Override public void onDeviceRemoved(ParcelDeviceData d) { if (name.equals(d.mName)) events.add("removed"); }
        });
        rc.registerRCCallback(new IRCServiceCallback.Stub() {
            // For example, handle 7 with result 0 gives "auth ok 7", and result 3 gives "auth
            // 7,3".
            @Override public void onAuthReqResponse(int handle, int result) { events.add(result == 0 ? "auth ok " + handle : "auth " + handle + "," + result); }
            @Override public void onPlayControlResponse(int h, byte org, byte err, String msg) { events.add("play " + org + "," + err + "," + msg); }
            @Override public void inform(String m) { events.add("inform " + m); }
            @Override public void onNetworkCongestion() { events.add("congestion"); }
            @Override public void onDisconnected() { events.add("disconnected"); }
        });
    }

    @After
    public void tearDown() {
        app.unbindService(conn);
        shadowOf(Looper.getMainLooper()).idle();
        // Stopping on its own thread keeps tearDown from waiting on it.
        if (tv != null) new Thread(tv::stop).start(); // its mDNS goodbye takes seconds
        System.setOut(stdout);
    }

    /** The next event within the bounded wait, or null; the main looper's posts are delivered meanwhile. */
    protected String next(int seconds) throws InterruptedException {
        // With next(5), this makes up to about 100 polls of 50 ms each, idling the looper every
        // turn so posted callbacks can add events.
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            String e = events.poll(50, TimeUnit.MILLISECONDS);
            if (e != null) return e;
        }
        return null;
    }

    protected void startTv(Session session) throws Exception {
        tv = new Tv(name, "_rc._tcp.local.", Tv.extraText(6089), session).start(null);
        String added = "added _rc._tcp.local. 127.0.0.1 " + Tv.extraText(6089), e = next(15);
        // A first report without the TXT data is followed by "removed" and then the full report,
        // each waited for up to 15 s.
        if (!added.equals(e)) { // reported before its TXT came: the resolved report replaces it
            assertEquals("removed", next(15));
            e = next(15);
        }
        assertEquals(added, e);
    }

    protected int connect(Session session) throws Exception {
        startTv(session);
        assertEquals(0, rc.connect("test-app", name));
        String auth = next(5);
        // The event itself is the failure message; a null event, after 5 s with no callback,
        // throws here instead.
        assertTrue(auth, auth.startsWith("auth ok "));
        // "auth ok " has 8 characters, so "auth ok 3" gives handle 3.
        return Integer.parseInt(auth.substring(8));
    }

    protected boolean logged(String text) throws InterruptedException {
        // Up to 250 checks, 20 ms apart, which is about 5 s in all.
        for (int i = 0; i < 250; i++, Thread.sleep(20)) {
            synchronized (tvOut) { if (tvOut.toString().contains(text)) return true; }
            for (ShadowLog.LogItem li : ShadowLog.getLogsForTag("RCHandler")) if (li.msg.contains(text)) return true;
        }
        return false;
    }
}
