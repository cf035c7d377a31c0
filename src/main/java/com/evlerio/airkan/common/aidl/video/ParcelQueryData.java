/*
 * Carries a video status query and its answer as one Parcelable: a block of byte flags for the
 * values being asked about, followed by the values themselves. writeToParcel emits the ten flags
 * and then the eleven values, with playing and pausing encoded as bytes. readFromParcel, also used
 * by the private constructor behind CREATOR, reads the same sequence. Every field is marshalled
 * whatever the flags say, so the layout never changes.
 */
package com.evlerio.airkan.common.aidl.video;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelQueryData implements Parcelable {
    //status query support
    public byte querylen = 0;
    public byte querypos = 0;
    public byte querytitle = 0;
    public byte queryurl = 0;
    public byte queryplaystatus = 0;
    public byte queryresolution = 0;
    public byte querysource = 0;
    public byte querymediaid = 0 ;
    public byte queryci = 0;
    public byte queryvolume = 0;

    public int playlength ;
    public int position ;
    public String title ;
    public String url ;
    public boolean playing ;
    public boolean pausing ;
    public byte resolution ;
    public byte playsource;
    public long   mediaid;
    public int ci;
    public byte volume;

    public ParcelQueryData() {
    }

    private ParcelQueryData(Parcel source) {
        readFromParcel(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The ten flags lead the parcel, in the same order readFromParcel reads them.
        dest.writeByte(this.querylen);
        dest.writeByte(this.querypos);
        dest.writeByte(this.querytitle);
        dest.writeByte(this.queryurl);
        dest.writeByte(this.queryplaystatus);
        dest.writeByte(this.queryresolution);
        dest.writeByte(this.querysource);
        dest.writeByte(this.querymediaid);
        dest.writeByte(this.queryci);
        dest.writeByte(this.queryvolume);

        dest.writeInt(this.playlength);
        dest.writeInt(this.position);
        dest.writeString(this.title);
        dest.writeString(this.url);
        // Booleans go out as a byte of 1 or 0, in their slot right after url.
        dest.writeByte((byte)(playing?1:0));
        dest.writeByte((byte)(pausing?1:0));
        dest.writeByte(this.resolution);
        dest.writeByte(this.playsource);
        // mediaid goes out as a full long while ci stays an int, so the reader must call readLong
        // and then readInt at this point.
        dest.writeLong(this.mediaid);
        dest.writeInt(this.ci);
        dest.writeByte(this.volume);
    }

    public static final Parcelable.Creator<ParcelQueryData> CREATOR = new Parcelable.Creator<ParcelQueryData>() {
        public ParcelQueryData createFromParcel(Parcel source) {
            return new ParcelQueryData(source);
        }

        public ParcelQueryData[] newArray(int size) {
            return new ParcelQueryData[size];
        }
    };

    /**
     * Must consume the fields in exactly the order writeToParcel produced them, because reading
     * one type out of place shifts every later value.
     */
    public void readFromParcel(Parcel source) {
        this.querylen =source.readByte();
        this.querypos =source.readByte();
        this.querytitle =source.readByte();
        this.queryurl =source.readByte();
        this.queryplaystatus =source.readByte();
        this.queryresolution =source.readByte();
        this.querysource =source.readByte();
        this.querymediaid =source.readByte();
        this.queryci =source.readByte();
        this.queryvolume =source.readByte();

       this.playlength = source.readInt();
       this.position = source.readInt();
       this.title = source.readString();
       this.url = source.readString();

       // Any nonzero byte reads as true, so both 1 and 2 mean playing; only 0 gives false.
       byte play= source.readByte();
       if (play == 0)
           this.playing = false;
       else
           this.playing = true;

        byte pause = source.readByte();
        if(pause==0)
            this.pausing = false;
        else
            this.pausing = true;

       this.resolution =source.readByte();
       this.playsource =source.readByte();
       this.mediaid =source.readLong();
       this.ci = source.readInt();
       this.volume =source.readByte();
    }

}
