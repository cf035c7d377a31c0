package com.evlerio.airkan.common;

/**
 * One queued packet: its type byte and its bytes.
 */
public class BufferData {
    public byte type;
    public byte[] data;
}
