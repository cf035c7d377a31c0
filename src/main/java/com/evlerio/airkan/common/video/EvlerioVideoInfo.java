/*
 * Plain holder for a video's media ID, current episode and preferred source, built from the
 * Parcelable form.
 */
package com.evlerio.airkan.common.video;

import com.evlerio.airkan.common.aidl.video.ParcelEvlerioVideoInfo;

public class EvlerioVideoInfo {
    /**
     * Set only when built from a non-null parcel object; VideoMetaData treats a valid instance as
     * a source without a URL.
     */
    public boolean valid = false;
    public long mediaID = 0 ;
    public int ci = 0;
    public byte preferSource = 0;

    public EvlerioVideoInfo() {
    }

    public EvlerioVideoInfo(ParcelEvlerioVideoInfo pdvi) {
        if ( null != pdvi ) {
            this.mediaID = pdvi.mediaID;
            this.ci = pdvi.ci;
            this.preferSource = pdvi.preferSource;
            valid = true;
        }
    }
}
