/*
 * Android bound service that exposes the IAirkanClientService binder, passes connection, playback
 * and photo commands to one ClientThread, and keeps a static list of Airkan devices found through
 * an mDNS-SD listener service. onCreate resets the static state, starts the thread, empties the
 * device list and binds the listener. Once the listener connects, a task posted to the handler
 * registers a callback for the "_airkan._tcp.local." type and fetches the services already known.
 * Discovery callbacks update sServiceList under the service's monitor and post add or remove
 * notices to mHandler, which passes them to the single registered device callback under mDSCLock.
 * onDestroy unbinds the listener, stops and joins the thread, and cancels the notification.
 */
package com.evlerio.airkan.phone;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.evlerio.airkan.common.Log;
import com.evlerio.airkan.common.ServiceData;
import com.evlerio.airkan.common.ServiceList;
import com.evlerio.airkan.common.Version;
import com.evlerio.airkan.common.aidl.ParcelConnectedAppInfo;
import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.evlerio.airkan.common.aidl.ParcelService;
import com.evlerio.airkan.common.aidl.photo.ParcelPhotoInfo;
import com.evlerio.airkan.common.aidl.photo.ParcelPhotoQueryData;
import com.evlerio.airkan.common.aidl.video.ParcelEvlerioVideoInfo;
import com.evlerio.airkan.common.aidl.video.ParcelQueryData;
import com.evlerio.airkan.common.aidl.video.ParcelVideoBasicInfo;
import com.evlerio.airkan.common.aidl.video.ParcelVideoURL;
import com.evlerio.airkan.phone.aidl.IAirkanClientService;
import com.evlerio.airkan.phone.aidl.IDeviceServiceCallback;
import com.evlerio.airkan.phone.aidl.IPhotoServiceCallback;
import com.evlerio.airkan.phone.aidl.IVideoServiceCallback;
import com.evlerio.mdnssd.listener.aidl.IListenService;
import com.evlerio.mdnssd.listener.aidl.IServiceDNSCallback;

import java.util.ArrayList;
import java.util.List;

public class AirkanClientService extends Service {
    private static final String TAG = "AirkanCliService";

    /**
     * Created while the service object is built, so it posts to that thread's looper. Every device
     * notice goes through it, so notices run one at a time in the order they were posted, and
     * never on the binder thread that reported the change.
     */
    private Handler mHandler = new Handler();

    /**
     * mDNS service type; init makes it the only entry of mTypeList, which is the filter passed to
     * the listener.
     */
    private static final String SERVICE_TYPE_AIRKAN = "_airkan._tcp.local.";

    private NotificationManager mNotificationManager;

    /**
     * Static, so the static lockWifi and unlockWifi can reach it. Binder methods use it without a
     * null check, so they depend on onCreate having started it. stopClientThread does not clear
     * it; init does.
     */
    private static ClientThread mClientThread = null;

    /**
     * Proxy to the mDNS listener. It is set in onServiceConnected and cleared on disconnect or
     * unbind, and it is null until the bind completes.
     */
    private static IListenService mIListenService = null;

    /**
     * True only after registerCallbackWithTypeList succeeds; unbindMdnssdService calls
     * removeCallback only when this is set.
     */
    private static boolean mIsRegistered = false;

    /**
     * init clears the list before adding the type, so a second onCreate does not add it twice.
     */
    private static List<String> mTypeList = new ArrayList<String>();

    /**
     * Only one device callback is held at a time: a new registration replaces the previous one. It
     * is read and written only under mDSCLock, and it is set to null when the client process dies.
     */
    private static IDeviceServiceCallback mIDeviceCallbackinService = null;

    /**
     * Zero-length array used only as a monitor object for the device callback.
     */
    private static byte[] mDSCLock = new byte[0];

    /**
     * Result of bindService; unbindService is called only while this is true.
     */
    private static boolean mIsBind = false;

    /**
     * Public static, so it outlives any one service instance; onCreate empties it so entries from
     * an earlier instance are not reported again.
     */
    public static ServiceList sServiceList = new ServiceList();

    /**
     * Replaced with a new Version by init on each onCreate; other code changes it through
     * setRemoteVersion.
     */
    private static Version mRemoteVersion = null;

    /**
     * onBind returns a new instance for each bind, but all instances share the static thread, list
     * and callback. Most methods log, delegate to ClientThread and return 0 whatever the thread
     * did. connect and connect2BT pass on the thread's return value instead.
     */
    public class AirkanClientServiceImpl extends IAirkanClientService.Stub {

