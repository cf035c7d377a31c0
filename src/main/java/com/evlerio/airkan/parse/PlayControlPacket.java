/*
 * Parses and builds play-control messages made of an Airkan header, a play-control header that
 * carries a code and a body length, and an optional body. parse skips the Airkan header by its
 * fixed length, reads the control header and checks that the stated body fits. It then hands the
 * body to the PlayControlData method chosen by the code and returns that code, or -1. The make
 * methods go the other way through two shared helpers: each builds the control header, puts an
 * Airkan header in front whose length covers the control header plus the body, and stores the
 * bytes in the inherited data field. Both directions replace mPlayCtrlHeader, and parse also
 * replaces mPlayCtrlData for codes that carry a body.
 */
package com.evlerio.airkan.parse;

import com.evlerio.airkan.common.AirkanDef;
import com.evlerio.airkan.common.Log;

public class PlayControlPacket extends Packet {
    private String TAG = "PlayCtrlPkt";

    /**
     * Holds the header from the most recent parse or make call; each of those calls replaces it.
     */
    private PlayControlHeader mPlayCtrlHeader;
    /**
     * Holds the body from the latest parse of a code that has one. Stop, pause, resume and unknown
     * codes leave whatever an earlier call set here. A body parser that fails still leaves its
     * new, partly filled object here.
     */
    private PlayControlData mPlayCtrlData;

    public PlayControlPacket() {
        mPlayCtrlHeader = null;
        mPlayCtrlData = null;
    }

