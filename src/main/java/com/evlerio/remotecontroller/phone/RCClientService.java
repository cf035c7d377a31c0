/*
 * Android service that finds remote-controller peers through an mDNS/DNS-SD listener service and
 * exposes them to bound clients through RCServiceImpl, together with connect, key and play
 * commands that go to RCClientThread. onCreate resets the static state, starts the client thread,
 * empties the device list and binds the listener. When that connects, a task posted to mHandler
 * registers mCallback for the _rc._tcp type and queries the current services. Listener events go
 * through serviceAdd, serviceRemove and serviceClean. These keep sServiceList current and post add
 * and remove notices to the registered IDeviceServiceCallback on mHandler's thread. onDestroy
 * detaches the listener, stops the thread and cancels the notification.
 */
package com.evlerio.remotecontroller.phone;

import android.app.NotificationManager;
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
import android.view.KeyEvent;

import com.evlerio.airkan.common.Log;
import com.evlerio.airkan.common.ServiceData;
import com.evlerio.airkan.common.ServiceList;
import com.evlerio.airkan.common.Version;
import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.evlerio.airkan.common.aidl.ParcelService;
import com.evlerio.airkan.common.aidl.video.ParcelEvlerioVideoInfo;
import com.evlerio.airkan.common.aidl.video.ParcelVideoBasicInfo;
import com.evlerio.airkan.phone.R;
import com.evlerio.mdnssd.listener.aidl.IListenService;
import com.evlerio.mdnssd.listener.aidl.IServiceDNSCallback;
import com.evlerio.remotecontroller.phone.aidl.IDeviceServiceCallback;
import com.evlerio.remotecontroller.phone.aidl.IRCClientService;
import com.evlerio.remotecontroller.phone.aidl.IRCServiceCallback;

import java.util.ArrayList;
import java.util.List;

public class RCClientService extends Service {
    private static final String TAG = "RCClientService";
    /**
     * A DNS-SD service type. init makes it the only entry of sTypeList, the list passed when
     * mCallback is registered with the listener.
     */
    private static final String SERVICE_TYPE_RC = "_rc._tcp.local.";
    /**
     * The local protocol version, logged at creation and returned by getVersion. sRemoteVersion
     * holds the peer's version separately.
     */
    private static final Version sVersion = new Version(0x1000000, "Remote Controller Protocol Version 1.0");
    private static IListenService sIListenService = null;
    private static List<String> sTypeList = new ArrayList<String>();
    /**
     * Set only after registerRCCallbackWithTypeList succeeds, and cleared on disconnect or after
     * removal. unbindMdnssdService removes the callback only while this is true.
     */
    private static boolean sIsRegistered = false;
    private static IDeviceServiceCallback sIDeviceCallbackinService = null;
    /**
     * A zero-length array used only as a lock around sIDeviceCallbackinService. Binder threads in
     * RCServiceImpl write the field while mHandler's thread calls it.
     */
    private static byte[] sDSCLock = new byte[0];
    private static boolean sIsBind = false;
    /**
     * Public and static so other classes can read the discovered services. queryDevices returns
     * its getDevices snapshot.
     */
    public static ServiceList sServiceList = new ServiceList();
    private static Version sRemoteVersion = null;

    /**
     * Built when the service instance is constructed, so posted Runnables run on that thread's
     * looper. This is how device notices and the post-connect registration are delivered.
     */
    private Handler mHandler = new Handler();

    private NotificationManager mNotificationManager;

    /**
     * Set in onCreate, which Android runs before onBind. RCServiceImpl therefore dereferences it
     * without a null check.
     */
    private RCClientThread mClientThread = null;

    /**
     * Statics outlive a destroyed service instance in the same process, so every one is reset
     * here. sRemoteVersion starts as a default Version until setRemoteVersion stores the peer's.
     */
    private void init() {
        mClientThread = null;
        sIListenService = null;
        sIsRegistered = false;
        sIDeviceCallbackinService = null;
        sIsBind = false;

        sTypeList.clear();
        sTypeList.add(SERVICE_TYPE_RC);
        
        sRemoteVersion = new Version();
    }
    
    @Override
    public void onCreate() {
        Log.setLevel(android.util.Log.DEBUG);
        
        Log.d(TAG, " ==  ==  ==  ==  ==  == > onCreate");
        
        Log.w(TAG, "Remote Controller Protocol version:0x"
            +Integer.toHexString(sVersion.getVersion())
            +" desc:"
            +sVersion.getText());
        Log.w(TAG, "Remote Controller version: 2012-11-28");

        // Must come before startClientThread, because init nulls mClientThread and
        // startClientThread starts a thread only when that field is null.
        init();

        mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        
        startClientThread();
        
        // Empties the list directly, without serviceClean, so no removal notices are posted. init
        // has just cleared the device callback, so there is no one to notify.
        sServiceList.clean();
        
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
        
        // Each bind gets a new binder, but all of them share the static state and this instance's
        // mClientThread.
        return new RCServiceImpl();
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
        Log.d(TAG, " ==  ==  ==  ==  ==  == > RCClientService.onDestroy");
        // The listener is detached first, so no discovery events arrive while the client thread is
        // stopped and joined. Last, the notification with id R.string.rcs_service_start is
        // cancelled.
        unbindMdnssdService();
        stopClientThread();
        stopPhoneService();
        super.onDestroy();
    }