        @Override
        public void registerDeviceCallback(IDeviceServiceCallback cb) throws RemoteException {
            // Locked so a swap cannot happen while deviceAdd or deviceRemove is calling the old
            // callback.
            synchronized (mDSCLock) {
                mIDeviceCallbackinService = cb;
            }
        }

        @Override
        public void removeDeviceCallback() throws RemoteException {
            synchronized (mDSCLock) {
                mIDeviceCallbackinService = null;
            }
        }

        @Override
        public void registerVideoCallback(IVideoServiceCallback cb) throws RemoteException {
            // The video and photo callbacks use the same method name. The compiler picks which
            // ClientThread overload runs from the callback's interface type.
            mClientThread.registerCallback(cb);
        }

        @Override
        public void removeVideoCallback(IVideoServiceCallback cb) throws RemoteException {
            mClientThread.removeVideoCallback(cb);
        }

        @Override
        public void registerPhotoCallback(IPhotoServiceCallback cb) throws RemoteException {
            mClientThread.registerCallback(cb);
        }

        @Override
        public void removePhotoCallback() throws RemoteException {
            mClientThread.removePhotoCallback();
        }

        /**
         * The AIDL out list is appended to, not cleared, and gets a snapshot of the devices as
         * they are now. If no devices are known, the list is left unchanged; the result is 0 in
         * both cases.
         */
        @Override
        public int queryDevices(List<ParcelDeviceData> deviceList) throws RemoteException {
            Log.d(TAG, "queryDevices");
            ParcelDeviceData[] dl = sServiceList.getDevices();
            Log.d(TAG, "queryDevices, name list: ");
            for (int i = 0; i < dl.length; i++) {
                Log.d(TAG, dl[i].mName);
                deviceList.add(dl[i]);
            }
            return 0;
        }

        @Override
        public void queryCurrentService(ParcelConnectedAppInfo appInfo) throws RemoteException {
            // AppName is always sent back as null; only the current service type from AppData is
            // filled in.
            appInfo.AppName = null;
            appInfo.mCurrentServiceType = AppData.getServiceType();
        }

        @Override
        public int connect(String appName, String svrName) throws RemoteException {
            Log.d(TAG, "connect enter");
            int ret = mClientThread.connect(appName, svrName);
            Log.d(TAG, "called connect");
            return ret;
        }

        @Override
        public int connect2BT(String appName, String svrName) throws RemoteException {
            Log.d(TAG, "connect enter");
            int ret = mClientThread.connect2BT(appName, svrName);
            Log.d(TAG, "called connect");
            return ret;
        }

        /**
         * The handle is ignored: whatever connection the thread holds is stopped.
         */
        @Override
        public void disconnect(int handle) throws RemoteException {
            Log.d(TAG, "disConnect enter");
            mClientThread.stopConnection();
            Log.d(TAG, "called disConnect");
        }

        @Override
        public int play(int handle, ParcelVideoBasicInfo parcelVideoBasicInfo,
                List<ParcelVideoURL> parcelVideoURLs, ParcelEvlerioVideoInfo parcelEvlerioVideoInfo)
                throws RemoteException {
            Log.d(TAG, "play enter");

            // play, musicPlay, playSp and photoRequest take the wifi lock before passing the
            // request on; release and photoClose release it.
            lockWifi();

            mClientThread.play(handle, parcelVideoBasicInfo, parcelVideoURLs, parcelEvlerioVideoInfo, false);
            Log.d(TAG, "called play");
            return 0;
        }

        @Override
        public int musicPlay(int handle, ParcelVideoBasicInfo parcelVideoBasicInfo,
                List<ParcelVideoURL> parcelVideoURLs, ParcelEvlerioVideoInfo parcelEvlerioVideoInfo)
                throws RemoteException {
            Log.d(TAG, "play enter");

            lockWifi();

            // Same as play except that the last argument to the thread is true instead of false.
            mClientThread.play(handle, parcelVideoBasicInfo, parcelVideoURLs, parcelEvlerioVideoInfo, true);
            Log.d(TAG, "called play");

            return 0;
        }

        @Override
        public int playSp(int handle, String parameters) {
            Log.d(TAG, "play enter");

            lockWifi();

            // The string overload sends the raw parameter text instead of the parcel video data.
            mClientThread.play(handle, parameters);
            Log.d(TAG, "called play");
            return 0;
        }