    /**
     * Returns the control code on success and -1 on failure. packet must start with the Airkan
     * header, whose contents are not read here, only skipped by AIRKAN_HDR_LEN.
     */
    public int parse(byte[] packet) {
        // 解析Play Control Header。Skip Airkan Header。byte[3]~byte[9]
        byte[] bheader = new byte[AirkanDef.PLAYCTRL_HDR_LEN];
        System.arraycopy(packet, AirkanDef.AIRKAN_HDR_LEN, bheader, 0, bheader.length);
        // The header is parsed from its own copy, so PlayControlHeader reads its fields from
        // offset 0.
        mPlayCtrlHeader = new PlayControlHeader(bheader);
        Log.v(TAG, "play control header parsed");

        // 判断数据完整性。
        short playdatalen = mPlayCtrlHeader.getLength();
        // This check keeps every body copy below that uses playdatalen inside packet. For example,
        // a length field of 4 needs packet.length to be at least both header lengths plus 4, and
        // any bytes past that are ignored. A negative value from the signed short is rejected,
        // while a length of 0 passes and gives the parsers an empty array.
        if (playdatalen < 0 || AirkanDef.AIRKAN_HDR_LEN + AirkanDef.PLAYCTRL_HDR_LEN + playdatalen > packet.length) {
            Log.d(TAG, "paly data length is not correct");
            return -1;
        }

        // byte[10]~byte[10+datalen]
        int ret = -1;
        int ctrlcode = mPlayCtrlHeader.getCode();
        // ret starts at -1, so any branch that breaks before setting a code reports failure.
        switch (ctrlcode) {
            case AirkanDef.PLAYCTRL_CODE_PLAY:
            // Both play codes share one body parser. The boolean tells parsePlay whether this is
            // the music variant, and ret echoes whichever code arrived.
            case AirkanDef.PLAYCTRL_CODE_MUSIC_PLAY: {
                if (ctrlcode == AirkanDef.PLAYCTRL_CODE_PLAY) {
                    Log.d(TAG, "to parse play");
                } else {
                    Log.d(TAG, "to parse music play");
                }
                byte[] bdata = new byte[playdatalen];
                System.arraycopy(packet, AirkanDef.AIRKAN_HDR_LEN + AirkanDef.PLAYCTRL_HDR_LEN,
                        bdata, 0, playdatalen);
                mPlayCtrlData = new PlayControlData();
                int regval = mPlayCtrlData.parsePlay(bdata,
                        ctrlcode == AirkanDef.PLAYCTRL_CODE_MUSIC_PLAY);
                // A negative result from any PlayControlData parser makes parse return -1; every
                // body branch below follows this pattern.
                if (regval < 0) {
                    ret = -1;
                    Log.d(TAG, "parse play data control data failed.");
                    break;
                }
                if (ctrlcode == AirkanDef.PLAYCTRL_CODE_PLAY) {
                    ret = AirkanDef.PLAYCTRL_CODE_PLAY;
                } else {
                    ret = AirkanDef.PLAYCTRL_CODE_MUSIC_PLAY;
                }
            }
            break;

            case AirkanDef.PLAYCTRL_CODE_RESP: {
                Log.d(TAG, "to parse response");
                byte[] brespdata = new byte[playdatalen];
                System.arraycopy(packet, AirkanDef.AIRKAN_HDR_LEN + AirkanDef.PLAYCTRL_HDR_LEN,
                        brespdata, 0, brespdata.length);
                mPlayCtrlData = new PlayControlData();
                int regval = mPlayCtrlData.parseResp(brespdata);
                if (regval < 0) {
                    ret = -1;
                    Log.d(TAG, "parse response data control data failed.");
                    break;
                }
                ret = AirkanDef.PLAYCTRL_CODE_RESP;
            }
            break;

            case AirkanDef.PLAYCTRL_CODE_QUERY: {
                Log.v(TAG, "to parse query");
                byte[] bquerydata = new byte[playdatalen];
                System.arraycopy(packet, AirkanDef.AIRKAN_HDR_LEN + AirkanDef.PLAYCTRL_HDR_LEN,
                        bquerydata, 0, bquerydata.length);
                mPlayCtrlData = new PlayControlData();
                int regval = mPlayCtrlData.parseQuery(bquerydata);
                if (regval < 0) {
                    ret = -1;
                    Log.d(TAG, "parse query data control data failed.");
                    break;
                }
                ret = AirkanDef.PLAYCTRL_CODE_QUERY;
            }
            break;

            case AirkanDef.PLAYCTRL_CODE_QUERY_RESULT: {
                Log.v(TAG, "to parse query result");
                byte[] bqueryresdata = new byte[playdatalen];
                System.arraycopy(packet, AirkanDef.AIRKAN_HDR_LEN + AirkanDef.PLAYCTRL_HDR_LEN,
                        bqueryresdata, 0, bqueryresdata.length);
                mPlayCtrlData = new PlayControlData();
                int regval = mPlayCtrlData.parseQueryResult(bqueryresdata);
                if (regval < 0) {
                    ret = -1;
                    Log.e(TAG, "parse query result data control data failed.");
                    break;
                }
                ret = AirkanDef.PLAYCTRL_CODE_QUERY_RESULT;
            }
            break;

            case AirkanDef.PLAYCTRL_CODE_REV_REQ: {
                Log.d(TAG, "to parse reverse request");
                byte[] breversedata = new byte[playdatalen];
                System.arraycopy(packet, AirkanDef.AIRKAN_HDR_LEN + AirkanDef.PLAYCTRL_HDR_LEN,
                        breversedata, 0, breversedata.length);
                mPlayCtrlData = new PlayControlData();
                int regval = mPlayCtrlData.parseReverse(breversedata);
                if (regval < 0) {
                    ret = -1;
                    Log.e(TAG, "parse reverse data control data failed.");
                    break;
                }
                ret = AirkanDef.PLAYCTRL_CODE_REV_REQ;
            }
            break;

            case AirkanDef.PLAYCTRL_CODE_REV_REQ_ACK: {
                Log.d(TAG, "to parse reverse request ack");
                byte[] breverseackdata = new byte[playdatalen];
                System.arraycopy(packet, AirkanDef.AIRKAN_HDR_LEN + AirkanDef.PLAYCTRL_HDR_LEN,
                        breverseackdata, 0, breverseackdata.length);
                mPlayCtrlData = new PlayControlData();
                int regval = mPlayCtrlData.parseReverseAck(breverseackdata);
                if (regval < 0) {
                    ret = -1;
                    Log.e(TAG, "parse reverse ack data control data failed.");
                    break;
                }
                ret = AirkanDef.PLAYCTRL_CODE_REV_REQ_ACK;
            }
            break;

            // Stop, pause and resume carry no body, so success needs only the header, whatever its
            // length field says.
            case AirkanDef.PLAYCTRL_CODE_STOP: {
                Log.d(TAG, "to parse stop");
                ret = AirkanDef.PLAYCTRL_CODE_STOP;
            }
            break;

            case AirkanDef.PLAYCTRL_CODE_PAUSE: {
                Log.d(TAG, "to parse pause");
                ret = AirkanDef.PLAYCTRL_CODE_PAUSE;
            }
            break;

            case AirkanDef.PLAYCTRL_CODE_RESUME: {
                Log.d(TAG, "to parse resume");
                ret = AirkanDef.PLAYCTRL_CODE_RESUME;
            }
            break;

            case AirkanDef.PLAYCTRL_CODE_SEEK: {
                Log.d(TAG, "to parse seek");
                // Seek always copies exactly 5 bytes right after the headers, whatever the length
                // field says, so packet must hold both header lengths plus 5 bytes.
                byte[] seekData = new byte[5];
                System.arraycopy(packet, AirkanDef.AIRKAN_HDR_LEN + AirkanDef.PLAYCTRL_HDR_LEN,
                        seekData, 0, seekData.length);
                mPlayCtrlData = new PlayControlData();
                int regval = mPlayCtrlData.parseSeek(seekData);
                if (regval < 0)
                {
                    ret = -1;
                    Log.d(TAG, "parse seek data control data failed.");
                    break;
                }
                ret = AirkanDef.PLAYCTRL_CODE_SEEK;
            }
            break;

            case AirkanDef.PLAYCTRL_CODE_SET_RESOLUTION: {
                Log.d(TAG, "to parse set resolution");

                // Reads the single byte right after the headers whatever the length field says, so
                // packet must hold at least one byte there; the source and volume branches do the
                // same.
                byte[] bresolutiondata = new byte[1];
                // Resolution setting only has one byte of data, no tlv format.
                bresolutiondata[0] = packet[AirkanDef.AIRKAN_HDR_LEN + AirkanDef.PLAYCTRL_HDR_LEN];
                mPlayCtrlData = new PlayControlData();
                int regval = mPlayCtrlData.parseResolution(bresolutiondata);
                if (regval < 0)
                {
                    ret = -1;
                    Log.d(TAG, "parse set resolution control data failed.");
                    break;
                }
                ret = AirkanDef.PLAYCTRL_CODE_SET_RESOLUTION;
            }
            break;

            case AirkanDef.PLAYCTRL_CODE_SET_PREFER_SOURCE: {
                Log.d(TAG, "to parse set source");
                byte[] bsourcedata = new byte[1];
                // Source setting only have one-byte of data.
                bsourcedata[0] = packet[AirkanDef.AIRKAN_HDR_LEN + AirkanDef.PLAYCTRL_HDR_LEN];
                mPlayCtrlData = new PlayControlData();
                int regval = mPlayCtrlData.parsePreferSource(bsourcedata);
                if (regval < 0)
                {
                    ret = -1;
                    Log.d(TAG, "parse set source control data failed.");
                    break;
                }
                ret = AirkanDef.PLAYCTRL_CODE_SET_PREFER_SOURCE;
            }
            break;

            case AirkanDef.PLAYCTRL_CODE_SET_VOLUME: {
                Log.d(TAG, "to parse set volume");
                byte[] bvolumedata = new byte[1];
                // Volume setting only have one-byte of data.
                bvolumedata[0] = packet[AirkanDef.AIRKAN_HDR_LEN + AirkanDef.PLAYCTRL_HDR_LEN];
                mPlayCtrlData = new PlayControlData();
                int regval = mPlayCtrlData.parseVolume(bvolumedata);
                if (regval < 0)
                {
                    ret = -1;
                    Log.d(TAG, "parse set volume control data failed.");
                    break;
                }
                ret = AirkanDef.PLAYCTRL_CODE_SET_VOLUME;
            }
            break;

            case AirkanDef.PLAYCTRL_CODE_INFORM: {
                Log.d(TAG, "to parse inform");
                byte[] binformdata = new byte[playdatalen];
                System.arraycopy(packet, AirkanDef.AIRKAN_HDR_LEN + AirkanDef.PLAYCTRL_HDR_LEN,
                        binformdata, 0, binformdata.length);
                mPlayCtrlData = new PlayControlData();
                int regval = mPlayCtrlData.parseInform(binformdata);
                if (regval < 0)
                {
                    ret = -1;
                    Log.d(TAG, "parse inform data failed.");
                    break;
                }
                ret = AirkanDef.PLAYCTRL_CODE_INFORM;
            }
            break;

            // An unknown code fails without creating or changing mPlayCtrlData.
            default:
                Log.d(TAG, "invalid code");
                ret = -1;
        }

        return ret;
    }

