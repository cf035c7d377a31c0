/*
 * Turns raw bytes into a photo control header plus PhotoControlData, and builds outgoing photo
 * control packets. A packet is an Airkan header, then a photo control header, then an optional
 * payload. parse skips the Airkan header, decodes the photo header, checks that the payload fits
 * and hands the payload to the PhotoControlData parser chosen by the code. Each make method picks
 * a code and calls one of two builders; these create a header, wrap it in an Airkan header of type
 * AIRKAN_MSG_TYPE_PHOTOCTRL and store the bytes in data. The getters return the header and data
 * from the last parse or build.
 */
package com.evlerio.airkan.parse;

import com.evlerio.airkan.common.AirkanDef;
import com.evlerio.airkan.common.Log;

public class PhotoControlPacket extends Packet {
    private String TAG = "PhotoCtrlPkt";
    /**
     * Set by parse once the minimum size check passes, and by each builder once the payload has
     * been read.
     */
    private PhotoControlHeader photoCtrlHeader = null;
    /**
     * Only set inside parse's switch, so a parse that fails earlier or meets an unknown code
     * leaves the previous value in place.
     */
    private PhotoControlData photoCtrlData = null;

    /**
     * Returns the decoded code on success and -1 on any failure.
     */
    public int parse(byte[] packet) {
        int result = 0;
        byte[] bheader = new byte[AirkanDef.PHOTOCTRL_HDR_LEN];
        // The packet must hold at least both headers; the Airkan header's own type and length are
        // not read here.
        if (packet == null || packet.length < AirkanDef.AIRKAN_HDR_LEN + AirkanDef.PHOTOCTRL_HDR_LEN) {
            Log.d(TAG, "photo control packet length is not correct");
            return -1;
        }
        // The photo header starts right after the Airkan header, at offset AIRKAN_HDR_LEN.
        System.arraycopy(packet, AirkanDef.AIRKAN_HDR_LEN, bheader, 0, AirkanDef.PHOTOCTRL_HDR_LEN);
        photoCtrlHeader = new PhotoControlHeader(bheader);
        Log.d(TAG, "photo control header parsed");

        // Masking makes the 16-bit length unsigned, so header bytes FF FF mean 65535, not -1.
        int photodatalen = photoCtrlHeader.getLength() & 0xFFFF;
        Log.d(TAG, "data length:" + photodatalen);
        // Extra bytes past the payload are allowed; only a payload that runs past the end fails.
        if (AirkanDef.AIRKAN_HDR_LEN + AirkanDef.PHOTOCTRL_HDR_LEN + photodatalen > packet.length) {
            Log.d(TAG, "photo data length is not correct");
            return -1;
        }

        // Each case creates a fresh PhotoControlData, so nothing from an earlier parse carries
        // into the new object.
        switch (photoCtrlHeader.getCode()) {
            case AirkanDef.PHOTOCTRL_CODE_REQ:
                Log.d(TAG, "to parse request, len: " + photodatalen);
                photoCtrlData = new PhotoControlData();
                // A request may carry no payload, and parseRequest's return value is not checked,
                // so a request that reaches this case always yields PHOTOCTRL_CODE_REQ.
                if (photodatalen != 0) {
                    byte[] bdata_req = new byte[photodatalen];
                    // The payload is copied from the fixed packet offset 10.
                    System.arraycopy(packet, 10, bdata_req, 0, photodatalen);
                    photoCtrlData.parseRequest(bdata_req);
                }
                result = AirkanDef.PHOTOCTRL_CODE_REQ;
                break;
            case AirkanDef.PHOTOCTRL_CODE_OFFER:
                Log.d(TAG, "to parse offer");
                // For this and the following codes, an empty payload still reaches the parser as a
                // zero-length array, and a negative parser result becomes -1.
                byte[] bdata_offer = new byte[photodatalen];
                System.arraycopy(packet, 10, bdata_offer, 0, photodatalen);

                photoCtrlData = new PhotoControlData();
                if(photoCtrlData.parseOffer(bdata_offer) < 0) {
                    Log.d(TAG, "parse photo offer data failed.");
                    result = -1;
                } else
                    result = AirkanDef.PHOTOCTRL_CODE_OFFER;
                break;
            case AirkanDef.PHOTOCTRL_CODE_PUSH_LIST:
                Log.d(TAG, "to parse push list");
                byte[] bdata_push = new byte[photodatalen];
                System.arraycopy(packet, 10, bdata_push, 0, photodatalen);

                photoCtrlData = new PhotoControlData();
                if(photoCtrlData.parsePush(bdata_push) < 0) {
                    Log.d(TAG, "parse photo show data failed.");
                    result = -1;
                } else
                    result = AirkanDef.PHOTOCTRL_CODE_PUSH_LIST;
                break;
            case AirkanDef.PHOTOCTRL_CODE_SHOW:
                Log.d(TAG, "to parse show");
                byte[] bdata_show = new byte[photodatalen];
                System.arraycopy(packet, 10, bdata_show, 0, photodatalen);

                photoCtrlData = new PhotoControlData();
                if (photoCtrlData.parseShow(bdata_show) < 0) {
                    Log.d(TAG, "parse photo show data failed.");
                    result = -1;
                } else
                    result = AirkanDef.PHOTOCTRL_CODE_SHOW;
                break;
            case AirkanDef.PHOTOCTRL_CODE_CLEAN_LIST:
                Log.d(TAG, "to parse clean list");
                byte[] bdata_clean = new byte[photodatalen];
                System.arraycopy(packet, 10, bdata_clean, 0, photodatalen);

                photoCtrlData = new PhotoControlData();
                if(photoCtrlData.parseClean(bdata_clean) < 0) {
                    Log.d(TAG, "parse clean data failed.");
                    result = -1;
                } else
                    result = AirkanDef.PHOTOCTRL_CODE_CLEAN_LIST;
                break;
            case AirkanDef.PHOTOCTRL_CODE_RES:
                Log.d(TAG, "to parse response");
                byte[] brespdata = new byte[photodatalen];
                System.arraycopy(packet, 10, brespdata, 0, photodatalen);

                photoCtrlData = new PhotoControlData();
                if (photoCtrlData.parseResp(brespdata) < 0) {
                    Log.d(TAG, "parse response data failed.");
                    result = -1;
                } else
                    result = AirkanDef.PHOTOCTRL_CODE_RES;
                break;
            case AirkanDef.PHOTOCTRL_CODE_QUERY:
                Log.d(TAG, "to parse query");
                byte[] bquerydata = new byte[photodatalen];
                System.arraycopy(packet, 10, bquerydata, 0, photodatalen);

                photoCtrlData = new PhotoControlData();
                if (photoCtrlData.parseQuery(bquerydata) < 0) {
                    Log.d(TAG, "parse query data control data failed.");
                    result = -1;
                }else
                    result = AirkanDef.PHOTOCTRL_CODE_QUERY;
                break;
            case AirkanDef.PHOTOCTRL_CODE_QUERY_RESULT:
                Log.d(TAG, "to parse query result");
                byte[] bqueryresdata = new byte[photodatalen];
                System.arraycopy(packet, 10, bqueryresdata, 0, photodatalen);

                photoCtrlData = new PhotoControlData();
                if (photoCtrlData.parseQueryResult(bqueryresdata) < 0) {
                    Log.e(TAG, "parse query result data control data failed.");
                    result = -1;
                }else
                    result = AirkanDef.PHOTOCTRL_CODE_QUERY_RESULT;
                break;
            case AirkanDef.PHOTOCTRL_CODE_CLOSE:
                Log.d(TAG, "to parse close");
                photoCtrlData = new PhotoControlData();
                // Like a request, a close may be empty, and parseClose's result is ignored.
                if (photodatalen != 0) {
                    byte[] bdata_req = new byte[photodatalen];
                    System.arraycopy(packet, 10, bdata_req, 0, photodatalen);
                    photoCtrlData.parseClose(bdata_req);
                }
                result = AirkanDef.PHOTOCTRL_CODE_CLOSE;
                break;
            case AirkanDef.PHOTOCTRL_CODE_PULL:
                Log.d(TAG, "to parse photo pull");
                byte[] bphotopulldata = new byte[photodatalen];
                System.arraycopy(packet, 10, bphotopulldata, 0, photodatalen);

                photoCtrlData = new PhotoControlData();
                if (photoCtrlData.parsePull(bphotopulldata) < 0) {
                    Log.e(TAG, "parse query result data control data failed.");
                    result = -1;
                }else
                    result = AirkanDef.PHOTOCTRL_CODE_PULL;
                break;
            case AirkanDef.PHOTOCTRL_CODE_VIEW_SYNC:
                Log.d(TAG, "to parse photo view sync data");
                byte[] bPhotoViewSyncData = new byte[photodatalen];
                System.arraycopy(packet, 10, bPhotoViewSyncData, 0, photodatalen);

                photoCtrlData = new PhotoControlData();
                if (photoCtrlData.parseViewSync(bPhotoViewSyncData) < 0) {
                    Log.e(TAG, "parse photo view reset control data failed.");
                    result = -1;
                }else
                    result = AirkanDef.PHOTOCTRL_CODE_VIEW_SYNC;
                break;
            // An unknown code fails, but photoCtrlHeader still holds the decoded header.
            default:
                Log.d(TAG, "invalid code");
                result = -1;
                break;
        }

        return result;
    }

