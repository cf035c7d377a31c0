/*
 * Process-wide static state for the phone app: a session handle, app and service names, and which
 * services are running. Video and photo each have an on flag, while sServiceType holds the last
 * one set. When one is reset, the type falls back to the other if it is still on, else to none.
 */
package com.evlerio.airkan.phone;

import android.util.Log;

import com.evlerio.airkan.common.Constant;

public class AppData {
	private static int sHandle = 0;
	private static String sAppName = null;
	private static String sServiceName = null;
	private static int sServiceType = Constant.SERVICE_TYPE_NULL;
	private static boolean VideoServiceOn = false;
	private static boolean PhotoServiceOn = false;
	
	/**
	 * The handle is the current time in milliseconds modulo 0x10000, plus 1, so it lies in
	 * 1..65536 and is never 0. Each call overwrites the stored handle returned by getHandle.
	 */
	public static int generateHandle() {
		long time = System.currentTimeMillis();
		
		long tmp = time % 0x10000;
		
		sHandle = (int)(tmp % 0x10000) + 1;
		
		return sHandle;		
	}
	
	public static int getHandle() {
		return sHandle;
	}
	
	public static String getAppName() {
		return sAppName;
	}

	public static void setAppName(String aappName) {
		sAppName = aappName;
	}

	public static String getServiceName() {
		return sServiceName;
	}
	
	public static void setServiceName(String aserviceName) {
		sServiceName = aserviceName;
	}
	
	/**
	 * Only video and photo types are accepted; any other value is logged and leaves both flags and
	 * the type unchanged.
	 */
	public static void setServiceType(int serviceType) {
		if (serviceType == Constant.SERVICE_TYPE_VIDEO) {
			setVideoServiceType();
			sServiceType = serviceType;
		} else if (serviceType == Constant.SERVICE_TYPE_PHOTO) {
			setPhotoServiceType();
			sServiceType = serviceType;
		} else
			Log.e("AppData", "setServiceType type error");
	}
	
	public static int getServiceType() {
		return sServiceType;
	}
	
	/**
	 * With photo still on the type becomes photo; otherwise none.
	 */
	public static void resetVideoServiceType() {
		VideoServiceOn = false;
		if (PhotoServiceOn) {
			sServiceType = Constant.SERVICE_TYPE_PHOTO;
		} else {
			sServiceType = Constant.SERVICE_TYPE_NULL;
		}
	}
	
	public static void resetPhotoServiceType() {
		PhotoServiceOn = false;
		if (VideoServiceOn)
			sServiceType = Constant.SERVICE_TYPE_VIDEO;
		else
			sServiceType = Constant.SERVICE_TYPE_NULL;
	}
	
	private static void setVideoServiceType() {
		VideoServiceOn = true;
	}
	
	private static void setPhotoServiceType() {
		PhotoServiceOn = true;
	}
}
