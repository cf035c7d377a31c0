/*
 * Plain form of one candidate playback URL tagged with a resolution byte; VideoMetaData selects
 * entries by that byte.
 */
package com.evlerio.airkan.common.video;

import com.evlerio.airkan.common.aidl.video.ParcelVideoURL;

public class VideoURL {
    public byte resolution = 0;
    public String url = null;
    public String header = null;
    public String title = null;
    public short index = 0;
    public short state = 0;

    public VideoURL() {
    }

    /**
     * Copies every field; strings are shared, not duplicated, and a null argument throws.
     */
    public VideoURL(ParcelVideoURL pvu){
        this.resolution = pvu.resolution;
        this.url = pvu.url;
        this.header = pvu.header;
        this.title = pvu.title;
        this.index = pvu.index;
        this.state = pvu.state;
    }

    /**
     * A field-by-field copy, so later changes to this object's fields do not reach the source.
     */
    public VideoURL(VideoURL vu) {
        this.resolution = vu.resolution;
        this.url = vu.url;
        this.header = vu.header;
        this.title = vu.title;
        this.index = vu.index;
        this.state = vu.state;
    }
}
