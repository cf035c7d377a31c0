package com.evlerio.airkan.phone.aidl;

import com.evlerio.airkan.common.aidl.ParcelConnectedAppInfo;
import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.evlerio.airkan.common.aidl.photo.ParcelPhotoInfo;
import com.evlerio.airkan.common.aidl.photo.ParcelPhotoQueryData;
import com.evlerio.airkan.common.aidl.video.ParcelEvlerioVideoInfo;
import com.evlerio.airkan.common.aidl.video.ParcelQueryData;
import com.evlerio.airkan.common.aidl.video.ParcelVideoBasicInfo;
import com.evlerio.airkan.common.aidl.video.ParcelVideoURL;
import com.evlerio.airkan.phone.aidl.IDeviceServiceCallback;
import com.evlerio.airkan.phone.aidl.IPhotoServiceCallback;
import com.evlerio.airkan.phone.aidl.IVideoServiceCallback;

interface IAirkanClientService {
    void registerDeviceCallback(IDeviceServiceCallback cb);
    void removeDeviceCallback();
    void registerVideoCallback(IVideoServiceCallback cb);
    void removeVideoCallback(IVideoServiceCallback cb);
    void registerPhotoCallback(IPhotoServiceCallback cb);
    void removePhotoCallback();
    int queryDevices(out List<ParcelDeviceData> deviceList);
    void queryCurrentService(out ParcelConnectedAppInfo appInfo);
    int connect(String appName, String svrName);
    int connect2BT(String appName, String svrName);
    void disconnect(int handle);
    int play(int handle, in ParcelVideoBasicInfo basicInfo, in List<ParcelVideoURL> urls, in ParcelEvlerioVideoInfo videoInfo);
    int musicPlay(int handle, in ParcelVideoBasicInfo basicInfo, in List<ParcelVideoURL> urls, in ParcelEvlerioVideoInfo videoInfo);
    int playSp(int handle, String parameters);
    int stop(int handle);
    int pause(int handle);
    int resume(int handle);
    int seek(int handle, int position);
    int query(int handle, in ParcelQueryData data);
    int release(int handle);
    int setResolution(int handle, byte resolution);
    int setSource(int handle, byte preferSource);
    int setVolume(int handle, byte volume);
    int photoRequest(int handle, String deviceName);
    int photoPush(int handle, in ParcelPhotoInfo[] photoInfo);
    int photoShow(int handle, boolean slidershow, int sst, int filehandle, boolean isChangeShowType);
    int photoClean(int handle, boolean cleanAll, int filehandle);
    int photoQuery(int handle, in ParcelPhotoQueryData data);
    int photoClose(int handle);
    int photoViewSync(int handle, int newPhotoID, in int[] newViewParams, float newViewScale);
}
