/*
 * Holds one playback entry: resolution, URL and, for music, a title, play-order index and edit
 * state. parse and parse4Music read type-tagged fields in a loop: a 1-byte value field, 2-byte
 * order field, or string field with 2-byte length prefix. make and make4Music write these fields
 * back behind a 2-byte total-length prefix into the inherited data field. The static makeType
 * helpers build single fields.
 */
package com.evlerio.airkan.parse;

import com.evlerio.airkan.common.AirkanDef;
import com.evlerio.airkan.common.Log;

/**
 * 视频播放URL以及播放状态定义 
 */
public class VideoURL extends Packet {
	private String TAG = "VideoURL";
	/**
	 * Set only by the constructors that receive a non-null URL; isValid reports it.
	 */
	private boolean mIsValid = false;
	private byte mResolution = 0;
	private String mUrl = null;
	private String mTitle = null;
	private short mIndex = 0;
	private byte mState = 0;

	public VideoURL() {
		//当前没有打开URL视频
	}

	public VideoURL(byte resolution, String url) {
		this.mResolution = resolution;
		if (url == null) {
			Log.w(TAG, "url is null");
		} else {
			this.mUrl = url;
			this.mIsValid = true;
		}
	}

	/**
	 * When url is null, title, index and state are left at their defaults and the entry stays
	 * invalid.
	 */
	public VideoURL(byte resolution, String title, String url, int index, int state) {
		this.mResolution = resolution;
		if (url == null) {
			Log.w(TAG, "music url is null");
		} else {
			this.mTitle = title;
			this.mIndex = (short) index;
			this.mState = (byte) state;
			this.mUrl = url;
			this.mIsValid = true;
		}
	}

	/**
	 * Walks fields until the end of data, returning 0 if every field was read and -1 at the first
	 * unknown type or truncated field. An empty array returns 0 and changes nothing. Fields
	 * already read before a failure stay stored.
	 */
	public int parse(byte[] data) {
		byte type;
		short urllen;
		int retval = -1;

		for (int i = 0; i < data.length; ) {			
			type = data[i];

			Log.d(TAG, "type:" + type);
            
			switch (type) {
			case AirkanDef.PLAYCTRL_TYPE_RESOLUTION:
				// The resolution field is two bytes, type and value, so the value byte must exist.
				if (i + 1 >= data.length) {
					Log.e(TAG, "data length error during parsing resolution");
					return retval;
				}
				mResolution = data[i + 1];
				Log.d(TAG, "resolution:" + mResolution);
				i += 2;
				break;
			case AirkanDef.PLAYCTRL_TYPE_URL:
				Log.d(TAG, "to parse url, i:" + i);
				// Both length bytes must lie inside the array: a URL tag at i=4 needs length above
				// 6.
				if (i + 2 >= data.length) {
					Log.e(TAG, "data length error during parsing url");
					return retval;
				}
				byte[] burllen = new byte[2];
				System.arraycopy(data, i + 1, burllen, 0, 2);
				urllen = TypeConvertor.byteArrayToShort(burllen);
				
				Log.d(TAG, "url len:" + urllen);
				
				i += 3;
				
				// A length above 32767 reads back as a negative short and is rejected here.
				if (urllen < 0) {
					Log.e(TAG, "invalid data length error during parsing url");
					return retval;
				}
				
				// Here i already points past the tag and length. With i=5 and urllen=10, data must
				// hold at least 15 bytes.
				if (urllen + i > data.length) {
					Log.e(TAG, "data length error during parsing url");
					return retval;
				}

				byte[] burl = new byte[urllen];
				
				System.arraycopy(data, i, burl, 0, urllen);
				
				// Decoded with the platform default charset, as makeTypeString encodes with it.
				mUrl = new String(burl);
				
				i += urllen;
			
				break;
			default:
				Log.w(TAG, "invalid type:" + type);
				return retval;
			}
		}
		
		retval = 0;
		
		return retval;
	}

