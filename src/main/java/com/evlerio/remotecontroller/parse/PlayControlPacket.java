/*
 * Builds and parses remote-control play-control messages laid out as a 3-byte RCHeader, then a
 * PlayControlHeader, then a payload handled by PlayControlData. parse reads the header from a
 * received byte array, checks the declared payload length against the bytes present, and hands the
 * payload to the parser for its control code, reporting which kind of message it was. The make
 * methods work the other way: they build the headers from a PlayControlData and store the
 * concatenated bytes in the inherited data field. Parsing and building both overwrite
 * mPlayCtrlHeader, so getPlayCtrlHdr returns whatever the last of these calls set.
 */
package com.evlerio.remotecontroller.parse;

import com.evlerio.airkan.common.Log;
import com.evlerio.airkan.common.RCDef;
import com.evlerio.airkan.parse.ByteOp;
import com.evlerio.airkan.parse.Packet;
import com.evlerio.airkan.parse.PlayControlData;
import com.evlerio.airkan.parse.PlayControlHeader;

public class PlayControlPacket extends Packet {

    private String TAG = "PlayCtrlPkt";
    private PlayControlHeader mPlayCtrlHeader = null;
    private PlayControlData mPlayCtrlData = null;


    /**
     * Returns 1 for a parsed play message, 2 for a response and 3 for an inform. It returns -1
     * when the packet is too short, the declared length is out of range, the code is unknown or
     * the payload parser fails.
     */
    public int parse(byte[] packet) {
        int result = -1;

        // At least 10 bytes are needed: the 3-byte RC header, which is skipped here rather than
        // parsed, plus the 7-byte play control header.
        if (packet == null || packet.length < 3 + 7) {
            Log.d(TAG, "packet length is not correct");
            return result;
        }

        // Parse play control header (follows the 3-byte RC header)
        byte[] bheader = new byte[7];
        System.arraycopy(packet, 3, bheader, 0, 7);
        mPlayCtrlHeader = new PlayControlHeader(bheader);
        Log.d(TAG, "play control header parsed");

        // Get the data length
        short playdatalen = mPlayCtrlHeader.getLength();
        Log.d(TAG, "data length:"+playdatalen);

        // Check data length
        if (playdatalen < 0 || (playdatalen + 3 + 7) > packet.length) {
            Log.d(TAG, "paly data length is not correct");
            return result;
        }

        // Dispatch on control code
        byte code = mPlayCtrlHeader.getCode();

        switch (code) {
            case RCDef.PLAYCTRL_CODE_PLAY:
                Log.d(TAG, "to parse play");
                byte[] bdata = new byte[playdatalen];
                System.arraycopy(packet, 10, bdata, 0, playdatalen);
                // mPlayCtrlData is replaced before the payload is parsed. After a failed parse,
                // getPlayCtrlData returns this new object rather than an earlier result.
                mPlayCtrlData = new PlayControlData();
                if (mPlayCtrlData.parsePlay(bdata, false) < 0) {
                    Log.d(TAG, "parse play data control data failed.");
                } else {
                    result = 1;
                }
                break;
            case RCDef.PLAYCTRL_CODE_RESP:
                Log.d(TAG, "to parse response");
                byte[] brespdata = new byte[playdatalen];
                System.arraycopy(packet, 10, brespdata, 0, playdatalen);
                mPlayCtrlData = new PlayControlData();
                if (mPlayCtrlData.parseResp(brespdata) < 0) {
                    Log.d(TAG, "parse response data control data failed.");
                } else {
                    result = 2;
                }
                break;
            case RCDef.PLAYCTRL_CODE_INFORM:
                Log.d(TAG, "to parse inform");
                byte[] binformdata = new byte[playdatalen];
                System.arraycopy(packet, 10, binformdata, 0, playdatalen);
                mPlayCtrlData = new PlayControlData();
                if (mPlayCtrlData.parseInform(binformdata) < 0) {
                    Log.d(TAG, "parse inform data failed.");
                } else {
                    result = 3;
                }
                break;
            default:
                Log.d(TAG, "invalid code");
                break;
        }

        return result;
    }

    /**
     * Only parse sets this value; the make methods leave it untouched.
     */
    public PlayControlData getPlayCtrlData() {
        return mPlayCtrlData;
    }