    private void bindMdnssdService() {
        // The result only says whether binding started. The binder arrives later in
        // serviceConnection.onServiceConnected.
        sIsBind = bindService(
            new Intent("evlerio.mdnssd.listener.aidl.IListenService").setPackage(getPackageName()), 
            serviceConnection, Context.BIND_AUTO_CREATE);
        if(sIsBind) {
            Log.d(TAG, "bind mDNSSD listener.");
        }else {
            Log.d(TAG, "bind mDNSSD listener failed.");
        }  
    }

    private void unbindMdnssdService() {
        Log.d(TAG, "unbindMdnssdService");
        // The callback is removed from the listener only while it is still registered. Because the
        // null assignment sits inside the try, an exception from removeRCCallback leaves
        // sIListenService set.
        if(sIListenService != null) {
            Log.d(TAG, "To remove callback on mdnssd.");
            try {
                if(sIsRegistered) {
                    sIListenService.removeRCCallback();
                    
                    Log.d(TAG, "callback removed");
                    sIsRegistered = false;
                }

                sIListenService = null;
            } catch(Exception e) {
                Log.e(TAG, "remove callback error.");
                e.printStackTrace();
            }
        }
        
        if(sIsBind) {
            Log.d(TAG, "to unbind from mdnssd");
            unbindService(serviceConnection);
            sIsBind = false;
        }

        // Posts a removal notice for every known device and then empties the list, so clients see
        // every device disappear when the listener goes away.
        serviceClean();
    }

