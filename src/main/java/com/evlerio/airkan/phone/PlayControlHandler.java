/*
 * Parses an incoming play-control packet and acts on its code. Responses, query results, reverse
 * requests and inform messages are passed to the video service callback held in ClientThread,
 * while play, stop, pause, resume, seek, query and reverse-request-ack codes are only logged.
 * pktHandling reads the callback once from ClientThread.sVideoServiceCallback, and a
 * DeadObjectException from any callback call clears that shared field, so later packets take the
 * callback-not-available path. A reverse request is answered by rewriting the same packet as an
 * acknowledgement and pushing it onto ClientThread.sSendingQueue through add2Queue. The
 * failed-play response path and the inform path release the Wi-Fi lock held by
 * AirkanClientService.
 */
package com.evlerio.airkan.phone;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.evlerio.airkan.common.AirkanDef;
import com.evlerio.airkan.common.Log;
import com.evlerio.airkan.common.PacketQueue;
import com.evlerio.airkan.common.aidl.video.ParcelQueryData;
import com.evlerio.airkan.common.aidl.video.ParcelReverseRequest;
import com.evlerio.airkan.parse.PlayControlData;
import com.evlerio.airkan.parse.PlayControlIDList;
import com.evlerio.airkan.parse.PlayControlPacket;
import com.evlerio.airkan.phone.aidl.IVideoServiceCallback;

