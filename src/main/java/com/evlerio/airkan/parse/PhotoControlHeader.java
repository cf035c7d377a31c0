/*
 * Builds and reads photo control headers that hold a code byte, a 4-byte id and a 2-byte payload
 * length, with the id and length high byte first. The code-and-length constructor draws a new id
 * from a static counter shared by all instances and records it in PhotoControlIDList under its
 * code. The resid constructor writes a given id and records nothing. The byte-array constructor
 * decodes a received header.
 */
package com.evlerio.airkan.parse;

import com.evlerio.airkan.common.AirkanDef;
import com.evlerio.airkan.common.Log;

public class PhotoControlHeader extends Packet {
    private String TAG = "PhotoCtrlHDR";
    
    private byte code = 0;
    private short length = 0;
    private int id = 0;

    private static int idgenerator = 0;

    public PhotoControlHeader(byte acode, short alength) {
        Log.d(TAG, "code:" + acode + " length:" + alength);
        code = acode;
        length = alength;
        // The counter starts at 0, so the first header built gets id 1.
        idgenerator++;
        id = idgenerator;

        data = new byte[AirkanDef.PHOTOCTRL_HDR_LEN];
        data[0] = code;
        data[1] = (byte)((id >> 24) & 0xFF);
        data[2] = (byte)((id >> 16) & 0xFF);
        data[3] = (byte)((id >> 8) & 0xFF);
        data[4] = (byte)(id & 0xFF);
        data[5] = (byte)((length >> 8) & 0xFF);
        data[6] = (byte)(length & 0xFF);
        Log.d(TAG, "add id[" + id + "] for code[" + acode + "]");
        PhotoControlIDList.setID(acode, id);
    }

    public PhotoControlHeader(int resid, byte acode, short alength) {
        Log.d(TAG, "code:" + acode + " length:" + alength);
        code = acode;
        length = alength;
        id = resid;

        data = new byte[AirkanDef.PHOTOCTRL_HDR_LEN];
        data[0] = code;
        data[1] = (byte)((id >> 24) & 0xFF);
        data[2] = (byte)((id >> 16) & 0xFF);
        data[3] = (byte)((id >> 8) & 0xFF);
        data[4] = (byte)(id & 0xFF);
        data[5] = (byte)((length >> 8) & 0xFF);
        data[6] = (byte)(length & 0xFF);
    }

    public PhotoControlHeader(byte[] adata) {
        if(adata.length != AirkanDef.PHOTOCTRL_HDR_LEN) {
            Log.e(TAG, "Length is not correct");
            // When the size is wrong, data stays null and code, id and length stay 0.
            return;
        }
        data = adata.clone();

        this.code = data[0];
        this.id = data[1] & 0xFF;
        this.id = (this.id << 8) & 0xFF00 | data[2] & 0xFF;
        this.id = (this.id << 8) & 0xFFFF00 | data[3] & 0xFF;
        // Each step shifts in the next byte unsigned, so bytes 00 00 01 02 give id 258.
        this.id = (this.id << 8) & 0xFFFFFF00 | data[4] & 0xFF;

        this.length = (short)data[5];
        // A length above 32767 comes back negative as a short, so PhotoControlPacket.parse masks
        // it with 0xFFFF.
        this.length = (short)((this.length << 8) & 0xFF00 | ((short)data[6] & 0xFF));

        Log.d(TAG, "code:" + this.code + " length:" + this.length + " id:" + this.id);
    }

    public int getId(){
        return id;
    }

    public short getLength(){
        return length;
    }

    public byte getCode() {
        return code;
    }
}