    /**
     * Stays null until parse succeeds on a code with a body; the make methods never set it.
     */
    public PlayControlData getPlayCtrlData() {
        return mPlayCtrlData;
    }

    /**
     * Null before the first parse or make call; otherwise the header from the latest one.
     */
    public PlayControlHeader getPlayCtrlHdr() {
        return mPlayCtrlHeader;
    }

    /**
     * Each make wrapper returns its helper's result, 0 with the built bytes in data or -1. Here
     * isMusic only chooses which play code goes into the header.
     */
    public int makePlay(PlayControlData pcd, boolean isMusic) {
        int ret = makePlayCtrlPacket(pcd, isMusic ? AirkanDef.PLAYCTRL_CODE_MUSIC_PLAY : AirkanDef.PLAYCTRL_CODE_PLAY);
        Log.d(TAG, "make play packet success");
        return ret;
    }

    public int makeReverseReq(PlayControlData pcd) {
        int ret = makePlayCtrlPacket(pcd, AirkanDef.PLAYCTRL_CODE_REV_REQ);
        Log.d(TAG, "make reverse packet success");
        return ret;
    }

    /**
     * Reverse ack and response go through makePlayCtrlResPacket, so their header carries the given
     * id; the other make methods send no id.
     */
    public int makeReverseAck(int id, PlayControlData pcd) {
        int ret = makePlayCtrlResPacket(id, pcd, AirkanDef.PLAYCTRL_CODE_REV_REQ_ACK);
        Log.v(TAG, "make reverse packet success");
        return ret;
    }

