package com.evlerio.airkan.phone.aidl;

import com.evlerio.airkan.common.aidl.video.ParcelQueryData;
import com.evlerio.airkan.common.aidl.video.ParcelReverseRequest;

interface IVideoServiceCallback {
    void onAuthReqResponse(int handle, int result);
    void onPlayControlResponse(int handle, byte orgcode, byte errorcode, String msg);
    void onQueryResult(int handle, in ParcelQueryData data);
    int reverseReq(in ParcelReverseRequest request);
    void inform(String message);
    void onReleased();
    void onNetworkCongestion();
    void onDisconnected();
}
