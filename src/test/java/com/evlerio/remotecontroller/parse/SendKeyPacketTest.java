/*
 * Round-trip and rejection tests for SendKeyPacket. send builds one packet from a KeyEvent with
 * every field set, plus an extra string, checks that makeSend returns 0 and returns the bytes. The
 * first test parses them back field by field and also parses a response. The second changes single
 * bytes of a sent packet and expects parse to return -1 each time.
 */
package com.evlerio.remotecontroller.parse;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The send-key packet rules: what make writes parse reads back; what doesn't fit is refused. */
@RunWith(RobolectricTestRunner.class)
public class SendKeyPacketTest {

    private static byte[] send(String extra) {
        // Every KeyEvent field gets a value that no other field has, so a field written or read in
        // the wrong place shows up in the comparison.
        KeyEvent ke = new KeyEvent(1000L, 2000L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 3,
                KeyEvent.META_SHIFT_ON, 7, 103, KeyEvent.FLAG_FROM_SYSTEM, 0x101);
        SendKeyPacket skp = new SendKeyPacket();
        assertEquals(0, skp.makeSend(new SendKeyData(ke, extra)));
        return skp.getData();
    }

    @Test
    public void keyEventAndExtraSurviveMakeThenParse() {
        byte[] p = send("search: tv");
        SendKeyPacket in = new SendKeyPacket();
        // parse returns 1 for a send packet and, further down, 2 for a response. The send header's
        // id equals SendKeyIDList.getID((byte) 1).
        assertEquals(1, in.parse(p));
        assertEquals(SendKeyIDList.getID((byte) 1), in.getSendKeyHdr().getId());
        KeyEvent k = in.getSendKeyData().getKeyEvent();
        assertEquals(Arrays.asList(1000L, 2000L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 3,
                        KeyEvent.META_SHIFT_ON, 7, 103, KeyEvent.FLAG_FROM_SYSTEM, 0x101),
                Arrays.asList(k.getDownTime(), k.getEventTime(), k.getAction(), k.getKeyCode(),
                        k.getRepeatCount(), k.getMetaState(), k.getDeviceId(), k.getScanCode(),
                        k.getFlags(), k.getSource()));
        assertEquals("search: tv", in.getSendKeyData().getExtra());

        SendKeyPacket resp = new SendKeyPacket();
        resp.makeResp(42, new SendKeyData((byte) 3, "busy"));
        assertEquals(2, in.parse(resp.getData()));
        assertEquals(42, in.getSendKeyHdr().getId());
        assertEquals(3, in.getSendKeyData().getErrorCode());
        assertEquals("busy", in.getSendKeyData().getMessage());
    }

    @Test
    public void codeOrLengthThatDoesNotFitIsRefused() {
        byte[] p = send("abc");
        assertEquals(-1, new SendKeyPacket().parse(Arrays.copyOf(p, 9)));       // shorter than both headers

        // Each case works on a fresh clone, so exactly one byte differs from a packet that parses.
        byte[] bad = p.clone();
        bad[3] = 3;                                                             // code neither send nor response
        assertEquals(-1, new SendKeyPacket().parse(bad));

        bad = p.clone();
        bad[9]++;                                                               // declared length past the end
        assertEquals(-1, new SendKeyPacket().parse(bad));

        bad = p.clone();
        bad[8] = (byte) 0x80;                                                   // length reads negative
        assertEquals(-1, new SendKeyPacket().parse(bad));

        bad = Arrays.copyOf(p, 13);
        bad[8] = 0;
        bad[9] = 3;                                                             // a record cut short
        assertEquals(-1, new SendKeyPacket().parse(bad));

        bad = p.clone();
        bad[10] = 13;                                                           // unknown record type
        assertEquals(-1, new SendKeyPacket().parse(bad));

        bad = p.clone();
        bad[p.length - 4]++;                                                    // extra text longer than the data
        assertEquals(-1, new SendKeyPacket().parse(bad));
    }
}
