/*
 * Checked exception that carries either a text message or a wrapped cause.
 */
package com.evlerio.airkan.common;

public class AirkanException extends Exception {
    private static final long serialVersionUID = 8354105813077069108L;
    public AirkanException(String msg) {
        super(msg);
    }

    public AirkanException(Exception exception) {
        super(exception);
    }
}