        @Override
        public int stop(int handle) throws RemoteException {
            Log.d(TAG, "stop enter");
            mClientThread.stop(handle);
            Log.d(TAG, "called stop");
            return 0;
        }

        @Override
        public int pause(int handle) throws RemoteException {
            Log.d(TAG, "pause enter");

            mClientThread.pause(handle);

            Log.d(TAG, "called pause");
            return 0;
        }

        @Override
        public int resume(int handle) throws RemoteException {
            Log.d(TAG, "resume enter");
            mClientThread.resume(handle);
            Log.d(TAG, "called resume");
            return 0;
        }

        @Override
        public int seek(int handle, int position) throws RemoteException {
            Log.d(TAG, "seek enter, pos:" + position);
            mClientThread.seek(handle, position);

            Log.d(TAG, "called seek");
            return 0;
        }

        @Override
        public int query(int handle, ParcelQueryData data) throws RemoteException {
            Log.d(TAG, "query enter, len[" + data.querylen + "] pos["
                    + data.querypos + "] title[" + data.querytitle + "] url["
                    + data.queryurl + "]");
            mClientThread.query(handle, data);
            Log.d(TAG, "called query");
            return 0;
        }

        @Override
        public int release(int handle) throws RemoteException {
            Log.d(TAG, "release enter");
            
            // The wifi lock is released before the thread is told to release the session, to pair
            // with the lock taken in play.
            unlockWifi();
            mClientThread.release(handle);
            
            Log.d(TAG, "called release");
            return 0;
        }

        @Override
        public int setResolution(int handle, byte resolution) throws RemoteException {
            Log.d(TAG, "setResolution enter, resolution:" + resolution);
            mClientThread.setResolution(handle, resolution);
            Log.d(TAG, "called setResolution");
            return 0;
        }

        @Override
        public int setSource(int handle, byte preferSource) throws RemoteException {
            Log.d(TAG, "setSource enter, preferSource:" + preferSource);
            mClientThread.setSource(handle, preferSource);
            Log.d(TAG, "called setSource");
            return 0;
        }

        @Override
        public int setVolume(int handle, byte volume) throws RemoteException {
            Log.d(TAG, "setVolume enter, volume:" + volume);
            mClientThread.setVolume(handle, volume);
            Log.d(TAG, "called setVolume");
            return 0;
        }

        @Override
        public int photoRequest(int handle, String deviceName) throws RemoteException {
            Log.d(TAG, "photoRequest enter");

            lockWifi();
            
            mClientThread.photoRequest(handle, deviceName);
            Log.d(TAG, "called photoRequest");
            return 0;
        }

        @Override
        public int photoPush(int handle, ParcelPhotoInfo[] photoInfo)
                throws RemoteException {
            Log.d(TAG, "photoPush enter");
            mClientThread.photoPush(handle, photoInfo);
            Log.d(TAG, "called photoPush");
            return 0;
        }

        @Override
        public int photoShow(int handle, boolean slidershow, int sst,
                int filehandle, boolean isChangeShowType)
                throws RemoteException {
            Log.d(TAG, "photoShow enter");
            // Both ints are narrowed to short, so values outside -32768..32767 wrap; for example,
            // 40000 becomes -25536.
            mClientThread.photoShow(handle, slidershow, (short) sst,
                    (short) filehandle, isChangeShowType);
            Log.d(TAG, "called photoShow");
            return 0;
        }

        @Override
        public int photoClean(int handle, boolean cleanAll, int filehandle)
                throws RemoteException {
            Log.d(TAG, "photoClean enter");
            mClientThread.photoClean(handle, cleanAll, filehandle);
            Log.d(TAG, "called photoClean");
            return 0;
        }

        @Override
        public int photoQuery(int handle, ParcelPhotoQueryData data)
                throws RemoteException {
            Log.d(TAG, "photoQuery enter");
            mClientThread.photoQuery(handle, data);
            Log.d(TAG, "called photoQuery");
            return 0;
        }

        @Override
        public int photoClose(int handle) throws RemoteException {
            Log.d(TAG, "photoClose enter");
            // Releases the wifi lock taken by photoRequest before closing the photo session.
            unlockWifi();
            mClientThread.photoClose(handle);
            Log.d(TAG, "called photoClose");
            return 0;
        }

