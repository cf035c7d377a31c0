/*
 * Wraps a media ID, an int named ci and a preferSource byte for Binder transfer as a Parcelable.
 * The converting constructor copies these three fields from an EvlerioVideoInfo. writeToParcel and
 * readFromParcel carry them as a long, an int and a byte in that order, and both methods must keep
 * that order.
 */
package com.evlerio.airkan.common.aidl.video;

import android.os.Parcel;
import android.os.Parcelable;

import com.evlerio.airkan.common.video.EvlerioVideoInfo;

public class ParcelEvlerioVideoInfo implements Parcelable {

    public long mediaID = 0;
    public int ci = 0;
    public byte preferSource = 0;

    public ParcelEvlerioVideoInfo() {
    }

    private ParcelEvlerioVideoInfo(Parcel source) {
        readFromParcel(source);
    }

    /**
     * The source must not be null, and only these three fields are taken from it.
     */
    public ParcelEvlerioVideoInfo(EvlerioVideoInfo dvi) {
        this.mediaID = dvi.mediaID;
        this.ci = dvi.ci;
        this.preferSource = dvi.preferSource;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.mediaID);
        dest.writeInt(this.ci);
        dest.writeByte(this.preferSource);
    }

    public static final Parcelable.Creator<ParcelEvlerioVideoInfo> CREATOR = new Parcelable.Creator<ParcelEvlerioVideoInfo>() {
        public ParcelEvlerioVideoInfo createFromParcel(Parcel source) {
            return new ParcelEvlerioVideoInfo(source);
        }

        public ParcelEvlerioVideoInfo[] newArray(int size) {
            return new ParcelEvlerioVideoInfo[size];
        }
    };

    public void readFromParcel(Parcel source) {
        this.mediaID = source.readLong();
        this.ci = source.readInt();
        this.preferSource = source.readByte();
    }

}
