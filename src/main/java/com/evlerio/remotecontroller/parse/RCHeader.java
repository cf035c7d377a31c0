/*
 * Encodes and decodes the 3-byte remote-control header: one type byte followed by a big-endian
 * 16-bit length.
 */
package com.evlerio.remotecontroller.parse;

import com.evlerio.airkan.common.Log;
import com.evlerio.airkan.parse.Packet;

public class RCHeader extends Packet {

    private String TAG = "RCHeader";
    private byte mType = 0;
    private short mLength = 0;


    public RCHeader(byte type, short length) {   //  根据 type 和 length 直接构建RCHeader实体
        mType = type;
        mLength = length;
        data = new byte[3];
        data[0] = mType;
        // For example, a length of 300 gives data[1] = 1 and data[2] = 44.
        data[1] = (byte)(mLength/256);
        data[2] = (byte)(mLength%256);
    }

    public RCHeader(byte[] raw) {   //  根据byte数组构成RCHeader实体
        // On a wrong length the object keeps type 0 and length 0, and data is not assigned here.
        if (raw.length != 3) {
            Log.e(TAG, "Length is not correct");
            return;
        }

        data = raw.clone();
        mType = data[0];
        // Masking with 0xFF stops negative bytes from sign-extending; for example, bytes 0x01 and
        // 0xC8 decode to 456.
        mLength = (short)((data[1] & 0xFF)*256);
        mLength += data[2] & 0xFF;
        Log.d(TAG, "type:"+mType+" length:"+mLength);
    }

    public byte getType() {
        return mType;
    }

    public short getLength() {
        return mLength;
    }

}
