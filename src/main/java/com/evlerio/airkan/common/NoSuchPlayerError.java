/*
 * Message-only subclass of AirkanException, so catching AirkanException also catches this.
 */
package com.evlerio.airkan.common;

public class NoSuchPlayerError extends AirkanException {
    private static final long serialVersionUID = 7790896818194661303L;

    public NoSuchPlayerError(String msg) {
        super(msg);
    }
}
