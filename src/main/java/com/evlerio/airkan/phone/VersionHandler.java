/*
 * Parses a version packet. For a version response that reports the version as unsupported, it
 * releases the Wi-Fi lock and reports a failed authorisation to both the video and photo callbacks
 * held in ClientThread. Any other code is rejected with -1. add2Queue pushes data onto
 * ClientThread's sending queue and retries until it is accepted.
 */
package com.evlerio.airkan.phone;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.evlerio.airkan.common.AirkanDef;
import com.evlerio.airkan.common.Log;
import com.evlerio.airkan.common.PacketQueue;
import com.evlerio.airkan.parse.VersionData;
import com.evlerio.airkan.parse.VersionPacket;
import com.evlerio.airkan.phone.aidl.IPhotoServiceCallback;
import com.evlerio.airkan.phone.aidl.IVideoServiceCallback;

public class VersionHandler 
{
    private static String TAG = "VersionHandler";

    /**
     * Returns VERSION_CODE_RES for a response packet whether or not the version is supported, and
     * -1 on a parse error or any other code. An unsupported version is signalled through the
     * callbacks, not through the result.
     */
    public static int pktHandling(byte []buff)
    {
        int ret = -1;
        VersionPacket vp = new VersionPacket();
        ret = vp.parse(buff);
        if (ret < 0)
        {
            Log.d(TAG, "parse version packet error.");
            return -1;
        }

        // The parse result is narrowed to a byte to match the byte-typed case constant.
        switch ((byte)ret)
        {
        case AirkanDef.VERSION_CODE_RES:
            Log.d(TAG, "to process version response");
            ret = AirkanDef.VERSION_CODE_RES;
            VersionData vd = vp.getVersionData();
            // getVersion().getVersion() yields the version as an int, which is logged in hex.
            Log.d(TAG, "version:0x" + Integer.toHexString(vd.getVersion().getVersion()) + " response:" + vd.getRes());
            // 1 means the version is supported
            if (VersionData.VER_SUPPORT != vd.getRes())
            {
                Log.w(TAG, "version not supported");
                authReqResponseFail();
            }
            break;
        default:
            Log.d(TAG, "invalid code");
            ret = -1;
            break;
        }
        return ret;
    }

    private static void authReqResponseFail()
    {
        // Both callbacks are read once up front. Unlike the release and play-control handlers, a
        // DeadObjectException here is only logged, and ClientThread's fields are left unchanged.
        IVideoServiceCallback serviceCallback = ClientThread.sVideoServiceCallback;
        IPhotoServiceCallback photoServiceCallback = ClientThread.sPhotoServiceCallback;
        try 
        {
            AirkanClientService.unlockWifi();

            // Each callback gets onAuthReqResponse(0, -1) inside its own try, so a remote failure
            // on the video side still lets the photo side be told.
            if (null != serviceCallback)
            {
                try
                {
                    //call activity function here
                    serviceCallback.onAuthReqResponse(0, -1);
                }catch (DeadObjectException e)
                {
                    Log.w(TAG, "sVideoServiceCallback dead:" + e.toString());
                } catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }

            if (null != photoServiceCallback)
            {
                try
                {
                    //call activity function here
                    photoServiceCallback.onAuthReqResponse(0, -1);
                }catch (DeadObjectException e)
                {
                    Log.w(TAG, "sPhotoServiceCallback dead:" + e.toString());
                } catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }
        } 
        catch (Exception e1) 
        {
            // Catches what the inner handlers do not. A failure in unlockWifi skips both
            // callbacks, and a runtime exception from a callback call also lands here.
            Log.d(TAG, "service callback error." + e1.toString());
            e1.printStackTrace();
        }
    }
    //add data to queue
    public static int add2Queue(byte type, byte []buff)
    {
        PacketQueue squeue = ClientThread.sSendingQueue;
        int retval = -1;
        //busy waiting
        while (true)
        {
            // Returns only once addToQueue reports 0, so the result is always 0.
            retval = squeue.addToQueue(type, buff, 1);
            if ( 0 == retval)
            {
                break;
            }
            Log.w(TAG, "add to queue failed, try again");
        }
        return 0;
    }
}