    /**
     * Returns null until a parse reaches the switch; after a parser returns a negative result,
     * this still returns that object.
     */
    public PhotoControlData getPhotoCtrlData() {
        return photoCtrlData;
    }

    /**
     * Returns null until parse passes its size check or a make method runs.
     */
    public PhotoControlHeader getPhotoCtrlHdr() {
        return photoCtrlHeader;
    }

    /**
     * Each make method returns 0 with the packet in data, or -1 with data left unchanged.
     */
    public int makeReq(PhotoControlData pcd) {
        byte code = AirkanDef.PHOTOCTRL_CODE_REQ;
        int ret = makePhotoCtrlPacket(pcd, code);
        Log.d(TAG, "make request packet success");

        return ret;
    }

    public int makeOffer(PhotoControlData pcd) {
        byte code = AirkanDef.PHOTOCTRL_CODE_OFFER;
        int ret = makePhotoCtrlPacket(pcd, code);
        Log.d(TAG, "make offer packet success");

        return ret;
    }

    public int makePush(PhotoControlData pcd) {
        byte code = AirkanDef.PHOTOCTRL_CODE_PUSH_LIST;
        int ret = makePhotoCtrlPacket(pcd, code);
        Log.d(TAG, "make push list packet success");

        return ret;
    }

    public int makeShow(PhotoControlData pcd) {
        byte code = AirkanDef.PHOTOCTRL_CODE_SHOW;
        int ret = makePhotoCtrlPacket(pcd, code);
        Log.d(TAG, "make show packet success");

        return ret;
    }

