package com.evlerio.airkan.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;
import android.widget.TextView;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.evlerio.remotecontroller.phone.RCClientService;
import com.evlerio.remotecontroller.phone.aidl.IRCClientService;
import com.evlerio.testing.Wifi;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.tv.RcSession;
import stubs.tv.Tv;

/**
 * The app's start in its host, Robolectric (see README): the host creates the application from
 * the manifest, then each launcher screen is opened and what it shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo ri : RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0)) {
            Class<? extends Activity> screen = Class.forName(ri.activityInfo.name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            System.out.println("screen " + ri.activityInfo.name + ":"
                    + ((TextView) activity.findViewById(R.id.version)).getText());
        }
    }

    /** Starts an `_rc` TV stand-in and RCClientService, and prints the TVs RCClientService found. */
    @Test
    public void remoteControlTvs() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Wifi.connected();
        Tv tv = new Tv("rc-tv-" + UUID.randomUUID().toString().substring(0, 8), "_rc._tcp.local.",
                Tv.extraText(6089), new RcSession(false)).start(null);
        IBinder[] bound = new IBinder[1];
        ServiceConnection conn = new ServiceConnection() {
            public void onServiceConnected(ComponentName n, IBinder b) { bound[0] = b; }
            public void onServiceDisconnected(ComponentName n) { }
        };
        app.bindService(new Intent(app, RCClientService.class), conn, Context.BIND_AUTO_CREATE);
        List<ParcelDeviceData> devices = new ArrayList<>();
        for (int i = 0; i < 150 && devices.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            IRCClientService.Stub.asInterface(bound[0]).queryDevices(devices);
        }
        for (ParcelDeviceData d : devices) {
            System.out.println("RCClientService found: " + d.mName + " " + d.mType + " " + d.ip + ":"
                    + d.extraText.replaceAll("[\\x00-\\x1f]", " "));
        }
        app.unbindService(conn);
        shadowOf(Looper.getMainLooper()).idle();
        tv.stop();
    }
}
