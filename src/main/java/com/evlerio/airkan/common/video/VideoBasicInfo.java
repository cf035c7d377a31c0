/*
 * Plain holder for a video's title, length, position, URL, header and device name, copied field by
 * field from ParcelVideoBasicInfo.
 */
package com.evlerio.airkan.common.video;

import com.evlerio.airkan.common.aidl.video.ParcelVideoBasicInfo;

public class VideoBasicInfo {

    public String title;
    /**
     * Stays at -1 when the object is built empty or from a null parcel object.
     */
    public int playlength = -1;
    public int position = 0;
    public String url;
    public String header;
    public String deviceName;

    public VideoBasicInfo() {
    }

    public VideoBasicInfo(ParcelVideoBasicInfo pvbi) {
        if ( null != pvbi ) {
            this.playlength = pvbi.playlength;
            this.position = pvbi.position;
            this.title = pvbi.title;
            this.url = pvbi.url;
            this.header = pvbi.header;
            this.deviceName = pvbi.deviceName;
        }
    }
}
