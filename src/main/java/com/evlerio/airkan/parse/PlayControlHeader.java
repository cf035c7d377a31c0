/*
 * Builds and reads play control headers that hold a code byte, a 4-byte id and a 2-byte payload
 * length, with the id and length high byte first. The code-and-length constructor takes the next
 * id from a static counter shared by every instance and records it in PlayControlIDList under the
 * code, so findCodeByID can map that id back to its code. The resid constructor writes a given id
 * without recording it. The byte-array constructor decodes a received header.
 */
package com.evlerio.airkan.parse;

import com.evlerio.airkan.common.AirkanDef;
import com.evlerio.airkan.common.Log;

public class PlayControlHeader extends Packet {
    private String TAG = "PlayCtrlHDR";
    
    private byte mCode = 0;
    private short mLength = 0;
    private int mId = 0;

    private static int sIdGenerator = 0;

    public PlayControlHeader(byte acode, short alength) {
        mCode = acode;
        mLength = alength;
        // The counter starts at 0, so the first header built gets id 1.
        sIdGenerator++;
        mId = sIdGenerator;

        data = new byte[AirkanDef.PLAYCTRL_HDR_LEN];
        data[0] = mCode;
        data[1] = (byte)((mId >> 24) & 0xFF);
        data[2] = (byte)((mId >> 16) & 0xFF);
        data[3] = (byte)((mId >> 8) & 0xFF);
        data[4] = (byte)(mId & 0xFF);
        data[5] = (byte)((mLength >> 8) & 0xFF);
        data[6] = (byte)(mLength & 0xFF);
        Log.d(TAG, "add id[" + mId + "] for code[" + acode + "]");
        PlayControlIDList.setID(acode, mId);
    }

    public PlayControlHeader(int resid, byte acode, short alength) {
        mCode = acode;
        mLength = alength;
        mId = resid;

        data = new byte[AirkanDef.PLAYCTRL_HDR_LEN];
        data[0] = mCode;
        data[1] = (byte)((mId >> 24) & 0xFF);
        data[2] = (byte)((mId >> 16) & 0xFF);
        data[3] = (byte)((mId >> 8) & 0xFF);
        data[4] = (byte)(mId & 0xFF);
        data[5] = (byte)((mLength >> 8) & 0xFF);
        data[6] = (byte)(mLength & 0xFF);
    }

    public PlayControlHeader(byte[] adata) {
        if(adata.length != AirkanDef.PLAYCTRL_HDR_LEN) {
            Log.e(TAG, "Length is not correct");
            // When the size is wrong, data stays null and code, id and length stay 0.
            return;
        }
        data = adata.clone();

        this.mCode = data[0];
        this.mId = data[1] & 0xFF;
        this.mId = (this.mId << 8) & 0xFF00 | data[2] & 0xFF;
        this.mId = (this.mId << 8) & 0xFFFF00 | data[3] & 0xFF;
        this.mId = (this.mId << 8) & 0xFFFFFF00 | data[4] & 0xFF;

        this.mLength = (short)data[5];
        // Bytes 0x01 and 0x2C give length 300; a length above 32767 turns negative as a short.
        this.mLength = (short)((this.mLength << 8) & 0xFF00 | ((short)data[6] & 0xFF));
    }

    public int getId(){
        return mId;
    }

    public short getLength(){
        return mLength;
    }

    public byte getCode() {
        return mCode;
    }
}
