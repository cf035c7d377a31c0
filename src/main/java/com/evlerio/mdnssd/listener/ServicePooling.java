/*
 * Runs an mDNS discovery thread that binds a JmDNS instance to the device's Wi-Fi IPv4 address
 * while holding a Wi-Fi multicast lock. It registers service listeners for the types kept in two
 * shared lists, ListenData.ListenList and ListenData.ListenListRC, and both lists use the single
 * JmDNS instance stored in ListenList.sJmdns. run sets up a Looper and a static handler, so other
 * threads can post work onto this thread: adding types, rebuilding JmDNS after a network change,
 * and relaying service add and remove events. Those events resolve details through JmDNS, update
 * ListenService.sServiceCache and then notify CallbackList. stopservice ends the loop, after which
 * run releases the lock and tears the listeners down.
 */
package com.evlerio.mdnssd.listener;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.evlerio.airkan.common.Log;
import com.evlerio.airkan.common.ServiceData;
import com.evlerio.airkan.common.aidl.ParcelService;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.jmdns.impl.JmDNSImpl;

/**
 * One instance serves one ListenService, but the handler, lock and JmDNS reference are static, so
 * a second running instance would overwrite what the first set.
 */
public class ServicePooling extends Thread{

	private final static String TAG = "MDNSSDPOOLING";
	private ListenService mListenService = null;
	private InetAddress mIntf = null;

	/**
	 * Bound to this thread's Looper in run, so any Runnable posted to it executes on the pooling
	 * thread; it is null before run and after init.
	 */
	private static Handler sHandler = null;
	private static WifiManager.MulticastLock sMulticastLock;

	/**
	 * True only between handler creation and the return from Looper.loop.
	 */
	private volatile AtomicBoolean mIsRunning = new AtomicBoolean(false);

	/**
	 * Becomes true once any ListenList type is registered and is cleared by stopListener, so
	 * addListener can skip entries that already carry a listener.
	 */
	private volatile AtomicBoolean mIsListenerRegistered = new AtomicBoolean(false);

	/**
	 * The same flag for ListenListRC, kept separately so the two lists register independently.
	 */
	private volatile AtomicBoolean mIsRCListenerRegistered = new AtomicBoolean(false);

	public ServicePooling(ListenService ls) {
		mListenService = ls;
	}

	/**
	 * Clears the shared JmDNS reference, handler, lock and flags before the thread is started; it
	 * only drops the references and does not close or release what they pointed to.
	 */
	public void init() {

		ListenData.ListenList.sJmdns = null;
		mIntf = null;
		sMulticastLock = null;
		mIsRunning.set(false);
		sHandler = null;
		mIsListenerRegistered.set(false);
		mIsRCListenerRegistered.set(false);
	}

	@Override
	public void run() {
   		Log.d(TAG, "Service pooling started.");

		// Looper.prepare must come before new Handler(), which binds to the calling thread's
		// Looper.
		Looper.prepare();
		sHandler = new Handler();

		mIsRunning.set(true);
		wifiMulticastLock();
		startListener();

		// Blocks here and processes posted tasks until the Looper is quit; the teardown below then
		// runs on this same thread.
		Looper.loop();

		mIsRunning.set(false);
		wifiMulticastUnlock();
		stopListener();
	}

	public boolean isRunning() {
		return mIsRunning.get();
	}

	/**
	 * The quit is posted instead of called directly so that it runs on the pooling thread, where
	 * Looper.myLooper() returns the right Looper, and only after the tasks already queued.
	 */
	public void stopservice() {
		Log.d(TAG, "to stop pooling thread.");

		if (sHandler != null) {
			sHandler.post(new Runnable() {
				@Override
				public void run() {
					Looper looper = Looper.myLooper();
					looper.quit();
				}

			});
		}

		else {

			Log.w(TAG, "handler is null.");
		}

	}

