/*
 * Runs a bound Android service through which a client, over the IPhotoSendService AIDL interface,
 * starts a PhotoSender thread toward an IP, port and remote screen size, hands it photos by file
 * name or as raw bytes, and stops it. The sender reports results, connection status and errors
 * through PhotoSendServiceHandler, which posts them as Messages and forwards them to the
 * registered IPhotoSendServiceCallback. Large images cross the binder in 256 KiB blocks both ways:
 * outgoing in SendImageData, incoming as one MultiBlockDataInfo call followed by sendPhotoDataM
 * calls. Fields written by one AIDL call are read by later ones, so startPhotoSend must precede
 * any send, since it creates mPhotoSender.
 */
package com.evlerio.airkan.photosend;

import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.evlerio.airkan.common.Log;
import com.evlerio.airkan.photosend.aidl.IPhotoSendService;
import com.evlerio.airkan.photosend.aidl.IPhotoSendServiceCallback;

public class PhotoSendService extends Service {

    private static final String TAG = "PhotoSendService";

    private static WifiManager.WifiLock sWifiLock = null;

    /**
     * True once a sender thread is started; afterwards it follows the connection status reported
     * by the sender, so a dropped connection allows startPhotoSend to create a new sender.
     */
    private boolean mIsRunning = false;
    private PhotoSender mPhotoSender = null;
    private Handler mHandler = new Handler();


    /**
     * Set by registerCallback and cleared by removeCallback, or whenever a DeadObjectException
     * shows the client process has gone; every report path checks it for null first.
     */
    private IPhotoSendServiceCallback mPhotoSendServiceCallback = null;
    /**
     * Target address and remote screen size from the last startPhotoSend, passed to each newly
     * created PhotoSender.
     */
    private String mIp = null;
    private int mPort = 0;
    /**
     * Parameters of the current photo, written by sendPhoto or MultiBlockDataInfo and read later
     * when the photo is actually handed to the sender.
     */
    private String mFileName = null;
    private int mRemoteWidth = 0;
    private int mRemoteHeight = 0;
    private int mHandle = -1;
    private int mFormat = 0;
    private boolean mHighPriority = false;
    private boolean mIsChanged = false;
    /**
     * Reassembly buffer sized by MultiBlockDataInfo; incoming blocks are copied into it until the
     * last expected block index arrives.
     */
    private byte[] mImageData = null;
    private int mBlockCounts = 0;

    private void init() {
        mIsRunning = false;
        mPhotoSender = null;
        mBlockCounts = 0;
        mImageData = null;
    }

