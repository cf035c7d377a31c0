/*
 * Carries an app name and an int service type across Binder as a Parcelable. writeToParcel emits
 * the string then the int, and readFromParcel, which the private constructor also uses, reads them
 * back in that order, so the two must change together.
 */
package com.evlerio.airkan.common.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelConnectedAppInfo implements Parcelable {
    public String AppName;
    public int mCurrentServiceType;


    public ParcelConnectedAppInfo() {

    }

    private ParcelConnectedAppInfo(Parcel source) {
        readFromParcel(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.AppName);
        dest.writeInt(this.mCurrentServiceType);
    }

    /**
     * Unmarshalling finds this field by the name CREATOR, so it must stay public, static and
     * final.
     */
    public static final Parcelable.Creator<ParcelConnectedAppInfo> CREATOR = new Parcelable.Creator<ParcelConnectedAppInfo>() {
        public ParcelConnectedAppInfo createFromParcel(Parcel source) {
            return new ParcelConnectedAppInfo(source);
        }

        public ParcelConnectedAppInfo[] newArray(int size) {
            return new ParcelConnectedAppInfo[size];
        }
    };

    public void readFromParcel(Parcel source) {
        this.AppName = source.readString();
        this.mCurrentServiceType = source.readInt();
    }
}