    /**
     * Rebuilds the list from scratch. serviceClean reports each current device as removed. The
     * listener then fills serviceList, and each entry goes through serviceAdd, which reports it as
     * added. An exception is only logged and leaves the list in whatever state it reached.
     */
    public void queryService() {
        if(sIListenService != null) {
            Log.d(TAG, "To post query to mdnssd.");
            try {
                serviceClean();
                List<ParcelService> serviceList = new ArrayList<ParcelService>();
                sIListenService.queryRCService(serviceList);
                
                for(ParcelService ps : serviceList) {
                    serviceAdd(ps);
                }

                Log.d(TAG, "Query done");
            } catch(Exception e) {
                Log.e(TAG, "query service send error.");
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Query service not available.");
        }
    }

    public void startClientThread() {
        // A thread is created only when the field is null. stopClientThread does not clear the
        // field, so after a stop this call starts nothing.
        if(mClientThread == null) {
            mClientThread = new RCClientThread(this);
            Log.d(TAG, "thread is not alive. restart.");
            mClientThread.start();
        }
    }
    
    public void stopClientThread() {
        if(mClientThread != null) {
            // stopService asks the thread to finish and join waits for it, so onDestroy continues
            // only after the thread ends, unless the wait is interrupted.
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
        mNotificationManager.cancel(R.string.rcs_service_start);
        Log.d(TAG, "Stop service done");
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "onServiceConnected.");
            sIListenService = IListenService.Stub.asInterface(service);
            Log.d(TAG, "onServiceConnected done.");

            // Registration and the query both need sIListenService, so they run as a later message
            // on mHandler's thread after it is assigned, not inside this callback.
            mHandler.post(new Runnable() {
                public void run() {
                    Log.d(TAG, "to regisiter cb to mDNSSD");
                    sIsRegistered = registerCallbackToMdnssd();
                    Log.d(TAG, "to query services");
                    queryService();
                }
            });        
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "disconnect service");
            // The binding stays until unbindService (onServiceConnected comes again when the
            // listener is back), so sIsBind stays set; unbindMdnssdService no longer removes the
            // callback.
            sIListenService = null;
            sIsRegistered = false;
        }
    };

    private IServiceDNSCallback mCallback = new IServiceDNSCallback.Stub() {

        // Dispatch is wrapped so that a RuntimeException from one of the handlers below is logged
        // before it is rethrown to the binder. A RemoteException is printed and the transaction is
        // reported as not handled.
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            try {
                return super.onTransact(code, data, reply, flags);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                Log.w(TAG, "Unexpected remote exception" + e.toString());
                throw e;
            }
            return false;
        }

        public void onServiceInform(ParcelService services) throws RemoteException {
            Log.d(TAG, "service added:"+services.name);

            serviceAdd(services);
        }

        // Only logged here. onServiceInform and onServiceRemove are the events that change the
        // list.
        public void onServiceConnected(ParcelService services) throws RemoteException {
            Log.d(TAG, "service added:"+services.name);
        }

        public void onServiceRemove(ParcelService services) throws RemoteException {
            Log.d(TAG, "service removed:"+services.name);

            serviceRemove(services);
        }

        public void onServiceInformMsg(String msg) throws RemoteException {

           Log.d(TAG, "serviceInformMsg:" + msg);
        }
    };

    private boolean registerCallbackToMdnssd() {
        try {
            if (sIListenService != null) {
                sIListenService.registerRCCallbackWithTypeList(sTypeList, mCallback);
                Log.d(TAG, "Register CB success.");
                return true;
            }
            Log.w(TAG, "Register CB failed.");
        }
        catch (RemoteException e) {
            Log.e(TAG, "Register callback error: " + e.toString());
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * An exact match from find means a repeated event, which is ignored. A match from findIgnoreIP
     * is treated as the same device at another address. That entry is removed and its removal
     * notice posted before the new entry is added and announced. Both notices go through
     * mHandler's queue, so clients get onDeviceRemoved for the old address before onDeviceAdded
     * for the new one.
     */
    private synchronized void serviceAdd(ParcelService services) {
        final ServiceData sd = new ServiceData(services);
        ServiceData tmp = sServiceList.find(sd);
        if(tmp != null) {
            Log.d(TAG, "already exist: name["+sd.name+"] type["+sd.type
                +"] ip["+sd.getIP()+"] port["+sd.port+"]");
            return;
        }

        Log.i(TAG, "new: name["+sd.name+"] type["+sd.type
            +"] ip["+sd.getIP()+"] port["+sd.port+"]"
            +" text["+sd.extraText+"]");

        tmp = sServiceList.findIgnoreIP(sd);
        if(tmp != null) {
            Log.w(TAG, "Similar:new: name["+tmp.name+"] type["+tmp.type
                +"] ip["+tmp.getIP()+"] port["+tmp.port+"]");

            final ParcelDeviceData pdd = 
                new ParcelDeviceData(tmp.displayName, tmp.type, tmp.getIP(), tmp.extraText);
            mHandler.post(new Runnable() {
                public void run() {
                    RCClientService.this.deviceRemove(pdd);
                }
            });
            sServiceList.remove(tmp);
        }

        sServiceList.add(sd);
        ServiceData newsd = sServiceList.find(sd);

        // The notice data is copied now, while the method lock is held, so the posted Runnable
        // does not read list entries later.
        final ParcelDeviceData pdd = 
            new ParcelDeviceData(newsd.displayName, newsd.type, newsd.getIP(), newsd.extraText);
        Log.d(TAG, "device add, name:"+newsd.displayName+" type:"+newsd.type);
        mHandler.post(new Runnable() {
            public void run() {
                RCClientService.this.deviceAdd(pdd);
            }
        });
    }

    private synchronized void serviceRemove(ParcelService services) throws RemoteException {
        ServiceData oldsd = null;

        final ServiceData sd = new ServiceData(services);
        if(sd.ip == null || sd.getIP().equalsIgnoreCase("0.0.0.0")) {
            oldsd = sServiceList.find(services.name, services.type);
            if(oldsd == null) {
                Log.w(TAG, "can not find the service by name");
                return;
            }
        }else {
            oldsd = sServiceList.findIgnoreIP(sd);
            if(oldsd == null) {
                Log.w(TAG, "can not find the service");
                return;
            }
        }
        
        final ParcelDeviceData pdd = 
            new ParcelDeviceData(oldsd.displayName, oldsd.type, oldsd.getIP(), oldsd.extraText);
        Log.i(TAG, "device remove, name:"+oldsd.displayName+" type:"+oldsd.type);

        sServiceList.remove(oldsd);
                
        mHandler.post(new Runnable() {
            public void run() {
                RCClientService.this.deviceRemove(pdd);
            }
        });
    }
    
    /**
     * Iterates while holding the list's own monitor, so code that synchronizes on the same list
     * cannot change it mid-loop. Notices are only posted here, and clean runs after the loop ends.
     */
    private synchronized void serviceClean() {
        Log.d(TAG, "serviceClean");
        List<ServiceData> sdl = sServiceList.getList();
        
        synchronized(sdl) {
            for(ServiceData sd : sdl) {
                final ParcelDeviceData pdd = 
                    new ParcelDeviceData(sd.displayName, sd.type, sd.getIP(), sd.extraText);
                Log.i(TAG, "device remove, name:"+sd.displayName+" type:"+sd.type);

                mHandler.post(new Runnable() {
                    public void run() {
                        RCClientService.this.deviceRemove(pdd);
                    }
                });
            }
        }
        
        Log.d(TAG, "to clean list");
        sServiceList.clean();
    }
    
    /**
     * Runs on mHandler's thread. The lock keeps RCServiceImpl from replacing or clearing the
     * callback between the null check and the call. A dead client is forgotten, so later events
     * only log. Other failures keep the callback.
     */
    private void deviceAdd(ParcelDeviceData pdd) {
        synchronized(sDSCLock) {
            if(sIDeviceCallbackinService != null) {
                try {
                    sIDeviceCallbackinService.onDeviceAdded(pdd);
                    Log.d(TAG, "inform activity on device add done");
                } catch(DeadObjectException e) {
                    Log.w(TAG, "sIDeviceCallbackinService dead:"+e.toString());
                    sIDeviceCallbackinService = null;
                } catch(Exception e) {
                    Log.e(TAG, "inform activity on device add failed."+e.toString());
                    e.printStackTrace();
                }
            } else {
                Log.w(TAG, "no callback for service from activity.");
            }
        }
    }

    /**
     * Same locking and failure handling as deviceAdd, but calls onDeviceRemoved.
     */
    private void deviceRemove(ParcelDeviceData pdd) {
        synchronized(sDSCLock) {
            if(sIDeviceCallbackinService != null) {
                try {
                    sIDeviceCallbackinService.onDeviceRemoved(pdd);
                    Log.d(TAG, "inform activity on device remove done");
                } catch(DeadObjectException e) {
                    Log.w(TAG, "sIDeviceCallbackinService dead:"+e.toString());
                    sIDeviceCallbackinService = null;
                } catch(Exception e) {
                    Log.e(TAG, "inform activity on device remove failed."+e.toString());
                    e.printStackTrace();
                }
            } else {
                Log.w(TAG, "no callback for service from activity.");
            }
        }
    }

    /**
     * Binder interface for clients. The device callback is stored here under sDSCLock. RC
     * callbacks, connect, disconnect, keys and play are delegated to mClientThread.
     */
    public class RCServiceImpl extends IRCClientService.Stub {

        public void registerDeviceCallback(IDeviceServiceCallback cb) throws RemoteException {
            synchronized(sDSCLock) {
                sIDeviceCallbackinService = cb;
            }
        }
        
        public void removeDeviceCallback() throws RemoteException {
            synchronized(sDSCLock) {
                sIDeviceCallbackinService = null;
            }
        }
        
        public void registerRCCallback(IRCServiceCallback cb) throws RemoteException {
            mClientThread.registerCallback(cb);
        }
        
        public void removeRCCallback() throws RemoteException {
            mClientThread.removeCallback();
        }

        /**
         * Appends the snapshot to the caller's list without clearing it first, and always returns
         * 0.
         */
        public int queryDevices(List<ParcelDeviceData> deviceList) throws RemoteException {
            Log.d(TAG, "queryDevices");
            ParcelDeviceData[] dl = sServiceList.getDevices();

            Log.d(TAG, "queryDevices, name list: ");
            for(int i=0; i<dl.length; i++) {
                Log.d(TAG, dl[i].mName);
                deviceList.add(dl[i]);
            }
            
            return 0;
        }

        /**
         * Returns the client thread's connect result unchanged. sendKey and play, by contrast,
         * return 0 whatever the thread does.
         */
        public int connect(String appName, String svrName) throws RemoteException {
            Log.d(TAG, "connect enter");
            int ret = mClientThread.connect(appName, svrName);
            Log.d(TAG, "called connect");
            return ret;
        }
    
        public void disconnect(int handle) throws RemoteException {
            Log.d(TAG, "disConnect enter");
            mClientThread.stopConnection();
            Log.d(TAG, "called disConnect"); 
        }
    
        public int sendKey(int handle, KeyEvent keyEvent, String extra) throws RemoteException {
            Log.d(TAG, "sendKey enter");
            mClientThread.sendKey(handle, keyEvent, extra);
            Log.d(TAG, "called sendKey");
            return 0;
        }

        public int play(int handle, ParcelVideoBasicInfo vbi, ParcelEvlerioVideoInfo dvi) throws RemoteException {
            Log.d(TAG, "play enter");
            mClientThread.play(handle, vbi, dvi);
            Log.d(TAG, "called play");
            return 0;
        }
    }
    
    /**
     * init resets this to a default Version each time the service is created.
     */
    public static void setRemoteVersion(Version remoteVersion) {
        RCClientService.sRemoteVersion = remoteVersion;
    }
    
    public static Version getRemoteVersion() {
        return RCClientService.sRemoteVersion;
    }

    public static Version getVersion() {
        return RCClientService.sVersion;
    }
}
