/*
 * Describes a device as a Parcelable: a name, a type string, an address, free text and a platform
 * int. Overloaded constructors fill growing prefixes of the fields, and one constructor copies
 * another instance. Writing always appends platformID last. Reading checks the static
 * parcelVersion to decide whether to read that trailing int, so parcels without it can still be
 * read.
 */
package com.evlerio.airkan.common.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelDeviceData implements Parcelable {
    public String mName;
    public String mType;
    public String ip = null;
    public String extraText = null;
    public int platformID = 0;
    /**
     * Shared by all instances: 1 means read platformID and 0 means skip it. Any negative value
     * makes the next readFromParcel probe the parcel and overwrite this field with 1 or 0 for
     * every later read.
     */
    public static int parcelVersion = 1;
    public static final int KDeviceAirKan = 1;
    public static final int KDeviceBTSpeaker = 2;

    public ParcelDeviceData() {
    }

    private ParcelDeviceData(Parcel source) {
        readFromParcel(source);
    }

    public ParcelDeviceData(ParcelDeviceData pdd) {
        this.mName = pdd.mName;
        this.mType = pdd.mType;
        this.ip = pdd.ip;
        this.extraText = pdd.extraText;
        this.platformID = pdd.platformID;
    }

    public ParcelDeviceData(final String aName, final String aType) {
        this.mName = aName;
        this.mType = aType;
    }

    public ParcelDeviceData(final String aName, final String aType, final String aIp, final String aText) {
        this.mName = aName;
        this.mType = aType;
        this.ip = aIp;
        this.extraText = aText;
    }

    public ParcelDeviceData(final String aName, final String aType, final String aIp, final String aText, int pID) {
        this.mName = aName;
        this.mType = aType;
        this.ip = aIp;
        this.extraText = aText;
        this.platformID = pID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mName);
        dest.writeString(this.mType);
        dest.writeString(this.ip);
        dest.writeString(this.extraText);
        dest.writeInt(this.platformID);
    }

    public static final Parcelable.Creator<ParcelDeviceData> CREATOR = new Parcelable.Creator<ParcelDeviceData>() {
        public ParcelDeviceData createFromParcel(Parcel source) {
            return new ParcelDeviceData(source);
        }

        public ParcelDeviceData[] newArray(int size) {
            return new ParcelDeviceData[size];
        }
    };

    public void readFromParcel(Parcel source) {
        this.mName = source.readString();
        this.mType = source.readString();
        this.ip = source.readString();
        this.extraText = source.readString();
        // The probe counts the bytes left from the current position, so it gives the right answer
        // only when this record ends the parcel; for example, 4 bytes remaining sets the version
        // to 1.
        if (parcelVersion < 0) {
            // exactly one int left means platformID was written
            if (source.dataAvail() == 4) {
                parcelVersion = 1;
            } else {
                parcelVersion = 0;
            }
        }

        // At version 0, platformID is not read and keeps its current value, which is 0 on a fresh
        // object.
        if (parcelVersion == 1) {
            this.platformID = source.readInt();
        }

    }

}
