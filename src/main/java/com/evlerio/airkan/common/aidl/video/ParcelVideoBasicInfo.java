/*
 * Carries two ints and four strings (playlength, position, title, url, header, deviceName) as a
 * Parcelable. A converting constructor copies the six fields from a VideoBasicInfo. writeToParcel
 * emits the two ints and then the four strings, and readFromParcel, also reached via CREATOR and
 * the private constructor, reads them in that order.
 */
package com.evlerio.airkan.common.aidl.video;

import android.os.Parcel;
import android.os.Parcelable;

import com.evlerio.airkan.common.video.VideoBasicInfo;

public class ParcelVideoBasicInfo implements Parcelable {

	public int     playlength = 0;
	public int     position = 0;
	public String  title ;
	public String  url ;
	public String  header ;
	public String  deviceName ;

	public ParcelVideoBasicInfo() {
	}

	private ParcelVideoBasicInfo(Parcel source) {
		readFromParcel(source);
	}

	/**
	 * Shallow copy that shares the strings with vbi; vbi must not be null, because every field is
	 * read from it.
	 */
	public ParcelVideoBasicInfo(VideoBasicInfo vbi){
		this.playlength = vbi.playlength ;
		this.position = vbi.position ;
		this.title = vbi.title ;
		this.url = vbi.url ;
		this.header = vbi.header ;
		this.deviceName = vbi.deviceName ;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.playlength);
		dest.writeInt(this.position);
		// Any of these strings may be null, since writeString and readString carry null through
		// unchanged.
		dest.writeString(this.title);
		dest.writeString(this.url);
		dest.writeString(this.header);
		dest.writeString(this.deviceName);
	}

	public static final Parcelable.Creator<ParcelVideoBasicInfo> CREATOR = new Parcelable.Creator<ParcelVideoBasicInfo>() {
		public ParcelVideoBasicInfo createFromParcel(Parcel source) {
			return new ParcelVideoBasicInfo(source);
		}

		public ParcelVideoBasicInfo[] newArray(int size) {
			return new ParcelVideoBasicInfo[size];
		}
	};

	public void readFromParcel(Parcel source) {
		this.playlength = source.readInt();
		this.position = source.readInt();
		this.title = source.readString();
		this.url = source.readString();
		this.header = source.readString();
		this.deviceName = source.readString();
	}

}
