/*
 * Handles heartbeat packets from the peer by putting them back on the sending queue owned by
 * RCClientThread. The enqueue is retried until the queue accepts the packet.
 */
package com.evlerio.remotecontroller.phone;

import com.evlerio.airkan.common.Log;
import com.evlerio.airkan.common.RCDef;
import com.evlerio.airkan.common.PacketQueue;

public class HeartbeatHandler {
    private static String TAG = "HeartbeatHdl";

    /**
     * The received packet is queued back unchanged under type 2; always returns 0.
     */
    public static int pktHandling(byte[] packet) {
        add2Queue(RCDef.RC_MSG_TYPE_HEARTBEAT, packet);
        
        return 0;
    }
    
    /**
     * Loops until addToQueue returns 0, with no pause or limit between attempts, so the caller
     * stays here until the buffer is queued. The method always returns 0.
     */
    public static int add2Queue(byte type, byte[] buff) {
        int retval = -1; 
        PacketQueue squeue = RCClientThread.sSendingQueue;

        do {
            retval = squeue.addToQueue(type, buff, 1);
            if (retval == 0) {
                Log.d(TAG, "add to queue success");
                break;
            }
            Log.w(TAG, "add to queue failed, try again");
        } while (true);

        return 0;
    }
}
