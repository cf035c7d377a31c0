/*
 * Decodes an incoming photo-control packet and routes it by code to the registered photo service
 * callback, which is shared through ClientThread. Offers, responses, query results and pull lists
 * reach the callback; other codes are only logged. A pull also produces a response packet that is
 * queued for sending. pktHandling returns the handled code, or -1 when parsing fails or the code
 * is unknown.
 */
package com.evlerio.airkan.phone;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.evlerio.airkan.common.AirkanDef;
import com.evlerio.airkan.common.Log;
import com.evlerio.airkan.common.PacketQueue;
import com.evlerio.airkan.common.aidl.photo.ParcelOfferData;
import com.evlerio.airkan.common.aidl.photo.ParcelPhotoQueryData;
import com.evlerio.airkan.common.aidl.photo.ParcelSliderType;
import com.evlerio.airkan.parse.PhotoControlData;
import com.evlerio.airkan.parse.PhotoControlIDList;
import com.evlerio.airkan.parse.PhotoControlPacket;
import com.evlerio.airkan.phone.aidl.IPhotoServiceCallback;

public class PhotoControlHandler {
	private static String TAG = "PhotoCtrlHdl";

	/**
	 * 函数说明:处理收到的photocontrol包
	 */
	public static int pktHandling(byte[] packet) {
		int retval = -1;
		PhotoControlPacket pcp = new PhotoControlPacket();
		PhotoControlData pcd;
		// Read once, so the whole packet is handled with the same callback even if another thread
		// replaces the shared one.
		IPhotoServiceCallback photoServiceCallback = ClientThread.sPhotoServiceCallback;

		if ((retval = pcp.parse(packet)) < 0) {
			Log.d(TAG, "parse photo control packet error.");
			return -1;
		}

		// On success parse returns the packet's code, so the result doubles as the switch key.
		byte code = (byte) retval;
		switch (code) {
		case AirkanDef.PHOTOCTRL_CODE_REQ:
			Log.d(TAG, "does not support request");
			retval = AirkanDef.PHOTOCTRL_CODE_REQ;
			break;
		case AirkanDef.PHOTOCTRL_CODE_OFFER:
			Log.d(TAG, "to process offer");
			pcd = pcp.getPhotoCtrlData();
			ParcelOfferData pod = new ParcelOfferData();
			Log.d(TAG, "port[" + pcd.getTcpport() + "] height["+pcd.getScreenHeight() +"] width:" + pcd.getScreenWidth() + " server ip:" + ClientThread.sServerIP);
			pod.tcpport = pcd.getTcpport();
			pod.screenHeight = pcd.getScreenHeight();
			pod.screenWidth = pcd.getScreenWidth();
			// The data address comes from the connected server IP, not from the packet.
			pod.dataip = ClientThread.sServerIP;
			if (photoServiceCallback != null) {
				try {
					photoServiceCallback.onPhotoOffer(AppData.getHandle(), pod);
					Log.i(TAG, "send offer to activity");
				} catch (DeadObjectException e) {
					Log.w(TAG, "sPhotoServiceCallback dead:" + e.toString());
					ClientThread.sPhotoServiceCallback = null;
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} else {
				Log.w(TAG, "callback is not available");
			}
			retval = AirkanDef.PHOTOCTRL_CODE_OFFER;
			break;
		case AirkanDef.PHOTOCTRL_CODE_PUSH_LIST:
			Log.d(TAG, "does not support push");
			retval = AirkanDef.PHOTOCTRL_CODE_PUSH_LIST;
			break;
		case AirkanDef.PHOTOCTRL_CODE_SHOW:
			Log.d(TAG, "does not support show");
			retval = AirkanDef.PHOTOCTRL_CODE_SHOW;
			break;
		case AirkanDef.PHOTOCTRL_CODE_CLEAN_LIST:
			Log.d(TAG, "does not support clean");
			retval = AirkanDef.PHOTOCTRL_CODE_CLEAN_LIST;
			break;
		case AirkanDef.PHOTOCTRL_CODE_RES:
			Log.d(TAG, "to process response");
			int id = pcp.getPhotoCtrlHdr().getId();

			pcd = pcp.getPhotoCtrlData();
			byte errorcode = pcd.getErrorCode();
			String msg = pcd.getMessage();
			Log.d(TAG, "id[" + id + "] errcode[" + errorcode + "] msg:" + msg);
			// Looks up the code of the request this response answers; values of 0 or below are
			// treated as not found and nothing is delivered.
			byte orgcode = PhotoControlIDList.findCodeByID(id);
			if (orgcode > 0) {
				Log.d(TAG, "id found.");
				if (photoServiceCallback != null) {
					try {
						photoServiceCallback.onPhotoControlResponse(
								AppData.getHandle(), orgcode, errorcode, msg);
						Log.d(TAG, "send response to activity");
					} catch (DeadObjectException e) {
						Log.w(TAG, "sPhotoServiceCallback dead:" + e.toString());
						ClientThread.sPhotoServiceCallback = null;
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				} else {
					Log.w(TAG, "callback is not available");
				}
			} else {
				Log.w(TAG, "id not found.");
			}
			retval = AirkanDef.PHOTOCTRL_CODE_RES;
			break;
		case AirkanDef.PHOTOCTRL_CODE_QUERY:
			Log.d(TAG, "does not support query");
			retval = AirkanDef.PHOTOCTRL_CODE_QUERY;
			break;
		case AirkanDef.PHOTOCTRL_CODE_QUERY_RESULT:
			pcd = pcp.getPhotoCtrlData();
			ParcelPhotoQueryData pqd = pcd.getParcelPhotoQueryData();
			ParcelSliderType[] parcelSliderType = pcd.getParcelSliderType();
			
			if (photoServiceCallback != null) {
				try {
					photoServiceCallback.onPhotoQueryResult(
							AppData.getHandle(), pqd, parcelSliderType);
					Log.d(TAG, "send query result to activity");
				} catch (DeadObjectException e) {
					Log.w(TAG, "sPhotoServiceCallback dead:" + e.toString());
					ClientThread.sPhotoServiceCallback = null;
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} else {
				Log.w(TAG, "callback is not available");
			}
			retval = AirkanDef.PHOTOCTRL_CODE_QUERY_RESULT;
			break;
		case AirkanDef.PHOTOCTRL_CODE_CLOSE:
			Log.d(TAG, "does not support close");
			retval = AirkanDef.PHOTOCTRL_CODE_CLOSE;
			break;
		case AirkanDef.PHOTOCTRL_CODE_PULL:
			Log.d(TAG, "photo pull is coming");
			int[] pullList;

			pullList = pcp.getPhotoCtrlData().getPullList();
			if (photoServiceCallback != null) {
				try {
					// Everything after this call sits in the same try, so the pull response is
					// built and queued only when the callback call does not throw.
					photoServiceCallback.onPhotoPull(pullList);
					Log.d(TAG, "send pull list to activity");
					
					int pullid = pcp.getPhotoCtrlHdr().getId();
					// The response reuses the incoming request's id with error code 0.
					PhotoControlData pcd1 = new PhotoControlData(
							(byte)0, "pull success");
					
					if (pcp.makeResp(pullid, pcd1) == 0) {
						Log.d(TAG, "make pull response success");
						add2Queue(AirkanDef.AIRKAN_MSG_TYPE_PHOTOCTRL,
								pcp.getData());
						Log.d(TAG, "add pull response to queue success");
					} else {
						Log.d(TAG, "make pull response failed");
					}

					Log.d(TAG, "call photo pull success");
				} catch (DeadObjectException e) {
					Log.w(TAG, "sPhotoServiceCallback dead:" + e.toString());
					ClientThread.sPhotoServiceCallback = null;
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} else {
				Log.w(TAG, "callback is not available");
			}
			retval = AirkanDef.PHOTOCTRL_CODE_PULL;
			break;
		default:
			Log.d(TAG, "invalid code");
			retval = -1;
			break;
		}
		return retval;
	}

	/**
	 * 函数说明:等待消息入队
	 */
	public static int add2Queue(byte type, byte[] buff) {
		// Same blocking retry as the heartbeat path: loops without delay until the queue accepts
		// the packet and always returns 0.
		PacketQueue squeue = ClientThread.sSendingQueue;
		int retval;

		for (;;) {
			retval = squeue.addToQueue(type, buff, 1);

			if (retval == 0) {
				break;
			}

			Log.w(TAG, "add to queue failed, try again");
		}

		return 0;
	}
}
