/*
 * Builds a release message, an Airkan header of the release type followed by one code byte, and
 * stores it in the inherited data field.
 */
package com.evlerio.airkan.parse;

import com.evlerio.airkan.common.AirkanDef;
import com.evlerio.airkan.common.Log;

public class ReleasePacket extends Packet {
    private String TAG = "RelPkt";

    /**
     * Returns 0 once data is set and -1 when the Airkan header yields no bytes, leaving data
     * unchanged. The header length is 1 because the body is only code.
     */
    public int makeRelease(byte code) {
        int result = 0;
        byte[] releaseData = new byte[1];
        releaseData[0] = code;
        short releaseLength = (short)releaseData.length;

        // Add Airkan header information.
        short totallen = releaseLength;
        AirkanHeader airkanHeader = new AirkanHeader(AirkanDef.AIRKAN_MSG_TYPE_RELEASE, totallen);
        byte[] airkanHeaderBytes = airkanHeader.getData();
        if (airkanHeaderBytes == null) {
            Log.e(TAG, "airkan header is null");
            result = -1;
        } else {
            data = ByteOp.concat(airkanHeaderBytes, releaseData);
            Log.d(TAG, "make release packet success");
        }

        return result;
    }
}
