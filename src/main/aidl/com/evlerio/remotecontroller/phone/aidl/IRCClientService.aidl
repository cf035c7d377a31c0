package com.evlerio.remotecontroller.phone.aidl;

import android.view.KeyEvent;
import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.evlerio.airkan.common.aidl.video.ParcelEvlerioVideoInfo;
import com.evlerio.airkan.common.aidl.video.ParcelVideoBasicInfo;
import com.evlerio.remotecontroller.phone.aidl.IDeviceServiceCallback;
import com.evlerio.remotecontroller.phone.aidl.IRCServiceCallback;

interface IRCClientService {
    void registerDeviceCallback(IDeviceServiceCallback cb);
    void removeDeviceCallback();
    void registerRCCallback(IRCServiceCallback cb);
    void removeRCCallback();
    int queryDevices(out List<ParcelDeviceData> deviceList);
    int connect(String appName, String svrName);
    void disconnect(int handle);
    int sendKey(int handle, in KeyEvent keyEvent, String extra);
    int play(int handle, in ParcelVideoBasicInfo vbi, in ParcelEvlerioVideoInfo dvi);
}
