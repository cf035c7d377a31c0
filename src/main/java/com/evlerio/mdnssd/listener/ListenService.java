/*
 * Runs an Android bound service that keeps a service-discovery worker thread (ServicePooling)
 * alive, lets clients register result callbacks and request queries through a binder, and restarts
 * discovery when the Wi-Fi network state changes. onCreate clears process-wide static state,
 * starts the worker and waits for it to report running, then registers a Wi-Fi receiver and opens
 * a two-second startup window. During that window, Wi-Fi broadcasts are ignored. Binder calls
 * store callbacks in CallbackList under the key "airkan" or "rc" and post the requested types to
 * the worker. Query calls also start an SDPFindDevice lookup when none is in progress. onDestroy
 * stops the lookup and the worker, joins the worker, unregisters the receiver and clears callbacks
 * and listen lists.
 */
package com.evlerio.mdnssd.listener;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.evlerio.airkan.common.Log;
import com.evlerio.airkan.common.aidl.ParcelService;
import com.evlerio.airkan.phone.R;
import com.evlerio.mdnssd.listener.aidl.IListenService;
import com.evlerio.mdnssd.listener.aidl.IServiceDNSCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class ListenService extends Service {

	private static final String TAG = "MDNSSDLSrv";

	private ServicePooling mServicePooling = null;

	/**
	 * Static, so it outlives a single service instance. init clears it, and every Wi-Fi event that
	 * gets past the startup gate empties it, whichever branch the receiver takes.
	 */
	public static ServiceCache sServiceCache = new ServiceCache();
	/**
	 * startStartupTimer sets this to true, and the timer task resets it to false after
	 * STARTUP_TIMEOUT. While it is true, the receiver drops events, such as one delivered right
	 * after registration, so startup does not immediately trigger a re-init.
	 */
	private static volatile AtomicBoolean sIsStarting = new AtomicBoolean(false);
	/**
	 * Milliseconds, passed to Timer.schedule.
	 */
	private static final int STARTUP_TIMEOUT = 2000;

	private TimerTask startupTimerTask = null;
	private Timer mTimer = null;

	/**
	 * onBind returns a new instance on each bind. All instances share the outer service's worker
	 * and the static CallbackList.
	 */
	public class ListenServiceImpl extends IListenService.Stub {
		@Override
		public void registerCallback(String type, IServiceDNSCallback callback)
				throws RemoteException {
			// Wraps the single type in a one-element list so it follows the same path as
			// registerCallbackWithTypeList.
			ArrayList<String> typeList = new ArrayList<String>();
			typeList.add(type);
			// Stored under the key "airkan", the key that removeCallback removes by.
			CallbackData cd = new CallbackData("airkan", callback, typeList);
			CallbackList.add(cd);
			mServicePooling.postAddListener(typeList);
			Log.d(TAG, "callback from client registered");
		}

		@Override
		public void queryService(List<ParcelService> serviceLists)
				throws RemoteException {
			Log.d(TAG, "Start query...");
			if (mServicePooling != null) {
				Log.d(TAG, "query services");
				mServicePooling.queryService(serviceLists);
				// A result of 0 means no lookup is running. clean resets its flags before a fresh
				// askForDevice, which receives this service as its context.
				if(SDPFindDevice.isWorking()==0){//没有正在进行询问操作时才启动新任务。
					SDPFindDevice.clean();//确保flag正确
					SDPFindDevice.askForDevice(ListenService.this);
				}

			} else {
				Log.e(TAG, "query Airkan service send failed");
			}
		}

		@Override
		public void queryRCService(List<ParcelService> serviceLists)
				throws RemoteException {
			Log.d(TAG, "Start query...");
			if (mServicePooling != null) {
				Log.d(TAG, "query services");
				mServicePooling.queryRCService(serviceLists);

				// Same guard as queryService, so an RC query and an Airkan query never start two
				// lookups at once.
				if(SDPFindDevice.isWorking()==0){//没有正在进行询问操作时才启动新任务。
					SDPFindDevice.clean();//确保flag正确
					SDPFindDevice.askForDevice(ListenService.this);
				}

			} else {
				Log.e(TAG, "query RC service send failed");
			}
		}

		@Override
		public void queryBTService() {
			Log.d(TAG, "Start queryBTService...");
			if (mServicePooling != null) {
				// Only posts a refresh request to the worker; no service list is passed in.
				mServicePooling.requestRefreshBT();
			} else {
				Log.e(TAG, "request service send failed");
			}
		}

		@Override
		public void registerCallbackWithTypeList(List<String> typeList,
				IServiceDNSCallback callback) throws RemoteException {
			Log.d(TAG, "to register callback from airkan client");
			CallbackData cd = new CallbackData("airkan", callback, typeList);
			CallbackList.add(cd);
			mServicePooling.postAddListener(typeList);
			Log.d(TAG, "callback from client registered");
		}

		@Override
		public void removeCallback() throws RemoteException {
			CallbackList.remove("airkan");
			Log.d(TAG, "callback from client removed");
		}
		@Override
		public void registerRCCallbackWithTypeList(List<String> typeList,
				IServiceDNSCallback callback) throws RemoteException {
			Log.d(TAG, "to register callback from rc client");
			// The separate key "rc" lets an RC client and an Airkan client be registered at the
			// same time and removed independently. RC types go to the worker through
			// postAddRCListener.
			CallbackData cd = new CallbackData("rc", callback,
					typeList);
			CallbackList.add(cd);
			mServicePooling.postAddRCListener(typeList);
			Log.d(TAG, "callback from client registered");
		}
		@Override
		public void removeRCCallback() throws RemoteException {
			CallbackList.remove("rc");
			Log.d(TAG, "callback from client removed");
		}

	}

	/**
	 * Gives in-process callers a direct reference to the running service instance.
	 */
	public class LocalBinder extends Binder {
		public ListenService getService() {
			return ListenService.this;
		}
	}

	/**
	 * Static state persists across service instances in the same process, so it is reset here.
	 * Nulling mServicePooling makes onCreate build a fresh worker.
	 */
	private void init() {
		mServicePooling = null;

		sServiceCache.getServiceList().clear();

		ListenData.ListenList.clean();

		SDPFindDevice.clean();

	}

	@Override
	public void onCreate() {
		Log.setLevel(android.util.Log.DEBUG);

		Log.d(TAG, " ==  ==  ==  ==  ==  == > ListenService.onCreate");
		init();
		if (mServicePooling == null) {
			// Order matters: init, then start the thread, then wait until isRunning, so the
			// receiver and the timer are set up only once the worker can accept posted commands.
			mServicePooling = new ServicePooling(this);

			mServicePooling.init();
			mServicePooling.start();
			waitingForThreadReady();
		}

		registerWifiEvent();

		// Opens the window in which Wi-Fi broadcasts are ignored; see sIsStarting.
		startStartupTimer();
		super.onCreate();
		Log.d(TAG, " ==  ==  ==  ==  ==  == > ListenService.onCreate done");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.d(TAG, " ==  ==  ==  ==  ==  == > ListenService.onStart");
		super.onStart(intent, startId);
		Log.d(TAG, " ==  ==  ==  ==  ==  == > ListenService.onStart done.");
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, " ==  ==  ==  ==  ==  == > ListenService.onBind");
		return new ListenServiceImpl();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG, " ==  ==  ==  ==  ==  == > ListenService.onUnbind");
		// Returning false means onRebind is not invoked when clients bind again later.
		return false;
	}

	@Override
	public void onRebind(Intent intent) {
		Log.d(TAG, " ==  ==  ==  ==  ==  == > ListenService.onRebind");
		super.onRebind(intent);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, " ==  ==  ==  ==  ==  == > ListenService.onDestroy");
		// The lookup thread is stopped before the worker is stopped and joined.
		SDPFindDevice.stopClientThread();
		stopService();
		super.onDestroy();
		Log.d(TAG, " ==  ==  ==  ==  ==  == > ListenService.onDestroy2");
	}

	private void foreground() {
		Intent intent = new Intent(this, MDNSSDListenerActivity.class);
		intent.putExtra("FLG", 1);
		PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);

		Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.l)
				.setTicker("mDNSSD Listener Service Start").setWhen(System.currentTimeMillis())
				.setContentTitle("SERVICE").setContentText("mDNSSD Listener Service Start")
				.setContentIntent(pi).getNotification();
		startForeground(R.string.listenservice_start, notification);
		Log.d(TAG, "start foreground done");

	}

	private void stopService() {
		Log.d(TAG, "to stop service");
		// stopservice asks the worker to end, and join blocks until its thread exits. When join
		// returns normally, the lists cleared below are no longer in use by the worker.
		mServicePooling.stopservice();
		try {
			mServicePooling.join();
			Log.d(TAG, "service thread stopped");
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Matches the registration made in onCreate through registerWifiEvent.
		this.unregisterReceiver(mWifiReceiver);
		CallbackList.clear();
		ListenData.ListenList.clean();
		ListenData.ListenListRC.clean();
	}

	private void registerWifiEvent() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		this.registerReceiver(mWifiReceiver, filter);

		Log.d(TAG, "Register wifi BCR success");
	}

	private BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			Log.d(TAG, "receive BC.");

			// Startup window still open; see sIsStarting.
			if (sIsStarting.get() == true) {
				Log.i(TAG, "is starting, ignore this event");
				return;
			}

			WifiManager wifiMgr = (WifiManager) context.getSystemService(
					Context.WIFI_SERVICE);

			// If the system service is unavailable, falls back to a full re-init rather than
			// guessing the state.
			if (wifiMgr == null) {
				Log.w(TAG, "wifi manager is not ready, reinit service");
				reInitService();
				return;
			}

			int state = wifiMgr.getWifiState();

			// Enabled and connected leads to a re-init. Enabled but not connected, including when
			// getNetworkInfo returns null, only empties the cache. Wi-Fi not enabled also only
			// empties the cache.
			if (WifiManager.WIFI_STATE_ENABLED == state) {
				Log.i(TAG, "wifi enabled");

				ConnectivityManager cMgr = (ConnectivityManager) context.getSystemService(
						Context.CONNECTIVITY_SERVICE);
				if (cMgr == null) {
					Log.w(TAG, "connectivity manager is not ready, reinit service");
					reInitService();
					return;
				}

				NetworkInfo networkInfo = cMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (networkInfo != null && networkInfo.isConnected() == true) {
					Log.i(TAG, "network connected, reinit service");
					reInitService();
				} else {
					Log.w(TAG, "network disconnected, remove all services");
					sServiceCache.removeAllServices();
				}
			} else {
				Log.i(TAG, "wifi not enabled, to remove all services");
				sServiceCache.removeAllServices();
			}
		}
	};

	/**
	 * re-init listen thread if NETWORK_STATE_CHANGED_ACTION listened.
	 */
	private void reInitService() {
		// first, remove all cache service.
		Log.i(TAG, "to remove all services");
		sServiceCache.removeAllServices();

		// if thread terminated, start it again.
		if (mServicePooling == null) {
			Log.i(TAG, "to start thread.");
			mServicePooling = new ServicePooling(this);
			mServicePooling.init();
			mServicePooling.start();
		}

		// post re-init command.
		Log.i(TAG, "to re-init");
		// Re-initialization is not done on this thread; the command is queued for the worker.
		mServicePooling.postReinitRes();
		
		// Restarts the device lookup after a network change, unless one is already running.
		if(SDPFindDevice.isWorking()==0){//没有正在进行询问操作时才启动新任务。
			SDPFindDevice.clean();//确保flag正确
			SDPFindDevice.askForDevice(ListenService.this);
		}
	}

	/**
	 * Polls isRunning every 100 ms. The counter reaches 40 after 40 sleeps, and the next check
	 * that still finds the thread not running returns false, so the wait is about 4 seconds at
	 * most. An interrupt is logged and polling continues.
	 */
	boolean waitingForThreadReady() {
		int iWaitingCnt = 0;
		while (mServicePooling.isRunning() == false) {
			if (iWaitingCnt < 40) {
				iWaitingCnt++;
			} else {
				Log.e(TAG, "time out and not initiated");
				return false;
			}

			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		return true;
	}

	/********************************************
	 * Startup Timer
	 ********************************************/
	/**
	 * start startup timer.
	 *
	 * @return 0 start timer ok<br>
	 *         -1 start timer error.
	 */
	private int startStartupTimer() {
		// Cancels any earlier task and timer so that only one pending task can clear the flag.
		// mTimer and startupTimerTask are always set and cleared together.
		if (mTimer != null) {
			startupTimerTask.cancel();
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
			startupTimerTask = null;
		}

		// The gate is closed before the task that reopens it is created.
		sIsStarting.set(true);

		startupTimerTask = new TimerTask() {

			@Override
			public void run() {
				sIsStarting.set(false);
			}
		};

		try {
			mTimer = new Timer();
			// Runs once after STARTUP_TIMEOUT ms. An IllegalStateException from scheduling makes
			// the method return -1.
			mTimer.schedule(startupTimerTask, STARTUP_TIMEOUT);
			Log.d(TAG, "startup timer started.");
		} catch (IllegalStateException ise) {
			Log.e(TAG, "start timer error: " + ise.toString());
			return -1;
		}
		return 0;
	}

}
