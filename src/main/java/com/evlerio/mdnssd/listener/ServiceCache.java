package com.evlerio.mdnssd.listener;

import com.evlerio.airkan.common.Log;
import com.evlerio.airkan.common.ServiceData;
import com.evlerio.airkan.common.aidl.ParcelService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The services found so far, of every type. The list is live and may be iterated without a lock.
 */
public class ServiceCache {
	private static final String TAG = "ServiceCache";

	private final List<ServiceData> mServiceList = new CopyOnWriteArrayList<ServiceData>();

	public List<ServiceData> getServiceList() {
		return mServiceList;
	}

	public synchronized void removeAllServices() {
		mServiceList.clear();
	}

	/**
	 * Returns true when the same service (name, type, port, last IP and extraText) is cached.
	 * Otherwise it caches ps, in place of an older entry of the same name and type, and returns
	 * false.
	 */
	public synchronized boolean serviceExist(ParcelService ps) {
		ServiceData sd = new ServiceData(ps);
		for (ServiceData data : mServiceList) {
			if (data.equals(sd)) {
				return true;
			}
		}
		remove(ps.name, ps.type);
		mServiceList.add(sd);
		Log.i(TAG, "cached name:" + sd.name + " type:" + sd.type + " ip:" + sd.getIP());
		return false;
	}

	public synchronized void remove(String name, String type) {
		for (ServiceData data : mServiceList) {
			if (name.equalsIgnoreCase(data.name) && type.equalsIgnoreCase(data.type)) {
				mServiceList.remove(data);
			}
		}
	}

	/**
	 * Drops the entries of the same name, type and port.
	 */
	public synchronized void remove(ParcelService ps) {
		ServiceData sd = new ServiceData(ps);
		for (ServiceData data : mServiceList) {
			if (data.equalsIgnoreIP(sd)) {
				mServiceList.remove(data);
			}
		}
	}
}
