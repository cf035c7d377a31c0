/*
 * Encodes and decodes the Airkan header: byte 0 holds the message type, and bytes 1 and 2 hold a
 * 16-bit length, high byte first.
 */
package com.evlerio.airkan.parse;

import com.evlerio.airkan.common.AirkanDef;
import com.evlerio.airkan.common.Log;

public class AirkanHeader extends Packet {
    private String TAG = "AirkanHDR";

    private byte mType = 0;
    private short mLength = 0;

    public AirkanHeader(byte type, short length) {
        mType = type;
        mLength = length;

        data = new byte[AirkanDef.AIRKAN_HDR_LEN];
        data[0] = mType;
        // A length of 300 encodes as 1 and 44, since 300 = 1 * 256 + 44.
        data[1] = (byte)(mLength / 256);
        data[2] = (byte)(mLength % 256);
    }

    public AirkanHeader(byte[] d) {
        if (d.length != AirkanDef.AIRKAN_HDR_LEN) {
            Log.e(TAG, "Length is not correct");
            // When the size is wrong, data stays null and type and length stay 0.
            return;
        }

        data = d.clone();
        mType = data[0];
        // Masking with 0xFF reads each byte unsigned, so bytes 1 and 44 decode back to 300.
        mLength = (short)((data[1] & 0xFF) * 256);
        mLength += (short)(data[2] & 0xFF);
        Log.d(TAG, "type:" + mType + " length:" + mLength);
    }

    public byte getType(){
        return mType;
    }

    public short getLength(){
        return mLength;
    }
}