	/**
	 * Leaves sJmdns null when Wi-Fi is missing or disabled, so later add requests only record
	 * their types until a reinit succeeds.
	 */
	private void startListener() {
		Log.d(TAG, "acquire wifi lock success");
		try {
			// ok, get ip now
			WifiManager wifiManager = (WifiManager) mListenService.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager == null) {
				Log.w(TAG, "wifi manager is not ready, ignore");
				return;
			}
			int state = wifiManager.getWifiState();
			if (WifiManager.WIFI_STATE_ENABLED != state) {
				Log.w(TAG, "wifi not enabled, ignore");
				return;
			}
			DhcpInfo di = wifiManager.getDhcpInfo();
			// DhcpInfo keeps the address with the first octet in the low byte, hence the
			// reordering before InetAddress.getByAddress.
			byte [] bip = intToByteArray(di.ipAddress);
			mNetmask = di.netmask;
			mIntf = InetAddress.getByAddress(bip);
			Log.i(TAG, "IP: " + mIntf);
			// A JmDNS instance is only created when none exists; otherwise the listeners already
			// registered stay in place.
			if (null == ListenData.ListenList.sJmdns) {
				// Holding the list's monitor keeps addListener from changing the list while it is
				// iterated and registered.
				synchronized (ListenData.ListenList.sListenList) {
					Log.d(TAG, "to call jmdns create");
					ListenData.ListenList.sJmdns = JmDNS.create(mIntf, "ListenAirkan");
					Log.d(TAG, "jmdns created");
					for (ListenData ld : ListenData.ListenList.sListenList) {
						// Reuses a listener object an entry already has, so the same object can
						// later be passed to removeServiceListener.
						if (null == ld.listener) {
							ld.listener = new Listener();
						}
						ListenData.ListenList.sJmdns.addServiceListener(ld.type, ld.listener);
						mIsListenerRegistered.set(true);
						Log.i(TAG, "add listener:" + ld.type);
					}
				}
				// RC types register on the same JmDNS instance created for ListenList.
				synchronized (ListenData.ListenListRC.sListenList) {
					for (ListenData ld : ListenData.ListenListRC.sListenList) {
						if (null == ld.listener) {
							ld.listener = new Listener();
						}
						ListenData.ListenList.sJmdns.addServiceListener(ld.type, ld.listener);
						mIsRCListenerRegistered.set(true);
						Log.i(TAG, "add listener:" + ld.type);
					}
				}
			}
			else {
				Log.i(TAG, "listener already there");
			}
		} catch (Exception e) {
			Log.e(TAG, "JmDNS error: ", e);
		}
	}

	/**
	 * The DHCP netmask in the same low-byte-first int form as the address.
	 */
	private int mNetmask = 0;

	// converts the little-endian address from DhcpInfo into network byte order
	public static byte[] intToByteArray(int i) {
	    byte[] data = new byte[4];
	    // Example: 0x0501A8C0 gives data {0xC0, 0xA8, 0x01, 0x05}, which is 192.168.1.5.
	    data[3] = (byte) ((i >> 24) & 0xff);
	    data[2] = (byte) ((i >> 16) & 0xff);
	    data[1] = (byte) ((i >> 8) & 0xff);
	    data[0] = (byte) (i & 0xff);
	    return data;
	}


	/**
	 * Runs addListener on the pooling thread when the handler exists; otherwise it runs on the
	 * caller's thread, still guarded by the list lock.
	 */
	void postAddListener(List<String> typeList) {
		Log.d(TAG, "to add listener.");
		if (sHandler != null) {
			sHandler.post(new Runnable() {

				                @Override
				                public void run() {

					                addListener(typeList);
				                }

			                });
		}
		else {
			Log.w(TAG, "handler is null, call directly.");
			addListener(typeList);
		}
	}

	/**
	 * Types are recorded before the JmDNS check, so when JmDNS is absent they are still kept and
	 * get registered by the next startListener.
	 */
	private void addListener(List<String> typeList) {

		synchronized (ListenData.ListenList.sListenList) {
			for (String type : typeList) {
				Log.d(TAG, "type:" + type);
				ListenData.ListenList.add(type);
			}
			if (null == ListenData.ListenList.sJmdns) {
				Log.w(TAG, "jmdns is not ready");
				return;
			}
			for (ListenData ld : ListenData.ListenList.sListenList) {
				// Once listeners are registered, only the types recorded since (no listener yet)
				// are added.
				if (mIsListenerRegistered.get() && null != ld.listener) {
					Log.w(TAG, "already registered:" + ld.type);
					continue;
				}
				if (null == ld.listener) {
					ld.listener = new Listener();
				}
				ListenData.ListenList.sJmdns.addServiceListener(ld.type, ld.listener);
				mIsListenerRegistered.set(true);
				Log.i(TAG, "add listener:" + ld.type);
			}
		}
	}



	/**
	 * Counterpart of postAddListener for the RC list.
	 */
	void postAddRCListener(List<String> typeList) {
		Log.d(TAG, "to add listener.");
		if (sHandler != null) {
			sHandler.post(new Runnable() {

				                @Override
				                public void run() {

					                addRCListener(typeList);
				                }

			                });
		}
		else {
			Log.w(TAG, "handler is null, call directly.");
			addRCListener(typeList);
		}
	}


	private void addRCListener(List<String> typeList) {

		// Locks the RC list but registers on ListenList.sJmdns, the one shared instance.
		synchronized (ListenData.ListenListRC.sListenList) {
			for (String type : typeList) {
				Log.d(TAG, "type:" + type);
				ListenData.ListenListRC.add(type);
			}
			if (null == ListenData.ListenList.sJmdns) {
				Log.w(TAG, "jmdns is not ready");
				return;
			}
			for (ListenData ld : ListenData.ListenListRC.sListenList) {
				if (mIsRCListenerRegistered.get() && null != ld.listener) {
					Log.w(TAG, "already registered:" + ld.type);
					continue;
				}
				if (null == ld.listener) {
					ld.listener = new Listener();
				}
				ListenData.ListenList.sJmdns.addServiceListener(ld.type, ld.listener);
				mIsRCListenerRegistered.set(true);
				Log.i(TAG, "add listener:" + ld.type);
			}
		}
	}

	/**
	 * Nulling each listener makes startListener build fresh ones, and clearing sJmdns after close
	 * lets the next startListener create a new instance.
	 */
	private void stopListener() {
		if (ListenData.ListenList.sJmdns != null) {
			synchronized (ListenData.ListenList.sListenList) {
				for (ListenData ld : ListenData.ListenList.sListenList) {
					if (null != ld.listener) {
						ListenData.ListenList.sJmdns.removeServiceListener(ld.type, ld.listener);
						ld.listener = null;
					}
					// Set inside the loop, so with an empty list the flag keeps its previous
					// value.
					mIsListenerRegistered.set(false);
					Log.i(TAG, "remove listener:" + ld.type);
				}
			}
			synchronized (ListenData.ListenListRC.sListenList) {
				for (ListenData ld : ListenData.ListenListRC.sListenList) {
					if (null != ld.listener) {
						ListenData.ListenList.sJmdns.removeServiceListener(ld.type, ld.listener);
						ld.listener = null;
					}
					mIsRCListenerRegistered.set(false);
					Log.i(TAG, "remove listener:" + ld.type);
				}
			}
			((JmDNSImpl)(ListenData.ListenList.sJmdns)).close();
			ListenData.ListenList.sJmdns = null;
			Log.d(TAG, "mdns listener closed");
		}
		else {
			Log.i(TAG, "jmdns not available");
		}
	}

	/**
	 * Stop then start on the pooling thread rebinds JmDNS to the current Wi-Fi address; without a
	 * handler nothing happens.
	 */
	public void postReinitRes() {
		if (sHandler != null) {
			sHandler.post(new Runnable() {

				                @Override
				                public void run() {

					                stopListener();
					                startListener();
				                }

			                });
		}
		else {
			Log.w(TAG, "handler is null. ignore");
		}
	}

	/**
	 * Appends to the caller's list every cached service whose type matches a ListenList type,
	 * compared case-insensitively; the address array is cloned so the result does not share it
	 * with the cache.
	 */
	public void queryService (List<ParcelService> serviceList) {

		List<ServiceData> sl = ListenService.sServiceCache.getServiceList();

		for (ServiceData sd:sl) {

			String type = sd.type;
			boolean found = false;
			for (ListenData ld : ListenData.ListenList.sListenList) {
				// The loop keeps running after a match, and found only ever moves from false to
				// true.
				if (type.equalsIgnoreCase(ld.type)) {
					found = true;
				}
			}

			if (false==found) {
				Log.d(TAG, "airkan not care type "+type);
				continue;
			}

			ParcelService ps = new ParcelService();
			ps.name = sd.name;
			ps.type = sd.type;
			ps.port = sd.port;
			if (null!=sd.ip) {
				ps.ip = sd.ip.clone();
			}
			ps.extraText = sd.extraText;

			serviceList.add(ps);
		}
	}

	/**
	 * Same filter and copy as queryService, matched against the RC list.
	 */
	public void queryRCService (List<ParcelService> serviceList) {

		List<ServiceData> sl = ListenService.sServiceCache.getServiceList();

		for (ServiceData sd:sl) {

			String type = sd.type;
			boolean found = false;
			for (ListenData ld : ListenData.ListenListRC.sListenList) {
				if (type.equalsIgnoreCase(ld.type)) {
					found = true;
				}
			}

			if (false==found) {
				Log.d(TAG, "rc not care type "+type);
				continue;
			}

			ParcelService ps = new ParcelService();
			ps.name = sd.name;
			ps.type = sd.type;
			ps.port = sd.port;
			if (null!=sd.ip) {
				ps.ip = sd.ip.clone();
			}
			ps.extraText = sd.extraText;

			serviceList.add(ps);
		}
	}

	public void requestRefreshBT() {
		if (sHandler != null) {
			sHandler.post(new Runnable() {

				@Override
				public void run() {
					// do nothing
				}

			});
		}
		else {
			Log.w(TAG, "handler is null. direct call instead");
		}
	}

	/**
	 * Only type and name come from the event; port, host addresses and TXT bytes are fetched from
	 * JmDNS on the pooling thread. The client is informed whether or not the service is already
	 * cached.
	 */
	public static void serviceAdd(final ParcelService resps) {
		sHandler.post(new Runnable() {

			        @Override
			        public void run() {

				        ParcelService ps = new ParcelService();
				        ps.type = resps.type;
				        ps.name = resps.name;
				        // A restart that failed leaves no JmDNS instance: then there is no service info.
				        ServiceInfo si = (null == ListenData.ListenList.sJmdns) ? null : ListenData.ListenList.sJmdns.getServiceInfo(ps.type, ps.name);
				        if (null==si) {
				        	Log.w(TAG, "service info is null");
				        	return;
				        }
				        ps.port = si.getPort();
				        ps.ip = si.getHostAddresses();
				        for (int i=0; i<ps.ip.length; i++) {
				        	Log.d(TAG, "ips:"+ ps.ip[i]);
				        }
				        // TXT bytes are decoded with the platform default charset.
				        ps.extraText = new String(si.getTextBytes());

				        Log.i(TAG, "SERVICE ADD: name[" + ps.name + "] type[" + ps.type + "] ip["+ps.getIP()+"] port["+ps.port+"] text["+ps.extraText+"]");

				        boolean exist = ListenService.sServiceCache.serviceExist(ps);
				        if (true==exist) {
					        Log.d(TAG, "already exist");
				        }

				        Log.d(TAG, "to inform client on add");

				        CallbackList.onServiceInform(ps);
			        }

		        });
	}

	public static void serviceRemove(final ParcelService resps) {

		sHandler.post(new Runnable() {

			        @Override
			        public void run() {

				        try {
				        ParcelService ps = new ParcelService();
				        ps.type = resps.type;
				        ps.name = resps.name;
				        ServiceInfo si = (null == ListenData.ListenList.sJmdns) ? null : ListenData.ListenList.sJmdns.getServiceInfo(ps.type, ps.name);
				        if (null==si) {
					        Log.i(TAG, "SERVICE REMOVE: name[" + ps.name + "] type[" + ps.type + "]");

					        ListenService.sServiceCache.remove(ps.name, ps.type);
					        ps.ip = new String[1];
					        ps.ip[0] = "0.0.0.0";
					        ps.port = 0;
				        }
					else
				        {
					        ps.port = si.getPort();
					        ps.ip = si.getHostAddresses();

				        	 Log.i(TAG, "SERVICE REMOVE: name[" + ps.name + "] type[" + ps.type + "] ip["+ps.getIP()+"] port["+ps.port+"]");
				        	// remove it
				        	 ListenService.sServiceCache.remove(ps);
				        }


				        Log.d(TAG, "to inform client on remove");

				        // anyway, tell the client
				        CallbackList.onServiceRemove(ps);
				        } catch (Exception e) {
				        	Log.e(TAG, "inform phone service remove error."+e.toString());
				        	e.printStackTrace();
				        }
			        }

		        });
	}

	/**
	 * Android Wi-Fi filters multicast packets unless a multicast lock is held, and mDNS depends on
	 * them.
	 */
	void wifiMulticastLock() {
		WifiManager wifi = (WifiManager) mListenService.getSystemService(Context.WIFI_SERVICE);
		// Because of the static null check, only one lock is created and acquired per run. The
		// matching unlock releases it once and drops it. A device without Wi-Fi has no
		// WifiManager, so none is taken.
		if (sMulticastLock == null && wifi != null) {
			sMulticastLock = wifi.createMulticastLock("mylockmdnssdlistener");
			sMulticastLock.setReferenceCounted(true);

			Log.d(TAG, "To acquire wifi mLock");
			sMulticastLock.acquire();
			Log.d(TAG, "acquire wifi mLock success");
		}
	}

	/**
	 * Releases only when held and then drops the reference, so the next run creates a new lock.
	 */
	void wifiMulticastUnlock() {
		if (sMulticastLock != null) {
			if (sMulticastLock.isHeld()) {
				Log.d(TAG, "mlocking, release");
				sMulticastLock.release();
			}
			sMulticastLock = null;
		}
		else {
			Log.d(TAG, "mlock already unlocked");
		}

	}

    /**
     * Unlike serviceAdd, port, addresses and text are taken from the argument without a JmDNS
     * lookup, and the address array is shared with it rather than copied.
     */
    public static void serviceAddfromWeb(final ParcelService resps) {
            sHandler.post(new Runnable() {

                            @Override
                            public void run() {

                                                ParcelService ps = new ParcelService();
                                                ps.type = resps.type;
                                                ps.name = resps.name;
                                                ps.port = resps.port;
                                                ps.ip = resps.ip;
                                                for (int i=0; i<ps.ip.length; i++) {
                                                        Log.d(TAG, "ips:"+ ps.ip[i]);
                                                }
                                                ps.extraText = new String(resps.extraText);

                                                Log.i(TAG, "SERVICE ADD web: name[" + ps.name + "] type[" + ps.type + "] ip["+ps.getIP()+"] port["+ps.port+"] text["+ps.extraText+"]");

                                                boolean exist = ListenService.sServiceCache.serviceExist(ps);
                                                if (true==exist) {
                                                        Log.d(TAG, "already exist");
                                                }

                                                Log.d(TAG, "to inform client on add from web");

                                                CallbackList.onServiceInform(ps);
                            }

                    });
    }

    /**
     * Removes the service by name and type and forwards the caller's own object to the client.
     */
    public static void serviceRemovefromWeb(final ParcelService resps) {

            sHandler.post(new Runnable() {

                            @Override
                            public void run() {

                                        	Log.i(TAG, "SERVICE REMOVE web: name[" + resps.name + "] type[" + resps.type + "]");

				        ListenService.sServiceCache.remove(resps.name, resps.type);
                        Log.d(TAG, "to inform client on remove from web");
                        // anyway, tell the client
                        CallbackList.onServiceRemove(resps);
                            }

                    });
    }


}