    @Override
    public void onCreate() {
        Log.setLevel(android.util.Log.DEBUG);
        Log.d(TAG, "============> onCreate");
        init();
        super.onCreate();
        Log.d(TAG, "============> onCreate done");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.d(TAG, "============> onStart");
        super.onStart(intent, startId);
        Log.d(TAG, "============> onStart done.");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "============> onBind");
        return new PhotoSendServiceImpl();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "============> onUnbind");
        // The sender is stopped as soon as the client unbinds; returning false tells Android not
        // to call onRebind for later binds.
        postStopPhotoSender();
        return false;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(TAG, "============> onRebind");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "============> onDestroy");
        super.onDestroy();
    }

    /**
     * A second start while running is only logged and still returns 0; otherwise a fresh
     * PhotoSender gets the handler so its thread can report back through messages.
     */
    int postStartPhotoSender() {
        if (mIsRunning) {
            Log.d(TAG, "already running");
        } else {
            Log.d(TAG, "to start photo sender");
            mPhotoSender = new PhotoSender(this, mPhotoSendServiceHandler);
            mPhotoSender.setScreenSize(mIp, mPort, mRemoteWidth, mRemoteHeight);
            mPhotoSender.start();
            mIsRunning = true;
        }
        return 0;
    }

    private void postSendPhoto() {
        Log.d(TAG, "enter postSendPhoto, handle:" + mHandle);
        // The handle is narrowed to short and the format to byte, so for example handle 70000
        // reaches the sender as 4464.
        if (mHighPriority) {
            mPhotoSender.sendShowingPhoto(mFileName, (short)mHandle, (byte)mFormat, mIsChanged);
        } else {
            mPhotoSender.sendPhoto(mFileName, (short)mHandle, (byte)mFormat, mIsChanged);
        }
    }

    private void postSendPhotoData(String fileName, byte[] data, int handle, int format, boolean changed) {
        mPhotoSender.sendPhotoData(fileName, data, (short)handle, (byte)format, changed);
    }

    /**
     * Signals the sender to stop and then joins it, blocking the caller until the thread ends;
     * mIsRunning stays set here and changes only when a status message arrives.
     */
    int postStopPhotoSender() {
        if (!mIsRunning) {
            Log.d(TAG, "already stopped");
        } else {
            Log.d(TAG, "to stop photo sender");
            if (mPhotoSender != null) {
                mPhotoSender.stopSendMessage();
                mPhotoSender.stopsender();
                try {
                    mPhotoSender.join();
                    Log.d(TAG, "thread stopped");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    private PhotoSendServiceHandler mPhotoSendServiceHandler = new PhotoSendServiceHandler();

    /**
     * Created as a field initializer with the no-argument Handler constructor, so handleMessage
     * runs on the looper of the thread that constructed the service, not on the sender thread.
     */
    public class PhotoSendServiceHandler extends Handler {

        private static final int MSG_SEND_RESULT = 1;
        private static final int MSG_STATUS = 2;
        private static final int MSG_SEND_ERROR = 3;

        /**
         * Each case reads the Bundle keys written by the matching send method below; a
         * DeadObjectException clears the callback so later reports are only logged.
         */
        public void handleMessage(Message msg) {

            switch(msg.what) {
                case MSG_SEND_RESULT:
                    Log.d(TAG, "enter handleMessage send result");
                    boolean result = msg.getData().getBoolean("result");
                    int handle = msg.getData().getInt("handle");
                    if (mPhotoSendServiceCallback != null) {
                        try {
                            mPhotoSendServiceCallback.onSendResult(result, handle);
                        } catch (DeadObjectException e) {
                            Log.w(TAG, "mPhotoSendServiceCallback dead:" + e.toString());
                            mPhotoSendServiceCallback = null;
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.e(TAG, "photo send service call back not ready");
                    }
                    break;
                case MSG_STATUS:
                    Log.d(TAG, "enter handleMessage set connstatus");
                    boolean connstatus = msg.getData().getBoolean("status");
                    // Connection status doubles as the running flag, so a false status lets
                    // postStartPhotoSender build a new sender.
                    mIsRunning = connstatus;
                    if (mPhotoSendServiceCallback != null) {
                        try {
                            mPhotoSendServiceCallback.onConnected(connstatus);

                        } catch (DeadObjectException e) {
                            Log.w(TAG, "mPhotoSendServiceCallback dead:" + e.toString());
                            mPhotoSendServiceCallback = null;
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        Log.e(TAG, "photo send service call back not ready");
                    }
                    break;
                case MSG_SEND_ERROR:
                    Log.d(TAG, "enter handleMessage for error report");
                    int error = msg.getData().getInt("error");
                    if (mPhotoSendServiceCallback != null) {
                        try {
                            mPhotoSendServiceCallback.onError(error);
                        } catch (DeadObjectException e) {
                            Log.w(TAG, "mPhotoSendServiceCallback dead:" + e.toString());
                            mPhotoSendServiceCallback = null;
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        Log.e(TAG, "photo send service call back not ready");
                    }
                    break;
            }
        }

        /**
         * The send methods may be called from the sender thread; wrapping values in a Bundle and
         * posting moves the callback call onto the handler's thread.
         */
        public void sendConnStatus(boolean connstatus) {
            Message m = this.obtainMessage();
            Bundle b = new Bundle();
            b.putBoolean("status", connstatus);
            m.setData(b);
            m.what = MSG_STATUS;
            this.sendMessage(m);
        }


        public void sendResult(boolean rst, int handle) {
            Message m = this.obtainMessage();
            Bundle b = new Bundle();
            b.putBoolean("result", rst);
            b.putInt("handle", handle);
            m.setData(b);
            m.what = MSG_SEND_RESULT;
            this.sendMessage(m);
        }

        public void sendError(int error) {
            Message m = this.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("error", error);
            m.setData(b);
            m.what = MSG_SEND_ERROR;
            this.sendMessage(m);
        }

        public void saveImageData(String fileName, int handle, byte[] data) {
            SendImageData(data, fileName, handle);
        }
    }

    /**
     * Images below 256 KiB go in one savePhotoData call; larger ones are announced with block
     * count and total length, then sent block by block in index order.
     */
    void SendImageData(byte[] data, String fileName, int handle) {
        Log.i(TAG, "save to cache, length: " + data.length + " handle: " + handle);
        // transfer data by trunks
        try {
            final int trunk = 256 * 1024;
            if (data.length < trunk) {
                if (mPhotoSendServiceCallback != null) {
                    mPhotoSendServiceCallback.savePhotoData(data, handle, fileName);
                }
                else {
                    Log.w(TAG, "photo send service not exist");
                }
            }
            else {
                // For 614400 bytes, blocks is 2 and 3 are announced: 262144, 262144, then 90112
                // bytes. An exact multiple such as 524288 also announces 3, and the last one is a
                // zero-length block.
                int blocks = data.length / trunk;
                int left = data.length;
                Log.d(TAG, "send photo data in blocks on aidl: " + (blocks + 1));

                if (mPhotoSendServiceCallback != null) {
                    mPhotoSendServiceCallback.SaveMultiBlockDataInfo(fileName, (blocks + 1), handle, left);
                }
                else {
                    Log.w(TAG, "photo send service not exist");
                }

                for (int i = 0; i < blocks + 1; ++ i) {
                    // Only a remainder strictly larger than a block takes a full block; a
                    // remainder equal to one block goes through the else branch with the same
                    // size.
                    if (left > trunk) {
                        byte[] dataM = new byte[trunk];
                        System.arraycopy(data, trunk*i, dataM, 0, trunk);
                        if (mPhotoSendServiceCallback != null) {
                            mPhotoSendServiceCallback.savePhotoDataM(dataM, i, trunk);
                        }
                        else {
                            Log.w(TAG, "photo send service not exist");
                        }
                        left -= trunk;
                    } else {
                        byte[] dataLeft = new byte[left];
                        System.arraycopy(data, trunk*i, dataLeft, 0, left);
                        if (mPhotoSendServiceCallback != null) {
                            mPhotoSendServiceCallback.savePhotoDataM(dataLeft, i, left);
                        }
                        else {
                            Log.w(TAG, "photo send service not exist");
                        }
                        left -= left;
                    }
                }
            }
        } catch (DeadObjectException e) {
            Log.w(TAG, "mPhotoSendServiceCallback dead:" + e.toString());
            mPhotoSendServiceCallback = null;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binder calls arrive on binder threads, not on the handler, and write the shared fields above
     * directly.
     */
    public class PhotoSendServiceImpl extends IPhotoSendService.Stub {
        @Override
        // start the photo send service
        public int startPhotoSend(String ip, int port, int remoteWidth, int remoteHeight) {
            Log.d(TAG, "enter start photo send");
            mIp = ip;
            mPort = port;
            mRemoteWidth = remoteWidth;
            mRemoteHeight = remoteHeight;
            // The address and size fields are updated even when a sender is already running, but
            // that sender keeps the values it was given.
            postStartPhotoSender();
            return 0;
        }

        // register callback
        public void registerCallback(IPhotoSendServiceCallback cb) {
            mPhotoSendServiceCallback = cb;
        }

        // remove callback
        public void removeCallback() {
            mPhotoSendServiceCallback = null;
        }

        @Override
        // stop photo send service
        public int stopPhotoSend() {
            postStopPhotoSender();
            return 0;
        }

        @Override
        // send photo
        public int sendPhoto(String fileName, int handle, int format,
                boolean highPriority, boolean isChanged) {
            // The parameters are stored in fields first because postSendPhoto reads them from
            // there rather than from arguments.
            mFileName = fileName;
            mHandle = handle;
            mFormat = format;
            mIsChanged = isChanged;
            mHighPriority = highPriority;
            postSendPhoto();
            return 0;
        }

        @Override
        public int sendPhotoData(String fileName, byte[] data, int handle,
                          int format, boolean highPriority, boolean isChanged) throws RemoteException {
            postSendPhotoData(fileName, data, handle, format, isChanged);
            return 0;
        }

        // pass multi block
        @Override
        public int sendPhotoDataM(byte[] data, int blockOrder, int length) throws RemoteException {
            Log.d(TAG, "receive one multi blocks photo: " + blockOrder);
            int trunk = 256 * 1024;
            if (mImageData == null || data == null || blockOrder < 0 || blockOrder >= mBlockCounts
                    || length < 0 || length > data.length
                    || (long) trunk * blockOrder + length > mImageData.length) {
                Log.e(TAG, "invalid multi block photo: " + blockOrder + ", length: " + length);
                return -1;
            }
            System.arraycopy(data, 0, mImageData, trunk*blockOrder, length);
            // Completion is judged only by the arrival of the last index, so with 3 blocks, block
            // 2 triggers the send; the earlier blocks must already be in place.
            if (mBlockCounts == (blockOrder+1)) {
                postSendPhotoData(mFileName, mImageData, mHandle, mFormat, mIsChanged);
                Log.d(TAG, "receive one multi blocks photo");
            }
            return 0;
        }

        // to get multi block infomation(name, format, counts, handle, bool)
        public void MultiBlockDataInfo(String fileName, int format, int blocks, int handle, int totalLength,
                                       boolean highPriority, boolean isChanged) throws RemoteException
        {
            // A new call replaces the buffer and block count, discarding any partly received
            // image.
            if (totalLength < 0 || blocks < 0) {
                Log.e(TAG, "invalid multi block info, blocks: " + blocks + " length: " + totalLength);
                return;
            }
            mFileName = fileName;
            mFormat = format;
            mHandle = handle;
            mIsChanged = isChanged;
            // With blocks set to 0, every later sendPhotoDataM is rejected, since no block index
            // is below the count.
            mImageData = new byte[totalLength];
            mBlockCounts = blocks;
        }
    }
}
