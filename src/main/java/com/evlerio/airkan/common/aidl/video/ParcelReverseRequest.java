/*
 * Carries one musicControl byte as a Parcelable. writeToParcel and readFromParcel each handle just
 * that byte, and CREATOR rebuilds instances through the private constructor.
 */
package com.evlerio.airkan.common.aidl.video;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelReverseRequest implements Parcelable{

	/**
	 * Defaults to 0 on an object built by the no-argument constructor.
	 */
	public byte musicControl = 0;

	public ParcelReverseRequest() {}

	private ParcelReverseRequest(Parcel source) {
		readFromParcel(source);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByte(this.musicControl);
	}

	/**
	 * Found by name during unmarshalling, so it must stay a public static final field named
	 * CREATOR.
	 */
	public static final Parcelable.Creator<ParcelReverseRequest> CREATOR = new Parcelable.Creator<ParcelReverseRequest>() {
		public ParcelReverseRequest createFromParcel(Parcel source) {
			return new ParcelReverseRequest(source);
		}

		public ParcelReverseRequest[] newArray(int size) {
			return new ParcelReverseRequest[size];
		}
	};

	public void readFromParcel(Parcel source) {
		this.musicControl = source.readByte();
	}

}
