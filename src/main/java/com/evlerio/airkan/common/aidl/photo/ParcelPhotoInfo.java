/*
 * Pairs a short handle with a title as a Parcelable, writing the handle first and then the title.
 * CREATOR goes through the private constructor to readFormParcel, and readFromParcel repeats that
 * order for refilling existing objects.
 */
package com.evlerio.airkan.common.aidl.photo;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelPhotoInfo implements Parcelable
{
	public short handle = 0;
	public String title;

	public ParcelPhotoInfo()
	{

	}

	private ParcelPhotoInfo(Parcel source)
	{
		readFormParcel(source);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The short handle travels as an int and the read side casts it back, so -1 returns as -1.
		dest.writeInt(this.handle);
		dest.writeString(this.title);
	}

	public static final Parcelable.Creator<ParcelPhotoInfo> CREATOR = new Parcelable.Creator<ParcelPhotoInfo>()
	{
		public ParcelPhotoInfo createFromParcel(Parcel source)
		{
			return new ParcelPhotoInfo(source);
		}

		public ParcelPhotoInfo[] newArray(int size)
		{
			return new ParcelPhotoInfo[size];
		}
	};

	public void readFromParcel(Parcel source)
	{
		this.handle = (short) source.readInt();
		this.title = source.readString();
	}

	private void readFormParcel(Parcel source)
	{
		this.handle = (short) source.readInt();
		this.title = source.readString();
	}

}
