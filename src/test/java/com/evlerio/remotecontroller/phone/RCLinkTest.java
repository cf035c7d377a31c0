package com.evlerio.remotecontroller.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import stubs.tv.RcSession;

/** The remote-control link: the TV's heartbeats keep it, its silence ends it. */
public class RCLinkTest extends RcClientApp {

    @Test
    public void heartbeatsKeepTheLinkAndSilenceEndsIt() throws Exception {
        RcSession session = new RcSession(false);
        connect(session);
        assertNull(next(6));
        session.silence();
        assertEquals("congestion", next(7));
        assertEquals("disconnected", next(7));
    }
}
