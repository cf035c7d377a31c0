/*
 * Encodes and decodes play-control message payloads as a run of tagged fields. Each field is a
 * one-byte type code followed by a 4-byte int, an 8-byte long, a single byte, or a 2-byte length
 * and that many string bytes. Each constructor sets fields and then calls one make method, which
 * stores the encoded bytes in the inherited data field. To decode, a caller creates a blank
 * instance and calls the matching parse method, which fills the fields and returns 0, or -1 on a
 * bad layout; the getters then read the fields. The static makeType helpers build the single
 * fields that all make paths share.
 */
package com.evlerio.airkan.parse;

import com.evlerio.airkan.common.AirkanDef;
import com.evlerio.airkan.common.Log;
import com.evlerio.airkan.common.aidl.video.ParcelEvlerioVideoInfo;
import com.evlerio.airkan.common.aidl.video.ParcelQueryData;
import com.evlerio.airkan.common.aidl.video.ParcelReverseRequest;
import com.evlerio.airkan.common.aidl.video.ParcelVideoBasicInfo;
import com.evlerio.airkan.common.aidl.video.ParcelVideoURL;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PlayControlData extends Packet {
	private String TAG = "PlayCtrlData";

	private int mPlayLength = 0;
	private int mPosition = 0;
	private String mTitle = null;
	private String mUrl = null;
	private String mMessage = null;
	private byte mErrorCode = 0;
	/**
	 * Never given an initial value, so it reads 0 until parsePreferSource or makePreferSource sets
	 * it.
	 */
	private byte mPreferSource;
	private ParcelQueryData mParcelQueryData = null;
	/**
	 * Filled by the info-list constructor or appended to by parsePlay. parsePlay never clears it,
	 * so parsing twice into one instance accumulates entries.
	 */
	private ArrayList<VideoURL> mUrlList = new ArrayList<VideoURL>();
	private EvlerioVideoInfo mEvlerioVideoInfo = null;
	private byte mResolution;
	private int mReverseAckResult;
	private byte mVolume;
	private String mSpParameters = null;
	private String mInformation = null;
	private String mDeviceName = null;
	private ParcelReverseRequest mParcelReverseRequest = null;
	private String mMusicJsonMetadata = null;

	public PlayControlData() {
	}

	/**
	 * Builds a response: one error-code byte followed by the message bytes, or the code alone when
	 * msg is null.
	 */
	public PlayControlData(byte errorcode, String msg) {
		this.mErrorCode = errorcode;
		this.mMessage = msg;

		makeResp();
	}

	/**
	 * Builds a seek request, which is one 5-byte position field.
	 */
	public PlayControlData(int position) {
		this.mPosition = position;

		makeSeek();
	}

	/**
	 * Builds a play request with no resolution URLs, device name or extra info, so makePlay emits
	 * only length, position and the non-null url and title. It uses the non-music layout.
	 */
	public PlayControlData(int playlength, int pos, String url, String title) {
		this.mPlayLength = playlength;
		this.mPosition = pos;
		this.mUrl = url;
		this.mTitle = title;

		makePlay(false);
	}

	/**
	 * ctrlCode 1 builds a query request that lists the type codes being asked for; any other value
	 * builds a query result that carries the values. pqd is dereferenced by the log line, so it
	 * must be non-null. The int returned by makeQuery or makeQueryResult is dropped here, so when
	 * no flag is set a caller cannot tell from the constructor that data was not built.
	 */
	public PlayControlData(ParcelQueryData pqd, byte ctrlCode) {
		this.mParcelQueryData = pqd;

		Log.d(TAG, "len:" + mParcelQueryData.playlength + " pos:"
				+ mParcelQueryData.position + " title:"
				+ mParcelQueryData.title + " url:" + mParcelQueryData.url);
		if (1 == ctrlCode) {
			makeQuery();
		} else {
			makeQueryResult();
		}
	}

	/**
	 * When isAck is false, prr is encoded as a 2-byte request. Otherwise prr is ignored, and only
	 * the low 8 bits of result become the one-byte ack.
	 */
	public PlayControlData(ParcelReverseRequest prr, int result, boolean isAck) {
		if (!isAck) {
			this.mParcelReverseRequest = prr;
			makeReverse();
		} else {
			makeReverseAck(result);
		}
	}

	public PlayControlData(ParcelVideoBasicInfo pvbi,
			List<ParcelVideoURL> pvul, ParcelEvlerioVideoInfo pdvi,
			boolean isMusic) {
		// pvbi.header is kept as the music metadata. makePlay writes it only when isMusic is true.
		this.mPlayLength = pvbi.playlength;
		this.mPosition = pvbi.position;
		this.mUrl = pvbi.url;
		this.mTitle = pvbi.title;
		this.mDeviceName = pvbi.deviceName;
		this.mMusicJsonMetadata = pvbi.header;

		// Video url list
		this.mUrlList.clear();
		VideoURL vu = null;
		// A null pvul leaves the list empty, so no URL-list section is written. Each element's
		// resolution, title, url, index and state are copied into a new VideoURL.
		if (pvul != null) {
			for (int i = 0; i < pvul.size(); i++) {
				vu = new VideoURL(pvul.get(i).resolution, pvul.get(i).title,
						pvul.get(i).url, pvul.get(i).index, pvul.get(i).state);

				this.mUrlList.add(vu);
			}
		}

		// Evlerio Video info
		this.mEvlerioVideoInfo = null;
		// A null pdvi leaves the info null, so makePlay writes no info section.
		if (pdvi != null) {
			this.mEvlerioVideoInfo = new EvlerioVideoInfo(pdvi.mediaID, pdvi.ci,
					pdvi.preferSource);
		}

		makePlay(isMusic);
	}

	/**
	 * Builds a payload that holds only the special-parameters string field.
	 */
	public PlayControlData(String spParameters) {

		this.mSpParameters = spParameters;
		makePlaySp();
	}

	/**
	 * Walks the buffer one tagged field at a time, and each case advances i past exactly its own
	 * field. Any unknown type code stops parsing with -1. Fields may come in any order, and a
	 * repeated field overwrites the earlier value, except URL-list entries, which are appended.
	 * isMusic selects the URL-list layout and decides whether the music-metadata field is allowed.
	 * An empty buffer returns 0 and changes nothing.
	 */
	public int parsePlay(byte[] bPlay, boolean isMusic) {
		int i = 0;

		while (i < bPlay.length) {
			switch (bPlay[i]) {
			case AirkanDef.PLAYCTRL_TYPE_LENGTH: { // play length
				byte[] blen = new byte[4];
				System.arraycopy(bPlay, i + 1, blen, 0, 4);
				mPlayLength = TypeConvertor.byteArrayToInt(blen);
				Log.v(TAG, "len:" + mPlayLength);

				// Skips 1 type byte and 4 value bytes.
				i += 5;
			}
				break;
			case AirkanDef.PLAYCTRL_TYPE_POSITION: { // position
				byte[] bpos = new byte[4];
				System.arraycopy(bPlay, i + 1, bpos, 0, 4);
				mPosition = TypeConvertor.byteArrayToInt(bpos);
				Log.d(TAG, "pos:" + mPosition);

				i += 5;
			}
				break;
			case AirkanDef.PLAYCTRL_TYPE_URL: { // url
				Log.d(TAG, "to parse url, i:" + i);
				byte[] burllen = new byte[2];
				System.arraycopy(bPlay, i + 1, burllen, 0, 2);
				short urllen = TypeConvertor.byteArrayToShort(burllen);
				Log.d(TAG, "url len:" + urllen);

				// i now points at the first string byte. Example: a URL field at i=10 whose length
				// bytes read 20 moves i to 13, so the string spans 13..32 and needs bPlay.length
				// >= 33.
				i += 3;

				// The length is read as a signed short, so a length above 32767 reads as negative
				// and is rejected.
				if (urllen < 0) {
					Log.e(TAG,
							"invalid data length error during parsing url");
					return -1;
				}

				if (i + urllen > bPlay.length) {
					Log.e(TAG, "data length error during parsing url");
					return -1;
				}

				byte[] burl = new byte[urllen];
				System.arraycopy(bPlay, i, burl, 0, urllen);
				mUrl = new String(burl);

				i += urllen;
			}
				break;
			case AirkanDef.PLAYCTRL_TYPE_TITLE: { // title
				byte[] btitlelen = new byte[2];
				System.arraycopy(bPlay, i + 1, btitlelen, 0, 2);
				short titlelen = TypeConvertor.byteArrayToShort(btitlelen);

				i += 3;

				if (titlelen < 0) {
					Log.e(TAG,
							"invalid data length error during parsing title");
					return -1;
				}

				if (i + titlelen > bPlay.length) {
					Log.e(TAG, "data length error during parsing title");
					return -1;
				}

				byte[] btitle = new byte[titlelen];
				System.arraycopy(bPlay, i, btitle, 0, titlelen);
				mTitle = new String(btitle);

				i += titlelen;
			}
				break;
			case AirkanDef.PLAYCTRL_TYPE_RES_URLS: { // video url list
				// Music layout: type byte, a 2-byte entry count, then for each entry a 2-byte
				// length and that many bytes handed to parse4Music. k is the offset from i.
				if (isMusic) {
					if (i + 3 > bPlay.length) {
						Log.e(TAG, "data length error during parsing urls");
						return -1;
					}

					byte[] blistsize = new byte[2];
					System.arraycopy(bPlay, i + 1, blistsize, 0, 2);
					short listSize = TypeConvertor.byteArrayToShort(blistsize);

					// k starts past the type byte and the count. Example: count 2 with entry
					// lengths 10 and 6 moves k from 3 to 15 to 23, and i then advances by 23.
					int k = 3;
					for (short bj = 0; bj < listSize; bj++) {
						VideoURL vu = new VideoURL();

						if (i + k + 2 > bPlay.length) {
							Log.e(TAG, "data length error during parsing urls");
							return -1;
						}

						byte[] bvulen = new byte[2];
						System.arraycopy(bPlay, i + k, bvulen, 0, 2);
						short vulen = TypeConvertor.byteArrayToShort(bvulen);

						if (vulen < 0 || i + k + 2 + vulen > bPlay.length) {
							Log.e(TAG, "data length error during parsing urls");
							return -1;
						}

						byte[] bvu = new byte[vulen];
						System.arraycopy(bPlay, i + k + 2, bvu, 0, vulen);
						if (vu.parse4Music(bvu) != 0) {
							Log.e(TAG, "parse Video URL failed");
							return -1;
						}

						mUrlList.add(vu);

						k = k + vulen + 2;
					}

					Log.d(TAG, "parse urls success:" + listSize);

					i += k;

				} else {
					// Non-music layout: type byte, a one-byte entry count, then for each entry a
					// 2-byte length and that many bytes handed to parse. i itself walks the
					// entries.
					i++;
					if (i >= bPlay.length) {
						Log.e(TAG, "data length error during parsing urls");
						return -1;
					}
					byte blistsize = bPlay[i];
					i++;

					// The count is a signed byte, so a count byte of 128 or more reads as negative
					// and the loop adds no entries.
					for (byte bj = 0; bj < blistsize; bj++) {
						VideoURL vu = new VideoURL();

						if (i + 2 > bPlay.length) {
							Log.e(TAG, "data length error during parsing urls");
							return -1;
						}

						byte[] bvulen = new byte[2];
						System.arraycopy(bPlay, i, bvulen, 0, 2);
						short vulen = TypeConvertor.byteArrayToShort(bvulen);

						if (vulen < 0 || i + 2 + vulen > bPlay.length) {
							Log.e(TAG, "data length error during parsing urls");
							return -1;
						}

						byte[] bvu = new byte[vulen];
						System.arraycopy(bPlay, i + 2, bvu, 0, vulen);
						if (vu.parse(bvu) != 0) {
							Log.e(TAG, "parse Video URL failed");
							return -1;
						}

						mUrlList.add(vu);

						i = i + vulen + 2;
					}

					Log.d(TAG, "parse urls success:" + blistsize);
				}
			}
				break;
			case AirkanDef.PLAYCTRL_TYPE_EVLERIO_VIDEO_INFO: { // Evlerio video info
				// The object is created before the bounds checks, so on a -1 return the field
				// holds an empty EvlerioVideoInfo rather than its previous value.
				mEvlerioVideoInfo = new EvlerioVideoInfo();

				if (i + 2 > bPlay.length) {
					Log.e(TAG, "data length error during parsing Evlerio Video Info");
					return -1;
				}

				// The length here is a single signed byte, unlike the 2-byte lengths of the string
				// fields, so at most 127 info bytes can be given.
				byte bdvilen = bPlay[i + 1];

				if (bdvilen < 0 || i + 2 + bdvilen > bPlay.length) {
					Log.e(TAG, "data length error during parsing Evlerio Video Info");
					return -1;
				}

				byte[] bdvi = new byte[bdvilen];
				System.arraycopy(bPlay, i + 2, bdvi, 0, bdvilen);

				int ret = mEvlerioVideoInfo.parse(bdvi);
				if (ret != 0) {
					Log.e(TAG, "parse Evlerio Video Info failed");
					return -1;
				}

				Log.d(TAG, "parse Evlerio Video Info success.");

				// Skips the type byte, the length byte and the body.
				i = i + bdvilen + 2;
			}
				break;
			case AirkanDef.PLAYCTRL_TYPE_SP_PARAMETERS: { // special parameters
				Log.d(TAG, "to parse sp parameters, i:" + i);
				byte[] bparalen = new byte[2];
				System.arraycopy(bPlay, i + 1, bparalen, 0, 2);
				short paralen = TypeConvertor.byteArrayToShort(bparalen);
				Log.d(TAG, "sp parameters:" + paralen);

				i += 3;

				if (paralen < 0) {
					Log.e(TAG,
							"invalid data length error during parsing sp parameters");
					return -1;
				}

				if (i + paralen > bPlay.length) {
					Log.e(TAG, "data length error during parsing sp parameters");
					return -1;
				}

				byte[] bpara = new byte[paralen];
				System.arraycopy(bPlay, i, bpara, 0, paralen);
				mSpParameters = new String(bpara);

				i += paralen;
			}
				break;

			case AirkanDef.PLAYCTRL_TYPE_DEVICENAME: { // device name
				byte[] bdevlen = new byte[2];
				System.arraycopy(bPlay, i + 1, bdevlen, 0, 2);
				short devlen = TypeConvertor.byteArrayToShort(bdevlen);

				i += 3;

				if (devlen < 0) {
					Log.e(TAG,
							"invalid data length error during parsing device name");
					return -1;
				}

				if (i + devlen > bPlay.length) {
					Log.e(TAG, "data length error during parsing device name");
					return -1;
				}

				byte[] bdev = new byte[devlen];
				System.arraycopy(bPlay, i, bdev, 0, devlen);
				mDeviceName = new String(bdev);

				i += devlen;
			}
				break;
			
			case AirkanDef.PLAYCTRL_TYPE_MUSIC_METADATA: { // music metadata
				// Metadata is accepted only in music mode. Otherwise this code is treated like an
				// unknown type and parsing fails.
				if (isMusic)
				{
					byte[] bmetasize = new byte[2];
					System.arraycopy(bPlay, i+1, bmetasize, 0, 2);
					short metaSize = TypeConvertor.byteArrayToShort(bmetasize);
					Log.d(TAG, "metadata len:" + metaSize);

					i += 3;

					if (metaSize < 0) {
						Log.e(TAG, "invalid data length error during parsing music meta data");
						return -1;
					}

					if (i + metaSize > bPlay.length) {
						Log.e(TAG, "data length error during parsing music meta data");
						return -1;
					}

					byte[] bmetadata = new byte[metaSize];
					System.arraycopy(bPlay, i, bmetadata, 0, metaSize);
					mMusicJsonMetadata = new String(bmetadata);

					i += metaSize;
					
					Log.d(TAG, "mMusicJsonMetadata: " + mMusicJsonMetadata);
				} else {
					Log.e(TAG, "subcode error");
					return -1;
				}
			}
			break;

			default:
				Log.e(TAG, "subcode error");
				return -1;
			}
		}

		Log.d(TAG, "parse paly data success.");
		return 0;
	}

	/**
	 * Output order: length, position, url, title and device name (each only if non-null), then the
	 * URL-list section, then in music mode the metadata, then the info bytes. parsePlay accepts
	 * this order, but it would also accept any other.
	 */
	private byte[] makePlay(boolean isMusic) {
		byte[] blen = makeTypeInt(AirkanDef.PLAYCTRL_TYPE_LENGTH, mPlayLength);
		byte[] bpos = makeTypeInt(AirkanDef.PLAYCTRL_TYPE_POSITION, mPosition);
		byte[] burl = null;
		byte[] btitle = null;
		byte[] bDeviceName = null;

		if (mUrl != null) {
			burl = makeTypeString(AirkanDef.PLAYCTRL_TYPE_URL, mUrl);
		}

		if (mTitle != null) {
			btitle = makeTypeString(AirkanDef.PLAYCTRL_TYPE_TITLE, mTitle);
		}

		if (mDeviceName != null) {
			bDeviceName = makeTypeString(AirkanDef.PLAYCTRL_TYPE_DEVICENAME, mDeviceName);
		}

		if (burl != null) {
			if (btitle != null) {
				Log.d(TAG, "make: len, pos, url and title.");
				// Length and position are always written even when zero, so the smallest play
				// payload is these two 5-byte fields.
				data = ByteOp.concat(blen, bpos, burl, btitle);
			} else {
				Log.d(TAG, "make: len, pos, url.");
				data = ByteOp.concat(blen, bpos, burl);
			}
		} else {
			if (btitle != null) {
				Log.d(TAG, "make: len, pos and title.");
				data = ByteOp.concat(blen, bpos, btitle);
			} else {
				Log.d(TAG, "make: len, pos.");
				data = ByteOp.concat(blen, bpos);
			}
		}

		if (bDeviceName != null) {
			Log.d(TAG, "make: add devicename.");
			data = ByteOp.concat(data, bDeviceName);
		}

		// Video URLs
		byte[] bvus = new byte[0];
		byte[] bType = { AirkanDef.PLAYCTRL_TYPE_RES_URLS };
		
		// The music layout uses a 2-byte count and make4Music, while the other layout uses a
		// 1-byte count and make. parsePlay must be called with the same isMusic value to read the
		// result back.
		if (isMusic) {
			int i = 0;
			for (Iterator<VideoURL> it = mUrlList.iterator(); it.hasNext();) {
				byte[] bvu = it.next().make4Music();
				// Entries whose encoder returns null are left out and not counted, so the count
				// always matches the entries written.
				if (bvu != null) {
					bvus = ByteOp.concat(bvus, bvu);
					++i;
				}
				Log.d(TAG, "bvus len:" + bvus.length);
			}

			// The type byte and count are written only when at least one entry was encoded. An
			// empty list writes no URL-list section at all.
			if (i > 0) {
				byte[] bListSize = TypeConvertor.shortToByteArray((short)i);
				bvus = ByteOp.concat(bType, bListSize, bvus);
			}
			
			// The metadata is appended to bvus even when the list is empty, so in music mode bvus
			// can be non-empty with no URL-list header.
			if (mMusicJsonMetadata != null) {
				byte[] bMusicJsonMetadata = makeTypeString(AirkanDef.PLAYCTRL_TYPE_MUSIC_METADATA, mMusicJsonMetadata);
				bvus = ByteOp.concat(bvus, bMusicJsonMetadata);
			}
		} else {
			byte[] bListSize = { 0 };
			for (Iterator<VideoURL> it = mUrlList.iterator(); it.hasNext();) {
				byte[] bvu = it.next().make();
				if (bvu != null) {
					bvus = ByteOp.concat(bvus, bvu);
					// Counting in a byte means a 128th entry turns the count negative, which
					// parsePlay reads as zero entries.
					++bListSize[0];
				}
				Log.d(TAG, "bvus len:" + bvus.length);
			}

			// Each entry's bytes are joined as make() returned them with no prefix added here,
			// because parsePlay expects every entry to be a 2-byte length followed by its body.
			if (bListSize[0] > 0) {
				bvus = ByteOp.concat(bType, bListSize, bvus);
			}
		}

		// Evlerio Video info
		byte[] bdvi = new byte[0];
		if (mEvlerioVideoInfo != null) {
			// These bytes are appended with no type code or length added here, while parsePlay
			// expects the type code and a one-byte length before the body.
			bdvi = mEvlerioVideoInfo.make();
			Log.d(TAG, "bdvi len:" + bdvi.length);
		}

		if (bvus.length == 0) {
			if (bdvi.length != 0) {
				data = ByteOp.concat(data, bdvi);
			}
		} else {
			if (bdvi.length == 0) {
				data = ByteOp.concat(data, bvus);
			} else {
				data = ByteOp.concat(data, bvus, bdvi);
			}
		}

		Log.d(TAG, "parse paly data success. len:" + data.length);
		return data;
	}

	private byte[] makePlaySp() {
		byte[] bpara = makeTypeString(AirkanDef.PLAYCTRL_TYPE_SP_PARAMETERS,
				mSpParameters);
		Log.d(TAG, "make sp parameters.");
		data = bpara;

		Log.d(TAG, "parse paly data success. len:" + data.length);
		return data;
	}

	/**
	 * Expects exactly one 5-byte int field. The type byte is not checked, and the value is taken
	 * from bytes 1..4.
	 */
	public int parseSeek(byte[] bSeek) {
		if (bSeek.length != 5) {
			Log.e(TAG, "seek data length is not correct");
			return -1;
		}

		mPosition = getValueFromTypeInt(bSeek);

		return 0;
	}

	public byte[] makeSeek() {
		data = makeTypeInt(AirkanDef.PLAYCTRL_TYPE_POSITION, mPosition);

		return data;
	}

	/**
	 * Produces 2 bytes: the music-control request type and the musicControl value.
	 * mParcelReverseRequest must already be set.
	 */
	public byte[] makeReverse() {
		data = makeTypeByte(AirkanDef.PLAYCTRL_REV_REQ_MUSICCONTROL,
				mParcelReverseRequest.musicControl);

		return data;
	}

	/**
	 * Keeps only the low 8 bits of result. For example, 256 is sent as 0, and 255 is read back by
	 * parseReverseAck as -1 because the byte is sign-extended into the int field.
	 */
	public byte[] makeReverseAck(int result) {

		this.data = new byte[1];
		data[0] = (byte) result;

		return data;
	}

	/**
	 * Accepts only a 2-byte buffer whose first byte is the music-control type. Any other shape
	 * returns -1 and leaves the request unchanged.
	 */
	public int parseReverse(byte[] bReverse) {
		if (bReverse.length != 2) {
			return -1;
		}

		if (AirkanDef.PLAYCTRL_REV_REQ_MUSICCONTROL == bReverse[0]) {
			mParcelReverseRequest = new ParcelReverseRequest();
			mParcelReverseRequest.musicControl = bReverse[1];
		} else {
			return -1;
		}

		return 0;
	}

	/**
	 * Accepts exactly one byte. Its signed value, -128..127, becomes the ack result.
	 */
	public int parseReverseAck(byte[] bReverseAck) {
		if (bReverseAck.length != 1) {
			return -1;
		}

		this.mReverseAckResult = bReverseAck[0];

		return 0;
	}

	/**
	 * The first byte is the error code and any remaining bytes become the message, decoded with
	 * the default charset. With a 1-byte buffer the message keeps its previous value.
	 */
	public int parseResp(byte[] bResp) {
		mErrorCode = bResp[0];

		byte[] bmsg = null;
		if (bResp.length > 1) {
			bmsg = new byte[bResp.length - 1];
			System.arraycopy(bResp, 1, bmsg, 0, bResp.length - 1);
			mMessage = new String(bmsg);
		}

		return 0;
	}

	/**
	 * Encodes with the default charset, which matches the decoding in parseResp only when both
	 * ends use the same charset. Always returns 0.
	 */
	public int makeResp() {
		byte[] bcode = new byte[1];
		bcode[0] = mErrorCode;

		byte[] bmsg = null;
		if (mMessage != null) {
			bmsg = mMessage.getBytes();
			Log.d(TAG, "make: errorcode, message.");
			data = ByteOp.concat(bcode, bmsg);
		} else {
			Log.d(TAG, "make: errorcode.");
			data = bcode.clone();
		}

		return 0;
	}

	/**
	 * Each byte is a bare type code with no value, and it sets the matching query flag to 1.
	 * Repeated codes just set the flag again. A fresh ParcelQueryData replaces any earlier one, so
	 * only flags present in this buffer are set.
	 */
	public int parseQuery(byte[] bQuery) {
		this.mParcelQueryData = new ParcelQueryData();

		int i = 0;
		while (i < bQuery.length) {
			switch (bQuery[i]) {
			case AirkanDef.PLAYCTRL_TYPE_LENGTH: {
				Log.d(TAG, "query length");
				this.mParcelQueryData.querylen = 1;
				i++;
			}
				break;
			case AirkanDef.PLAYCTRL_TYPE_POSITION: {
				Log.d(TAG, "query position");
				this.mParcelQueryData.querypos = 1;
				i++;
			}
				break;
			case AirkanDef.PLAYCTRL_TYPE_URL: {
				Log.d(TAG, "query url");
				this.mParcelQueryData.queryurl = 1;
				i++;
			}
				break;
			case AirkanDef.PLAYCTRL_TYPE_TITLE: {
				Log.d(TAG, "query title");
				this.mParcelQueryData.querytitle = 1;
				i++;
			}
				break;
			case AirkanDef.PLAYCTRL_TYPE_PLAYSTATUS: {
				Log.d(TAG, "query play status");
				this.mParcelQueryData.queryplaystatus = 1;
				i++;
			}
				break;
			case AirkanDef.PLAYCTRL_TYPE_RESOLUTION: {
				Log.d(TAG, "query resolution");
				this.mParcelQueryData.queryresolution = 1;
				i++;
			}
				break;
			case AirkanDef.PLAYCTRL_TYPE_SOURCE: {
				Log.d(TAG, "query source");
				this.mParcelQueryData.querysource = 1;
				i++;
			}
				break;
			case AirkanDef.PLAYCTRL_TYPE_MEDIAID: {
				Log.d(TAG, "query mediaid");
				this.mParcelQueryData.querymediaid = 1;
				i++;
			}
				break;
			case AirkanDef.PLAYCTRL_TYPE_CI: {
				Log.d(TAG, "query ci");
				this.mParcelQueryData.queryci = 1;
				i++;
			}
				break;
			case AirkanDef.PLAYCTRL_TYPE_VOLUME: {
				Log.d(TAG, "query volume");
				this.mParcelQueryData.queryvolume = 1;
				i++;
			}
				break;
			default:
				Log.e(TAG, "subcode error");
				return -1;
			}
		}

		Log.d(TAG, "parse query success.");
		return 0;
	}

	/**
	 * Writes one type-code byte for each flag equal to 1, in a fixed order. Any other flag value
	 * counts as not set.
	 */
	public int makeQuery() {
		int count = 0;
		// one slot for each of the ten query flags
		byte[] btmp = new byte[10];
		if (1 == mParcelQueryData.querylen) {
			btmp[count] = AirkanDef.PLAYCTRL_TYPE_LENGTH;
			count++;
			Log.d(TAG, "make query length");
		}
		if (1 == mParcelQueryData.querypos) {
			btmp[count] = AirkanDef.PLAYCTRL_TYPE_POSITION;
			count++;
			Log.d(TAG, "make query position");
		}
		if (1 == mParcelQueryData.queryurl) {
			btmp[count] = AirkanDef.PLAYCTRL_TYPE_URL;
			count++;
			Log.d(TAG, "make query url");
		}
		if (1 == mParcelQueryData.querytitle) {
			btmp[count] = AirkanDef.PLAYCTRL_TYPE_TITLE;
			count++;
			Log.d(TAG, "make query title");
		}
		if (1 == mParcelQueryData.queryplaystatus) {
			btmp[count] = AirkanDef.PLAYCTRL_TYPE_PLAYSTATUS;
			count++;
			Log.d(TAG, "make query play status");
		}

		if (1 == mParcelQueryData.queryresolution) {
			btmp[count] = AirkanDef.PLAYCTRL_TYPE_RESOLUTION;
			count++;
			Log.d(TAG, "make query resolution");
		}

		if (1 == mParcelQueryData.querysource) {
			btmp[count] = AirkanDef.PLAYCTRL_TYPE_SOURCE;
			count++;
			Log.d(TAG, "make query source");
		}

		if (1 == mParcelQueryData.querymediaid) {
			btmp[count] = AirkanDef.PLAYCTRL_TYPE_MEDIAID;
			count++;
			Log.d(TAG, "make query mediaid");
		}

		if (1 == mParcelQueryData.queryci) {
			btmp[count] = AirkanDef.PLAYCTRL_TYPE_CI;
			count++;
			Log.d(TAG, "make query ci");
		}

		if (1 == mParcelQueryData.queryvolume) {
			btmp[count] = AirkanDef.PLAYCTRL_TYPE_VOLUME;
			count++;
			Log.d(TAG, "make query volume");
		}

		// With no flags set it returns -1 and leaves data as it was.
		if (count == 0) {
			Log.e(TAG, "error of query data");
			return -1;
		}

		data = new byte[count];
		for (int j = 0; j < count; j++) {
			data[j] = btmp[j];
		}

		Log.d(TAG, "make query success.");
		return 0;
	}

	/**
	 * Each case sets the flag for its field and then reads that field's value. The widths are:
	 * length, position and ci 5 bytes; url and title 3 bytes plus their string; play status 3;
	 * resolution, source and volume 2; media id 9. Unknown codes return -1.
	 */
	public int parseQueryResult(byte[] bQuerys) {
		mParcelQueryData = new ParcelQueryData();

		int i = 0;
		while (i < bQuerys.length) {
			switch (bQuerys[i]) {
			case AirkanDef.PLAYCTRL_TYPE_LENGTH: {
				mParcelQueryData.querylen = 1;
				byte[] blen = new byte[4];
				System.arraycopy(bQuerys, i + 1, blen, 0, 4);
				mParcelQueryData.playlength = TypeConvertor.byteArrayToInt(blen);
				Log.d(TAG, "len:" + mParcelQueryData.playlength);

				i += 5;
			}
				break;
			case AirkanDef.PLAYCTRL_TYPE_POSITION: {
				mParcelQueryData.querypos = 1;
				byte[] bpos = new byte[4];
				System.arraycopy(bQuerys, i + 1, bpos, 0, 4);
				mParcelQueryData.position = TypeConvertor.byteArrayToInt(bpos);
				Log.d(TAG, "pos:" + mParcelQueryData.position);

				i += 5;
			}
				break;
			case AirkanDef.PLAYCTRL_TYPE_URL: {
				mParcelQueryData.queryurl = 1;
				byte[] burllen = new byte[2];
				System.arraycopy(bQuerys, i + 1, burllen, 0, 2);
				short urllen = TypeConvertor.byteArrayToShort(burllen);

				i += 3;

				if (urllen < 0) {
					Log.e(TAG,
							"invalid data length error during parsing url");
					return -1;
				}

				if (i + urllen > bQuerys.length) {
					Log.e(TAG, "data length error during parsing url");
					return -1;
				}

				byte[] burl = new byte[urllen];
				System.arraycopy(bQuerys, i, burl, 0, urllen);
				mParcelQueryData.url = new String(burl);
				Log.d(TAG, "url:" + mParcelQueryData.url);

				i += urllen;
			}
				break;
			case AirkanDef.PLAYCTRL_TYPE_TITLE: {
				mParcelQueryData.querytitle = 1;
				byte[] btitlelen = new byte[2];
				System.arraycopy(bQuerys, i + 1, btitlelen, 0, 2);
				short titlelen = TypeConvertor.byteArrayToShort(btitlelen);

				i += 3;

				if (titlelen < 0) {
					Log.e(TAG,
							"invalid data length error during parsing title");
					return -1;
				}

				if (i + titlelen > bQuerys.length) {
					Log.e(TAG, "data length error during parsing url");
					return -1;
				}

				byte[] btitle = new byte[titlelen];
				System.arraycopy(bQuerys, i, btitle, 0, titlelen);
				mParcelQueryData.title = new String(btitle);
				Log.d(TAG, "title:" + mParcelQueryData.title);

				i += titlelen;
			}
				break;
			case AirkanDef.PLAYCTRL_TYPE_PLAYSTATUS: {
				mParcelQueryData.queryplaystatus = 1;
				byte play = bQuerys[i + 1];
				// Only the byte value 1 counts as true. Any other value reads as false.
				mParcelQueryData.playing = (play == 1 ? true : false);
				byte pause = bQuerys[i + 2];
				mParcelQueryData.pausing = (pause == 1 ? true : false);
				Log.d(TAG, "playing:" + mParcelQueryData.playing + " pausing:"
						+ mParcelQueryData.pausing);

				i += 3;
			}
				break;
			case AirkanDef.PLAYCTRL_TYPE_RESOLUTION: {
				mParcelQueryData.queryresolution = 1;
				mParcelQueryData.resolution = bQuerys[i + 1];
				Log.d(TAG, "resolution:" + mParcelQueryData.resolution);

				i += 2;
			}
				break;
			case AirkanDef.PLAYCTRL_TYPE_SOURCE: {
				mParcelQueryData.querysource = 1;
				mParcelQueryData.playsource = bQuerys[i + 1];
				Log.d(TAG, "source:" + mParcelQueryData.playsource);

				i += 2;
			}
				break;
			case AirkanDef.PLAYCTRL_TYPE_MEDIAID: {
				mParcelQueryData.querymediaid = 1;
				byte[] bmediaid = new byte[8];
				System.arraycopy(bQuerys, i + 1, bmediaid, 0, 8);
				mParcelQueryData.mediaid = TypeConvertor.byteArrayToLong(bmediaid);
				Log.d(TAG, "mediaid:" + mParcelQueryData.mediaid);

				i += 9;
			}
				break;
			case AirkanDef.PLAYCTRL_TYPE_CI: {
				mParcelQueryData.queryci = 1;
				byte[] bci = new byte[4];
				System.arraycopy(bQuerys, i + 1, bci, 0, 4);
				mParcelQueryData.ci = TypeConvertor.byteArrayToInt(bci);
				Log.d(TAG, "ci:" + mParcelQueryData.ci);

				i += 5;
			}
				break;
			case AirkanDef.PLAYCTRL_TYPE_VOLUME: {
				mParcelQueryData.queryvolume = 1;
				mParcelQueryData.volume = bQuerys[i + 1];
				Log.d(TAG, "volume:" + mParcelQueryData.volume);

				i += 2;
			}
				break;
			default:
				Log.e(TAG, "subcode error");
				return -1;
			}
		}

		return 0;
	}

	/**
	 * Writes a value field for each flag equal to 1, in the same fixed order as makeQuery, into a
	 * scratch buffer, then copies out exactly pos bytes. Example: with only the length and
	 * position flags set, pos ends at 10 and data is 10 bytes.
	 */
	public int makeQueryResult() {
		// The whole result must fit in 1490 bytes; a URL or title that does not fit gives -1.
		byte[] datatmp = new byte[1490];
		int pos = 0;
		if (1 == mParcelQueryData.querylen) {
			byte[] blen = makeTypeInt(AirkanDef.PLAYCTRL_TYPE_LENGTH,
					mParcelQueryData.playlength);
			System.arraycopy(blen, 0, datatmp, pos, blen.length);
			pos += blen.length;
			Log.v(TAG, "add query length:" + mParcelQueryData.playlength
					+ " datalen:" + pos);
		}
		if (1 == mParcelQueryData.querypos) {
			byte[] bpos = makeTypeInt(AirkanDef.PLAYCTRL_TYPE_POSITION,
					mParcelQueryData.position);
			System.arraycopy(bpos, 0, datatmp, pos, bpos.length);
			pos += bpos.length;
			Log.v(TAG, "add query position:" + mParcelQueryData.position
					+ " datalen:" + pos);
		}
		if (1 == mParcelQueryData.queryurl) {
			byte[] burl = makeTypeString(AirkanDef.PLAYCTRL_TYPE_URL,
					mParcelQueryData.url);
			if (pos + burl.length > datatmp.length) {
				Log.e(TAG, "query result too long.");
				return -1;
			}
			System.arraycopy(burl, 0, datatmp, pos, burl.length);
			pos += burl.length;
			Log.v(TAG, "add query url:" + mParcelQueryData.url + " datalen:"
					+ pos);
		}
		if (1 == mParcelQueryData.querytitle) {
			byte[] btitle = makeTypeString(AirkanDef.PLAYCTRL_TYPE_TITLE,
					mParcelQueryData.title);
			if (pos + btitle.length > datatmp.length) {
				Log.e(TAG, "query result too long.");
				return -1;
			}
			System.arraycopy(btitle, 0, datatmp, pos, btitle.length);
			pos += btitle.length;
			Log.v(TAG, "add query title:" + mParcelQueryData.title
					+ " datalen:" + pos);
		}
		if (1 == mParcelQueryData.queryplaystatus) {
			// Play status is written by hand as type, playing and pausing bytes, each 1 or 0, to
			// match the 3-byte layout parseQueryResult reads.
			byte[] bstatus = new byte[3];
			bstatus[0] = AirkanDef.PLAYCTRL_TYPE_PLAYSTATUS;
			bstatus[1] = (mParcelQueryData.playing ? (byte) 1 : (byte) 0);
			bstatus[2] = (mParcelQueryData.pausing ? (byte) 1 : (byte) 0);
			System.arraycopy(bstatus, 0, datatmp, pos, bstatus.length);
			pos += bstatus.length;
			Log.v(TAG, "add query play status:" + mParcelQueryData.playing
					+ mParcelQueryData.pausing + " datalen:" + pos);
		}
		if (1 == mParcelQueryData.queryresolution) {
			byte[] bresolution = makeTypeByte(
					AirkanDef.PLAYCTRL_TYPE_RESOLUTION,
					mParcelQueryData.resolution);
			System.arraycopy(bresolution, 0, datatmp, pos, bresolution.length);
			pos += bresolution.length;
			Log.v(TAG, "add query resolution:" + mParcelQueryData.resolution
					+ " datalen:" + pos);
		}

		if (1 == mParcelQueryData.querysource) {
			byte[] bsource = makeTypeByte(AirkanDef.PLAYCTRL_TYPE_SOURCE,
					mParcelQueryData.playsource);
			System.arraycopy(bsource, 0, datatmp, pos, bsource.length);
			pos += bsource.length;
			Log.v(TAG, "add query playsource:" + mParcelQueryData.playsource
					+ " datalen:" + pos);
		}

		if (1 == mParcelQueryData.querymediaid) {
			byte[] bmediaid = makeTypeLong(AirkanDef.PLAYCTRL_TYPE_MEDIAID,
					mParcelQueryData.mediaid);
			System.arraycopy(bmediaid, 0, datatmp, pos, bmediaid.length);
			pos += bmediaid.length;
			Log.v(TAG, "add query mediaid:" + mParcelQueryData.mediaid
					+ " datalen:" + pos);
		}

		if (1 == mParcelQueryData.queryci) {
			byte[] bci = makeTypeInt(AirkanDef.PLAYCTRL_TYPE_CI,
					mParcelQueryData.ci);
			System.arraycopy(bci, 0, datatmp, pos, bci.length);
			pos += bci.length;
			Log.v(TAG, "add query ci:" + mParcelQueryData.ci + " datalen:"
					+ pos);
		}

		if (1 == mParcelQueryData.queryvolume) {
			byte[] bvolume = makeTypeByte(AirkanDef.PLAYCTRL_TYPE_VOLUME,
					mParcelQueryData.volume);
			System.arraycopy(bvolume, 0, datatmp, pos, bvolume.length);
			pos += bvolume.length;
			Log.v(TAG, "add query volume:" + mParcelQueryData.volume
					+ " datalen:" + pos);
		}

		// If no flag is set, it returns -1 and data is not replaced.
		if (pos == 0) {
			Log.e(TAG, "no query result.");
			return -1;
		}

		data = new byte[pos];
		System.arraycopy(datatmp, 0, data, 0, pos);
		Log.v(TAG, "make query result success. datalen:" + pos);

		return 0;
	}

	/**
	 * A null buffer gives 0. Otherwise the first byte is stored and also returned.
	 */
	public byte parseResolution(byte[] bResloution) {
		if (bResloution == null) {
			mResolution = 0;
		} else {
			mResolution = bResloution[0];
		}

		return mResolution;
	}

	/**
	 * Stores the value and sets data to that single byte. The same pattern is used by
	 * makePreferSource and makeVolume.
	 */
	public byte[] makeResolution(byte resolution) {
		mResolution = resolution;

		this.data = new byte[1];
		this.data[0] = mResolution;

		return this.data;
	}

	/**
	 * A null buffer gives 0. Otherwise the first byte is stored and returned.
	 */
	public byte parsePreferSource(byte[] bPreferSource) {
		if (bPreferSource == null) {
			mPreferSource = 0;
		} else {
			mPreferSource = bPreferSource[0];
		}

		return mPreferSource;
	}

	public byte[] makePreferSource(byte preferSource) {
		mPreferSource = preferSource;

		this.data = new byte[1];
		this.data[0] = mPreferSource;

		return this.data;
	}

	/**
	 * A null buffer gives 0. Otherwise the first byte is stored and returned.
	 */
	public byte parseVolume(byte[] bvolume) {
		if (bvolume == null) {
			mVolume = 0;
		} else {
			mVolume = bvolume[0];
		}

		return mVolume;
	}

	public byte[] makeVolume(byte volume) {
		mVolume = volume;

		this.data = new byte[1];
		this.data[0] = mVolume;

		return this.data;
	}

	/**
	 * Keeps the raw bytes as data and decodes them with the default charset. A null buffer clears
	 * both fields. Always returns 0.
	 */
	public int parseInform(byte[] bInform) {
		if (bInform == null) {
			data = null;
			mInformation = null;
		} else {
			data = bInform;
			mInformation = new String(data);
		}

		return 0;
	}

	/**
	 * A null inform gives an empty payload and leaves the information null. Otherwise data holds
	 * its default-charset bytes. Always returns 0.
	 */
	public int makeInform(String inform) {
		mInformation = inform;

		if (mInformation == null) {
			data = new byte[0];
		} else {
			data = mInformation.getBytes();
		}

		return 0;
	}

	public int getPlaylength() {
		return mPlayLength;
	}

	public int getPosition() {
		return mPosition;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDeviceName() {
		return mDeviceName;
	}

	public byte getErrorCode() {
		return mErrorCode;
	}

	public String getMessage() {
		return mMessage;
	}

	public ParcelQueryData getParcelQueryData() {
		return mParcelQueryData;
	}

	/**
	 * Returns the list this instance holds, so a caller's changes show up in this object.
	 */
	public ArrayList<VideoURL> getUrlList() {
		return mUrlList;
	}

	public EvlerioVideoInfo getEvlerioVideoInfo() {
		return mEvlerioVideoInfo;
	}

	public byte getResolution() {
		return mResolution;
	}

	public byte getPreferSource() {
		return mPreferSource;
	}

	public byte getVolume() {
		return mVolume;
	}

	public String getSpParameters() {
		return mSpParameters;
	}

	public String getInformation() {
		return mInformation;
	}

	public int getReverseAckResult() {
		return mReverseAckResult;
	}
	
	public String getMusicMetadata() {
		return mMusicJsonMetadata;
	}

	public ParcelReverseRequest getReverseRequest() {
		return mParcelReverseRequest;
	}

	/**
	 * Builds a 9-byte field: the type byte followed by the 8 bytes from
	 * TypeConvertor.longToByteArray.
	 */
	public static byte[] makeTypeLong(byte type, long value) {
		byte[] bvalue = TypeConvertor.longToByteArray(value);
		byte[] data = new byte[9];
		data[0] = type;
		System.arraycopy(bvalue, 0, data, 1, 8);
		return data;
	}

	/**
	 * Builds a 5-byte field: the type byte followed by 4 value bytes. This is the layout that
	 * parsePlay, parseSeek and parseQueryResult read for int values.
	 */
	public static byte[] makeTypeInt(byte type, int value) {
		byte[] bvalue = TypeConvertor.intToByteArray(value);
		byte[] data = new byte[5];
		data[0] = type;
		System.arraycopy(bvalue, 0, data, 1, 4);
		return data;
	}

	public static byte getTypeFromTypeInt(byte[] bdata) {
		return bdata[0];
	}

	/**
	 * Reads bytes 1..4 without checking the type byte, so bdata must hold at least 5 bytes.
	 */
	public static int getValueFromTypeInt(byte[] bdata) {
		byte[] bvalue = new byte[4];
		System.arraycopy(bdata, 1, bvalue, 0, 4);
		return TypeConvertor.byteArrayToInt(bvalue);
	}

	public static byte[] makeTypeByte(byte type, byte value) {
		byte[] data = new byte[2];
		data[0] = type;
		data[1] = value;
		return data;
	}

	/**
	 * Builds type, 2-byte length, then the default-charset bytes. For example, "abc" becomes 6
	 * bytes with a length of 3. A null value becomes a 3-byte field of length zero. The byte count
	 * is cast to short, so the parse methods read back a negative length for strings longer than
	 * 32767 bytes.
	 */
	public static byte[] makeTypeString(byte type, String value) {

		byte[] bvalue = null;
		if (value != null) {
			bvalue = value.getBytes();
		} else {
			bvalue = new byte[0];
		}

		byte[] blen = TypeConvertor.shortToByteArray((short) bvalue.length);
		byte[] data = new byte[bvalue.length + 3];
		data[0] = type;

		System.arraycopy(blen, 0, data, 1, 2);

		System.arraycopy(bvalue, 0, data, 3, bvalue.length);
		return data;
	}

	public static byte getTypeFromTypeString(byte[] bdata) {
		return bdata[0];
	}

	/**
	 * Reads the 2-byte length at offsets 1..2 as a signed short.
	 */
	public static short getLengthFromTypeString(byte[] bdata) {
		byte[] blen = new byte[2];
		System.arraycopy(bdata, 1, blen, 0, 2);
		return TypeConvertor.byteArrayToShort(blen);
	}

	/**
	 * Takes every byte after the 3-byte header and ignores the stored length, so bdata must hold
	 * exactly one field.
	 */
	public static String getStringFromTypeString(byte[] bdata) {
		byte[] bvalue = new byte[bdata.length - 3];
		System.arraycopy(bdata, 3, bvalue, 0, bvalue.length);
		return new String(bvalue);
	}
}
