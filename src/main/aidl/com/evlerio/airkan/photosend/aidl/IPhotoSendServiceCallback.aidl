package com.evlerio.airkan.photosend.aidl;

interface IPhotoSendServiceCallback {
    void onSendResult(boolean result, int handle);
    void onConnected(boolean connected);
    void onError(int error);
    void savePhotoData(in byte[] data, int handle, String fileName);
    void SaveMultiBlockDataInfo(String fileName, int blocks, int handle, int left);
    void savePhotoDataM(in byte[] data, int blockOrder, int length);
}