        @Override
        public int photoViewSync(int handle, int newPhotoID,
                int[] newViewParams, float newViewScale) throws RemoteException {
            Log.d(TAG, "photoViewSync enter");
            mClientThread.photoViewSync(handle, newPhotoID, newViewParams, newViewScale);
            Log.d(TAG, "called photoViewSync");
            return 0;
        }
    }

    /**
     * Resets the statics because they outlive service instances. Clearing mClientThread here is
     * what lets startClientThread build a new thread after an earlier instance stopped one, since
     * stopClientThread leaves the old reference set.
     */
    private void init() {
        mClientThread = null;
        mIListenService = null;
        mIsRegistered = false;
        mIDeviceCallbackinService = null;
        mIsBind = false;
        mTypeList.clear();
        mTypeList.add(SERVICE_TYPE_AIRKAN);
        mRemoteVersion = new Version();
    }

    @Override
    public void onCreate() {
        Log.setLevel(android.util.Log.DEBUG);
        Log.d(TAG, " ==  ==  ==  ==  ==  == > onCreate");

        // Must run before startClientThread, which creates a thread only when mClientThread is
        // null.
        init();

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        startClientThread();

        sServiceList.clean();

        // Binding is asynchronous, so callback registration and the first query happen later, in
        // onServiceConnected.
        bindMdnssdService();

        super.onCreate();

        Log.d(TAG, " ==  ==  ==  ==  ==  == > onCreate done");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, " ==  ==  ==  ==  ==  == > onStartCommand");

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, " ==  ==  ==  ==  ==  == > onBind");
        return new AirkanClientServiceImpl();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, " ==  ==  ==  ==  ==  == > onUnbind");

        // Returning false tells Android not to call onRebind when clients bind again later.
        return false;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(TAG, " ==  ==  ==  ==  ==  == > onRebind");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, " ==  ==  ==  ==  ==  == > AirkanClientService.onDestroy");

        // Unbinding first stops discovery callbacks and sends a removal for every listed device
        // before the thread is stopped and joined. The notification is cancelled last.
        unbindMdnssdService();
        stopClientThread();
        stopPhoneService();

        super.onDestroy();
    }

    private void bindMdnssdService() {
        // An implicit action intent limited to this app's package by setPackage; BIND_AUTO_CREATE
        // starts the listener service if it is not running.
        mIsBind = bindService(new Intent("evlerio.mdnssd.listener.aidl.IListenService").setPackage(getPackageName()),
                serviceConnection, Context.BIND_AUTO_CREATE);
        if (mIsBind) {
            Log.d(TAG, "bind mDNSSD listener.");
        }
        else {
            Log.d(TAG, "bind mDNSSD listener failed.");
        }
    }

    private void unbindMdnssdService() {
        Log.d(TAG, "unbindMdnssdService");
        if (mIListenService != null) {
            Log.d(TAG, "To remove callback on mdnssd.");
            try {
                // removeCallback is called only after a successful registration. If it throws,
                // mIListenService and mIsRegistered stay set and the catch only logs.
                if (mIsRegistered) {
                    mIListenService.removeCallback();
                    Log.d(TAG, "callback removed");
                    mIsRegistered = false;
                }
                mIListenService = null;
            } catch (Exception e) {
                Log.e(TAG, "remove callback error.");
                e.printStackTrace();
            }
        }
        if (mIsBind) {
            Log.d(TAG, "to unbind from mdnssd");
            unbindService(serviceConnection);
            mIsBind = false;
        }
        // Runs even when nothing was bound, so the client always hears a removal for each listed
        // device and the list ends up empty.
        serviceClean();
    }

    /**
     * Rebuilds the list from scratch: serviceClean posts a removal for every current device, then
     * each service the listener reports goes through serviceAdd and posts an add. If the query
     * throws after some adds, the list keeps only those entries.
     */
    public void queryService() {
        if (mIListenService != null) {
            Log.d(TAG, "To post query to mdnssd.");
            try {
                serviceClean();
                List<ParcelService> serviceList = new ArrayList<ParcelService>();
                mIListenService.queryService(serviceList);
                for (ParcelService ps : serviceList) {
                    serviceAdd(ps);
                }
                Log.d(TAG, "Query done");
            } catch (Exception e) {
                Log.e(TAG, "query service send error.");
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Query service not available.");
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected.");
            mIListenService = IListenService.Stub.asInterface(service);
            Log.d(TAG, "onServiceConnected done.");
            // Posted rather than run inline, so registration and the query run on the handler's
            // thread after this connection callback has returned.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "to regisiter cb to mDNSSD");
                    mIsRegistered = registerCallbackToMdnssd();
                    Log.d(TAG, "to query services");
                    queryService();
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "disconnect service");
            // The binding stays until unbindService, so mIsBind stays set and onDestroy still
            // unbinds.
            mIListenService = null;
            // Cleared so a later unbind does not call removeCallback on a listener that has gone.
            mIsRegistered = false;
        }

    };

    public void startClientThread() {

        // A new thread is created only when the reference is null; a thread that has ended but is
        // still referenced is not restarted.
        if (mClientThread == null) {
            mClientThread = new ClientThread(this);
            Log.d(TAG, "thread is not alive. restart.");
            mClientThread.start();
        }

    }

    public void stopClientThread() {

        if (null != mClientThread) {
            // Asks the thread to stop, then join blocks until it exits. An interrupt only logs the
            // stack trace, and the method goes on without waiting.
            mClientThread.stopService();
            try {
                mClientThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.i(TAG, "client thread stopped");
    }

    public void stopPhoneService() {

        Log.d(TAG, "To stop service");
        // Uses the same id that foreground passes to startForeground.
        mNotificationManager.cancel(R.string.service_start);
        Log.d(TAG, "Stop service done");
    }

    /**
     * Registered with the listener by registerCallbackToMdnssd. Its methods run on binder threads,
     * which is why serviceAdd and serviceRemove are synchronized. onServiceConnected and
     * onServiceInformMsg only log.
     */
    private IServiceDNSCallback mCallback = new IServiceDNSCallback.Stub() {

        @Override
        public void onServiceInform(ParcelService services) throws RemoteException {
            Log.d(TAG, "service added:" + services.name);
            serviceAdd(services);
        }

        @Override
        public void onServiceConnected(ParcelService services) throws RemoteException {
            Log.d(TAG, "service added:" + services.name);
        }

        @Override
        public void onServiceRemove(ParcelService services) throws RemoteException {
            Log.d(TAG, "service removed:" + services.name);
            serviceRemove(services);
        }

        @Override
        public void onServiceInformMsg(String msg) throws RemoteException {
            Log.d(TAG, "serviceInformMsg:" + msg);
        }

        // A RemoteException from the base dispatch is logged and reported as an unhandled
        // transaction with false. A RuntimeException is logged and then rethrown to the caller.
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            try {
                try {
                    return super.onTransact(code, data, reply, flags);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    return false;
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "Unexpected remote exception" + e.toString());
                throw e;
            }

        }

    };

    /**
     * Returns true only when a proxy is present and the registration call did not throw; a null
     * proxy or a RemoteException gives false.
     */
    private boolean registerCallbackToMdnssd() {
        try {
            if (mIListenService != null) {
                mIListenService.registerCallbackWithTypeList(mTypeList, mCallback);
                Log.d(TAG, "Register CB success.");
                return true;
            } else {
                Log.w(TAG, "Register CB failed.");
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Register callback error: " + e.toString());
            e.printStackTrace();
        }
        return false;
    }

    private synchronized void serviceAdd(ParcelService services) {
        ServiceData sd = new ServiceData(services);
        ServiceData tmp = null;

        // Find to see: if same.
        tmp = sServiceList.find(sd);
        if (tmp != null) {
            Log.d(TAG, "already exist: name[" + sd.name + "] type[" + sd.type +
                    "] ip[" + sd.getIP() + "] port[" + sd.port + "]");

            return;
        }

        Log.i(TAG, "new: name[" + sd.name + "] type[" + sd.type +
                "] ip[" + sd.getIP() + "] port[" + sd.port + "] text[" + sd.extraText + "]");

        // Find to see: if similar: remove from list, inform error
        tmp = sServiceList.findIgnoreIP(sd);
        if (tmp != null) {
            Log.w(TAG, "Similar as old: name[" + tmp.name + "] type[" + tmp.type +
                    "] ip[" + tmp.getIP() + "] port[" + tmp.port + "]");
            // The notice is built now, from the old entry's fields, because the entry is removed
            // from the list before the posted task runs.
            final ParcelDeviceData pdd = new ParcelDeviceData(tmp.displayName, tmp.type, tmp.getIP(),
                    tmp.extraText);

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    deviceRemove(pdd);
                }
            });
            
            sServiceList.remove(tmp);
        }

        // Add the new service to database.
        sServiceList.add(sd);

        // Inform activity if no error.
        final ParcelDeviceData pdd;
        // The add notice is built from the entry found in the list after adding, not from the
        // local sd.
        ServiceData newsd = sServiceList.find(sd);
        pdd = new ParcelDeviceData(newsd.displayName, newsd.type, newsd.getIP(), newsd.extraText);
        Log.d(TAG, "device add, name:" + newsd.displayName + " type:" + newsd.type);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                deviceAdd(pdd);
            }
        });
    }

    /**
     * Same matching and replacement as serviceAdd, but the final notice is deviceConnected with
     * the raw ParcelService instead of deviceAdd.
     */
    private synchronized void serviceConnected(final ParcelService services) {
        ServiceData sd = new ServiceData(services);
        ServiceData tmp = null;

        // Find to see: if same.
        tmp = sServiceList.find(sd);
        if (tmp != null) {
            Log.d(TAG, "already exist: name[" + sd.name + "] type[" + sd.type +
                    "] ip[" + sd.getIP() + "] port[" + sd.port + "]");

            return;
        }

        Log.i(TAG, "new: name[" + sd.name + "] type[" + sd.type +
                "] ip[" + sd.getIP() + "] port[" + sd.port + "]");

        // Find to see: if similar: remove from list, inform error
        tmp = sServiceList.findIgnoreIP(sd);
        if (tmp != null) {
            Log.w(TAG, "Similar:new: name[" + tmp.name + "] type[" + tmp.type +
                    "] ip[" + tmp.getIP() + "] port[" + tmp.port + "]");
            final ParcelDeviceData pdd = new ParcelDeviceData(tmp.displayName, tmp.type, tmp.getIP(),
                    tmp.extraText);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    deviceRemove(pdd);
                }
            });

            sServiceList.remove(tmp);
        }

        // Add the new service to database.
        sServiceList.add(sd);

        // Inform activity if no error.

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                deviceConnected(services);
            }
        });
    }

    private synchronized void serviceRemove(ParcelService services) throws RemoteException {
        ServiceData sd = new ServiceData(services);
        ServiceData oldsd = null;
        if (sd.ip == null || sd.getIP().equalsIgnoreCase("0.0.0.0")) {
            oldsd = sServiceList.find(services.name, services.type);
            if (oldsd == null) {
                Log.w(TAG, "can not find the service by name");
                return;
            }
        } else {
            oldsd = sServiceList.findIgnoreIP(sd);
            if (oldsd == null) {
                Log.w(TAG, "can not find the service");
                return;
            }
        }

        // Inform activity;
        final ParcelDeviceData pdd = new ParcelDeviceData(oldsd.displayName, oldsd.type,
                oldsd.getIP(), oldsd.extraText);
        Log.i(TAG, "device remove, name:" + oldsd.displayName + " type:" + oldsd.type);

        // Clean from list.
        sServiceList.remove(oldsd);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                deviceRemove(pdd);
            }
        });

    }

    /**
     * Holds the monitor of the list returned by getList while walking it and posts one removal per
     * entry, then empties the list. With an empty list, only the clean runs.
     */
    private synchronized void serviceClean() {
        Log.d(TAG, "serviceClean");
        List<ServiceData> sdl = sServiceList.getList();
        synchronized (sdl) {
            for (final ServiceData sd : sdl) {
                final ParcelDeviceData pdd = new ParcelDeviceData(sd.displayName, sd.type,
                        sd.getIP(), sd.extraText);
                Log.i(TAG, "device remove, name:" + sd.displayName + " type:" + sd.type);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deviceRemove(pdd);
                    }
                });
            }
        }

        Log.d(TAG, "to clean list");
        sServiceList.clean();
    }

    /**
     * Runs only when a device callback is registered. It finds the entry by name and type when
     * there is no usable IP, or by exact match otherwise, and removes it from sServiceList.
     * Nothing is sent to the callback. With no callback registered, the list is left as it is.
     */
    private void deviceConnected(ParcelService services) {
        synchronized (mDSCLock) {
            if (mIDeviceCallbackinService != null) {
                try {
                    Log.d(TAG, "device add, name:" + services.name + " type:" + services.type);
                    ServiceData sd = new ServiceData(services);
                    ServiceData oldsd = null;
                    if (sd.ip == null || sd.getIP().equalsIgnoreCase("0.0.0.0")) {
                        oldsd = sServiceList.find(services.name, services.type);
                        if (oldsd == null) {
                            Log.e(TAG, "can not find the service by name");
                            return;
                        } else {
                            // Clean from list.
                            sServiceList.remove(oldsd);
                            Log.d(TAG, "inform activity on device add&connected done");
                        }
                    } else {
                        oldsd = sServiceList.find(sd);
                        if (oldsd == null) {
                            Log.e(TAG, "can not find the service");
                        } else {
                            // Clean from list.
                            sServiceList.remove(oldsd);
                            Log.d(TAG, "inform activity on device add&connected done");
                        }
                    }

                } catch (Exception e) {
                    Log.e(TAG, "inform activity on device add failed." + e.toString());
                    e.printStackTrace();
                }
            } else {
                Log.w(TAG, "no callback for service from activity.");
            }
        }
    }

    private void deviceAdd(ParcelDeviceData pdd) {
        synchronized (mDSCLock) {
            if (mIDeviceCallbackinService != null) {
                try {
                    // The call runs while mDSCLock is held, so the callback cannot be replaced or
                    // cleared partway through.
                    mIDeviceCallbackinService.onDeviceAdded(pdd);
                    Log.d(TAG, "inform activity on device add done");
                } catch (DeadObjectException e) {
                    Log.w(TAG, "sIDeviceCallbackinService dead:" + e.toString());
                    mIDeviceCallbackinService = null;
                } catch (Exception e) {
                    Log.e(TAG, "inform activity on device add failed." + e.toString());
                    e.printStackTrace();
                }
            } else {
                // With no callback registered, the notice is dropped, not queued, so a client that
                // registers later must call queryDevices to catch up.
                Log.w(TAG, "no callback for service from activity.");
            }
        }
    }

    /**
     * Mirrors deviceAdd for removals, with the same locking and the same handling of a dead
     * callback.
     */
    private void deviceRemove(ParcelDeviceData pdd) {
        synchronized (mDSCLock) {
            if (mIDeviceCallbackinService != null) {
                try {
                    mIDeviceCallbackinService.onDeviceRemoved(pdd);
                    Log.d(TAG, "inform activity on device remove done");
                } catch (DeadObjectException e) {
                    Log.w(TAG, "sIDeviceCallbackinService dead:" + e.toString());
                    mIDeviceCallbackinService = null;
                } catch (Exception e) {
                    Log.e(TAG, "inform activity on device remove failed." + e.toString());
                    e.printStackTrace();
                }
            } else {
                Log.w(TAG, "no callback for service from activity.");
            }
        }
    }

    /**
     * Builds a notification whose tap opens AirkanClientServiceActivity with the extra FLG set to
     * 1. It then makes the service foreground under id R.string.service_start, the id
     * stopPhoneService cancels.
     */
    private void foreground() {
        Intent notificationIntent = new Intent(this, AirkanClientServiceActivity.class);
        notificationIntent.putExtra("FLG", 1);
        // Request code 0 and flags 0.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);
        Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.p)
                .setTicker("Airkan Phone Service Start").setWhen(System.currentTimeMillis())
                .setContentTitle("SERVICE").setContentText("Airkan Phone Service Start")
                .setContentIntent(contentIntent).getNotification();

        startForeground(R.string.service_start, notification);

        Log.d(TAG, "start foreground done");
    }

    /**
     * Static and unsynchronized; the value is shared by every instance until the next init
     * replaces it.
     */
    public static void setRemoteVersion(Version remoteVersion) {
        mRemoteVersion = remoteVersion;
    }

    public static Version getRemoteVersion() {
        return mRemoteVersion;
    }

    /**
     * Static so code outside the binder can call it. If the thread is not running, it only logs a
     * warning and does nothing.
     */
    static void unlockWifi() {
        
        if (mClientThread == null) {
            Log.w(TAG, "client thread is not ready");
        } else {
            mClientThread.wifiUnlock();
        }
    }
    
    /**
     * Takes the wifi lock through the client thread. If the thread does not exist, it only logs a
     * warning and does nothing.
     */
    static void lockWifi() {
        
        if (mClientThread == null) {
            Log.w(TAG, "client thread is not ready");
        } else {
            mClientThread.wifiLock();
        }
    }
}