    public int makeClean(PhotoControlData pcd) {
        byte code = AirkanDef.PHOTOCTRL_CODE_CLEAN_LIST;
        int ret = makePhotoCtrlPacket(pcd, code);
        Log.d(TAG, "make clean list packet success");

        return ret;
    }

    /**
     * A response writes the given resid as its id instead of drawing a new one, and leaves
     * PhotoControlIDList unchanged.
     */
    public int makeResp(int resid, PhotoControlData pcd) {
        byte code = AirkanDef.PHOTOCTRL_CODE_RES;
        int ret = makePhotoCtrlResPacket(resid, pcd, code);
        Log.d(TAG, "make response packet success");

        return ret;
    }

    public int makePull(PhotoControlData pcd) {
        byte code = AirkanDef.PHOTOCTRL_CODE_PULL;
        int ret = makePhotoCtrlPacket(pcd, code);
        Log.d(TAG, "make query packet success");

        return ret;
    }

    public int makeQuery(PhotoControlData pcd) {
        byte code = AirkanDef.PHOTOCTRL_CODE_QUERY;
        int ret = makePhotoCtrlPacket(pcd, code);
        Log.d(TAG, "make query packet success");

        return ret;
    }

    public int makeQueryResult(PhotoControlData pcd) {
        byte code = AirkanDef.PHOTOCTRL_CODE_QUERY_RESULT;
        int ret = makePhotoCtrlPacket(pcd, code);
        Log.d(TAG, "make query result packet success");

        return ret;
    }

