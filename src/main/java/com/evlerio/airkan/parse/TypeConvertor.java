/*
 * Converts between primitives and big-endian byte arrays, most significant byte first; floats go
 * through their raw int bits. For example, intToByteArray(0x01020304) gives {1, 2, 3, 4}.
 */
package com.evlerio.airkan.parse;

public class TypeConvertor {
    public static byte[] longToByteArray(long i) {
        byte[] data = new byte[8];
        data[0] = (byte)(i >> 56 & 0xff);
        data[1] = (byte)(i >> 48 & 0xff);
        data[2] = (byte)(i >> 40 & 0xff);
        data[3] = (byte)(i >> 32 & 0xff);
        data[4] = (byte)(i >> 24 & 0xff);
        data[5] = (byte)(i >> 16 & 0xff);
        data[6] = (byte)(i >> 8 & 0xff);
        data[7] = (byte)(i & 0xff);
        return data;
    }

    public static long byteArrayToLong(byte[] data) {
        // Any length other than 8 returns -1 without reading the array.
        if (data.length != 8)
            return -1;
        long i = 0;
        // Each step ORs in the next byte and shifts left by 8. Each mask is wide enough to keep
        // every byte gathered so far, so after the final OR, data[0] sits in the top 8 bits.
        i = (i | (data[0] & 0xff)) << 8 & 0xff00;
        i = (i | (data[1] & 0xff)) << 8 & 0xffff00;
        i = (i | (data[2] & 0xff)) << 8 & 0xffffff00L;
        i = (i | (data[3] & 0xff)) << 8 & 0xffffffff00L;
        i = (i | (data[4] & 0xff)) << 8 & 0xffffffffff00L;
        i = (i | (data[5] & 0xff)) << 8 & 0xffffffffffff00L;
        i = (i | (data[6] & 0xff)) << 8 & 0xffffffffffffff00L;
        i = i | (data[7] & 0xff);
        return i;
    }

    public static byte[] intToByteArray(int i) {
        byte[] data = new byte[4];
        data[0] = (byte)(i >> 24 & 0xff);
        data[1] = (byte)(i >> 16 & 0xff);
        data[2] = (byte)(i >> 8 & 0xff);
        data[3] = (byte)(i & 0xff);
        return data;
    }

    public static float byteArrayToFloat(byte[] data) {
        // An array of the wrong length gives -1, whose bits decode to NaN.
        int i = byteArrayToInt(data);
        return Float.intBitsToFloat(i);
    }

    public static byte[] floatToByteArray(float f) {
        int i = Float.floatToIntBits(f);
        return intToByteArray(i);
    }

    public static int byteArrayToInt(byte[] data) {
        if (data.length != 4)
            return -1;
        int i = 0;
        // Tracing {1, 2, 3, 4}: 0x100, then 0x10200, then 0x1020300, and the final OR gives
        // 0x01020304. Any length other than 4 returns -1.
        i = (i | (data[0] & 0xff)) << 8 & 0xff00;
        i = (i | (data[1] & 0xff)) << 8 & 0xffff00;
        i = (i | (data[2] & 0xff)) << 8 & 0xffffff00;
        i |= (data[3] & 0xff);
        return i;
    }

    public static byte[] shortToByteArray(short i) {
        byte[] data = new byte[2];
        data[0] = (byte)(i >> 8 & 0xff);
        data[1] = (byte)(i & 0xff);
        return data;
    }

    public static short byteArrayToShort(byte[] data) {
        if (data.length != 2)
            return -1;
        short i = 0;
        // data[0] is not masked, but & 0xff00 drops its sign bits. For example, {0xFF, 0x10} gives
        // -1 << 8 & 0xff00 = 0xff00, which casts to -256, and OR 0x10 then gives -240 (0xFF10).
        i = (short) ((i | data[0]) << 8 & 0xff00);
        i = (short) (i | (data[1] & 0xff));
        return i;
    }
}
