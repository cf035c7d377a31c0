/*
 * Encodes and decodes version-exchange bodies as tagged entries: a type byte, then a 4-byte int,
 * one byte, or a 2-byte length followed by that many string bytes. The constructors that take a
 * response or a Version build outgoing bytes at once into the inherited data field, via makeRes or
 * makeVersion. The no-argument constructor keeps the defaults so that parseVersion or parseRes can
 * fill the fields from a received body. The static makeType and getFrom helpers do the per-entry
 * packing used on both paths.
 */
package com.evlerio.airkan.parse;

import com.evlerio.airkan.common.AirkanDef;
import com.evlerio.airkan.common.Log;
import com.evlerio.airkan.common.Version;

public class VersionData extends Packet {
    private String TAG = "VersionData";

    /**
     * Response values for the RES entry; mRes holds VER_SUPPORT until a constructor or parseRes
     * sets it.
     */
    public static final byte VER_SUPPORT = 1;
    public static final byte VER_NOT_SUPPORT = 2;

    private Version mVersion = new Version();
    private byte mRes = VER_SUPPORT;
    /**
     * Sent by makeRes and filled by parseRes; starts as empty text rather than null.
     */
    private String mExtraText = "";

    public VersionData() {
    }

    /**
     * Builds a response carrying the version of a fresh Version, the given response byte and empty
     * extra text.
     */
    public VersionData(byte response) {
        mRes = response;
        mExtraText = "";
        makeRes();
    }

    /**
     * A null extraText is written as a zero-length text entry by makeTypeString.
     */
    public VersionData(byte response, String extraText) {
        mRes = response;
        mExtraText = extraText;
        makeRes();
    }

    /**
     * version must not be null, because makeVersion calls its getters at once.
     */
    public VersionData(Version version) {
        mVersion = version;
        makeVersion();
    }

    /**
     * Walks entries until the end, accepting only version and text tags; any other tag returns -1.
     * A repeated tag overwrites the earlier value, and empty input returns 0 with nothing set. On
     * -1, fields set by earlier entries keep their new values.
     */
    public int parseVersion(byte[] data) {
        int i = 0;
        while (true) {
            if (i >= data.length)
                break;
            byte subcode = data[i];
            Log.d(TAG, "subcode:" + subcode);
            switch (subcode) {
                case AirkanDef.VERSION_TYPE_VER: {
                    Log.d(TAG, "to parse version, i:" + i);
                    // Needs the tag byte plus 4 value bytes; for example, an entry at i = 0 needs
                    // at least 5 bytes.
                    if (i + 1 + 4 > data.length) {
                        Log.e(TAG, "data length error during parsing version");
                        return -1;
                    }
                    byte[] blen = new byte[4];
                    System.arraycopy(data, i + 1, blen,
                            0, 4);
                    int version = TypeConvertor.byteArrayToInt(blen);
                    Log.d(TAG, "version:" + version);
                    mVersion.setVersion(version);
                    i += 1 + 4;
                }
                break;

                case AirkanDef.VERSION_TYPE_TEXT: {
                    Log.d(TAG, "to parse version text, i:" + i);
                    if (i + 1 + 2 > data.length) {
                        Log.e(TAG, "data length error during parsing version text");
                        return -1;
                    }
                    byte[] versionTextLenBytes = new byte[2];
                    System.arraycopy(data, i + 1, versionTextLenBytes, 0,
                            2);
                    short versionTextLen = TypeConvertor.byteArrayToShort(versionTextLenBytes);
                    Log.d(TAG, "ver text len:" + versionTextLen);
                    // i moves past the tag and length before the checks; every failed check
                    // returns, so the moved index is never used.
                    i += 1 + 2;
                    // A length whose top bit is set decodes as a negative short and is rejected
                    // here.
                    if (versionTextLen < 0) {
                        Log.e(TAG, "invalid data length error during parsing version text");
                        return -1;
                    }
                    if (i + versionTextLen > data.length) {
                        Log.e(TAG, "data length error during parsing version text");
                        return -1;
                    }
                    byte[] versionTextBytes = new byte[versionTextLen];
                    System.arraycopy(data, i, versionTextBytes, 0, versionTextLen);
                    // Decoded with the platform default charset, matching getBytes in
                    // makeTypeString.
                    String text = new String(versionTextBytes);
                    mVersion.setText(text);
                    i += versionTextLen;
                }
                break;

                default: {
                    Log.e(TAG, "subcode error");
                    return -1;
                }
            }
        }

        Log.d(TAG, "parse version data success.");
        return 0;
    }

