package com.evlerio.airkan.phone.aidl;

import com.evlerio.airkan.common.aidl.photo.ParcelOfferData;
import com.evlerio.airkan.common.aidl.photo.ParcelPhotoQueryData;
import com.evlerio.airkan.common.aidl.photo.ParcelSliderType;

interface IPhotoServiceCallback {
    void onAuthReqResponse(int handle, int result);
    void onPhotoOffer(int handle, in ParcelOfferData offer);
    void onPhotoControlResponse(int handle, byte orgcode, byte errorcode, String msg);
    void onPhotoQueryResult(int handle, in ParcelPhotoQueryData data, in ParcelSliderType[] sliderTypes);
    void onPhotoPull(in int[] pullList);
    void onReleased();
    void onDisconnected();
}