    public int makeResp(int resid, PlayControlData pcd) {
        int ret = makePlayCtrlResPacket(resid, pcd, AirkanDef.PLAYCTRL_CODE_RESP);
        Log.v(TAG, "make response packet success");
        return ret;
    }

    public int makeQueryResult(PlayControlData pcd) {
        int ret = makePlayCtrlPacket(pcd, AirkanDef.PLAYCTRL_CODE_QUERY_RESULT);
        Log.v(TAG, "make query result packet success");
        return ret;
    }

    public int makeQuery(PlayControlData pcd) {
        int ret = makePlayCtrlPacket(pcd, AirkanDef.PLAYCTRL_CODE_QUERY);
        Log.v(TAG, "make query packet success");
        return ret;
    }

    /**
     * Stop, pause and resume pass null, so the body length is 0 and the packet is only the two
     * headers.
     */
    public int makeStop() {
        int ret = makePlayCtrlPacket(null, AirkanDef.PLAYCTRL_CODE_STOP);
        Log.v(TAG, "make stop packet success");
        return ret;
    }

    public int makePause() {
        int ret = makePlayCtrlPacket(null, AirkanDef.PLAYCTRL_CODE_PAUSE);
        Log.v(TAG, "make pause packet success");
        return ret;
    }

    public int makeResume() {
        int ret = makePlayCtrlPacket(null, AirkanDef.PLAYCTRL_CODE_RESUME);
        Log.v(TAG, "make resume packet success");
        return ret;
    }

    public int makeSeek(PlayControlData pcd) {
        int ret = makePlayCtrlPacket(pcd, AirkanDef.PLAYCTRL_CODE_SEEK);
        if (ret == 0) {
            Log.v(TAG, "make seek packet success");
        } else {
            Log.d(TAG, "make seek packet failed");
        }
        return ret;
    }

    public int makeResolution(PlayControlData pcd) {
        int ret = makePlayCtrlPacket(pcd, AirkanDef.PLAYCTRL_CODE_SET_RESOLUTION);
        if (ret == 0) {
            Log.v(TAG, "make resolution packet success");
        } else {
            Log.d(TAG, "make resolution packet failed");
        }
        return ret;
    }

    public int makePreferSource(PlayControlData pcd) {
        int ret = makePlayCtrlPacket(pcd, AirkanDef.PLAYCTRL_CODE_SET_PREFER_SOURCE);
        if (ret == 0) {
            Log.v(TAG, "make source packet success");
        } else {
            Log.d(TAG, "make source packet failed");
        }
        return ret;
    }

