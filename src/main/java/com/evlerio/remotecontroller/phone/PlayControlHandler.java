/*
 * Parses an incoming play-control packet and dispatches on the code the parser yields. A response
 * is matched by id to the code of the earlier request and forwarded with the current AppData
 * handle. An inform is forwarded as plain text. Both go through the IRCServiceCallback held in
 * RCClientThread. The return value tells the caller which branch ran: -1 for a parse error or
 * unknown code, 1 for play, 2 for response, 3 for inform.
 */
package com.evlerio.remotecontroller.phone;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.evlerio.airkan.common.Log;
import com.evlerio.airkan.common.RCDef;
import com.evlerio.airkan.common.PacketQueue;
import com.evlerio.airkan.parse.PlayControlData;
import com.evlerio.airkan.parse.PlayControlIDList;
import com.evlerio.remotecontroller.parse.PlayControlPacket;
import com.evlerio.remotecontroller.phone.aidl.IRCServiceCallback;

public class PlayControlHandler {
    private static String TAG = "PlayCtrlHdl";

    public static int pktHandling(byte[] packet) {
        PlayControlPacket pcp = new PlayControlPacket();
        // The shared callback is read once into a local, so this packet uses that reference even
        // if another thread changes the field meanwhile. On failure the shared field is cleared,
        // not this local.
        IRCServiceCallback serviceCallback = RCClientThread.sRCServiceCallback;
        
        // A negative result means the parse failed. Otherwise the value is the play-control code,
        // which is narrowed to byte to match the switch labels.
        int ret = pcp.parse(packet);
        if (ret < 0) {
            Log.d(TAG, "parse play control packet error.");

            return -1;
        }

        switch((byte)ret) {
        case RCDef.PLAYCTRL_CODE_PLAY: {
            Log.d(TAG, "does not support play");

            return 1;
        }
        case RCDef.PLAYCTRL_CODE_RESP: {
            Log.d(TAG, "to process response");
            
            int id = pcp.getPlayCtrlHdr().getId();
            PlayControlData pcd = pcp.getPlayCtrlData();
            byte errorcode = pcd.getErrorCode();
            String msg = pcd.getMessage();

            Log.d(TAG, "id["+id+"] errcode["+errorcode+"] msg:"+msg);

            // Only a positive result counts as found, so 0 or a negative code from the lookup is
            // logged as an unknown id.
            byte orgcode = PlayControlIDList.findCodeByID(id);
            if(orgcode > 0) {
                Log.d(TAG, "id found.");
                if(serviceCallback != null) {
                    try {
                        // The handle sent is whatever AppData holds at this moment, not a value
                        // carried in the packet.
                        serviceCallback.onPlayControlResponse(
                            AppData.getHandle(), orgcode, errorcode, msg);
                        Log.d(TAG, "send response to activity");
                    } catch (DeadObjectException e) {
                        Log.w(TAG, "sVideoServiceCallback dead:"+e.toString());
                        RCClientThread.sRCServiceCallback = null;
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.w(TAG, "callback is not available");
                }
            }else {
                Log.w(TAG, "id not found.");
            }
            
            // Returns 2 even when the id is unknown or no callback exists, so the result tells
            // only which branch ran, not whether anything was delivered.
            return 2;
        }
        case RCDef.PLAYCTRL_CODE_INFORM: {
            Log.d(TAG, "to process inform");
            
            String message = pcp.getPlayCtrlData().getInformation();
            Log.d(TAG, "message:"+message);

            if(serviceCallback != null) {
                try {
                    serviceCallback.inform(message);
                    Log.d(TAG, "send information to activity");
                } catch(DeadObjectException e) {
                    Log.w(TAG, "sVideoServiceCallback dead:"+e.toString());
                    RCClientThread.sRCServiceCallback = null;
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }else {
                Log.w(TAG, "callback is not available");
            }
            
            return 3;
        }
        default: {
            Log.d(TAG, "invalid code");
        }
            return -1;
        }
    }
    
    /**
     * Same retry loop as the heartbeat enqueue: it spins until the sending queue accepts the
     * buffer, then always returns 0.
     */
    public static int add2Queue(byte type, byte[] buff) {
        int retval = -1; 
        PacketQueue squeue = RCClientThread.sSendingQueue;
        
        do {
            retval = squeue.addToQueue(type, buff, 1);
            if(retval == 0) {
                Log.d(TAG, "add to queue success");
                break;
            }
            Log.w(TAG, "add to queue failed, try again");
        } while(true);
        
        return 0;
    }
}
