/*
 * Parcelable form of one candidate playback URL, carrying the same six fields as VideoURL so that
 * the two can be copied into each other at a Binder boundary.
 */
package com.evlerio.airkan.common.aidl.video;

import android.os.Parcel;
import android.os.Parcelable;

import com.evlerio.airkan.common.video.VideoURL;

public class ParcelVideoURL implements Parcelable{

    public byte resolution = 0;

    public String url = null;

    public String header = null;

    public String title = null;

    public short index = 0;

    public short state = 0;

    public ParcelVideoURL(){

    }

    private ParcelVideoURL(Parcel pvu){
        readFromParcel(pvu);
    }

    /**
     * Copies each field from the plain VideoURL; strings are shared, not duplicated.
     */
    public ParcelVideoURL(VideoURL vu) {
        this.resolution = vu.resolution;
        this.url = vu.url;
        this.header = vu.header;
        this.title = vu.title;
        this.index = vu.index;
        this.state = vu.state;
    }

    /**
     * Reads in the same order writeToParcel writes. index and state travel as ints and are
     * narrowed back to shorts.
     */
    public void readFromParcel(Parcel in){
        this.resolution = in.readByte();
        this.url = in.readString();
        this.header = in.readString();
        this.title = in.readString();
        this.index = (short) in.readInt();
        this.state = (short) in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The resolution goes out as a single byte, matching the readByte call.
        dest.writeByte(this.resolution);
        dest.writeString(this.url);
        dest.writeString(this.header);
        dest.writeString(this.title);
        dest.writeInt(this.index);
        dest.writeInt(this.state);
    }

    public static final Parcelable.Creator<ParcelVideoURL> CREATOR = new Creator<ParcelVideoURL>() {

        @Override
        public ParcelVideoURL[] newArray(int size) {
            return new ParcelVideoURL[size];
        }

        @Override
        public ParcelVideoURL createFromParcel(Parcel in) {
            return new ParcelVideoURL(in);
        }
    };
}
