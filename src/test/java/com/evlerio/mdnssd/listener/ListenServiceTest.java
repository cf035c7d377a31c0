/*
 * End-to-end tests that bind to ListenService through its AIDL interface, register callbacks for
 * service types, start Tv objects on the loopback address, and check what the callbacks and
 * queryService or queryRCService report. Each test appends a random eight-character id to every
 * name it creates, and the callbacks and listed drop any record without it, so other tests'
 * services don't interfere. When an SdpServer is running, tv starts boxes unannounced, so they are
 * known only through that server. poll idles the main looper between waits, because bind results
 * and broadcasts are delivered there. tearDown unbinds, then stops every Tv and the SDP server.
 */
package com.evlerio.mdnssd.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.evlerio.airkan.common.aidl.ParcelService;
import com.evlerio.airkan.parse.VersionData;
import com.evlerio.airkan.parse.VersionPacket;
import com.evlerio.dknet.DKHttpsConstants;
import com.evlerio.mdnssd.listener.aidl.IListenService;
import com.evlerio.mdnssd.listener.aidl.IServiceDNSCallback;
import com.evlerio.testing.Pieces;
import com.evlerio.testing.Remote;
import com.evlerio.testing.Wifi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.jmdns.JmDNS;

import stubs.sdp.SdpServer;
import stubs.tv.AirkanSession;
import stubs.tv.Tv;

