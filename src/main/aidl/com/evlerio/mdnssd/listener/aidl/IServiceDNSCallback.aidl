package com.evlerio.mdnssd.listener.aidl;

import com.evlerio.airkan.common.aidl.ParcelService;

interface IServiceDNSCallback {
    void onServiceInform(in ParcelService services);
    void onServiceConnected(in ParcelService services);
    void onServiceRemove(in ParcelService services);
    void onServiceInformMsg(String msg);
}