    public int makeClose(PhotoControlData pcd) {
        byte code = AirkanDef.PHOTOCTRL_CODE_CLOSE;
        int ret = makePhotoCtrlPacket(pcd, code);
        Log.d(TAG, "make close packet success");

        return ret;
    }

    public int makeViewSync(PhotoControlData pcd) {
        byte code = AirkanDef.PHOTOCTRL_CODE_VIEW_SYNC;
        int ret = makePhotoCtrlPacket(pcd, code);
        Log.d(TAG, "make photo view reset packet success");

        return ret;
    }

    /**
     * A null pcd gives a header-only packet with payload length 0; a pcd whose data is null fails
     * with -1.
     */
    private int makePhotoCtrlPacket(PhotoControlData pcd, byte code) {
        byte[] playdata = null;
        short datalength = 0;
        if (pcd != null) {
            playdata = pcd.getData();

            if (playdata == null) {
                Log.e(TAG, "data is null");
                return -1;
            }

            datalength = (short)playdata.length;
        }

        // This constructor draws a new id and records it in PhotoControlIDList under code.
        photoCtrlHeader = new PhotoControlHeader(code, datalength);
        byte[] bpch = photoCtrlHeader.getData();

        if (bpch == null) {
            Log.e(TAG, "photo control header is null");
            return -1;
        }

        short bpchlen = (short)bpch.length;
        // The Airkan length covers everything after the Airkan header: with a 7-byte photo header
        // and a 20-byte payload it is 27.
        short totallen = (short)(bpchlen + datalength);

        AirkanHeader akh = new AirkanHeader(AirkanDef.AIRKAN_MSG_TYPE_PHOTOCTRL, totallen);
        byte[] bairkanhdr = akh.getData();
        if (bairkanhdr == null) {
            Log.e(TAG, "airkan header is null");
            return -1;
        }

        // An empty payload is left out of the concatenation.
        if(datalength == 0)
            data = ByteOp.concat(bairkanhdr, bpch);
        else
            data = ByteOp.concat(bairkanhdr, bpch, playdata);
        Log.d(TAG, "make photo control packet success");

        // Returns 0 only after data holds the whole packet.
        return 0;
    }

    /**
     * Follows the same steps as makePhotoCtrlPacket, except that the header takes resid as its id.
     */
    private int makePhotoCtrlResPacket(int resid, PhotoControlData pcd, byte code) {
        byte[] playdata = null;
        short datalength = 0;
        if (pcd != null) {
            playdata = pcd.getData();

            if (playdata == null) {
                Log.e(TAG, "data is null");
                return -1;
            }

            datalength = (short)playdata.length;
        }

        photoCtrlHeader = new PhotoControlHeader(resid, code, datalength);
        byte[] bpch = photoCtrlHeader.getData();

        if (bpch == null) {
            Log.e(TAG, "photo control header is null");
            return -1;
        }

        short bpchlen = (short)bpch.length;
        // Lengths are held as short, so this sum keeps its value only up to 32767.
        short totallen = (short)(bpchlen + datalength);

        AirkanHeader akh = new AirkanHeader(AirkanDef.AIRKAN_MSG_TYPE_PHOTOCTRL, totallen);
        byte[] bairkanhdr = akh.getData();
        if (bairkanhdr == null) {
            Log.e(TAG, "airkan header is null");
            return -1;
        }

        if(datalength == 0)
            data = ByteOp.concat(bairkanhdr, bpch);
        else
            data = ByteOp.concat(bairkanhdr, bpch, playdata);
        Log.d(TAG, "make photo control packet success");

        return 0;
    }

}