    /**
     * Writes the version entry, plus a text entry only when the text is not null, then sets data
     * and returns it. Empty text still adds a 3-byte entry with length 0.
     */
    private byte[] makeVersion() {
        // Make version data.
        byte[] versionBytes = makeTypeInt(AirkanDef.VERSION_TYPE_VER, mVersion.getVersion());
        // The version text is optional.
        byte[] versionTextBytes = null;
        if (mVersion.getText() != null) {
            versionTextBytes = makeTypeString(AirkanDef.VERSION_TYPE_TEXT, mVersion.getText());
        }
        if (versionTextBytes != null) {
            Log.d(TAG, "make: ver and text.");
            data = ByteOp.concat(versionBytes, versionTextBytes);
        } else {
            Log.d(TAG, "make: version.");
            data = versionBytes.clone();
        }
        Log.d(TAG, "make version data success. len:" + data.length);
        return data;
    }

    /**
     * Same walk as parseVersion but over version, response and extra-text tags; a version-text tag
     * is rejected here.
     */
    public int parseRes(byte[] data) {
        int i = 0;
        while (true) {
            if (i >= data.length)
                break;
            byte subcode = data[i];
            Log.d(TAG, "subcode:" + subcode);
            switch (subcode) {
                case AirkanDef.VERSION_TYPE_VER: {
                    Log.d(TAG, "to parse version, i:" + i);
                    if (i + 1 + 4 > data.length) {
                        Log.e(TAG, "data length error during parsing version");
                        return -1;
                    }
                    byte[] blen = new byte[4];
                    System.arraycopy(data, i + 1, blen,
                            0, 4);
                    int version = TypeConvertor.byteArrayToInt(blen);
                    Log.d(TAG, "version:" + version);
                    mVersion.setVersion(version);
                    i += 1 + 4;
                }
                break;

                case AirkanDef.VERSION_TYPE_RES: {
                    Log.d(TAG, "to parse version res, i:" + i);
                    if (i + 1 + 1 > data.length) {
                        Log.e(TAG, "data length error during parsing version res");
                        return -1;
                    }
                    byte[] bres = new byte[1];
                    System.arraycopy(data, i + 1, bres, 0,
                            1);
                    byte res = bres[0];
                    Log.d(TAG, "res:" + res);
                    mRes = res;
                    // The response byte is stored as received; it is not checked against
                    // VER_SUPPORT or VER_NOT_SUPPORT.
                    i += 1 + 1;
                }
                break;

                case AirkanDef.VERSION_TYPE_EXTRATEXT: {
                    Log.d(TAG, "to parse extra text, i:" + i);

                    if (i + 1 + 2 > data.length) {
                        Log.e(TAG, "data length error during parsing extra text");
                        return -1;
                    }
                    byte[] blength = new byte[2];
                    System.arraycopy(data, i + 1, blength, 0,
                            2);
                    short len = TypeConvertor.byteArrayToShort(blength);
                    if (len < 0) {
                        Log.e(TAG, "invalid data length error during parsing extra text");
                        return -1;
                    }
                    // i is not moved until the checks pass; for example, an entry at i = 0 with
                    // length 3 needs 6 bytes.
                    if (i + 1 + 2 + len > data.length) {
                        Log.e(TAG, "data length error during parsing extra text");
                        return -1;
                    }
                    byte[] bextra = new byte[len];
                    System.arraycopy(data, i + 1 + 2, bextra, 0, len);
                    mExtraText = new String(bextra);
                    i += 1 + 2 + len;
                }
                break;

                default: {
                    Log.e(TAG, "subcode error");
                    return -1;
                }
            }
        }

        Log.d(TAG, "parse version data success.");
        return 0;
    }