    public PlayControlHeader getPlayCtrlHdr(){
        return mPlayCtrlHeader;
    }

    /**
     * Returns 0 when the packet bytes were built into data, and -1 otherwise.
     */
    public int makePlay(PlayControlData pcd) {
        int ret = makePlayCtrlPacket(pcd, RCDef.PLAYCTRL_CODE_PLAY);
        Log.d(TAG, "make play packet success");
        return ret;
    }

    /**
     * A response differs from the other messages only in that its header also carries resid, which
     * is passed through to PlayControlHeader.
     */
    public int makeResp(int resid, PlayControlData pcd) {
        int ret = makePlayCtrlResPacket(resid, pcd, RCDef.PLAYCTRL_CODE_RESP);
        Log.d(TAG, "make response packet success");
        return ret;
    }

    public int makeInform(PlayControlData pcd) {
        int ret = makePlayCtrlPacket(pcd, RCDef.PLAYCTRL_CODE_INFORM);
        if (ret == 0) {
            Log.d(TAG, "make inform packet success");
        } else {
            Log.e(TAG, "make inform packet failed");
        }
        return ret;
    }

    /**
     * A null pcd yields a packet with a header only and a payload length of 0. A non-null pcd
     * whose getData is null is rejected with -1, and data is left unchanged.
     */
    private int makePlayCtrlPacket(PlayControlData pcd, byte code) {
        int result = -1;

        // Data part
        byte[] playdata = null;
        short datalength = 0;
        if (pcd != null) {
            playdata = pcd.getData();
            if (playdata == null) {
                Log.e(TAG, "data is null");
                return result;
            }
            // The cast keeps only 16 bits, so payload lengths are represented correctly only up to
            // 32767 bytes.
            datalength = (short) playdata.length;
        }

        // header part
        mPlayCtrlHeader = new PlayControlHeader(code, datalength);
        byte[] bpch = mPlayCtrlHeader.getData();
        if (bpch == null) {
            Log.e(TAG, "play control header is null");
            return result;
        }
        short bpchlen = (short) bpch.length;

        // rcheader
        short totallen = (short) (bpchlen+datalength);
        RCHeader rch = new RCHeader(RCDef.RC_MSG_TYPE_PLAYCTRL, totallen);
        byte[] brchdr = rch.getData();
        if (brchdr == null) {
            Log.e(TAG, "rc header is null");
            return result;
        }

        // Concat together
        if (datalength == 0) {   // no data
            // When there is no payload, concat gets only the two headers, so playdata, which is
            // null when pcd is null, is never passed to it.
            data = ByteOp.concat(brchdr, bpch);
        } else {
            data = ByteOp.concat(brchdr, bpch, playdata);
        }
        Log.d(TAG, "make play control packet success");

        return 0;
    }

    /**
     * Follows the same steps as makePlayCtrlPacket except that the header is built with resid; a
     * change to the layout must be made in both methods.
     */
    private int makePlayCtrlResPacket(int resid, PlayControlData pcd, byte code) {
        int result = -1;

        // Data part
        byte[] playdata = null;
        short datalength = 0;
        if (pcd != null) {
            playdata = pcd.getData();
            if (playdata == null) {
                Log.e(TAG, "data is null");
                return result;
            }
            datalength = (short) playdata.length;
        }

        // header part
        mPlayCtrlHeader = new PlayControlHeader(resid, code, datalength);
        byte[] bpch = mPlayCtrlHeader.getData();
        if (bpch == null) {
            Log.e(TAG, "play control header is null");
            return result;
        }
        short bpchlen = (short) bpch.length;

        // rcheader
        short totallen = (short) (bpchlen+datalength);
        RCHeader rch = new RCHeader(RCDef.RC_MSG_TYPE_PLAYCTRL, totallen);
        byte[] brchdr = rch.getData();
        if (brchdr == null) {
            Log.e(TAG, "rc header is null");
            return result;
        }

        // Concat together
        if (datalength == 0) {   // no data
            data = ByteOp.concat(brchdr, bpch);
        } else {
            data = ByteOp.concat(brchdr, bpch, playdata);
        }
        Log.d(TAG, "make play control response packet success");

        return 0;
    }

}
