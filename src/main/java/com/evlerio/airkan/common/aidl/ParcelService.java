/*
 * Describes a network service as a Parcelable: a name, a type, a port, free text, an array of
 * addresses and an action string. The private constructor, reached through CREATOR, calls
 * readFromParcel, which must mirror writeToParcel field by field. getIP picks one address from the
 * array.
 */
package com.evlerio.airkan.common.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelService implements Parcelable {
    public String name;
    public String type;
    public String[] ip = null;
    public int port;
    public String extraText = null;
    public String action = null;

    public ParcelService() {
    }

    private ParcelService(Parcel source) {
        readFromParcel(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.type);
        dest.writeInt(this.port);
        dest.writeString(this.extraText);
        // The explicit count lets the reader size its array first, because
        // readStringArray(String[]) fills a given array and requires its length to match the one
        // written.
        dest.writeInt(this.ip.length);
        dest.writeStringArray(this.ip);
        dest.writeString(this.action);
    }

    public static final Parcelable.Creator<ParcelService> CREATOR = new Parcelable.Creator<ParcelService>() {
        public ParcelService createFromParcel(Parcel source) {
            return new ParcelService(source);
        }

        public ParcelService[] newArray(int size) {
            return new ParcelService[size];
        }
    };

    private void readFromParcel(Parcel source) {
        this.name = source.readString();
        this.type = source.readString();
        this.port = source.readInt();
        this.extraText = source.readString();
        int len = source.readInt();
        this.ip = new String[len];
        source.readStringArray(ip);
        this.action = source.readString();
    }

    /**
     * Returns the last address, so {a, b} gives b; an empty array gives null.
     */
    public String getIP() {
        return (ip.length > 0) ? ip[ip.length - 1] : null;
    }
}