	/**
	 * Output is a 2-byte length, the 2-byte resolution field, then the URL field if a URL is set.
	 * For URL "abc" the URL field is 6 bytes, the prefix holds 8 and data is 10 bytes long. The
	 * prefix does not count itself.
	 */
	public byte[] make() {
		byte[] bres = {AirkanDef.PLAYCTRL_TYPE_RESOLUTION, mResolution};
		byte[] burl = null;
		
		if (mUrl != null) {
			burl = makeTypeString(AirkanDef.PLAYCTRL_TYPE_URL, mUrl);
		}
		
		if (burl != null) {
			byte blen[] = TypeConvertor.shortToByteArray((short)(bres.length + burl.length));
			Log.d(TAG, "make: res, url.");
			data = ByteOp.concat(blen, bres, burl);
		} else {
			byte blen[] = TypeConvertor.shortToByteArray((short)(bres.length));
			Log.d(TAG, "make: res.");
			data = ByteOp.concat(blen, bres);
		}
		
		Log.d(TAG, "data len:" + data.length);
			
		return data;
	}

	/**
	 * Same walk and return rules as parse, but accepting URL, title, play-order and edit-state
	 * fields; a resolution field here counts as an unknown type and fails.
	 */
	public int parse4Music(byte[] data) {
		byte type;
		short urllen;
		short titlelen;
		int retval = -1;

		for (int i = 0; i < data.length; ) {
			type = data[i];

			Log.d(TAG, "type:" + type);

			byte[] border;
			switch (type) {
				case AirkanDef.PLAYCTRL_TYPE_URL:
					Log.d(TAG, "to parse url, i:" + i);
					if (i + 2 >= data.length) {
						Log.e(TAG, "data length error during parsing url");
						return retval;
					}
					byte[] burllen = new byte[2];
					System.arraycopy(data, i + 1, burllen, 0, 2);
					urllen = TypeConvertor.byteArrayToShort(burllen);

					Log.d(TAG, "url len:" + urllen);

					i += 3;

					if (urllen < 0) {
						Log.e(TAG, "invalid data length error during parsing url");
						return retval;
					}

					if (urllen + i > data.length) {
						Log.e(TAG, "data length error during parsing url");
						return retval;
					}

					byte[] burl = new byte[urllen];

					System.arraycopy(data, i, burl, 0, urllen);

					mUrl = new String(burl);

					i += urllen;
					Log.d(TAG, "mUrl: " + mUrl);
					break;
				case AirkanDef.PLAYCTRL_TYPE_TITLE:
					Log.d(TAG, "to parse title, i:" + i);
					if (i + 2 >= data.length) {
						Log.e(TAG, "data length error during parsing title");
						return retval;
					}
					byte[] btitlellen = new byte[2];
					System.arraycopy(data, i + 1, btitlellen, 0, 2);
					titlelen = TypeConvertor.byteArrayToShort(btitlellen);

					Log.d(TAG, "title len:" + titlelen);

					i += 3;

					if (titlelen < 0) {
						Log.e(TAG, "invalid data length error during parsing url");
						return retval;
					}

					if (titlelen + i > data.length) {
						Log.e(TAG, "data length error during parsing url");
						return retval;
					}

					byte[] btitle = new byte[titlelen];

					System.arraycopy(data, i, btitle, 0, titlelen);

					mTitle = new String(btitle);

					i += titlelen;
					Log.d(TAG, "mTitle: " + mTitle);

					break;
				case AirkanDef.PLAYCTRL_TYPE_MUSIC_PLAY_ORDER:
					// Play order is a tag plus a 2-byte short, so three bytes must be present.
					if (i + 2 >= data.length) {
						Log.e(TAG, "data length error during parsing order");
						return retval;
					}
					border = new byte[2];
					System.arraycopy(data, i + 1, border, 0, 2);
					mIndex = TypeConvertor.byteArrayToShort(border);
					i += 3;
					Log.d(TAG, "border: " + mIndex);
					break;
				case AirkanDef.PLAYCTRL_TYPE_MUSIC_EDIT:
					// Edit state is a tag plus one byte.
					if (i + 1 >= data.length) {
						Log.e(TAG, "data length error during parsing state");
						return retval;
					}
					mState = data[i + 1];
					Log.d(TAG, "music edit state:" + mState);
					i += 2;
					break;
				default:
					Log.w(TAG, "invalid type:" + type);
					return retval;
			}
		}

		retval = 0;

		return retval;
	}