public class PlayControlHandler 
{
    private static String TAG = "PlayCtrlHdl";
    /**
     * Returns the packet's play-control code when it is one of the listed codes, or -1 when
     * parsing fails or the code is unknown. Codes that are only logged still return their own
     * value, so the result alone does not tell a handled code from an unsupported one.
     */
    public static int pktHandling(byte []buff)
    {
        int ret = -1;
        PlayControlPacket pcp = new PlayControlPacket();
        // Read once into a local, so if a callback call below clears
        // ClientThread.sVideoServiceCallback, this invocation keeps the reference it already has.
        IVideoServiceCallback serviceCallback = ClientThread.sVideoServiceCallback;
        // parse gives a negative value on error and otherwise the packet's code, and it fills
        // pcp's header and data for the getters used below.
        ret = pcp.parse(buff);
        if (ret < 0)
        {
            Log.d(TAG, "parse play control packet error.");
            return -1;
        }

        // The int is narrowed to its low byte to match the byte-typed case constants.
        switch ((byte)ret)
        {
        case AirkanDef.PLAYCTRL_CODE_PLAY:
            Log.d(TAG, "does not support play");
            ret = AirkanDef.PLAYCTRL_CODE_PLAY;
            break;
        case AirkanDef.PLAYCTRL_CODE_STOP:
            Log.d(TAG, "does not support stop");
            ret = AirkanDef.PLAYCTRL_CODE_STOP;
            break;
        case AirkanDef.PLAYCTRL_CODE_PAUSE:
            Log.d(TAG, "does not support pause");
            ret = AirkanDef.PLAYCTRL_CODE_PAUSE;
            break;
        case AirkanDef.PLAYCTRL_CODE_RESUME:
            Log.d(TAG, "does not support resume");
            ret = AirkanDef.PLAYCTRL_CODE_RESUME;
            break;
        case AirkanDef.PLAYCTRL_CODE_SEEK:
            Log.d(TAG, "does not support seek");
            ret = AirkanDef.PLAYCTRL_CODE_SEEK;
            break;
        case AirkanDef.PLAYCTRL_CODE_RESP:
            {
                Log.d(TAG, "to process response");
                // The header id ties this response to an earlier request, and PlayControlIDList
                // maps it back to that request's code.
                int id = pcp.getPlayCtrlHdr().getId();
                PlayControlData pcd = pcp.getPlayCtrlData();
                byte errorcode = pcd.getErrorCode();
                String msg = pcd.getMessage();
                        
                Log.d(TAG, "id["+ id + "] errcode["+ errorcode +"] msg:" + msg);

                byte orgcode = 0;
                orgcode = PlayControlIDList.findCodeByID(id);
                // Only a positive code counts as found. Zero or a negative value means no matching
                // request is recorded, and then the activity is not told.
                if (orgcode > 0)
                {
                    Log.d(TAG, "id found.");
                    // a failed play request releases the wifi lock
                    if (AirkanDef.PLAYCTRL_CODE_PLAY == orgcode && 0 != errorcode)
                    {
                        AirkanClientService.unlockWifi();
                    }
                    if (null != serviceCallback)
                    {
                        try
                        {
                            //call activity function here
                            serviceCallback.onPlayControlResponse(AppData.getHandle(), orgcode, errorcode, msg);
                            Log.d(TAG, "send response to activity");
                        }catch (DeadObjectException e)
                        {
                            Log.w(TAG, "sVideoServiceCallback dead:" + e.toString());
                            // Clearing the shared field makes later packets skip the dead
                            // callback. DeadObjectException must be caught before RemoteException
                            // because it is a subclass, and other remote failures are only
                            // printed.
                            ClientThread.sVideoServiceCallback = null;
                        } catch (RemoteException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        Log.w(TAG, "callback is not available");
                    }
                }
                else
                {
                    Log.w(TAG, "id not found.");
                }
                // The result is PLAYCTRL_CODE_RESP whether or not the id was found or the callback
                // call succeeded.
                ret = AirkanDef.PLAYCTRL_CODE_RESP;
                break;
            }
        case AirkanDef.PLAYCTRL_CODE_QUERY:
            Log.d(TAG, "does not support query");
            ret = AirkanDef.PLAYCTRL_CODE_QUERY;
            break;
        case AirkanDef.PLAYCTRL_CODE_QUERY_RESULT:
            {
                // The query data is fetched even when no callback is registered, and in that case
                // it is simply dropped.
                ParcelQueryData pqd = pcp.getPlayCtrlData().getParcelQueryData();
                if (null != serviceCallback)
                {
                    try
                    {
                        //call activity function here
                        serviceCallback.onQueryResult(AppData.getHandle(), pqd);
                        Log.d(TAG, "send query result to activity");
                    }catch (DeadObjectException e)
                    {
                        Log.w(TAG, "sVideoServiceCallback dead:" + e.toString());
                        ClientThread.sVideoServiceCallback = null;
                    } catch (RemoteException e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    Log.w(TAG, "callback is not available");
                }
                ret = AirkanDef.PLAYCTRL_CODE_QUERY_RESULT;
                break;
            }
        case AirkanDef.PLAYCTRL_CODE_REV_REQ:
            {
                Log.d(TAG, "to parse reverse request");
                ParcelReverseRequest reverseRequest = pcp.getPlayCtrlData().getReverseRequest();
                if (null != serviceCallback)
                {
                    try
                    {
                        //call activity function here
                        int rev = serviceCallback.reverseReq(reverseRequest);
                        Log.d(TAG, "send reverse to activity");
                        //make ReverseRequest package
                        int id = pcp.getPlayCtrlHdr().getId();
                        // Carries the integer the activity returned from reverseReq as the answer.
                        PlayControlData pcdreversack = new PlayControlData(null, rev, true);
                        if (0 == pcp.makeReverseAck(id, pcdreversack))
                        {
                            Log.d(TAG, "make ReverseRequest success");
                            // add2Queue retries until the queue accepts the ack, so this call
                            // blocks the handler for as long as the queue refuses.
                            add2Queue(AirkanDef.AIRKAN_MSG_TYPE_PLAYCTRL, pcp.getData());
                            Log.d(TAG, "add ReverseRequest ack to queue success");
                        }
                        else
                        {
                            Log.d(TAG, "make ReverseRequest ack failed");
                        }
                        Log.d(TAG, "call reverse request success");
                    }catch (DeadObjectException e)
                    {
                        Log.w(TAG, "sVideoServiceCallback dead:" + e.toString());
                        ClientThread.sVideoServiceCallback = null;
                    } catch (RemoteException e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    // Without a callback, or when reverseReq throws, no ack is built or queued.
                    Log.w(TAG, "callback is not available");
                }
                ret = AirkanDef.PLAYCTRL_CODE_REV_REQ;
                break;
            }
        case AirkanDef.PLAYCTRL_CODE_REV_REQ_ACK:
            Log.d(TAG, "to parse reverse request ack");
            ret = AirkanDef.PLAYCTRL_CODE_REV_REQ_ACK;
            break;
        case AirkanDef.PLAYCTRL_CODE_INFORM:
            {
                Log.d(TAG, "to process inform");
                String message = pcp.getPlayCtrlData().getInformation();
                Log.d(TAG, "message:" + message);
                //release lock
                AirkanClientService.unlockWifi();
                // The unlock above happens even when no callback is registered or the inform call
                // fails.
                if (null != serviceCallback)
                {
                    try
                    {
                        //call activity function here
                        serviceCallback.inform(message);
                        Log.d(TAG, "send information to activity");
                    }catch (DeadObjectException e)
                    {
                        Log.w(TAG, "sVideoServiceCallback dead:" + e.toString());
                        ClientThread.sVideoServiceCallback = null;
                    } catch (RemoteException e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    Log.w(TAG, "callback is not available");
                }
                ret = AirkanDef.PLAYCTRL_CODE_INFORM;
                break;
            }
        default:
            Log.d(TAG, "invalid code");
            // Unknown codes give -1, the same value as a parse failure.
            ret = -1;
            break;
        }
        return ret;
    }

    //add data to queue
    public static int add2Queue(byte type, byte []buff)
    {
        // The shared sending queue is read on every call, so this uses whatever queue ClientThread
        // holds at that moment.
        PacketQueue squeue = ClientThread.sSendingQueue;
        int retval = -1;
        //busy waiting
        while (true)
        {
            // Retries with no delay or limit until addToQueue returns 0, and any nonzero result is
            // treated as a refusal to try again.
            retval = squeue.addToQueue(type, buff, 1);
            if ( 0 == retval)
            {
                break;
            }
            Log.w(TAG, "add to queue failed, try again");
        }
        // Always 0, since the loop exits only after a successful add.
        return 0;
    }
}
