package com.evlerio.airkan.photosend.aidl;

import com.evlerio.airkan.photosend.aidl.IPhotoSendServiceCallback;

interface IPhotoSendService {
    int startPhotoSend(String ip, int port, int remoteWidth, int remoteHeight);
    void registerCallback(IPhotoSendServiceCallback cb);
    void removeCallback();
    int stopPhotoSend();
    int sendPhoto(String fileName, int handle, int format, boolean highPriority, boolean isChanged);
    int sendPhotoData(String fileName, in byte[] data, int handle, int format, boolean highPriority, boolean isChanged);
    int sendPhotoDataM(in byte[] data, int blockOrder, int length);
    void MultiBlockDataInfo(String fileName, int format, int blocks, int handle, int totalLength, boolean highPriority, boolean isChanged);
}