	/**
	 * Writes title (if set), URL, play order and edit state behind a 2-byte length; no resolution
	 * is written. A null URL still produces a URL field with zero length. With no title and URL
	 * "ab": 5 + 2 + 2 + 1 = 10 in the prefix, 12 bytes in all.
	 */
	public byte[] make4Music() {
		byte[] bordertype = {AirkanDef.PLAYCTRL_TYPE_MUSIC_PLAY_ORDER};
		byte[] border = TypeConvertor.shortToByteArray(mIndex);

		byte[] bstate = makeTypeByte(AirkanDef.PLAYCTRL_TYPE_MUSIC_EDIT, mState);

		byte[] burl = makeTypeString(AirkanDef.PLAYCTRL_TYPE_URL, mUrl);

		// title is optional; left out of the packet when not set
		byte[] btitle = new byte[0];
		if (mTitle != null) {
			btitle = makeTypeString(AirkanDef.PLAYCTRL_TYPE_TITLE, mTitle);
		}

		// The trailing 1 counts the play-order tag byte, which is held apart from the 2-byte order
		// value.
		byte blen[] = TypeConvertor.shortToByteArray((short)(btitle.length + burl.length + border.length + bstate.length + 1));
		Log.i(TAG, "data content:" + blen[0] + " : " + blen[1]);
		data = ByteOp.concat(blen, btitle, burl, bordertype, border, bstate);

		Log.i(TAG, "data content len:" + data.length);

		for (int i = 0; i < data.length; i++) {
			Log.e(TAG, "data content: " + data[i]);
		}

		return data;
	}

	public void setValid() {
		Log.d(TAG, "set to valid.");

		return;
	}

	public void setInValid() {
		Log.d(TAG, "set to invalid.");

		return;
	}

	public boolean isValid() {
		Log.d(TAG, "valid:" + mIsValid);

		return mIsValid;
	}

	public byte getResolution() {
		Log.d(TAG, "resolution:" + mResolution);

		return mResolution;
	}

	public void setResolution(byte resolution) {
		Log.d(TAG, "resolution:" + resolution);

		mResolution = resolution;

		return;
	}

	public String getURL() {
		Log.d(TAG, "url:" + mUrl);

		return mUrl;
	}

	public void setURL(String url) {
		Log.d(TAG, "url:" + url);

		return;
	}

	/**
	 * Produces 5 bytes: type, then the 4 bytes from intToByteArray.
	 */
	public static byte[] makeTypeInt(byte type, int value) {
		byte[] bvalue = TypeConvertor.intToByteArray(value);

		byte[] data = new byte[5];

		data[0] = type;
		System.arraycopy(bvalue, 0, data, 1, 4);

		return data;
	}

	/**
	 * Produces type, 2-byte length, then the string bytes; null gives a field of length zero.
	 * Strings longer than 32767 bytes store a length that reads back negative.
	 */
	public static byte[] makeTypeString(byte type, String value) {
		byte[] bvalue;
		if (value != null) {
			bvalue = value.getBytes();
		} else {
			bvalue = new byte[0];
		}
		byte[] blen = TypeConvertor.shortToByteArray((short)(bvalue.length));

		byte[] data = new byte[bvalue.length + 3];
		data[0] = type;
		System.arraycopy(blen, 0, data, 1, 2);
		System.arraycopy(bvalue, 0, data, 3, bvalue.length);

		return data;
	}

	/**
	 * Produces exactly two bytes: type then value.
	 */
	public static byte[] makeTypeByte(byte type, byte value) {
		byte[] data = new byte[1 + 1];
		data[0] = type;
		data[1] = value;

		return data;
	}
}
