/*
 * Reads a raw send-key packet on the phone side. SendKeyPacket.parse yields the packet's code or a
 * negative value, and only a key response is read further: its id is looked up in SendKeyIDList,
 * and the only result is log output.
 */
package com.evlerio.remotecontroller.phone;

import com.evlerio.airkan.common.Log;
import com.evlerio.airkan.common.RCDef;
import com.evlerio.remotecontroller.parse.SendKeyData;
import com.evlerio.remotecontroller.parse.SendKeyIDList;
import com.evlerio.remotecontroller.parse.SendKeyPacket;

public class RCHandler {
    private static String TAG = "RCHandler";

    /**
     * Returns -1 on a parse error or unknown kind, else the kind: 1 send key unsupported, 2 response.
     * IRCServiceCallback has no send-key response, so a response is only logged.
     */
    public static int pktHandling(byte[] packet) {
        SendKeyPacket skp = new SendKeyPacket();

        int ret = skp.parse(packet);
        if (ret < 0) {
            Log.d(TAG, "parse send key packet error.");

            return -1;
        }

        // Narrowing to byte keeps the low eight bits of the code so it can be matched against the
        // RCDef constants.
        switch((byte)ret) {
        case RCDef.SENDKEY_CODE_SEND: {
            Log.d(TAG, "does not support send key");

            return 1;
        }
        case RCDef.SENDKEY_CODE_RESP: {
            Log.d(TAG, "to process response");

            int id = skp.getSendKeyHdr().getId();
            SendKeyData skd = skp.getSendKeyData();
            byte errorcode = skd.getErrorCode();
            String msg = skd.getMessage();

            Log.d(TAG, "id["+id+"] errcode["+errorcode+"] msg:"+msg);

            // Any positive code counts as found; zero or a negative value logs a warning, yet the
            // method still returns 2.
            byte orgcode = SendKeyIDList.findCodeByID(id);
            if(orgcode > 0) {
                Log.d(TAG, "id found.");
            }else {
                Log.w(TAG, "id not found.");
            }

            return 2;
        }
        default: {
            Log.d(TAG, "invalid code");
        }
            return -1;
        }
    }
}
