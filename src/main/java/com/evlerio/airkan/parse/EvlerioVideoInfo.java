/*
 * Holds a media ID, a ci value and a preferred source, and converts them to and from byte items
 * that each start with a one-byte type. make writes an info type byte and a length byte, then the
 * three items. parse reads a run of items from index 0 and updates only the fields it finds. The
 * static makeTypeLong and makeTypeInt helpers build the 9-byte and 5-byte items that make
 * concatenates.
 */
package com.evlerio.airkan.parse;

import com.evlerio.airkan.common.AirkanDef;
import com.evlerio.airkan.common.Log;

public class EvlerioVideoInfo extends Packet {
    private String TAG = "DKVideoInfo";

    private long mediaID = 0;
    private int ci = 0;

    private byte preferSource = 3; //default

    public EvlerioVideoInfo() {}

    public EvlerioVideoInfo(long mediaID, int ci) {
        this.mediaID = mediaID;
        this.ci = ci;
    }

    public EvlerioVideoInfo(long mediaID, int ci, byte preferSource) {
        this.mediaID = mediaID;
        this.ci = ci;
        this.preferSource = preferSource;
    }

    /**
     * Returns 0 once every item is consumed, which includes an empty array, and -1 on an unknown
     * type or an item cut short; fields read before the failure keep their new values.
     */
    public int parse(byte[] data) {
        int result = 0;
        int i = 0;
        byte type;

        while (i < data.length) {
            type = data[i];
            Log.d(TAG, "type:" + type);
            if (type == AirkanDef.PLAYCTRL_TYPE_SOURCE) {
                // Each check requires the type byte plus its value to fit: 2 bytes for source, 9
                // for media ID and 5 for ci.
                if (i + 2 > data.length) {
                    Log.w(TAG, "invalid length");
                    result = -1;
                    break;
                }
                Log.d(TAG, "to parse source, i:" + i);
                preferSource = data[i+1];
                Log.d(TAG, "preferSource:" + preferSource);
                // Advancing past both type and value leaves i on the next item's type byte.
                i += 2;
            }else if (type == AirkanDef.PLAYCTRL_TYPE_MEDIAID) {
                if (i + 9 > data.length) {
                    Log.w(TAG, "invalid length");
                    result = -1;
                    break;
                }
                Log.d(TAG, "to parse mediaid, i:" + i);
                byte[] bmid;

                bmid = new byte[8];
                System.arraycopy(data, i+1, bmid, 0, 8);
                mediaID = TypeConvertor.byteArrayToLong(bmid);
                Log.d(TAG, "mediaID:" + mediaID);
                i += 9;
            }else if (type == AirkanDef.PLAYCTRL_TYPE_CI) {
                if (i + 5 > data.length) {
                    Log.w(TAG, "invalid length");
                    result = -1;
                    break;
                }
                Log.d(TAG, "to parse ci, i:" + i);
                byte[] bci;

                bci = new byte[4];
                System.arraycopy(data, i+1, bci, 0, 4);
                ci = TypeConvertor.byteArrayToInt(bci);

                Log.d(TAG, "ci:" + ci);
                i += 5;
            }else {
                Log.w(TAG, "invalid type");
                result = -1;
                break;
            }
        }

        return result;
    }

    /**
     * The output is 18 bytes: the info type, a length byte of 16 (9 + 5 + 2), then the media ID,
     * ci and source items in that order; the result is also kept in data.
     */
    public byte[] make() {
        byte[] bType = new byte[1];
        byte[] bmid;
        byte[] bci;
        byte[] bs = new byte[2];
        byte[] blen = new byte[1];

        bType[0] = AirkanDef.PLAYCTRL_TYPE_EVLERIO_VIDEO_INFO;

        bmid = EvlerioVideoInfo.makeTypeLong(AirkanDef.PLAYCTRL_TYPE_MEDIAID, mediaID);
        bci = EvlerioVideoInfo.makeTypeInt(AirkanDef.PLAYCTRL_TYPE_CI, ci);

        bs[0] = AirkanDef.PLAYCTRL_TYPE_SOURCE;
        bs[1] = preferSource;

        // The length byte counts only the items after it, not the type and length bytes
        // themselves.
        blen[0] = (byte)(bmid.length+bci.length+bs.length);
        data = ByteOp.concat(bType, blen, bmid, bci, bs);

        Log.d(TAG, "data len:" + data.length);
        return data;
    }

    public long getMediaID() {
        Log.d(TAG, "mediaID:" + mediaID);
        return mediaID;
    }

    public void setMediaID(long mediaID) {
        Log.d(TAG, "mediaID:" + mediaID);
        this.mediaID = mediaID;
    }

    public int getCI() {
        Log.d(TAG, "ci:" + ci);
        return ci;
    }

    public void setCI(int ci) {
        Log.d(TAG, "ci:" + ci);
        this.ci = ci;
    }

    public byte getPreferSource() {
        Log.d(TAG, "preferSource:" + preferSource);
        return preferSource;
    }

    public void setPreferSource(byte preferSource) {
        Log.d(TAG, "preferSource:" + preferSource);
        this.preferSource = preferSource;
    }

    /**
     * Produces the type byte followed by the 8 bytes from longToByteArray, in whatever byte order
     * TypeConvertor uses.
     */
    public static byte[] makeTypeLong(byte type, long value) {
        byte[] bvalue = TypeConvertor.longToByteArray(value);
        byte[] data = new byte[9];

        data[0] = type;
        System.arraycopy(bvalue, 0, data, 1, 8);

        return data;
    }

    public static byte[] makeTypeInt(byte type, int value) {
        byte[] bvalue = TypeConvertor.intToByteArray(value);
        byte[] data = new byte[5];

        data[0] = type;
        System.arraycopy(bvalue, 0, data, 1, 4);

        return data;
    }
}
