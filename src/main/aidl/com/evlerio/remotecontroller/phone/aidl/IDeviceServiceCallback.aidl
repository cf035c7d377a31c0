package com.evlerio.remotecontroller.phone.aidl;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;

interface IDeviceServiceCallback {
    void onDeviceAdded(in ParcelDeviceData device);
    void onDeviceRemoved(in ParcelDeviceData device);
}
