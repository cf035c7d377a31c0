/*
 * Handles a release packet by reading its release code from byte 3, releasing the Wi-Fi lock
 * through AirkanClientService, and then telling the matching video or photo callback held in
 * ClientThread that it was released. A DeadObjectException from a callback clears that callback's
 * shared field in ClientThread, while any other exception ends handling with -1. add2Queue pushes
 * data onto ClientThread's sending queue and retries until it is accepted.
 */
package com.evlerio.airkan.phone;

import android.os.DeadObjectException;

import com.evlerio.airkan.common.AirkanDef;
import com.evlerio.airkan.common.Log;
import com.evlerio.airkan.common.PacketQueue;
import com.evlerio.airkan.phone.aidl.IPhotoServiceCallback;
import com.evlerio.airkan.phone.aidl.IVideoServiceCallback;

public class ReleaseHandler {
    private static String TAG = "ReleaseHdl";
    public static int pktHandling(byte[] buff)
    {
        int ret = -1;
        IVideoServiceCallback serviceCallback = ClientThread.sVideoServiceCallback;
        IPhotoServiceCallback photoServiceCallback = ClientThread.sPhotoServiceCallback;
        // At least four bytes are needed because the release code is read from index 3.
        if (buff.length < 4)
        {
            Log.e(TAG, "packet is not correct");
            return ret;
        }
        // The code is read straight from the raw buffer with no parser, and bytes 0 to 2 are not
        // examined here.
        switch (buff[3])
        {
            case AirkanDef.RELEASE_CODE_VIDEO:
                try{
                    Log.d(TAG, "to release video");
                    // Unlocking comes first, so the lock is released even when the callback is
                    // missing or its call fails.
                    AirkanClientService.unlockWifi();
                    if (null != serviceCallback)
                    {
                        try {
                            serviceCallback.onReleased();
                            Log.d(TAG, "called release");
                        } catch (DeadObjectException e) {
                            Log.w(TAG, "sVideoServiceCallback dead:" + e.toString());
                            ClientThread.sVideoServiceCallback = null;
                        }
                    }
                    else
                    {
                        Log.w(TAG, "play callback is not available.");
                    }
                }catch(Exception e)
                {
                    // Other remote failures from onReleased, and any exception from unlockWifi,
                    // end up here and make the method return -1.
                    Log.e(TAG, "call activity release function error." + e.toString());
                    e.printStackTrace();
                    return ret;
                }
                break;
            case AirkanDef.RELEASE_CODE_PHOTO:
                try{
                    Log.d(TAG, "to release photo");
                    AirkanClientService.unlockWifi();
                    if (null != photoServiceCallback)
                    {
                        try {
                            photoServiceCallback.onReleased();
                            Log.d(TAG, "called release on photo");
                        } catch (DeadObjectException e) {
                            Log.w(TAG, "sPhotoServiceCallback dead:" + e.toString());
                            ClientThread.sPhotoServiceCallback = null;
                        }
                    }
                    else
                    {
                        Log.w(TAG, "photo callback is not available.");
                    }
                }catch(Exception e)
                {
                    Log.e(TAG, "call activity release function error." + e.toString());
                    e.printStackTrace();
                    return ret;
                }
                break;
            default:
                // An unknown code is logged but still returns 0, the same as a successful release.
                Log.e(TAG, "wrong type");
                break;
        }
        return 0;
    }

    //add data to queue
    public static int add2Queue(byte type, byte []buff)
    {
        PacketQueue squeue = ClientThread.sSendingQueue;
        int retval = -1;
        //busy waiting
        while (true)
        {
            // Loops until addToQueue returns 0, so the method returns only after the data is
            // queued, and its result is always 0.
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
