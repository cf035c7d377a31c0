/*
 * Receives jmDNS service events and turns each added, resolved or removed event into a
 * ParcelService record carrying only the name and type. These records go to ServicePooling's
 * static serviceAdd or serviceRemove. Type and subtype events are only logged. A resolved event is
 * passed to serviceAdd just like an added one, so a service reported as added and then resolved
 * reaches serviceAdd twice.
 */
package com.evlerio.mdnssd.listener;

import com.evlerio.airkan.common.Log;
import com.evlerio.airkan.common.aidl.ParcelService;

import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;
import javax.jmdns.ServiceTypeListener;

public class Listener implements ServiceListener, ServiceTypeListener {

	private static String TAG = "mDNSSDListener";
	
	private ParcelService mParcelService = null;
	@Override
	public void serviceTypeAdded(ServiceEvent event) {
		Log.d(TAG, "TYPE: " + event.getType());
		
	}

	@Override
	public void subTypeForServiceTypeAdded(ServiceEvent event) {
		Log.d(TAG, "SUBTYPE: " + event.getType());
	}

	@Override
	public void serviceAdded(ServiceEvent event) {
		// The event is converted before logging, so the log line and the pooled record show the
		// same name and type.
		ParcelService resps = createParcelService(event, "added");
		String text = "ADD: " + resps.name + "."+resps.type;

		Log.d(TAG, text);
		ServicePooling.serviceAdd(resps);
		Log.d(TAG, "CHECK: add");
	}

	@Override
	public void serviceRemoved(ServiceEvent event) {
		Log.d(TAG, "serviceRemoved");
		
		ParcelService resps = createParcelService(event, "removed");
		String text = "REMOVE: " + resps.name + "." + resps.type;

		Log.d(TAG, text);
		ServicePooling.serviceRemove(resps);
		Log.d(TAG, "CHECK: remove");
	}

	@Override
	public void serviceResolved(ServiceEvent event) {
		Log.d(TAG, "serviceResolved");

		ParcelService resps = createParcelService(event, "resolved");
		String text = "RESOLVED: " + resps.name + "." +resps.type;
		Log.d(TAG, text);
		// Resolution is treated as an add, so the worker receives the record again once the
		// service is resolved.
		ServicePooling.serviceAdd(resps);
		Log.d(TAG, "CHECK: resolve");
	}
	
	/**
	 * Builds a new record for each event, copying only name and type; no other ParcelService field
	 * is set here.
	 */
	private ParcelService createParcelService(ServiceEvent event,String action) {
		Log.v(TAG,"createParcelService enter");		
		ParcelService ps = new ParcelService();
		ps.name = event.getName();
		ps.type = event.getType();

		Log.v(TAG,"createParcelService end");
		
		return ps;
	}

}
