/*
 * Reads a version packet on the remote-controller link. For a response it records the remote's
 * version, and when that version is not supported it tells the remote-control client through the
 * static callback that RCClientThread holds.
 */
package com.evlerio.remotecontroller.phone;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.evlerio.airkan.common.Log;
import com.evlerio.airkan.common.RCDef;
import com.evlerio.airkan.parse.VersionData;
import com.evlerio.remotecontroller.parse.VersionPacket;
import com.evlerio.remotecontroller.phone.aidl.IRCServiceCallback;

/**
 * Handles version packets. Only code 2, the version response, is accepted: the remote's version
 * goes to RCClientService.setRemoteVersion. Every other code returns -1.
 */
public class VersionHandler {
    private static String TAG = "VersionHdl";

    public static int pktHandling(byte[] packet) {
        VersionPacket vp = new VersionPacket();

        // parse returns a negative value for a packet it cannot read, and otherwise the packet's
        // code.
        int ret = vp.parse(packet);
        if (ret < 0) {
            Log.d(TAG, "parse version packet error.");

            return -1;
        }

        switch((byte)ret) {
        case RCDef.VERSION_CODE_RES: {
            Log.d(TAG, "to process version response");

            VersionData vd = vp.getVersionData();
            Log.d(TAG, "version:0x" + Integer.toHexString(vd.getVersion().getVersion()) + " response:" + vd.getRes());
            // The version is stored before the support check, so it is kept even when the remote
            // turns this side down.
            RCClientService.setRemoteVersion(vd.getVersion());

            // 1 means the version is supported
            if(VersionData.VER_SUPPORT != vd.getRes()) {
                Log.w(TAG, "version not supported");
                authReqResponseFail();
            }

            // Returns 2 whether or not the version is supported; a refusal shows only through the
            // callback.
            return 2;
        }
        default: {
            Log.d(TAG, "invalid code");
        }
            return -1;
        }
    }

    /**
     * Reports (0, -1) to the remote control callback; a dead callback is dropped.
     */
    private static void authReqResponseFail() {
        // Read once into a local, so the null check and the call below use the same reference even
        // if the field is cleared meanwhile.
        IRCServiceCallback serviceCallback = RCClientThread.sRCServiceCallback;

        if(serviceCallback != null) {
            try {
                serviceCallback.onAuthReqResponse(0, -1);
            } catch (DeadObjectException e) {
                Log.w(TAG, "sRCServiceCallback dead:"+e.toString());
                // DeadObjectException is caught ahead of its superclass RemoteException; clearing
                // the field makes later reports skip the dead client.
                RCClientThread.sRCServiceCallback = null;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.w(TAG, "callback is not available");
        }
    }
}
