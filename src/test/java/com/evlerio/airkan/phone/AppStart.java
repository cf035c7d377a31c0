/*
 * Prints instead of asserting, so its output shows what the app does at start. The first test
 * opens every launcher activity that the package manager lists for the app's package and prints
 * its version text. It then binds AirkanClientService with an SDP server configured, waits for one
 * TV report, and prints `queryDevices`. The second test does the same for RCClientService, with no
 * SDP server. In both tests one queue, `heard`, carries first the binder and then the device
 * report. `next` returns null when it times out, so an absent TV prints a note instead of failing.
 */
package com.evlerio.airkan.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;
import android.widget.TextView;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.evlerio.airkan.phone.aidl.IAirkanClientService;
import com.evlerio.airkan.phone.aidl.IDeviceServiceCallback;
import com.evlerio.dknet.DKHttpsConstants;
import com.evlerio.remotecontroller.phone.RCClientService;
import com.evlerio.remotecontroller.phone.aidl.IRCClientService;
import com.evlerio.testing.Remote;
import com.evlerio.testing.Wifi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
import stubs.tv.RcSession;
import stubs.tv.Tv;

/**
 * The app's start in its host, Robolectric (see README): the host creates the application from
 * the manifest, then each launcher screen is opened and what it shows is printed. Then, with the
 * phone on Wi-Fi at 127.0.0.1, an SDP stand-in and a TV stand-in are started, AirkanClientService
 * is bound as a client app binds it, and the TVs it finds are printed; the same for RCClientService
 * and an `_rc` TV stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        // Limiting the intent to the app's package keeps activities of other packages out of the
        // list.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        for (ResolveInfo ri : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            // Loads each listed class by name and casts it to an Activity subclass.
            Class<? extends Activity> screen = Class.forName(ri.activityInfo.name).asSubclass(Activity.class);
            // `setup` drives the activity through create, start and resume so that its views
            // exist. The next line needs every launcher screen to hold a TextView with id
            // `version`.
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            System.out.println("screen " + ri.activityInfo.name + ":"
                    + ((TextView) activity.findViewById(R.id.version)).getText());
        }

        Wifi.connected();
        SdpServer sdp = new SdpServer().start();
        // The client reads its SDP server from this static setting, so it is set before the
        // service is bound.
        DKHttpsConstants.Settings.sSdpServer = sdp.getUrl();
        String name = "tv-" + UUID.randomUUID().toString().substring(0, 8);
        Tv tv = new Tv(name, "_airkan._tcp.local.", Tv.extraText(6089), new AirkanSession(false)).start(sdp.getUrl());
        // Typed Object because it first carries the IBinder and then a ParcelDeviceData.
        BlockingQueue<Object> heard = new LinkedBlockingQueue<>();
        ServiceConnection conn = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName n, IBinder b) { heard.add(b); }
            @Override public void onServiceDisconnected(ComponentName n) { }
        };
        app.bindService(new Intent(app, AirkanClientService.class), conn, Context.BIND_AUTO_CREATE);
        IAirkanClientService svc = IAirkanClientService.Stub.asInterface(Remote.of((IBinder) next(heard)));
        svc.registerDeviceCallback(new IDeviceServiceCallback.Stub() {
            // Keeps only this TV's report, and only once its extra text is not blank; earlier
            // reports without TXT are skipped.
            @Override public void onDeviceAdded(ParcelDeviceData d) { if (name.equals(d.mName) && !d.extraText.trim().isEmpty()) heard.add(d); } // the report with its TXT
            @Override public void onDeviceRemoved(ParcelDeviceData d) { }
        });
        // This second `next` waits for that report; null means about 15 s passed without it.
        if (next(heard) == null) System.out.println("no TV heard of in 15 s");
        Thread.sleep(1000); // the SDP round's version check of the same TV
        List<ParcelDeviceData> devices = new ArrayList<>();
        svc.queryDevices(devices);
        for (ParcelDeviceData d : devices) {
            // Control characters in the TXT text print as "|", so each device stays on one line.
            System.out.println("TV found: " + d.mName + " " + d.mType + " at " + d.ip + ", extra text "
                    + d.extraText.replaceAll("\\p{Cntrl}", "|") + ", platform " + d.platformID);
        }
        // Unbinds and idles so that the service's teardown runs before the TV and the SDP server
        // are stopped.
        app.unbindService(conn);
        shadowOf(Looper.getMainLooper()).idle();
        tv.stop();
        sdp.stop();
    }

    private static Object next(BlockingQueue<Object> q) throws InterruptedException {
        // 300 rounds of 50 ms make about 15 s, with the main looper idled before each poll.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Object o = q.poll(50, TimeUnit.MILLISECONDS);
            if (o != null) return o;
        }
        return null;
    }

    /** RCClientService and an `_rc._tcp.local.` TV stand-in: the TVs it finds are printed. */
    @Test
    public void remoteControlTvs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Wifi.connected();
        String name = "rc-tv-" + UUID.randomUUID().toString().substring(0, 8);
        // No SDP server URL is given for the remote-control TV.
        Tv tv = new Tv(name, "_rc._tcp.local.", Tv.extraText(6089), new RcSession(false)).start(null);
        BlockingQueue<Object> heard = new LinkedBlockingQueue<>();
        ServiceConnection conn = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName n, IBinder b) { heard.add(b); }
            @Override public void onServiceDisconnected(ComponentName n) { }
        };
        app.bindService(new Intent(app, RCClientService.class), conn, Context.BIND_AUTO_CREATE);
        IRCClientService svc = IRCClientService.Stub.asInterface(Remote.of((IBinder) next(heard)));
        // Fully qualified because the imported Airkan IDeviceServiceCallback has the same simple
        // name.
        svc.registerDeviceCallback(new com.evlerio.remotecontroller.phone.aidl.IDeviceServiceCallback.Stub() {
            @Override public void onDeviceAdded(ParcelDeviceData d) { if (name.equals(d.mName) && !d.extraText.trim().isEmpty()) heard.add(d); } // the report with its TXT
            @Override public void onDeviceRemoved(ParcelDeviceData d) { }
        });
        if (next(heard) == null) System.out.println("no remote-control TV heard of in 15 s");
        List<ParcelDeviceData> devices = new ArrayList<>();
        svc.queryDevices(devices);
        for (ParcelDeviceData d : devices) {
            // Unlike the Airkan listing, this one does not print `platformID`.
            System.out.println("RCClientService found: " + d.mName + " " + d.mType + " at " + d.ip + ", extra text "
                    + d.extraText.replaceAll("\\p{Cntrl}", "|"));
        }
        app.unbindService(conn);
        shadowOf(Looper.getMainLooper()).idle();
        tv.stop();
    }
}
