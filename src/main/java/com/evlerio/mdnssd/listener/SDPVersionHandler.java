package com.evlerio.mdnssd.listener;

import com.evlerio.airkan.common.Log;
import com.evlerio.airkan.common.aidl.ParcelService;
import com.evlerio.airkan.parse.VersionData;
import com.evlerio.airkan.parse.VersionPacket;

/**
 * Handles the version packet a box answers to SDPFindDevice's check. Only a version response
 * (code 2) with a supported version hands the box to ServicePooling; whatever the packet, the
 * box's check is over.
 */
public class SDPVersionHandler {
	private static String TAG = "SDPVersionHandler";

	public static int pktHandling(byte[] buff) {
		try {
			VersionPacket vp = new VersionPacket();
			int ret = vp.parse(buff);
			if (2 != ret) {
				Log.d(TAG, "not a version response");
				return -1;
			}
			VersionData vd = vp.getVersionData();
			Log.d(TAG, "version:0x" + Integer.toHexString(vd.getVersion().getVersion()) + " response:" + vd.getRes());
			if (VersionData.VER_SUPPORT != vd.getRes()) {
				Log.w(TAG, "version not supported");
				return -1;
			}
			ParcelService ps = SDPFindDevice.getCheckingBox();
			if (null == ps) {
				Log.w(TAG, "no box under check");
				return -1;
			}
			ServicePooling.serviceAddfromWeb(ps);
			return ret;
		} finally {
			SDPFindDevice.boxChecked();
		}
	}
}
