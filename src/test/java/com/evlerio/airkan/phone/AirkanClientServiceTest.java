/*
 * Tests AirkanClientService through its AIDL binder against `stubs.tv` TVs advertised over mDNS.
 * Each test starts TVs, binds, waits until the device callback reports the wanted TV, connects,
 * and then makes video, music and photo calls. It checks two things: the lines the TV session logs
 * in its `heard` queue, and the one-line strings the client callbacks push into `video` and
 * `photo`. Every wait goes through `poll`, which idles the main looper so that callbacks posted
 * there are delivered. `unbind` runs after every test.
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

import com.evlerio.airkan.common.aidl.ParcelConnectedAppInfo;
import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.evlerio.airkan.common.aidl.photo.ParcelOfferData;
import com.evlerio.airkan.common.aidl.photo.ParcelPhotoInfo;
import com.evlerio.airkan.common.aidl.photo.ParcelPhotoQueryData;
import com.evlerio.airkan.common.aidl.photo.ParcelSliderType;
import com.evlerio.airkan.common.aidl.video.ParcelQueryData;
import com.evlerio.airkan.common.aidl.video.ParcelReverseRequest;
import com.evlerio.airkan.common.aidl.video.ParcelVideoBasicInfo;
import com.evlerio.airkan.common.aidl.video.ParcelVideoURL;
import com.evlerio.airkan.parse.VersionData;
import com.evlerio.airkan.parse.VersionPacket;
import com.evlerio.airkan.phone.aidl.IAirkanClientService;
import com.evlerio.airkan.phone.aidl.IDeviceServiceCallback;
import com.evlerio.airkan.phone.aidl.IPhotoServiceCallback;
import com.evlerio.airkan.phone.aidl.IVideoServiceCallback;
import com.evlerio.testing.Pieces;
import com.evlerio.testing.Remote;
import com.evlerio.testing.Wifi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import stubs.tv.AirkanSession;
import stubs.tv.Session;
import stubs.tv.Tv;

/** A client app bound to AirkanClientService uses a TV it found: connect, video, music, photos. */
@RunWith(RobolectricTestRunner.class)
public class AirkanClientServiceTest {
    /**
     * Every TV in this test is advertised under this type, including the closed-port record that
     * the second test registers directly with JmDNS.
     */
    private static final String TYPE = "_airkan._tcp.local.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Receives the binder from `onServiceConnected`. `bind` reads it through `poll`, because the
     * connection only arrives once the main looper is idled.
     */
    private final BlockingQueue<IBinder> bound = new LinkedBlockingQueue<>();
    private final ServiceConnection conn = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName n, IBinder b) { bound.add(b); }
        @Override public void onServiceDisconnected(ComponentName n) { }
    };
    /**
     * Names from `onDeviceAdded`, in arrival order. Removals are not recorded.
     */
    private final BlockingQueue<String> devices = new LinkedBlockingQueue<>();
    /**
     * Names already taken from `devices`. A TV reported while `found` waits for another name stays
     * here, so a later `found` for it returns at once.
     */
    private final Set<String> seen = new HashSet<>();
    /** What reached the client's video and photo callbacks, one line each. */
    private final BlockingQueue<String> video = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> photo = new LinkedBlockingQueue<>();
    /**
     * Set by `bind`. Every helper except `tv` and `poll` needs `bind` to have run first.
     */
    private IAirkanClientService svc;
    private final List<Tv> tvs = new ArrayList<>();
    /**
     * Only the closed-port test creates this, so it is null in the other tests and `unbind` checks
     * for that.
     */
    private JmDNS dns;

    /** Starts a TV under a fresh name; returns the name. */
    private String tv(Session session) throws Exception {
        // Eight characters of a random UUID keep the names of TVs from different tests apart on
        // the shared mDNS network.
        String name = "tv-" + UUID.randomUUID().toString().substring(0, 8);
        // `start` gets null where AppStart passes an SDP server URL.
        tvs.add(new Tv(name, TYPE, Tv.extraText(6089), session).start(null));
        return name;
    }

    /** Binds as a client app does, with a device, a video and a photo callback. */
    private void bind() throws Exception {
        // Marks the phone as on Wi-Fi before `BIND_AUTO_CREATE` creates the service.
        Wifi.connected();
        app.bindService(new Intent(app, AirkanClientService.class), conn, Context.BIND_AUTO_CREATE);
        // Fails the test if no connection arrives within 5 s.
        svc = IAirkanClientService.Stub.asInterface(Remote.of(poll(bound, 5)));
        svc.registerDeviceCallback(new IDeviceServiceCallback.Stub() {
            @Override public void onDeviceAdded(ParcelDeviceData d) { devices.add(d.mName); }
            @Override public void onDeviceRemoved(ParcelDeviceData d) { }
        });
        svc.registerVideoCallback(new IVideoServiceCallback.Stub() {
            @Override public void onAuthReqResponse(int h, int r) { video.add("auth " + h + " " + r); }
            @Override public void onPlayControlResponse(int h, byte c, byte e, String m) {
                video.add("response " + h + " " + c + " " + e + " " + m);
            }
            @Override public void onQueryResult(int h, ParcelQueryData d) {
                video.add("query result " + h + " " + d.position + " " + d.playlength);
            }
            // Returns 5. In `videoAndPhotoJobs` the TV must then log "reverse request ack 5".
            @Override public int reverseReq(ParcelReverseRequest r) { video.add("reverse " + r.musicControl); return 5; }
            @Override public void inform(String m) { video.add("inform " + m); }
            @Override public void onReleased() { video.add("released"); }
            @Override public void onNetworkCongestion() { video.add("congestion"); }
            @Override public void onDisconnected() { video.add("disconnected"); }
        });
        svc.registerPhotoCallback(new IPhotoServiceCallback.Stub() {
            @Override public void onAuthReqResponse(int h, int r) { photo.add("auth " + h + " " + r); }
            @Override public void onPhotoOffer(int h, ParcelOfferData o) {
                photo.add("offer " + h + " " + o.dataip + ":" + o.tcpport + " " + o.screenWidth + "x" + o.screenHeight);
            }
            @Override public void onPhotoControlResponse(int h, byte c, byte e, String m) {
                photo.add("response " + h + " " + c + " " + e + " " + m);
            }
            // Photo query results are not recorded, and no test waits for them.
            @Override public void onPhotoQueryResult(int h, ParcelPhotoQueryData d, ParcelSliderType[] s) { }
            @Override public void onPhotoPull(int[] l) { photo.add("pull " + Arrays.toString(l)); }
            @Override public void onReleased() { photo.add("released"); }
            @Override public void onDisconnected() { photo.add("disconnected"); }
        });
    }

    @After
    public void unbind() throws Exception {
        // Unbinds first, and idling then delivers the service's teardown before the TVs go away.
        app.unbindService(conn);
        shadowOf(Looper.getMainLooper()).idle();
        List<Thread> stops = new ArrayList<>();
        for (Tv tv : tvs) {
            // Each TV stops on its own thread, so the stop times overlap instead of adding up.
            // They are all joined after JmDNS is closed.
            stops.add(new Thread(tv::stop));
            stops.get(stops.size() - 1).start();
        }
        if (dns != null) dns.close();
        for (Thread stop : stops) stop.join();
    }

    /** Waits (bounded) for the next item, delivering the main looper's posts meanwhile. */
    private static <T> T poll(BlockingQueue<T> q, int seconds) throws InterruptedException {
        // Runs `seconds * 20` rounds of 50 ms, so 5 gives 100 rounds, about 5 s. Each round idles
        // the main looper before it polls.
        for (int i = 0; i < seconds * 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T t = q.poll(50, TimeUnit.MILLISECONDS);
            if (t != null) return t;
        }
        // Throws instead of returning null, so a missing event fails the test at the wait itself.
        throw new AssertionError("nothing came in " + seconds + " s");
    }

    private String found(String name) throws InterruptedException {
        while (!seen.contains(name)) {
            // Waits up to 15 s for each device event, not for the whole search.
            seen.add(poll(devices, 15));
        }
        return name;
    }

    /** Connects to the TV of that name, once the client was told of it; returns the handle. */
    private int connect(String name, AirkanSession tv) throws Exception {
        // 0 means the request was accepted; the outcome arrives later through `onAuthReqResponse`.
        assertEquals(0, svc.connect("app", found(name)));
        String auth = poll(video, 5);
        // A successful auth is a positive handle with result 0. The photo callback must get the
        // identical line within 1 s.
        assertTrue(auth, auth.matches("auth [1-9][0-9]* 0"));
        assertEquals(auth, poll(photo, 1));
        // The TV session must have received a version message that starts with this prefix.
        assertTrue(poll(tv.heard, 5).startsWith("version 0x1000300 "));
        // The handle is the second word, so "auth 3 0" gives 3.
        return Integer.parseInt(auth.split(" ")[1]);
    }

    /**
     * `queryCurrentService` fills the given info object. The test expects 0 after `play` and 1
     * after `photoRequest`.
     */
    private int serviceType() throws Exception {
        ParcelConnectedAppInfo info = new ParcelConnectedAppInfo();
        svc.queryCurrentService(info);
        return info.mCurrentServiceType;
    }

    @Test
    public void videoAndPhotoJobs() throws Exception {
        AirkanSession tv = new AirkanSession(false, false, 7001, 1280, 720);
        String name = tv(tv);
        bind();
        int h = connect(name, tv);
        ParcelVideoBasicInfo film = new ParcelVideoBasicInfo();
        film.title = "Film";
        film.url = "http://127.0.0.1/film.mp4";
        ParcelVideoURL hd = new ParcelVideoURL();
        hd.resolution = 2;
        hd.url = "http://127.0.0.1/film720.mp4";
        svc.play(h + 1, film, null, null); // another handle: nothing reaches the TV
        svc.play(h, film, Arrays.asList(hd), null);
        assertEquals("play title=Film url=http://127.0.0.1/film.mp4 urls=[2:http://127.0.0.1/film720.mp4]",
                poll(tv.heard, 5));
        assertEquals("response " + h + " 1 0 ok", poll(video, 5));
        assertEquals(0, serviceType());
        svc.musicPlay(h, film, null, null);
        assertEquals("music play title=Film url=http://127.0.0.1/film.mp4 urls=[]", poll(tv.heard, 5));
        assertEquals("response " + h + " 16 0 ok", poll(video, 5));
        svc.seek(h, 77);
        assertEquals("seek 77", poll(tv.heard, 5));
        assertEquals("response " + h + " 5 0 ok", poll(video, 5));
        ParcelQueryData q = new ParcelQueryData();
        // Both fields are set to 1. The reply must carry the session's `POSITION` and `DURATION`.
        q.querypos = q.querylen = 1;
        svc.query(h, q);
        assertEquals("query", poll(tv.heard, 5));
        assertEquals("query result " + h + " " + AirkanSession.POSITION + " " + AirkanSession.DURATION, poll(video, 5));
        // The TV's reverse request, with musicControl 2, goes out through `reverseReq`, and the
        // value 5 that the callback returns travels back to the TV as the ack.
        tv.sendReverseRequest((byte) 2);
        assertEquals("reverse 2", poll(video, 5));
        assertEquals("reverse request ack 5", poll(tv.heard, 5));
        tv.sendInform("hello");
        assertEquals("inform hello", poll(video, 5));

        svc.photoRequest(h, "phone");
        assertEquals("photo request from phone", poll(tv.heard, 5));
        assertEquals("offer " + h + " 127.0.0.1:7001 1280x720", poll(photo, 5));
        assertEquals(1, serviceType());
        ParcelPhotoInfo cat = new ParcelPhotoInfo();
        cat.handle = 3;
        cat.title = "cat.jpg";
        svc.photoPush(h, new ParcelPhotoInfo[] {cat});
        assertEquals("photo push 3 cat.jpg", poll(tv.heard, 5));
        assertEquals("response " + h + " 3 0 ok", poll(photo, 5));
        // A pull from the TV for handle 3 reaches `onPhotoPull` as [3], and the TV then logs a
        // success response.
        tv.sendPull(3);
        assertEquals("pull [3]", poll(photo, 5));
        assertEquals("photo response 0 pull success", poll(tv.heard, 5));

        // `release(h)` reaches the TV as "release 1". The TV's own release messages, with 1 and
        // then 2, reach the video callback and then the photo callback.
        svc.release(h);
        assertEquals("release 1", poll(tv.heard, 5));
        tv.sendRelease((byte) 1);
        assertEquals("released", poll(video, 5));
        tv.sendRelease((byte) 2);
        assertEquals("released", poll(photo, 5));
        svc.disconnect(h);
        assertEquals("phone closed the link", poll(tv.heard, 5));
    }

    @Test
    public void refusedVersionSilenceUnknownNameAndClosedPort() throws Exception {
        // Connecting to this session auths normally and is then followed by "auth 0 -1" on both
        // callbacks.
        AirkanSession refusing = new AirkanSession(true);
        // Connecting to this session ends in a congestion warning and later a disconnect.
        AirkanSession silent = new AirkanSession(false, true, 6089, 1920, 1080);
        String refusingName = tv(refusing);
        String silentName = tv(silent);
        String closedName = "tv-" + UUID.randomUUID().toString().substring(0, 8);
        // Takes a free loopback port and closes it, so the JmDNS record advertises a port with
        // nothing listening. Connecting there then yields "auth 0 -4".
        ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        gone.close();
        dns = JmDNS.create(InetAddress.getLoopbackAddress(), closedName);
        dns.registerService(ServiceInfo.create(TYPE, closedName, gone.getLocalPort(), ""));
        bind();

        int h = connect(refusingName, refusing);
        assertEquals("auth 0 -1", poll(video, 5));
        assertEquals("auth 0 -1", poll(photo, 1));
        svc.disconnect(h);
        assertEquals("phone closed the link", poll(refusing.heard, 5));

        connect(silentName, silent);
        // The congestion warning must come within 12 s, and the disconnect more than 8 s after it.
        assertEquals("congestion", poll(video, 12));
        long warned = System.nanoTime();
        assertEquals("disconnected", poll(video, 15)); // only after a second timeout
        assertTrue(System.nanoTime() - warned > TimeUnit.SECONDS.toNanos(8));
        assertEquals("disconnected", poll(photo, 1));

        // An unknown name is refused at once with -1, and no callback is awaited.
        assertEquals(-1, svc.connect("app", "no-such-tv"));
        assertEquals(0, svc.connect("app", found(closedName)));
        assertEquals("auth 0 -4", poll(video, 8));
    }

    @Test
    public void anAnswerInPiecesIsReadWholeAndAHangUpEndsTheLinkAtOnce() throws Exception {
        // The session is given the encoded version refusal.
        VersionPacket refused = new VersionPacket();
        refused.makeRes(new VersionData(VersionData.VER_NOT_SUPPORT));
        String name = tv(new Pieces(refused.getData()));
        bind();
        assertEquals(0, svc.connect("app", found(name)));
        assertTrue(poll(video, 5).matches("auth [1-9][0-9]* 0"));
        // After the normal auth, the refusal shows as -1, then -3 and a disconnect each follow
        // within 2 s.
        assertEquals("auth 0 -1", poll(video, 5));
        assertEquals("auth 0 -3", poll(video, 2));
        assertEquals("disconnected", poll(video, 2));
    }
}
