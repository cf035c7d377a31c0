/*
 * Message-only subclass of AirkanException, so handlers for that type also catch it.
 */
package com.evlerio.airkan.common;

public class NoReceivingQueue extends AirkanException {

    private static final long serialVersionUID = 1L;

    public NoReceivingQueue(String msg) {
        super(msg);
    }
}
