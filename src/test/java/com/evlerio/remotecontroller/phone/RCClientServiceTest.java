/*
 * Tests through RcClientApp of the remote-control client. A TV started with an RcSession must
 * appear in queryDevices and be reported removed once it stops. A connection must carry key
 * presses and play requests and end on disconnect. A refused version, whether sent whole or in
 * pieces, must surface as auth events.
 */
package com.evlerio.remotecontroller.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.evlerio.airkan.common.aidl.video.ParcelVideoBasicInfo;
import com.evlerio.airkan.parse.VersionData;
import com.evlerio.remotecontroller.parse.VersionPacket;
import com.evlerio.testing.Pieces;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import stubs.tv.RcSession;

/** The client app finds the `_rc` TV, remote-controls it, and hears of a refused version. */
public class RCClientServiceTest extends RcClientApp {

    @Test
    public void rcTvReachesTheDeviceCallbackAndQueryDevices() throws Exception {
        startTv(new RcSession(false));
        List<ParcelDeviceData> devices = new ArrayList<>();
        rc.queryDevices(devices);
        // The device must be listed under this test's name at the loopback address.
        assertTrue(devices.stream().anyMatch(d -> name.equals(d.mName) && "127.0.0.1".equals(d.ip)));
        tv.stop();
        tv = null;
        assertEquals("removed", next(15));
    }

    @Test
    public void connectSendKeyPlayAndDisconnect() throws Exception {
        int handle = connect(new RcSession(false));
        rc.sendKey(handle, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP), "up please");
        // The TV side logs each key it gets with code, action and extra text, so this entry shows
        // the key crossed the link intact.
        assertTrue(logged("TV key: code=" + KeyEvent.KEYCODE_DPAD_UP + " action=" + KeyEvent.ACTION_DOWN + " extra=up please"));
        assertTrue(logged("id found."));
        ParcelVideoBasicInfo v = new ParcelVideoBasicInfo();
        v.title = "Big Buck Bunny";
        v.url = "http://127.0.0.1/bbb.mp4";
        rc.play(handle, v, null);
        assertEquals("play 1,0,playing", next(5));
        assertEquals("inform now playing Big Buck Bunny", next(5));
        assertTrue(logged("TV play: title=Big Buck Bunny"));
        rc.disconnect(handle);
        assertTrue(logged("TV rc: connection closed"));
        // After disconnect, no further event arrives within one second.
        assertNull(next(1));
    }

    @Test
    public void refusedVersionGivesAuthFailure() throws Exception {
        connect(new RcSession(true));
        assertEquals("auth 0,-1", next(5));
    }

    @Test
    public void anAnswerInPiecesIsReadWholeAndAHangUpEndsTheLinkAtOnce() throws Exception {
        VersionPacket refused = new VersionPacket();
        refused.makeRes(new VersionData(VersionData.VER_NOT_SUPPORT));
        // Pieces sends the refused-version answer in parts. The first auth event, -1, shows it was
        // read whole as a refusal, and the -3 and the disconnect follow within two seconds of the
        // hang-up.
        connect(new Pieces(refused.getData()));
        assertEquals("auth 0,-1", next(5));
        assertEquals("auth 0,-3", next(2));
        assertEquals("disconnected", next(2));
    }
}