    public int makeVolume(PlayControlData pcd) {
        int ret = makePlayCtrlPacket(pcd, AirkanDef.PLAYCTRL_CODE_SET_VOLUME);
        if (ret == 0) {
            Log.v(TAG, "make volume packet success");
        } else {
            Log.d(TAG, "make volume packet failed");
        }
        return ret;
    }

    public int makeInform(PlayControlData pcd) {
        int ret = makePlayCtrlPacket(pcd, AirkanDef.PLAYCTRL_CODE_INFORM);
        if (ret == 0) {
            Log.v(TAG, "make inform packet success");
        } else {
            Log.e(TAG, "make inform packet failed");
        }
        return ret;
    }

    /**
     * Returns -1 at once, with nothing changed, when pcd gives null data. A null pcd means an
     * empty body. After that, mPlayCtrlHeader is replaced even if building the Airkan header fails
     * later, while data is then left as it was.
     */
    private int makePlayCtrlPacket(PlayControlData pcd, byte code) {
        // Make a play control packet without a response id.
        int result = -1;
        byte[] playdata = null;
        short datalength = 0;
        if (pcd != null) {
            playdata = pcd.getData();
            if (playdata == null) {
                Log.e(TAG, "data is null");
                return result;
            }
            // The header stores the body length as a short, so the array length is cast down here.
            datalength = (short)playdata.length;
        }

        // Make Play Control Header.
        mPlayCtrlHeader = new PlayControlHeader(code, datalength);

        // Add Airkan header information.
        byte[] ctrlHeaderBytes = mPlayCtrlHeader.getData();
        if (ctrlHeaderBytes == null) {
            Log.e(TAG, "play control header is null");
        } else {
            short ctrlHeaderLength = (short)ctrlHeaderBytes.length;
            // The Airkan length counts everything after the Airkan header itself. For example, a
            // control header of N bytes and a 5-byte body give totallen N + 5.
            short totallen = (short)(ctrlHeaderLength + datalength);
            AirkanHeader airkanHeader = new AirkanHeader(AirkanDef.AIRKAN_MSG_TYPE_PLAYCTRL, totallen);
            byte[] airkanHeaderBytes = airkanHeader.getData();
            if (airkanHeaderBytes == null) {
                Log.e(TAG, "airkan header is null");
            } else {
                // A zero length, from a null pcd or an empty data array, joins only the two
                // headers.
                if (datalength == 0) {
                    data = ByteOp.concat(airkanHeaderBytes, ctrlHeaderBytes);
                } else {
                    data = ByteOp.concat(airkanHeaderBytes, ctrlHeaderBytes, playdata);
                }
                Log.v(TAG, "make play control packet success");
                // 0 is reached only when both headers produced bytes and data was written.
                result = 0;
            }
        }
        return result;
    }

    /**
     * Same steps as makePlayCtrlPacket, except the control header is built with resid. Returns -1
     * before changing anything when pcd gives null data, and otherwise returns 0 once data is
     * written.
     */
    private int makePlayCtrlResPacket(int resid, PlayControlData pcd, byte code) {
        // Make Response and Reverse Ack packets, which carry a response id.
        int result = -1;
        byte[] playdata = null;
        short datalength = 0;
        if (pcd != null) {
            playdata = pcd.getData();
            if (playdata == null) {
                Log.e(TAG, "data is null");
                return result;
            }
            datalength = (short)playdata.length;
        }
        mPlayCtrlHeader = new PlayControlHeader(resid, code, datalength);
        byte[] ctrlHeaderBytes = mPlayCtrlHeader.getData();
        if (ctrlHeaderBytes == null) {
            Log.e(TAG, "play control header is null");
        } else {
            short ctrlHeaderLength = (short)ctrlHeaderBytes.length;
            short totallen = (short)(ctrlHeaderLength + datalength);
            AirkanHeader airkanHeader = new AirkanHeader(AirkanDef.AIRKAN_MSG_TYPE_PLAYCTRL, totallen);
            byte[] airkanHeaderBytes = airkanHeader.getData();
            if (airkanHeaderBytes == null) {
                Log.e(TAG, "airkan header is null");
            } else {
                if (datalength == 0) {
                    data = ByteOp.concat(airkanHeaderBytes, ctrlHeaderBytes);
                } else {
                    data = ByteOp.concat(airkanHeaderBytes, ctrlHeaderBytes, playdata);
                }
                Log.v(TAG, "make play control packet success");
                result = 0;
            }
        }
        return result;
    }
}
