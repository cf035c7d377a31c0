/*
 * Carries a data address, a TCP port, a screen width and height, and a device name as a
 * Parcelable. writeToParcel and both read methods use the same five-field order. The private
 * constructor goes through readFormParcel, while readFromParcel is the public entry for refilling
 * an existing object.
 */
package com.evlerio.airkan.common.aidl.photo;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelOfferData implements Parcelable {
    public String dataip;
    public int tcpport;
    public short screenWidth;
    public short screenHeight;
    public String mDeviceName;



    public ParcelOfferData() {

    }

    private ParcelOfferData(Parcel source) {
        readFormParcel(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.dataip);
        dest.writeInt(this.tcpport);
        // The short dimensions are widened to int on write and cast back to short on read, so any
        // short value returns unchanged.
        dest.writeInt(this.screenWidth);
        dest.writeInt(this.screenHeight);
        dest.writeString(this.mDeviceName);
    }

    public static final Parcelable.Creator<ParcelOfferData> CREATOR = new Parcelable.Creator<ParcelOfferData>() {
        public ParcelOfferData createFromParcel(Parcel source) {
            return new ParcelOfferData(source);
        }

        public ParcelOfferData[] newArray(int size) {
            return new ParcelOfferData[size];
        }
    };

    public void readFromParcel(Parcel source) {
        this.dataip = source.readString();
        this.tcpport = source.readInt();
        this.screenWidth = (short) source.readInt();
        this.screenHeight = (short) source.readInt();
        this.mDeviceName = source.readString();
    }

    /**
     * Same sequence as readFromParcel, and this is the copy CREATOR uses, so any format change
     * must be made in both methods.
     */
    private void readFormParcel(Parcel source) {
        this.dataip = source.readString();
        this.tcpport = source.readInt();
        this.screenWidth = (short) source.readInt();
        this.screenHeight = (short) source.readInt();
        this.mDeviceName = source.readString();
    }

}
