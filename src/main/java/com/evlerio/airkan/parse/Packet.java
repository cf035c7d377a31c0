/*
 * Base class whose data field holds a packet's encoded bytes, null until filled.
 */
package com.evlerio.airkan.parse;

public class Packet {
    protected byte[] data = null;

    public byte[] getData() {
        return data;
    }
}
