/*
 * Forwards heartbeat packets to the shared sending queue of ClientThread, blocking the caller
 * until the queue accepts them.
 */
package com.evlerio.airkan.phone;

import com.evlerio.airkan.common.AirkanDef;
import com.evlerio.airkan.common.Log;
import com.evlerio.airkan.common.PacketQueue;

public class HeartbeatHandler {
	private static String TAG = "HeartbeatHdl";

	/**
	 * 函数说明:将heartbeat包放入发送队列
	 */
	public static int pktHandling(byte[] packet)
	{
		add2Queue(AirkanDef.AIRKAN_MSG_TYPE_HEARTBEAT, packet);
		
		return 0;
	}

	/**
	 * 函数说明:等待消息入队
	 */
	public static int add2Queue(byte type, byte[] buff)
	{
		// Retries at once with no pause until addToQueue returns 0, so this can spin for as long
		// as the queue refuses; the result is always 0.
		PacketQueue squeue = ClientThread.sSendingQueue;
		int retval;

		for (;;)
		{
			retval = squeue.addToQueue(type, buff, 1);

			if (retval == 0)
			{
				break;
			}

			Log.w(TAG, "add to queue failed, try again");
		}

		return 0;
	}
}
