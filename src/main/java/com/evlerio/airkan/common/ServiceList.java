/*
 * Keeps a list of ServiceData records that callers add to, remove from and search linearly, and
 * exports it as display-name or ParcelDeviceData arrays. Stored entries are copies, so the
 * caller's object is never kept. The list is a synchronized wrapper whose iterators are not
 * guarded, so every loop locks the list itself. Mutating and exporting methods also lock the
 * ServiceList instance.
 */
package com.evlerio.airkan.common;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ServiceList {
	private static String TAG = "ServiceList";

	private List<ServiceData> sServiceDataList = Collections
			.synchronizedList(new ArrayList<ServiceData>());

	/**
	 * Duplicates are judged by the full hash, including last IP and extra text, so the same
	 * service seen at a new address is stored as a second entry; returns true only when a copy was
	 * appended.
	 */
	public synchronized boolean add(ServiceData sd) {

		ServiceData found = find(sd);
		if (found != null) {
			Log.d(TAG, "already exist.");
			return false;
		} else {
			ServiceData newsd = new ServiceData(sd);
			// Forces the stored display name back to the service name, discarding any display name
			// the caller set.
			newsd.displayName = sd.name;
			Log.i(TAG, "add new. name:" + newsd.name + " type:" + newsd.type + " ip:" + newsd.getIP());
			sServiceDataList.add(newsd);

			return true;
		}
	}

	public synchronized void remove(ServiceData sd) {
		ServiceData found = find(sd);
		if (found != null) {
			Log.d(TAG, "found, remove: " + found.displayName);
			sServiceDataList.remove(found);
		} else {
			Log.w(TAG, "not found: " + sd.displayName);
		}
	}

	/**
	 * Removes only the first entry matching both name and type, ignoring case.
	 */
	public synchronized void remove(String name, String type) {

		ServiceData found = find(name, type);
		if (found != null) {
			Log.d(TAG, "found, remove: " + found.displayName);
			sServiceDataList.remove(found);
		} else {
			Log.w(TAG, "can not remove name:" + name + " type:" + type);
		}
	}

	public ServiceData find(String name) {
		synchronized (sServiceDataList) {
			for (ServiceData data : sServiceDataList) {

				// The argument must be non-null, while an entry with a null name just fails to
				// match.
				if (name.equalsIgnoreCase(data.name)) {
					Log.d(TAG, "entry found for name:" + name);
					return data;
				}
			}
		}
		Log.d(TAG, "entry not found for name:" + name);
		return null;
	}

	public ServiceData find(String name, String type) {
		synchronized (sServiceDataList) {
			for (ServiceData data : sServiceDataList) {

				if (name.equalsIgnoreCase(data.name) && type.equalsIgnoreCase(data.type)) {
					Log.v(TAG, "entry found for name:" + name + " type:" + type);
					return data;
				}
			}
		}
		Log.v(TAG, "entry not found for name:" + name + " type:" + type);
		return null;
	}
	public ServiceData findByDisplayName(String dispname){
		synchronized (sServiceDataList) {
			for (ServiceData data : sServiceDataList) {
				Log.d(TAG, "disp:"+data.displayName);
				if (dispname.equalsIgnoreCase(data.displayName)) {
					Log.d(TAG, "entry found for name:" + dispname);
					return data;
				}
			}
		}
		Log.d(TAG, "entry not found for name:" + dispname);
		return null;
	}

	public ServiceData find(ServiceData sd) {
		synchronized (sServiceDataList) {
			for (ServiceData data : sServiceDataList) {

				if (data.equals(sd)) {
					Log.d(TAG, "entry found.");
					return data;
				}
			}
		}
		Log.d(TAG, "entry not found.");
		return null;
	}

	/**
	 * Matches on name, type and port only, so an entry found here may differ in address or extra
	 * text.
	 */
	public ServiceData findIgnoreIP(ServiceData sd) {
		synchronized (sServiceDataList) {
			for (ServiceData data : sServiceDataList) {

				if (data.equalsIgnoreIP(sd)) {
					Log.d(TAG, "entry found.");
					return data;
				}
			}
		}
		Log.d(TAG, "entry not found.");
		return null;
	}
	
	public synchronized String[] getDisplayNames() {
		synchronized (sServiceDataList) {
			List<String> lname = new ArrayList<String>();

			for (Iterator<ServiceData> it = sServiceDataList.iterator(); it
					.hasNext();) {
				ServiceData data = it.next();
				String name = data.displayName;
				lname.add(name);
			}

			String dispname[] = new String[lname.size()];
			dispname = lname.toArray(dispname);

			Log.d(TAG, "generate name list done");
			return dispname;
		}
	}

	/**
	 * Returns the live backing list rather than a copy; callers that iterate it must synchronize
	 * on it themselves.
	 */
	public synchronized List<ServiceData> getList(){
		return sServiceDataList;
	}
	public synchronized ParcelDeviceData[] getDevices()
	{
		ParcelDeviceData[] devices;
		
		synchronized (sServiceDataList) {
			List<ParcelDeviceData> deviceList = new ArrayList<ParcelDeviceData>();
			for (Iterator<ServiceData> it = sServiceDataList.iterator(); it.hasNext();){
				ServiceData device = it.next();
				// Each device's extra text is parsed separately so its platform ID can be placed
				// in the parcel.
				MdnsExtraData extra = new MdnsExtraData();
				extra.parse(device.extraText);
				deviceList.add(new ParcelDeviceData(device.displayName, device.type, device.getIP(), device.extraText,
						extra.getPlatformID()));
			}
			devices = new ParcelDeviceData[deviceList.size()];
			devices = deviceList.toArray(devices);
			Log.d(TAG, "generate devices list done");
			return devices;
		}
	}

	public synchronized void clean(){
		sServiceDataList.clear(); 
	}
}