    /**
     * Always writes three entries in the order version, response, extra text. With empty extra
     * text the result is 5 + 2 + 3 = 10 bytes.
     */
    private byte[] makeRes() {
        byte[] versionBytes = makeTypeInt(AirkanDef.VERSION_TYPE_VER, mVersion.getVersion());
        byte[] resBytes = makeTypeByte(AirkanDef.VERSION_TYPE_RES, mRes);
        byte[] extraBytes = makeTypeString(AirkanDef.VERSION_TYPE_EXTRATEXT, mExtraText);
        data = ByteOp.concat(versionBytes, resBytes, extraBytes);
        Log.d(TAG, "make version res success. len:" + data.length);
        return data;
    }

    public Version getVersion() {
        return mVersion;
    }

    public byte getRes() {
        return mRes;
    }

    /**
     * Tag followed by the 8 value bytes in big-endian order, 9 bytes in all.
     */
    public static byte[] makeTypeLong(byte type, long value) {
        byte[] bvalue = TypeConvertor.longToByteArray(value);
        byte[] data = new byte[1 + 8];
        data[0] = type;
        System.arraycopy(bvalue, 0, data, 1, 8);
        return data;
    }

    public static byte[] makeTypeInt(byte type, int value) {
        byte[] bvalue = TypeConvertor.intToByteArray(value);
        byte[] data = new byte[1 + 4];
        data[0] = type;
        System.arraycopy(bvalue, 0, data, 1, 4);
        return data;
    }

    /**
     * These getters assume the layout from makeTypeInt and do not check the tag.
     */
    public static byte getTypeFromTypeInt(byte[] data) {
        return data[0];
    }

    /**
     * Reads bytes 1 to 4, so data must hold at least 5 bytes.
     */
    public static int getValueFromTypeInt(byte[] data) {
        byte[] bvalue = new byte[4];
        System.arraycopy(data, 1, bvalue, 0, 4);
        return TypeConvertor.byteArrayToInt(bvalue);
    }

    public static byte[] makeTypeByte(byte type, byte value) {
        byte[] data = new byte[1 + 1];
        data[0] = type;
        data[1] = value;
        return data;
    }

    /**
     * For example, "ab" gives {type, 0, 2, 'a', 'b'}. The byte count is cast to a short for the
     * 2-byte length field.
     */
    public static byte[] makeTypeString(byte type, String value) {
        byte[] bvalue;
        if (value != null) {
            bvalue = value.getBytes();
        } else {
            bvalue = new byte[0];
        }
        byte[] blen = TypeConvertor.shortToByteArray((short) bvalue.length);
        byte[] data = new byte[1 + 2 + bvalue.length];
        data[0] = type;
        System.arraycopy(blen, 0, data, 1, 2);
        System.arraycopy(bvalue, 0, data, 1 + 2, bvalue.length);
        return data;
    }

    public static byte getTypeFromTypeString(byte[] data) {
        return data[0];
    }

    public static short getLengthFromTypeString(byte[] data) {
        byte[] blen = new byte[2];
        System.arraycopy(data, 1, blen, 0, 2);
        return TypeConvertor.byteArrayToShort(blen);
    }

    /**
     * Takes every byte after the 3-byte prefix rather than the stored length, so data must hold at
     * least 3 bytes.
     */
    public static String getStringFromTypeString(byte[] data) {
        byte[] bvalue = new byte[data.length - 3];
        System.arraycopy(data, 1 + 2, bvalue, 0, bvalue.length);
        return new String(bvalue);
    }

    /**
     * Returns mExtraText as set by a constructor or parseRes; it is empty by default.
     */
    public String getTextJson() {
        return mExtraText;
    }
}
