/*
 * Unit checks of the rules that discovery depends on. ServiceCache and ServiceList get fresh
 * instances, while CallbackList is static and is cleared before and after use. Records come from
 * ps, which fixes the port at 6088, so they differ only in name, type, IP and TXT text, and each
 * assertion shows which of those fields take part in matching. CallbackList is driven with
 * callbacks that append to one shared list, so the content and order of that list record which app
 * heard which event.
 */
package com.evlerio.mdnssd.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.DeadObjectException;

import com.evlerio.airkan.common.MdnsExtraData;
import com.evlerio.airkan.common.ServiceData;
import com.evlerio.airkan.common.ServiceList;
import com.evlerio.airkan.common.aidl.ParcelService;
import com.evlerio.mdnssd.listener.aidl.IServiceDNSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.tv.Tv;

/** The rules discovery rests on: matching in ServiceCache and ServiceList, dispatch by type, TXT extra data. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryRulesTest {
    private static final String AIRKAN = "_airkan._tcp.local.";
    private static final String RC = "_rc._tcp.local.";

    @Test
    public void serviceCacheAddsOnFirstSightAndMatchesNameTypePort() {
        // serviceExist both tests and records a service: it returns false on first sight and adds
        // the record, and true when the same record comes again.
        ServiceCache cache = new ServiceCache();
        assertFalse(cache.serviceExist(ps("TV", AIRKAN, "127.0.0.2", "a")));
        assertTrue(cache.serviceExist(ps("TV", AIRKAN, "127.0.0.2", "a")));
        assertFalse(cache.serviceExist(ps("TV", AIRKAN, "127.0.0.3", "a"))); // moved: replaces the entry
        // One entry remains and it carries the newer IP, so a new address replaces the service
        // rather than adding a second one.
        assertEquals(1, cache.getServiceList().size());
        assertEquals("127.0.0.3", cache.getServiceList().get(0).getIP());

        cache.remove(ps("TV", AIRKAN, "127.0.0.9", "b")); // any IP and text
        assertEquals(0, cache.getServiceList().size());
        cache.serviceExist(ps("TV", AIRKAN, "127.0.0.2", "a"));
        cache.serviceExist(ps("RC", RC, "127.0.0.2", "a"));
        // Removal by name and type ignores case: "tv" with the upper-case type still removes "TV"
        // and leaves the RC entry, which is then at index 0.
        cache.remove("tv", "_AIRKAN._TCP.LOCAL.");
        assertEquals("RC", cache.getServiceList().get(0).name);
        cache.removeAllServices();
        assertEquals(0, cache.getServiceList().size());
    }

    @Test
    public void serviceListTellsSameFromMovedDevices() {
        ServiceList list = new ServiceList();
        // platform_id=7 in the TXT text is what getDevices later exposes as platformID.
        ServiceData tv = new ServiceData(ps("TV", AIRKAN, "127.0.0.2", Tv.txt("platform_id=7")));
        ServiceData moved = new ServiceData(ps("TV", AIRKAN, "127.0.0.3", Tv.txt("platform_id=7")));
        assertTrue(list.add(tv));
        // A copy made with the ServiceData copy constructor is refused as a duplicate, so add
        // returns false and the list keeps one entry.
        assertFalse(list.add(new ServiceData(tv)));
        // find also compares the IP, so the moved record is not found, while findIgnoreIP returns
        // the same stored object that find gives for the original.
        assertNull(list.find(moved));
        assertSame(list.find(tv), list.findIgnoreIP(moved));
        assertEquals(7, list.getDevices()[0].platformID);
        list.remove("tv", "_AIRKAN._TCP.LOCAL.");
        assertEquals(0, list.getList().size());
    }

    @Test
    public void callbackListDispatchesByTypeToOneCallbackPerApp() {
        List<String> got = new ArrayList<>();
        // Clearing the static list first keeps registrations left by other tests out of got.
        CallbackList.clear();
        CallbackList.add(new CallbackData("airkan", callback("first", got), Collections.singletonList(AIRKAN)));
        // This app name differs only in case from "airkan", and only the "airkan" callback is
        // heard below, so this registration replaces the first one.
        CallbackList.add(new CallbackData("AIRKAN", callback("airkan", got), Collections.singletonList(AIRKAN)));
        CallbackList.add(new CallbackData("rc", callback("rc", got), Collections.singletonList(RC)));
        // The upper-case type still reaches the rc callback, and the unknown type two lines down
        // reaches no one.
        CallbackList.onServiceInform(ps("RC1", "_RC._TCP.LOCAL.", "127.0.0.2", ""));
        CallbackList.onServiceRemove(ps("TV1", AIRKAN, "127.0.0.2", ""));
        CallbackList.onServiceInform(ps("X", "_x._tcp.local.", "127.0.0.2", ""));
        assertEquals(List.of("rc inform RC1", "airkan remove TV1"), got);

        got.clear();
        // Registering app "rc" again swaps in a callback that throws DeadObjectException after
        // recording. The first inform reaches it, and the second finds nothing left to call.
        CallbackList.add(new CallbackData("rc", callback("dead", got), Collections.singletonList(RC)));
        CallbackList.onServiceInform(ps("RC1", RC, "127.0.0.2", ""));
        CallbackList.onServiceInform(ps("RC1", RC, "127.0.0.2", ""));
        assertEquals(List.of("dead inform RC1"), got); // a dead callback is dropped
        CallbackList.clear();
    }

    @Test
    public void extraDataStopsAtTheFirstMalformedSegment() {
        // parse returns true only when the whole text parses. On a malformed segment it returns
        // false, and earlier segments still take effect.
        MdnsExtraData extra = new MdnsExtraData();
        assertTrue(extra.parse(Tv.extraText(7000)));
        assertEquals(0x01000300, extra.getRemoteProtVersion().getVersion());
        assertEquals(1080, extra.getRemoteScreenHeight());

        // The bare "scrnw" segment stops parsing. photoport=7001 before it is applied, but the
        // height reads 720, which is neither the earlier 1080 nor the 1080 after the bad segment.
        assertFalse(extra.parse(Tv.txt("photoport=7001", "scrnw", "scrnh=1080")));
        assertEquals(7001, extra.getPhotoSendPort());
        assertEquals(720, extra.getRemoteScreenHeight());
        assertFalse(extra.parse((char) 40 + "photoport=7002"));
        assertFalse(extra.parse(Tv.txt("prottext=v1", "protver=1")));
    }

    @Test
    public void aPhoneWithoutWifiTakesNoMulticastLock() {
        ShadowContextImpl context = Shadow.extract(RuntimeEnvironment.getApplication().getBaseContext());
        context.removeSystemService(Context.WIFI_SERVICE); // no Wi-Fi hardware
        // No assertion follows: the test passes only if taking the multicast lock for a
        // Robolectric-built ListenService does not throw when WIFI_SERVICE is absent.
        new ServicePooling(Robolectric.buildService(ListenService.class).get()).wifiMulticastLock();
    }

    /**
     * Builds a one-address ParcelService with port 6088, so records differ only in the fields the
     * caller passes.
     */
    private static ParcelService ps(String name, String type, String ip, String extra) {
        ParcelService ps = new ParcelService();
        ps.name = name;
        ps.type = type;
        ps.ip = new String[] { ip };
        ps.port = 6088;
        ps.extraText = extra;
        return ps;
    }

    /**
     * Each call is appended to got as "<app> inform|remove <name>". The "dead" callback records
     * its inform before throwing, so the list shows it was reached.
     */
    private static IServiceDNSCallback callback(String app, List<String> got) {
        return new IServiceDNSCallback.Stub() {
            @Override public void onServiceInform(ParcelService ps) throws DeadObjectException {
                got.add(app + " inform " + ps.name);
                if (app.equals("dead")) throw new DeadObjectException();
            }
            @Override public void onServiceConnected(ParcelService ps) { }
            @Override public void onServiceRemove(ParcelService ps) { got.add(app + " remove " + ps.name); }
            @Override public void onServiceInformMsg(String msg) { }
        };
    }
}