/** A client app bound to ListenService (IListenService) hears of TVs found by mDNS and through the SDP server. */
@RunWith(RobolectricTestRunner.class)
public class ListenServiceTest {
    private static final String AIRKAN = "_airkan._tcp.local.";
    private static final String RC = "_rc._tcp.local.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * conn fills this queue on the main looper, and setUp takes the first binder from it through
     * poll.
     */
    private final BlockingQueue<IBinder> bound = new LinkedBlockingQueue<>();
    private final ServiceConnection conn = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName n, IBinder b) { bound.add(b); }
        @Override public void onServiceDisconnected(ComponentName n) { }
    };
    private final List<Tv> tvs = new ArrayList<>();
    /**
     * Suffix added to every name this test creates; callback and listed filter on it.
     */
    private final String id = UUID.randomUUID().toString().substring(0, 8);
    private IListenService svc;
    private SdpServer sdp;

    @Before
    public void setUp() throws Exception {
        Wifi.connected();
        app.bindService(new Intent("evlerio.mdnssd.listener.aidl.IListenService").setPackage(app.getPackageName()), conn, Context.BIND_AUTO_CREATE);
        svc = IListenService.Stub.asInterface(Remote.of(poll(bound)));
    }

    @After
    public void tearDown() throws Exception {
        app.unbindService(conn);
        // Idling the main looper lets the queued unbind work run before the Tv objects are
        // stopped.
        shadowOf(Looper.getMainLooper()).idle();
        // The Tvs are stopped in parallel, so teardown takes about as long as the slowest stop
        // rather than the sum of all of them.
        tvs.parallelStream().forEach(Tv::stop);
        if (sdp != null) sdp.stop();
    }

    @Test
    public void clientsAreToldOfTheirTypesAndQueriesListTheCache() throws Exception {
        BlockingQueue<String> rcEvents = new LinkedBlockingQueue<>();
        BlockingQueue<String> airkanEvents = new LinkedBlockingQueue<>();
        // RC types go through the RC entry point and AIRKAN through the plain one. The listed
        // assertions then show that queryRCService returns only the rc TV and queryService only
        // the airkan TV.
        svc.registerRCCallbackWithTypeList(Collections.singletonList(RC), callback(rcEvents));
        svc.registerCallbackWithTypeList(Collections.singletonList(AIRKAN), callback(airkanEvents));
        String extra = Tv.extraText(6089);
        Tv rc = tv("rc-" + id, RC, false);
        tv("tv-" + id, AIRKAN, false);

        // The expected report carries the TV's loopback address, its real port and its full TXT
        // text. Other reports for the same TV are skipped, and poll fails after 15 s if the
        // expected one never comes.
        String inform = "inform rc-" + id + " " + RC + " 127.0.0.1:" + rc.getPort() + " " + extra, e = poll(rcEvents);
        while (!inform.equals(e)) e = poll(rcEvents); // reported before its TXT came: the resolved report follows
        assertTrue(poll(airkanEvents).startsWith("inform tv-" + id + " " + AIRKAN));
        assertEquals(Collections.singletonList("rc-" + id), names(listed(true)));
        assertEquals(Collections.singletonList("tv-" + id), names(listed(false)));
    }

    @Test
    public void aSecondRegistrationWithNewTypesIsListenedFor() throws Exception {
        String airkan2 = "_airkan2._tcp.local.", rc2 = "_rc2._tcp.local.";
        BlockingQueue<String> airkanEvents = new LinkedBlockingQueue<>();
        BlockingQueue<String> rcEvents = new LinkedBlockingQueue<>();
        svc.registerCallbackWithTypeList(Collections.singletonList(AIRKAN), callback(airkanEvents));
        svc.registerRCCallbackWithTypeList(Collections.singletonList(RC), callback(rcEvents));
        // Registering again with a longer type list must add airkan2 and rc2 to what is listened
        // for. The TVs start only afterwards, so their reports show the new types are being
        // queried.
        svc.registerCallbackWithTypeList(Arrays.asList(AIRKAN, airkan2), callback(airkanEvents));
        svc.registerRCCallbackWithTypeList(Arrays.asList(RC, rc2), callback(rcEvents));
        tv("tv2-" + id, airkan2, false);
        tv("rc2-" + id, rc2, false);

        assertTrue(poll(airkanEvents).startsWith("inform tv2-" + id + " " + airkan2));
        assertTrue(poll(rcEvents).startsWith("inform rc2-" + id + " " + rc2));
    }

    @Test
    public void reportsQueuedAfterAFailedRestartKeepThePoolingThread() throws Exception {
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        svc.registerCallbackWithTypeList(Collections.singletonList(AIRKAN), callback(events));
        ServicePooling.serviceAddfromWeb(box("box-" + id));
        assertTrue(poll(events).startsWith("inform box-" + id)); // the pooling thread has started JmDNS
        // The live JmDNS is saved so the finally block can put it back for later tests.
        JmDNS jmdns = ListenData.ListenList.sJmdns;
        ListenData.ListenList.sJmdns = null; // as a restart that failed leaves it
        try {
            ServicePooling.serviceAdd(box("tv-" + id));
            ServicePooling.serviceRemove(box("tv-" + id));
            assertEquals("remove tv-" + id + " " + AIRKAN + " 0.0.0.0:0 null", poll(events));
        } finally {
            ListenData.ListenList.sJmdns = jmdns;
        }
    }

    @Test
    public void wifiChangesRerunDiscoveryOrEmptyTheCache() throws Exception {
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        svc.registerCallbackWithTypeList(Collections.singletonList(AIRKAN), callback(events));
        tv("tv-" + id, AIRKAN, false);
        assertTrue(poll(events).startsWith("inform tv-" + id));
        assertTrue(poll(events).startsWith("inform tv-" + id)); // added, then resolved: both reports are in
        SystemClock.sleep(2100); // the receiver ignores all in ListenService's first 2 s

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is set to disconnected and the state-change broadcast sent. After the looper
        // idles, the airkan cache must hold nothing with this test's id.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptyList(), names(listed(false)));

        // Back on Wi-Fi, the same broadcast must rerun discovery, so the still-running TV is
        // reported and listed again.
        Wifi.connected();
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        assertTrue(poll(events).startsWith("inform tv-" + id));
        assertEquals(Collections.singletonList("tv-" + id), names(listed(false)));
    }

    @Test
    public void boxesTheSdpServerKnowsAreCheckedByTheirVersionAnswer() throws Exception {
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        svc.registerCallbackWithTypeList(Collections.singletonList(AIRKAN), callback(events));
        sdp = new SdpServer().start();
        DKHttpsConstants.Settings.sSdpServer = sdp.getUrl();
        // closed is stopped at once, so its port no longer answers. refusing answers the version
        // check with a refusal, and box answers normally.
        tv("closed-" + id, AIRKAN, false).stop();
        tv("refusing-" + id, AIRKAN, true);
        Tv box = tv("box-" + id, AIRKAN, false);
        // This session reads until the stream ends and never writes, so only a timeout ends the
        // check on silent.
        tvs.add(new Tv("silent-" + id, AIRKAN, "", socket -> {
            while (socket.getInputStream().read() >= 0) { }
        }).unannounced().start(sdp.getUrl()));

        long start = System.currentTimeMillis();
        listed(false); // queryService starts a round
        // Only box passes its check, and its report carries its address, its port and the extra
        // text it was started with.
        assertEquals("inform box-" + id + " " + AIRKAN + " 127.0.0.1:" + box.getPort() + " " + Tv.extraText(6089),
                poll(events));
        assertTrue(System.currentTimeMillis() - start < 5000); // failed checks moved on at once
        waitForRoundEnd(); // the silent box given up
        // Once the round has ended no further event is waiting, so the closed, refusing and silent
        // boxes were never reported.
        assertEquals(null, events.poll());
        assertEquals(Collections.singletonList("box-" + id), names(listed(false)));
    }

    @Test
    public void aBoxThatHangsUpFailsAtOnceAndAnAnswerInPiecesIsReadWhole() throws Exception {
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        svc.registerCallbackWithTypeList(Collections.singletonList(AIRKAN), callback(events));
        sdp = new SdpServer().start();
        DKHttpsConstants.Settings.sSdpServer = sdp.getUrl();
        // hangup reads a single byte and then returns without ever replying.
        tvs.add(new Tv("hangup-" + id, AIRKAN, "", socket -> socket.getInputStream().read()).unannounced().start(sdp.getUrl()));
        VersionPacket supported = new VersionPacket();
        supported.makeRes(new VersionData(VersionData.VER_SUPPORT));
        // Pieces is given the encoded supported-version answer. The box must still be reported, so
        // the check has read that answer in full.
        Tv box = new Tv("pieces-" + id, AIRKAN, Tv.extraText(6089), new Pieces(supported.getData()));
        tvs.add(box.unannounced().start(sdp.getUrl()));

        long start = System.currentTimeMillis();
        listed(false);
        assertEquals("inform pieces-" + id + " " + AIRKAN + " 127.0.0.1:" + box.getPort() + " " + Tv.extraText(6089),
                poll(events));
        assertTrue(System.currentTimeMillis() - start < 5000); // the hang-up failed its check at once
    }

    @Test
    public void aCheckWhileWifiIsDownTracksTheLoss() throws Exception {
        sdp = new SdpServer().start();
        // Wi-Fi is set down after the box is registered but before listed starts the round, so the
        // check runs while Wi-Fi is lost.
        DKHttpsConstants.Settings.sSdpServer = sdp.getUrl();
        tv("box-" + id, AIRKAN, false);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.DISCONNECTED));

        listed(false);
        waitForRoundEnd();
        // The loss shows only as a log entry under the analytics tag whose message contains
        // evlerio_wifi_lost.
        assertTrue(ShadowLog.getLogsForTag("XiaomiAnalytics").stream().anyMatch(l -> l.msg.contains("evlerio_wifi_lost")));
    }

    /** A TV stand-in, announced by mDNS; when an SDP stand-in runs, a box only it knows. */
    private Tv tv(String name, String type, boolean refuseVersion) throws Exception {
        Tv tv = new Tv(name, type, Tv.extraText(6089), new AirkanSession(refuseVersion));
        // With an SDP server running, the Tv is not announced over mDNS, so only the server's list
        // can reveal it.
        if (sdp != null) tv.unannounced();
        tvs.add(tv.start(sdp == null ? null : sdp.getUrl()));
        return tv;
    }

    /**
     * Builds the record that ServicePooling is fed directly: loopback address, port 6088 and empty
     * TXT text.
     */
    private static ParcelService box(String name) {
        ParcelService ps = new ParcelService();
        ps.name = name;
        ps.type = AIRKAN;
        ps.ip = new String[] { "127.0.0.1" };
        ps.port = 6088;
        ps.extraText = "";
        return ps;
    }

    /**
     * Returns only this test's records, by filtering the service's full answer on the id suffix.
     */
    private List<ParcelService> listed(boolean rc) throws Exception {
        List<ParcelService> list = new ArrayList<>();
        if (rc) svc.queryRCService(list); else svc.queryService(list);
        return list.stream().filter(ps -> ps.name.endsWith(id)).collect(Collectors.toList());
    }

    private static List<String> names(List<ParcelService> list) {
        return list.stream().map(ps -> ps.name).collect(Collectors.toList());
    }

    /**
     * Waits up to 300 × 50 ms, which is 15 s, for SDPFindDevice.isWorking to reach 0, then asserts
     * that it did, so a round that never ends fails the test.
     */
    private void waitForRoundEnd() throws InterruptedException {
        for (int i = 0; i < 300 && SDPFindDevice.isWorking() != 0; i++) Thread.sleep(50);
        assertEquals(0, SDPFindDevice.isWorking());
    }

    /**
     * Each report becomes "inform|remove <name> <type> <ip>:<port> <extraText>", the exact form
     * the assertions compare. Records from other tests are dropped.
     */
    private IServiceDNSCallback callback(BlockingQueue<String> events) {
        return new IServiceDNSCallback.Stub() {
            @Override public void onServiceInform(ParcelService ps) { add("inform", ps); }
            @Override public void onServiceConnected(ParcelService ps) { }
            @Override public void onServiceRemove(ParcelService ps) { add("remove", ps); }
            @Override public void onServiceInformMsg(String msg) { }
            private void add(String what, ParcelService ps) {
                if (ps.name.endsWith(id)) events.add(what + " " + ps.name + " " + ps.type + " " + ps.getIP() + ":" + ps.port + " " + ps.extraText);
            }
        };
    }

    /**
     * Idles the main looper before each 50 ms wait so posted work runs. 300 tries give the 15 s
     * named in the error.
     */
    private static <T> T poll(BlockingQueue<T> q) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T t = q.poll(50, TimeUnit.MILLISECONDS);
            if (t != null) return t;
        }
        throw new AssertionError("nothing came in 15 s");
    }
}
