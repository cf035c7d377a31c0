/*
 * Pairs a byte handle with a title as a Parcelable, written as one byte and then a string. CREATOR
 * builds instances through the private constructor and readFormParcel, while readFromParcel
 * refills an existing object in the same order, so all three methods must agree.
 */
package com.evlerio.airkan.common.aidl.photo;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelSliderType implements Parcelable {
    public byte handle = 0;
    public String title;

    public ParcelSliderType() {

    }

    private ParcelSliderType(Parcel source) {
        readFormParcel(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.handle);
        dest.writeString(this.title);
    }

    public static final Parcelable.Creator<ParcelSliderType> CREATOR = new Parcelable.Creator<ParcelSliderType>() {
        public ParcelSliderType createFromParcel(Parcel source) {
            return new ParcelSliderType(source);
        }

        public ParcelSliderType[] newArray(int size) {
            return new ParcelSliderType[size];
        }
    };

    public void readFromParcel(Parcel source) {
        this.handle = source.readByte();
        this.title = source.readString();
    }

    /**
     * Same order as readFromParcel; changing one without the other makes objects built by CREATOR
     * read differently from refilled ones.
     */
    private void readFormParcel(Parcel source) {
        this.handle = source.readByte();
        this.title = source.readString();
    }

}
