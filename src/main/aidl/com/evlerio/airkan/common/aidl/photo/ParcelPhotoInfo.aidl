package com.evlerio.airkan.common.aidl.photo;

parcelable ParcelPhotoInfo;
