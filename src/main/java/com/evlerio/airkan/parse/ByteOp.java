package com.evlerio.airkan.parse;

public class ByteOp {
    /**
     * Returns a new array holding the parts one after another, in argument order.
     */
    public static byte[] concat(byte[]... parts) {
        int len = 0;
        for (byte[] part : parts) {
            len += part.length;
        }
        byte[] all = new byte[len];
        int pos = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, all, pos, part.length);
            pos += part.length;
        }
        return all;
    }
}
