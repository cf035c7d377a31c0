/*
 * Holds photo query flags, two handles, a status byte and slider type info, marshalled as a
 * Parcelable in one fixed seven-field order. writeToParcel defines that order. readFromParcel and
 * the private readFormParcel, which CREATOR reaches through the private constructor, both read it
 * back, so any change must be made in all three methods.
 */
package com.evlerio.airkan.common.aidl.photo;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelPhotoQueryData implements Parcelable {
    // query support
    public byte queryshow = 0;
    public byte checkavailability = 0;
    public short checkinghandle;
    public short showinghandle;
    // return status
    public byte status;
    // slidertype info
    public byte queryslidertype = 0;
    public byte slidertypecount = 0;


    public ParcelPhotoQueryData() {

    }

    private ParcelPhotoQueryData(Parcel source) {
        readFormParcel(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.queryshow);
        dest.writeByte(this.checkavailability);
        // The short handles are written as ints and narrowed back on read, while the bytes go
        // through writeByte and readByte. The byte and int slots must line up exactly on both
        // sides, or every later field shifts.
        dest.writeInt(this.checkinghandle);
        dest.writeInt(this.showinghandle);
        dest.writeByte(this.status);
        dest.writeByte(this.queryslidertype);
        dest.writeByte(this.slidertypecount);

    }

    public static final Parcelable.Creator<ParcelPhotoQueryData> CREATOR = new Parcelable.Creator<ParcelPhotoQueryData>() {
        public ParcelPhotoQueryData createFromParcel(Parcel source) {
            return new ParcelPhotoQueryData(source);
        }

        public ParcelPhotoQueryData[] newArray(int size) {
            return new ParcelPhotoQueryData[size];
        }
    };

    public void readFromParcel(Parcel source) {
        this.queryshow = source.readByte();
        this.checkavailability = source.readByte();
        this.checkinghandle = (short) source.readInt();
        this.showinghandle = (short) source.readInt();
        this.status = source.readByte();
        this.queryslidertype = source.readByte();
        this.slidertypecount = source.readByte();

    }

    /**
     * Must stay identical to readFromParcel, since both read parcels written by writeToParcel.
     */
    private void readFormParcel(Parcel source) {
        this.queryshow = source.readByte();
        this.checkavailability = source.readByte();
        this.checkinghandle = (short) source.readInt();
        this.showinghandle = (short) source.readInt();
        this.status = source.readByte();
        this.queryslidertype = source.readByte();
        this.slidertypecount = source.readByte();
    }

}
