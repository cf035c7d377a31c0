/*
 * Encodes and decodes photo-control message payloads as byte arrays stored in the inherited data
 * field. Each constructor stores its arguments in fields and then calls one make method, which
 * serialises those fields into data. The parse methods work the other way: they read a received
 * byte array into the same fields, and the getters expose them. Most values are written as
 * tag-value blocks, built by the static makeType helpers: a one-byte type code followed by a
 * fixed-width value, or by a two-byte length and then bytes for strings. Parsers return 0 on
 * success and a negative code on malformed input, and they can leave fields partly filled when
 * they stop early.
 */
package com.evlerio.airkan.parse;

import com.evlerio.airkan.common.AirkanDef;
import com.evlerio.airkan.common.Log;
import com.evlerio.airkan.common.aidl.photo.ParcelPhotoInfo;
import com.evlerio.airkan.common.aidl.photo.ParcelPhotoQueryData;
import com.evlerio.airkan.common.aidl.photo.ParcelSliderType;

import java.util.ArrayList;
import java.util.List;

/**
 * An instance carries one message kind at a time. Which fields mean anything depends on the
 * constructor used or the parse method called; the remaining fields keep their initial values.
 */
public class PhotoControlData extends Packet {

    private String TAG = "PhotoCtrlData";

	// PHOTO offer
	private int tcpport = 0;
	private short screenWidth = 0;
	private short screenHeight = 0;

	// Photo clear
	private short handle = 0;

	// response
	private String message = null;
	/**
	 * Sent as the first byte of a response payload, ahead of the optional message text.
	 */
	private byte errorcode = 0;

	// query response
	private ParcelPhotoQueryData parcelPhotoQueryData = null;

	// pull response
	private int[] pullList = null;

	// push message
	private ParcelPhotoInfo[] parcelPhotoList = null;

	// slider type list message
	private ParcelSliderType[] parcelSliderType = null;
	// show message
	private byte sliderShowType = 0;
	/**
	 * With the initial value 1, getHandle returns handle until a show message sets another code.
	 */
	private byte showTypeCode = 1;
	/**
	 * Starts at 1, so getIsChangeShowType reports true until parseShow or the show constructor
	 * stores something else.
	 */
	private byte isChangeShowType = 1;

	// clean message
	private boolean cleanAll = false;
	/**
	 * Only parseClean writes this field. The clean constructor writes handle instead, so a locally
	 * built clean message leaves this at -1.
	 */
	private short cleanHandle = -1;

	private String mDeviceName = null;
	/**
	 * makeQueryResult compares this against 0x01000000 to decide whether to append the
	 * checked-handle block.
	 */
	private int mRemoteVersion = 0;

	// close message
	private String mLocalIP = null;

	// view sync
	private short mVersion = 0x0100;
	/**
	 * mVersion is written as the first two bytes of a view-sync payload; parseViewSync overwrites
	 * it with the received value.
	 */
	private short mPhotoID = 0;
	/**
	 * Only the first six entries are encoded or decoded.
	 */
	private int[] mViewParams = null;
	private float mViewScale = 1.0f;

	/**
	 * Receiving side: create an empty instance, then call the parse method that matches the
	 * message type.
	 */
	public PhotoControlData() {

	}

	/***** offer response *****/
	// errorcode: uint8_t, 0, for offer response // message: string, error
	// message
	/**
	 * error response
	 *
	 * @param ecode
	 * @param message
	 */
	public PhotoControlData(byte ecode, String message) {
		this.errorcode = ecode;
		this.message = message;
		// The status returned by makeResp is discarded here because it is always 0; data holds the
		// code byte followed by any message bytes.
		makeResp();
	}

	/***** offer *****/
	// tcpport : int, 0x0000 0001 // screenwidth : short, 0x0002 // screenheight
	// : short, 0x0003
	/**
	 * offer
	 *
	 * @param tcpport
	 * @param screenWidth
	 * @param screenHeight
	 */
	public PhotoControlData(int tcpport, short screenWidth, short screenHeight) {
		this.tcpport = tcpport;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		// Produces 11 bytes: a 5-byte port block followed by two 3-byte dimension blocks.
		makeOffer();
	}

	/***** View Sync *****/
	public PhotoControlData(int newPhotoID, int[] newViewParams, float newViewScale) {
		// With fewer than six parameters the constructor only logs, so no view-sync data is built
		// and the fields keep their initial values.
		if (6 > newViewParams.length) {
			Log.i(TAG, "Parameter number error!");
		} else {
			// photo id
			mPhotoID = (short)newPhotoID;

			// view params
			mViewParams = newViewParams;

			// view scale factor
			mViewScale = newViewScale;

			// view sync data
			makeViewSync();
		}
	}

	/***** query result *****/
	/**
	 * @param parcelPhotoQueryData
	 *            : query data
	 * @param parcelSliderTypeList
	 *            : list of ParcelSliderType
	 * @param isMakeQuery
	 *            : boolean true when query , else query result
	 * @param remoteVersion
	 *            : version of the remote side
	 */
	public PhotoControlData(ParcelPhotoQueryData parcelPhotoQueryData, List parcelSliderTypeList,
	                        boolean isMakeQuery, int remoteVersion) {
		this.parcelPhotoQueryData = parcelPhotoQueryData;

		mRemoteVersion = remoteVersion;

		// The list must not be null. Each element is cast, so any element that is not a
		// ParcelSliderType throws ClassCastException.
		this.parcelSliderType = ParcelSliderType.CREATOR.newArray(parcelSliderTypeList.size());

		for ( int i = 0; i < parcelSliderTypeList.size(); i++ ){
			this.parcelSliderType[i] = (ParcelSliderType)parcelSliderTypeList.get(i);
		}
		// The same fields feed both outputs. makeQuery encodes only the request flags, while
		// makeQueryResult also encodes the handles, status and slider types.
		if (isMakeQuery) {
			makeQuery();
		} else {
			makeQueryResult();
		}
	}

	
	/**
	 * The single string is either a device name for a request message or a local IP address for a
	 * close message, depending on isDevName.
	 */
	public PhotoControlData(String strIPorDevName, boolean isDevName) {
		if (isDevName) {
			mDeviceName = strIPorDevName;
            Log.d(TAG, "device name:" + mDeviceName);
			makeRequest();
		} else {
			mLocalIP = strIPorDevName;
			makeClose();
		}
	}

	
	/**
	 * The second parameter, not the first, becomes sliderShowType. Each short is cut to its low
	 * byte, so 0x0102 becomes 0x02. makeShow encodes only show codes 1 and 2.
	 */
	public PhotoControlData(short showTypeCode, short showhandle, short handle,short isChangeShowType) {
		this.handle = handle;
		this.sliderShowType = (byte) (showhandle & 0xFF);		
		this.showTypeCode =  (byte)(showTypeCode & 0xFF);
		this.isChangeShowType = (byte) (isChangeShowType & 0xFF);
		makeShow();
	}

	/***** clean *****/
	// cleanall : bool, 0x01, true // clearhandle : short, 0x0A
	public PhotoControlData(boolean cleanall, int cleanhandle) {
		this.cleanAll = cleanall;
		// The handle goes into handle, which makeClean reads. The cast keeps the low 16 bits of
		// the int.
		this.handle = (short) cleanhandle;
		makeClean();
	}

	/***** pull *****/
	// list of file handles : [ uint8_t filenum, [short filehandle] ]
	public PhotoControlData(int[] filehandlelist) {
		// The array is cloned, so later changes by the caller do not alter the encoded list.
		// makePull narrows each entry to a short.
		this.pullList = filehandlelist.clone();
		makePull();
	}

	/***** push *****/
	// list of files : [ uint8_t filenum, [ [uint8_t len, [uint8_t
	// subcommand][short filehandle][file title] ] ]
	public PhotoControlData(ParcelPhotoInfo[] photolist) {
		// The array is kept by reference, not copied, and makePush reads it immediately.
		this.parcelPhotoList = photolist;
		makePush();
	}

	/**
	 * Walks a sequence of tag-value blocks in any order; a repeated tag overwrites the earlier
	 * value. An unknown tag returns -1 at once. Empty input returns 0 and keeps the current
	 * values. The output of makeOffer, a 5-byte port block followed by two 3-byte blocks, consumes
	 * exactly 11 bytes.
	 */
	public int parseOffer(byte[] data) {
		int retcode = 0;
		byte subcode;
		int i = 0;
		while (i < data.length) {
			subcode = data[i];
            Log.d(TAG, "photo ctrl data type:" + subcode);
			switch (subcode) {
			case AirkanDef.PHOTOCTRL_TYPE_PORT: // tcpport
				byte[] btcpport = new byte[4];
				// Checking bounds before the copy turns a truncated block into a -1 return instead
				// of an ArrayIndexOutOfBoundsException.
				if (!hasBytes(data, i + 1, 4)) {
					Log.e(TAG, "offer data length error");
					return -1;
				}
				System.arraycopy(data, i + 1, btcpport, 0, 4);
				this.tcpport = TypeConvertor.byteArrayToInt(btcpport);
                Log.d(TAG, "tcp port:" + tcpport);
				// Skips the tag byte, then the four value bytes, which places i on the next tag.
				i++;
				i += 4; // int = uint32 = 4 bytes
				break;
			case AirkanDef.PHOTOCTRL_TYPE_SCREEN_WIDTH: // screen width
				byte[] bwidth = new byte[2];
				if (!hasBytes(data, i + 1, 2)) {
					Log.e(TAG, "offer data length error");
					return -1;
				}
				System.arraycopy(data, i + 1, bwidth, 0, 2);
				this.screenWidth = TypeConvertor.byteArrayToShort(bwidth);
                Log.d(TAG, "screen width:" + screenWidth);
				i++;
				i += 2; // short = uint16
				break;
			case AirkanDef.PHOTOCTRL_TYPE_SCREEN_HEIGHT: // screen height
                Log.d(TAG, "to parse height, i:" + i);
				byte[] bheight = new byte[2];
				if (!hasBytes(data, i + 1, 2)) {
					Log.e(TAG, "offer data length error");
					return -1;
				}
				System.arraycopy(data, i + 1, bheight, 0, 2);
				this.screenHeight = TypeConvertor.byteArrayToShort(bheight);
                Log.d(TAG, "screen height:" + screenHeight);
				i++;
				i += 2; // short = uint16
				break;
			default:
                Log.e(TAG, "subcode error");
				retcode = -1;
				return retcode;
			}
		}
        Log.d(TAG, "parse offer data success.");
		return retcode;
	}

	private byte[] makeOffer() {
		byte[] btcpport = makeTypeInt(AirkanDef.PHOTOCTRL_TYPE_PORT, this.tcpport);
		byte[] bwidth = makeTypeShort(AirkanDef.PHOTOCTRL_TYPE_SCREEN_WIDTH, this.screenWidth);
		byte[] bheight = makeTypeShort(AirkanDef.PHOTOCTRL_TYPE_SCREEN_HEIGHT, this.screenHeight);
		data = ByteOp.concat(btcpport, bwidth, bheight);
        Log.d(TAG, "make offer data success. len:" + data.length);

		return data;
	}

	/**
	 * A first byte of 0x01 means clean all, whatever the length. A first byte of 0x00 reads a
	 * handle only when the payload is exactly 4 bytes: flag, handle tag, and two handle bytes. Any
	 * other layout returns 0 with the fields unchanged. A wrong tag returns -2, and empty input
	 * returns -1.
	 */
	public int parseClean(byte[] rawData) {
		int ret = 0;
		Log.d(TAG, "parse clean data:" + rawData.length);
		if (4 == rawData.length) {
			Log.d(TAG, "parse clean data:" + rawData[0] + ", " + rawData[1] + ", " + rawData[2] + ", " + rawData[3]);
		}
		if (rawData.length > 0) {
			if (0x01 == rawData[0]) {
				cleanAll = true;
			} else if (0x00 == rawData[0] & 4 == rawData.length) {
				cleanAll = false;
				if (rawData[1] != AirkanDef.PHOTOCTRL_TYPE_HANDLE)
					return -2;
				byte[] b = { rawData[2], rawData[3] };
				cleanHandle = TypeConvertor.byteArrayToShort(b);
			}
			Log.d(TAG, "parse clean data success.");
		} else {
			ret = -1;
		}

		return ret;
	}

	/**
	 * Produces either the single byte 0x01 or 0x00 followed by a 3-byte handle block, which are
	 * the two layouts parseClean accepts.
	 */
	public byte[] makeClean() {
		if (cleanAll) {
			byte[] b = { 0x01 };
			data = b;
		} else {
			byte[] b = { 0x00 };
			byte[] bHandle = makeTypeShort(AirkanDef.PHOTOCTRL_TYPE_HANDLE, handle);
			data = ByteOp.concat(b, bHandle);
            Log.d(TAG, "make clean data success. len:" + data.length);
		}
		return data;
	}

	/**
	 * Layout: a count byte, then for each photo a length byte and that many bytes of handle and
	 * title blocks. Counts above 127 read as negative because byte is signed, and they are
	 * rejected. If the data runs out before the count is reached, the loop stops, the remaining
	 * array slots stay null, and the method still returns 0.
	 */
	public int parsePush(byte[] rawData) {
		if (rawData.length < 1) {
			return -1;
		}
		byte filelen = rawData[0];
		if (filelen < 0) {
			Log.e(TAG, "photo count error");
			return -1;
		}
		int filecnt = 0;
		int i = 1;
		byte subLen;
		byte titleLen;
		parcelPhotoList = ParcelPhotoInfo.CREATOR.newArray(filelen);
        for (; i < rawData.length && filecnt < filelen;) {
			subLen = rawData[i];
			i++;
			parcelPhotoList[filecnt] = new ParcelPhotoInfo();
			int index = 0;
			// subLen is a signed byte. A zero or negative length skips this loop, so the entry
			// keeps its default fields and only the length byte is consumed.
			while (index < subLen) {
				if (!hasBytes(rawData, i + index, 1) || filecnt >= filelen) {
					Log.e(TAG, "data length error during parsing photo push");
					return -1;
				}
				byte subcode = rawData[i + index];
                Log.d(TAG, "photo ctrl data type:" + subcode);
				switch (subcode) {
				case AirkanDef.PHOTOCTRL_TYPE_HANDLE: // photo handle
					if (!hasBytes(rawData, i + index + 1, 2)
							|| parcelPhotoList[filecnt] == null) {
						Log.e(TAG, "data length error during parsing photo handle");
						return -1;
					}
					byte[] bhandle = new byte[2];
					System.arraycopy(rawData, i + index + 1, bhandle, 0, 2);
					parcelPhotoList[filecnt].handle = TypeConvertor
							.byteArrayToShort(bhandle);
                    Log.d(TAG, "file handle:" + parcelPhotoList[filecnt].handle);
					index++;
					index += 2; // short = uint16
					break;

				case AirkanDef.PHOTOCTRL_TYPE_TITLE: // photo name
					if (!hasBytes(rawData, i + index + 1, 1)) {
						Log.e(TAG, "data length error during parsing photo name");
						return -1;
					}
					// The title length is one signed byte, so titles can be at most 127 bytes
					// long.
					titleLen = rawData[i + index + 1];
					if (titleLen < 0 || !hasBytes(rawData, i + index + 2, titleLen)
							|| parcelPhotoList[filecnt] == null) {
						Log.e(TAG, "data length error during parsing photo name");
						return -1;
					}

					byte[] btitle = new byte[titleLen];
					System.arraycopy(rawData, i + index + 2, btitle, 0,
							titleLen);
					// Decoded with the platform default charset, the same one getBytes uses when
					// encoding.
					parcelPhotoList[filecnt].title = new String(btitle);
                    Log.d(TAG, "file title:" + parcelPhotoList[filecnt].title);
					index++;
					index++;
					// Consumes the tag byte, the length byte and the title bytes, so a 3-byte
					// title advances index by 5.
					index += titleLen;
					break;

				default:
                    Log.e(TAG, "subcode error");
					return -1;
				}
			}
			// Advances by the bytes actually consumed. This can exceed subLen when the last block
			// runs past the declared record length.
			i += index;
			filecnt++;
		}
        Log.d(TAG, "parse photo push success.");
		return 0;
	}

	/**
	 * Each record is a length byte followed by a handle block and an optional title block. A
	 * handle-only record is 4 bytes: length 3 plus 3 bytes. Adding the title "ab" gives length 7
	 * and 8 bytes in total. The photo count is cast to byte, so the list must hold at most 127
	 * entries.
	 */
	private byte[] makePush() {
		byte pcount = (byte) parcelPhotoList.length;
		ArrayList<byte[]> bparcelPhotoList = new ArrayList<byte[]>(pcount);
		byte i = 0;
		while (i < pcount) {
			byte[] blen = new byte[1];

			byte[] bhandle = makeTypeShort(AirkanDef.PHOTOCTRL_TYPE_HANDLE,
					parcelPhotoList[i].handle);

			byte[] btitle;
			if (parcelPhotoList[i].title != null) {
				// The title must encode to at most 127 bytes for this cast, and the record length
				// below, to stay within one signed byte.
				byte titleLen = (byte) parcelPhotoList[i].title.getBytes().length;
				btitle = new byte[2 + titleLen];
				btitle[0] = AirkanDef.PHOTOCTRL_TYPE_TITLE;
				btitle[1] = titleLen;
				System.arraycopy(parcelPhotoList[i].title.getBytes(), 0,
						btitle, 2, titleLen);
	
				blen[0] = (byte) (bhandle.length + btitle.length);
				bparcelPhotoList.add(i, ByteOp.concat(blen, bhandle, btitle));
			} else {
				blen[0] = (byte) bhandle.length;
				bparcelPhotoList.add(i, ByteOp.concat(blen, bhandle));
			}
			i++;
		}
		// The count byte goes first, followed by the records in list order, matching the layout
		// parsePush reads.
		data = new byte[] { pcount };
		for (byte[] bphoto : bparcelPhotoList) {
			data = ByteOp.concat(data, bphoto);
		}
        Log.d(TAG, "make push data success. len:" + data.length);
		return data;
	}

	/**
	 * Byte 0 is the show code, byte 1 the change flag, and byte 2 the tag for what follows. Code 1
	 * reads a two-byte handle at offset 3, and code 2 reads one slider-type byte at offset 3. A
	 * wrong tag only logs and still returns 0, leaving handle or sliderShowType unchanged.
	 */
	public  int parseShow(byte[] rawData) {
		if (rawData.length < 3) {
			Log.e(TAG, "show data length error");
			return -1;
		}
		int ret = 0;	
		// Both bytes are stored before any checks, so an unknown code returns -1 with showTypeCode
		// already overwritten. getHandle then returns -1.
		showTypeCode = rawData[0];
		isChangeShowType = rawData[1];
        Log.d(TAG, "photo ctrl data type:" + showTypeCode);
		
		switch(showTypeCode)
		{
			//show code is TOSHOW do:
			case 0x01:
							
				if(rawData[2] != AirkanDef.PHOTOCTRL_TYPE_HANDLE){
                    Log.d(TAG, "show handle type error");
					
					break;
				}
				else{
					byte[] bhandle = new byte[2];
					if (!hasBytes(rawData, 3, 2)) {
						Log.e(TAG, "show data length error");
						return -1;
					}
					System.arraycopy(rawData, 3, bhandle, 0, 2);
					handle = TypeConvertor.byteArrayToShort(bhandle);
                    Log.d(TAG, "handle:" + handle);
				}
				break;
			case 0x02:
				if(rawData[2] != AirkanDef.PHOTOCTRL_TYPE_SSTID){
                    Log.d(TAG, "show handle type error");
					
					break;
				}
				else{
					if (!hasBytes(rawData, 3, 1)) {
						Log.e(TAG, "show data length error");
						return -1;
					}
					sliderShowType = rawData[3];
                    Log.d(TAG, "SliderShowType:" + sliderShowType);
				}
				break;
			default:
                Log.e(TAG, "subcode error");
				ret = -1;	
				return ret;
		}
		
		
        Log.d(TAG, "parse photo show success.");
        return ret;
	}
	
	/**
	 * Code 1 yields 5 bytes: code, flag and a 3-byte handle block. Code 2 yields 4 bytes: code,
	 * flag, tag and slider type. Any other code leaves data as it was.
	 */
	private byte[] makeShow() {
        Log.d(TAG, "show in PhotoControlData");

		if(showTypeCode == 0x01)
		{
            byte[] bhandle = makeTypeShort(AirkanDef.PHOTOCTRL_TYPE_HANDLE, handle);
            // showtype + ischangeshowtype + handle field
            data = new byte[2 + bhandle.length];
			data[0] = showTypeCode;
			data[1] = isChangeShowType;
			System.arraycopy(bhandle, 0, data, 2, bhandle.length);
		}else if(showTypeCode == 0x02){
            // showtype + ischangeshowtype + 0x0c + sliderShowType
            data = new byte[4];
            data[0] = showTypeCode;
            data[1] = isChangeShowType;
            data[2] = AirkanDef.PHOTOCTRL_TYPE_SSTID;
            data[3] = sliderShowType;
        }
        Log.d(TAG, "make show data success. len:" + data.length + data[0] + ", " + data[1] + ", " + data[2]);

		return data;		
	}

	/**
	 * Encodes the name as a string block: tag, two-byte length, then the bytes. The name "TV"
	 * gives 5 bytes. A null name gives an empty array.
	 */
	public byte[] makeRequest() {
        byte[] bDeviceName = new byte[0];
        if (mDeviceName != null) {
            bDeviceName = makeTypeString(AirkanDef.PHOTOCTRL_TYPE_DEVICENAME, mDeviceName);
        }
        data = bDeviceName.clone();
        return data;
    }

    /**
     * Uses the same string-block layout as makeRequest, carrying the local IP address under its
     * own tag.
     */
    public byte[] makeClose() {
        byte[] bLocalIP = new byte[0];
        if (mLocalIP != null) {
            bLocalIP = makeTypeString(AirkanDef.PHOTOCTRL_TYPE_IP, mLocalIP);
        }
        data = bLocalIP.clone();
        return data;
    }

    /**
     * Needs at least the tag and the two-byte length. Bytes beyond the declared length are
     * ignored. A wrong tag or a bad length returns -1 and leaves mDeviceName unchanged.
     */
    public int parseRequest(byte[] rawData) {
        int ret = -1;
        if (rawData.length < 3) {
            Log.e(TAG, "data length error during parsing device name");
            return ret;
        }
        byte subcode = rawData[0];
        Log.d(TAG, "subcode:" + subcode);
        if (subcode == AirkanDef.PHOTOCTRL_TYPE_DEVICENAME) {
            byte[] bdevlen = new byte[2];
            System.arraycopy(rawData, 1, bdevlen, 0, 2);
            short devlen = TypeConvertor.byteArrayToShort(bdevlen);
            // A 5-byte payload declaring length 2 passes, because 2 + 1 + 2 = 5. A declared length
            // of 3 would need 6 bytes and fails.
            if (devlen < 0 || devlen + 1 + 2 > rawData.length) {
                Log.e(TAG, "data length error during parsing device name");
            } else {
                byte[] bdev = new byte[devlen];
                System.arraycopy(rawData, 3, bdev, 0, devlen);
                mDeviceName = new String(bdev);
                Log.i(TAG, "photo deviceName: " + mDeviceName);
                ret = 0;
            }
        } else {
            Log.e(TAG, "photo request subcode error");
        }
        return ret;
    }

    /**
     * Mirrors parseRequest for the IP block that makeClose writes, storing the result in mLocalIP.
     */
    public int parseClose(byte[] rawData) {
        int ret = -1;
  
        if (rawData.length < 3) {
            Log.e(TAG, "data length error during parsing local ip");
            return ret;
        }
        byte subcode = rawData[0];
        Log.d(TAG, "subcode:" + subcode);
        if (subcode == AirkanDef.PHOTOCTRL_TYPE_IP) {
            byte[] biplen = new byte[2];
            System.arraycopy(rawData, 1, biplen, 0, 2);
            short iplen = TypeConvertor.byteArrayToShort(biplen);
            if (iplen < 0 || iplen + 1 + 2 > rawData.length) {
                Log.e(TAG, "data length error during parsing local ip");
            } else {
                byte[] bip = new byte[iplen];
                System.arraycopy(rawData, 3, bip, 0, iplen);
                mLocalIP = new String(bip);
                Log.i(TAG, "photo mobile ip: " + mLocalIP);
                ret = 0;
            }
        } else {
            Log.e(TAG, "photo close subcode error");
        }
        return ret;
    }

	/**
	 * Byte 0 is the error code and all remaining bytes form the message. A single-byte payload
	 * leaves message as it was.
	 */
	public int parseResp(byte[] rawData) {
		if (rawData.length < 1) {
			return -1;
		}
		errorcode = rawData[0];
		if (rawData.length > 1) {
			byte[] bmsg = new byte[rawData.length - 1];
			System.arraycopy(rawData, 1, bmsg, 0, rawData.length - 1);
        	message = new String(bmsg);
		}
		return 0;
	}

	/**
	 * Always returns 0. The result is data: the code byte followed by the message bytes in the
	 * default charset.
	 */
	public int makeResp() {
		byte[] bcode = { errorcode };
		if (message != null) {
			byte[] bmsg = message.getBytes();
            Log.d(TAG, "make: errorcode, message.");
			data = ByteOp.concat(bcode, bmsg);
		} else {
            Log.d(TAG, "make: errorcode.");
			data = bcode.clone();
		}

		return 0;
	}

	/**
	 * Layout: a count byte followed by count three-byte blocks, each a tag and a handle. Entries
	 * whose tag differs from the handle tag stay 0 in the result.
	 */
	public int parsePull(byte[] rawData) {
		if (rawData.length < 1) {
			return -1;
		}
		byte filecnt = rawData[0];
		// With count 2 the payload must hold at least 7 bytes: the count plus 2 × 3. Negative
		// counts, meaning bytes above 127, are rejected.
		if (filecnt < 0 || !hasBytes(rawData, 1, filecnt * 3)) {
			Log.e(TAG, "data length error during parsing pull list");
			return -1;
		}
		this.pullList = new int[filecnt];
		for (int i = 0; i < filecnt; i++) {
			if (rawData[1 + i * 3] == AirkanDef.PHOTOCTRL_TYPE_HANDLE) {
				byte[] tmpb = { rawData[1 + i * 3 + 1], rawData[1 + i * 3 + 2] };
				this.pullList[i] = TypeConvertor.byteArrayToShort(tmpb);
			}
		}
		return 0;
	}

	/**
	 * Reads request flags in any order. Show and slider-type requests are single bytes. An
	 * availability check is followed by a handle tag and two handle bytes. Empty input returns 0
	 * with a fresh, untouched query object.
	 */
	public int parseQuery(byte[] rawData) {
		int retcode = -1;
        byte subcode;
		int i = 0;
		// Each call replaces the previous query object, so no flags carry over between messages.
		parcelPhotoQueryData = new ParcelPhotoQueryData();
		while (i < rawData.length) {
			subcode = rawData[i];
			switch (subcode) {
			case AirkanDef.PHOTOCTRL_QUERY_SHOW:
                Log.d(TAG, "query show");
                parcelPhotoQueryData.queryshow = 1;
				i++;
				break;
			case AirkanDef.PHOTOCTRL_CHECK_AVAILABILITY:
                Log.d(TAG, "query availability");
				// availability
                parcelPhotoQueryData.checkavailability = 1;
				if (!hasBytes(rawData, i + 1, 3)) {
					Log.e(TAG, "data length error during parsing query");
					return retcode;
				}
				byte dataType = rawData[i + 1];
				if (dataType == AirkanDef.PHOTOCTRL_TYPE_HANDLE) {
					byte[] bhandle = new byte[2];
					System.arraycopy(rawData, i + 2, bhandle, 0, 2);
                    parcelPhotoQueryData.checkinghandle = TypeConvertor
							.byteArrayToShort(bhandle);
                    Log.d(TAG, "check handle:" + parcelPhotoQueryData.checkinghandle);
					i++;
					i++;
					i += 2;
				} else {
                    Log.e(TAG, "not supported data type:" + dataType);
					return retcode;
				}
				break;
			case AirkanDef.PHOTOCTRL_QUERY_SLIDERTYPE:
                Log.d(TAG, "query slide show type");
                parcelPhotoQueryData.queryslidertype = 1;
				i++;
				break;
			default:
                Log.e(TAG, "subcode error");
				retcode = -1;
				return retcode;
			}
		}
        Log.d(TAG, "parse query success.");
		retcode = 0;
		return retcode;
	}

	/**
	 * Output is 1 + 3n bytes, so two handles give 7 bytes. The count is cast to byte, so at most
	 * 127 handles can be encoded correctly.
	 */
	public byte[] makePull() {
		byte pcount = (byte) pullList.length;
		ArrayList<byte[]> bpullList = new ArrayList<byte[]>(pcount);
		for (byte i = 0; i < pcount; i++) {
			byte[] bhandle = makeTypeShort(AirkanDef.PHOTOCTRL_TYPE_HANDLE, (short) pullList[i]);
			bpullList.add(i, bhandle);
		}

		data = new byte[pcount * 3 + 1];
		data[0] = pcount;
		for (byte i = 0; i < pcount; i++) {
			System.arraycopy(bpullList.get(i), 0, data, 1 + 3 * i, 3);
		}
        Log.d(TAG, "make pull data success. len:" + data.length);
		return data;
	}

	/**
	 * This overload takes no input and only returns 0.
	 */
	public int parsePull() {
		return 0;
	}

	/**
	 * The 6-byte scratch buffer fits the longest case: show (1) + availability (1) + handle block
	 * (3) + slider type (1). Flags are always written in that fixed order. With no flag set it
	 * returns -1 and leaves data unchanged.
	 */
	public int makeQuery() {
		int retcode = 0;		
		int datalen = 0;
		byte[] btmp = new byte[6];
		if (1 == this.parcelPhotoQueryData.queryshow) {
			// query_show
			btmp[datalen] = AirkanDef.PHOTOCTRL_QUERY_SHOW;
			datalen++;
            Log.d(TAG, "make query showing");
		}

		if (1 == this.parcelPhotoQueryData.checkavailability) {
			// check_availability
			btmp[datalen] = AirkanDef.PHOTOCTRL_CHECK_AVAILABILITY;
			datalen++;		

			// check_handle
			byte[] bhandle = makeTypeShort(AirkanDef.PHOTOCTRL_TYPE_HANDLE,
                    parcelPhotoQueryData.checkinghandle);
			System.arraycopy(bhandle, 0, btmp, datalen, bhandle.length);
			datalen += bhandle.length;
            Log.d(TAG, "make check availability");
		}

		if (1 == this.parcelPhotoQueryData.queryslidertype) {
			// query slider type
			btmp[datalen] = AirkanDef.PHOTOCTRL_QUERY_SLIDERTYPE;
			datalen++;
            Log.d(TAG, "make query slider type");
		}

		if (datalen == 0) {
            Log.e(TAG, "error of query data");
			retcode = -1;
		} else {
			data = new byte[datalen];
			System.arraycopy(btmp, 0, data, 0, datalen);
			retcode = 0;
            Log.d(TAG, "make photo query success.");
		}
		return retcode;
	}

	/**
	 * Show blocks carry a handle (4 bytes), availability blocks carry a status byte (2 bytes), and
	 * slider-type blocks carry a count followed by length-prefixed records. The
	 * availability-handle block (4 bytes) overwrites the -1 left by the status block, and
	 * makeQueryResult writes the two blocks in that order.
	 */
	public int parseQueryResult(byte[] rawData) {
		int retcode = -1;
		int i = 0;
		byte subLen;
		byte titleLen;
		parcelPhotoQueryData = new ParcelPhotoQueryData();
		while (i < rawData.length) {

			switch (rawData[i]) {
			case AirkanDef.PHOTOCTRL_QUERY_SHOW:
                parcelPhotoQueryData.queryshow = 1;
				if (!hasBytes(rawData, i + 1, 3)) {
					Log.e(TAG, "data length error during parsing query result");
					return -1;
				}
				byte dataType = rawData[i + 1];
				// The block is subcode, handle tag (0x0A) and 2-byte handle, 4 bytes in total.
				if (dataType == AirkanDef.PHOTOCTRL_TYPE_HANDLE) {
					byte[] bhandle = new byte[2];
					System.arraycopy(rawData, i + 2, bhandle, 0, 2);
                    parcelPhotoQueryData.showinghandle = TypeConvertor
							.byteArrayToShort(bhandle);
                    Log.d(TAG, "showing handle:" + parcelPhotoQueryData.showinghandle);
					i++;
					i++;
					i += 2;
				} else {
					Log.e(TAG, "not supported data type:" + dataType);
					return -1;
				}
				break;
			case AirkanDef.PHOTOCTRL_CHECK_AVAILABILITY:
                parcelPhotoQueryData.checkavailability = 1;
				if (!hasBytes(rawData, i + 1, 1)) {
					Log.e(TAG, "data length error during parsing query result");
					return -1;
				}
                parcelPhotoQueryData.status = rawData[i + 1];
                // -1 stands until an availability-handle block later in the same payload supplies
                // the real handle.
                parcelPhotoQueryData.checkinghandle = -1;
                Log.d(TAG, "status:" + parcelPhotoQueryData.status);
				i++;
				i++;
				break;
			case AirkanDef.PHOTOCTRL_QUERY_SLIDERTYPE:
                parcelPhotoQueryData.queryslidertype = 1;
				int filecnt = 0;
				if (!hasBytes(rawData, i + 1, 1)) {
					Log.e(TAG, "data length error during parsing query result");
					return -1;
				}
				byte filelen = rawData[i + 1];
				if (filelen < 0) {
					Log.e(TAG, "slider type count error");
					return -1;
				}
                parcelPhotoQueryData.slidertypecount = filelen;
				i++;
				i++;
				// The slider-type array is replaced. If the data ends before count records have
				// been read, the remaining slots stay null.
				parcelSliderType = ParcelSliderType.CREATOR.newArray(filelen);

                // Stops at the declared count or at the end of the data. The outer loop then
                // resumes at i with the next top-level tag.
                while(i < rawData.length  && filecnt < filelen){
                    subLen = rawData[i];
					i++;
					// The whole record must lie inside the data before its blocks are read, so the
					// inner reads only check each block's own fields.
					if (subLen < 0 || !hasBytes(rawData, i, subLen)) {
						Log.e(TAG, "data length error during parsing slider type");
						return -1;
					}

                    ParcelSliderType eachType = new ParcelSliderType();
					int index = 0;
					while (index < subLen) {
						byte subcode = rawData[i + index];
                        Log.d(TAG, "photo ctrl data type:"+subcode);
						switch (subcode) {
						case AirkanDef.PHOTOCTRL_TYPE_SSTID: // SliderType handle
							if (!hasBytes(rawData, i + index + 1, 1)) {
								Log.e(TAG, "data length error during parsing slider type");
								return -1;
							}
							// A slider-type handle is one byte, unlike the two-byte photo handles.
							eachType.handle = rawData[i+index + 1];
                            Log.d(TAG, "type handle:" + eachType.handle);
							index++;
							index++;
							break;

						case AirkanDef.PHOTOCTRL_TYPE_TITLE: // SliderType name
							if (!hasBytes(rawData, i + index + 1, 1)) {
								Log.e(TAG, "data length error during parsing slider type");
								return -1;
							}
							titleLen = rawData[i + index + 1];
							if (titleLen < 0 || !hasBytes(rawData, i + index + 2, titleLen)) {
								Log.e(TAG, "data length error during parsing slider type");
								return -1;
							}

							byte[] btitle = new byte[titleLen];
							System.arraycopy(rawData, i + index + 2, btitle, 0,
									titleLen);
                            eachType.title = new String(btitle);
                            Log.d(TAG, "file title:" + eachType.title);
							index++;
							index++;
							index += titleLen;
							break;
						default:
                            Log.e(TAG, "queyr result subcode error");
							return -1;
						}
					}

                    parcelSliderType[filecnt] = eachType;
                    // Advances by the declared record length rather than by the bytes consumed, so
                    // any trailing bytes inside a record are skipped.
                    i += subLen;

                    Log.d(TAG, "k value:" + i);
					filecnt++;
				}

                break;

			case AirkanDef.PHOTOCTRL_CHECK_AVAILABILITY_HANDLE:           //add for parse checked photo info in query result
			{
                parcelPhotoQueryData.checkavailability = 1;
				if (!hasBytes(rawData, i + 1, 3)) {
					Log.e(TAG, "data length error during parsing query result");
					return -1;
				}
				byte datatype = rawData[i+1];
				if(datatype == AirkanDef.PHOTOCTRL_TYPE_HANDLE) {
					byte[] bhandle = new byte[2];
					System.arraycopy(rawData, i + 2, bhandle, 0, 2);
                    parcelPhotoQueryData.checkinghandle = TypeConvertor
							.byteArrayToShort(bhandle);
					Log.d(TAG, "check availability handle:" + parcelPhotoQueryData.checkinghandle);
					i++;
					i++;
					i += 2;
				}
				else {
                    Log.e(TAG, "not supported data type:" + datatype);
					return -1;
				}
				
				break;
			}

			default:
                Log.e(TAG, "subcode error");
				retcode = -1;
				return retcode;
			}
		}
        Log.d(TAG, "parse query result success.");
		retcode = 0;
		return retcode;
	}

	/**
	 * Blocks are written in a fixed order: show with handle, availability status, then the
	 * optional availability handle and slider types. Everything is assembled in a 1490-byte
	 * scratch buffer, so the encoded result must fit in that size.
	 */
	public int makeQueryResult() {
		int datalen = 0;
		byte[] datatmp = new byte[1490];

		if (1 == parcelPhotoQueryData.queryshow) {
			// showing
			datatmp[datalen] = AirkanDef.PHOTOCTRL_QUERY_SHOW;
			datalen++;

			// handle
            byte[] bhandle = makeTypeShort(AirkanDef.PHOTOCTRL_TYPE_HANDLE,
                    parcelPhotoQueryData.showinghandle);
			System.arraycopy(bhandle, 0, datatmp, datalen, bhandle.length);
			datalen += bhandle.length;
            Log.d(TAG, "add showing handle:" + parcelPhotoQueryData.showinghandle + " datalen:" + datalen);

		}

		if (1 == parcelPhotoQueryData.checkavailability) {
			// checkavailability
			datatmp[datalen] = AirkanDef.PHOTOCTRL_CHECK_AVAILABILITY;
			datalen++;

			// status
			datatmp[datalen] = parcelPhotoQueryData.status;
			datalen++;

            Log.d(TAG, "add check availability:" + parcelPhotoQueryData.status + " datalen:" + datalen);

		}

        Log.e(TAG, "add checked handle in query result: " + mRemoteVersion);
        // The comparison is strict, so a remote reporting exactly 0x01000000 does not receive the
        // handle block, while 0x01000001 does.
        if (mRemoteVersion > 0x01000000 && 1 == parcelPhotoQueryData.checkavailability) {
            // newer remote versions also get the checked handle
            datatmp[datalen] = AirkanDef.PHOTOCTRL_CHECK_AVAILABILITY_HANDLE;
            datalen++;
            byte[] bhandle = makeTypeShort(AirkanDef.PHOTOCTRL_TYPE_HANDLE,
                    parcelPhotoQueryData.checkinghandle);
            System.arraycopy(bhandle, 0, datatmp, datalen, bhandle.length);
            datalen += bhandle.length;
            Log.d(TAG, "add check availability handle:" + parcelPhotoQueryData.checkinghandle + " datalen:" + datalen);
        }

		if (1 == parcelPhotoQueryData.queryslidertype) {
			// queryslidertype
			byte filecnt = (byte) this.parcelSliderType.length;
			Log.d(TAG,
					"query result make, parcelSliderType length:" + filecnt);

			datatmp[datalen] = AirkanDef.PHOTOCTRL_QUERY_SLIDERTYPE;
			datalen++;
			// filecnt
			datatmp[datalen] = filecnt;
			datalen++;

			for (byte i = 0; i < filecnt; i++) {
				Log.d(TAG,
						"query result make, parcelSliderType :" + i + "; Title: "
								+ this.parcelSliderType[i].title);
				byte[] blenS = new byte[1];

				byte[] bhandle = new byte[2];
				bhandle[0] = AirkanDef.PHOTOCTRL_TYPE_SSTID;
				bhandle[1] = this.parcelSliderType[i].handle;

				byte[] btitle;
				if (this.parcelSliderType[i].title != null) {
					byte titleLen = (byte) this.parcelSliderType[i].title
							.getBytes().length;
					btitle = new byte[2 + titleLen];
					btitle[0] = AirkanDef.PHOTOCTRL_TYPE_TITLE;
					btitle[1] = titleLen;
					System.arraycopy(this.parcelSliderType[i].title.getBytes(),
							0, btitle, 2, titleLen);

					// The title "Fade" gives a record length of 2 + 6 = 8, and 9 bytes are copied
					// including the length byte itself.
					blenS[0] = (byte) (bhandle.length + btitle.length);
					System.arraycopy(ByteOp.concat(blenS, bhandle, btitle), 0,
							datatmp, datalen, blenS[0] + 1);
				} else {
					blenS[0] = (byte) bhandle.length;
					System.arraycopy(ByteOp.concat(blenS, bhandle), 0, datatmp,
							datalen, blenS[0] + 1);
				}
				// Skips past the length byte and the record body just copied.
				datalen += (blenS[0] + 1);
			}

		}

		if (datalen == 0) {
			// query error
            Log.e(TAG, "no query result.");
			return -1;
		} else {
			data = new byte[datalen];
			System.arraycopy(datatmp, 0, data, 0, datalen);
            Log.d(TAG, "make photo query result success. datalen:" + datalen);
			return 0;
		}
	}

	/**
	 * Layout: version at offset 0, photo ID at 2, six params at offsets 4 to 14 (two bytes each),
	 * scale at 16. Each param is narrowed to a short. Always returns 0.
	 */
	public int makeViewSync() {
		// Data fields: 2(version) + 2(photoID) + 12(Params) + 4(Scale) = 20 Bytes
		data = new byte[20];
		System.arraycopy(TypeConvertor.shortToByteArray(mVersion), 0, data, 0, 2);
		System.arraycopy(TypeConvertor.shortToByteArray(mPhotoID), 0, data, 2, 2);
		System.arraycopy(TypeConvertor.shortToByteArray((short)mViewParams[0]), 0, data, 4, 2);
		System.arraycopy(TypeConvertor.shortToByteArray((short)mViewParams[1]), 0, data, 6, 2);
		System.arraycopy(TypeConvertor.shortToByteArray((short)mViewParams[2]), 0, data, 8, 2);
		System.arraycopy(TypeConvertor.shortToByteArray((short)mViewParams[3]), 0, data, 10, 2);
		System.arraycopy(TypeConvertor.shortToByteArray((short)mViewParams[4]), 0, data, 12, 2);
		System.arraycopy(TypeConvertor.shortToByteArray((short)mViewParams[5]), 0, data, 14, 2);
		System.arraycopy(TypeConvertor.floatToByteArray(mViewScale), 0, data, 16, 4);
		Log.d(TAG, "make view sync success");

		return 0;
	}

	/**
	 * Payloads shorter than 20 bytes return -1 with every field unchanged. Extra trailing bytes
	 * are ignored. mVersion takes the sender's value.
	 */
	public int parseViewSync(byte[] newByteData) {
		int ret = 0;
		if (20 > newByteData.length) {
			ret = -1;
		} else {
			// Data fields:
			// 2(version) + 2(photoID) + 12(Params) + 4(Scale) = 20 Bytes
			mViewParams = new int[6];
			// Reusing this buffer works because each copy overwrites both bytes before the
			// conversion.
			byte[] shortData = new byte[2];
			byte[] floatData = new byte[4];

			System.arraycopy(newByteData, 0, shortData, 0, 2);
			mVersion = TypeConvertor.byteArrayToShort(shortData);

			System.arraycopy(newByteData, 2, shortData, 0, 2);
			mPhotoID = TypeConvertor.byteArrayToShort(shortData);

			System.arraycopy(newByteData, 4, shortData, 0, 2);
			mViewParams[0] = TypeConvertor.byteArrayToShort(shortData);
			System.arraycopy(newByteData, 6, shortData, 0, 2);
			mViewParams[1] = TypeConvertor.byteArrayToShort(shortData);
			System.arraycopy(newByteData, 8, shortData, 0, 2);
			mViewParams[2] = TypeConvertor.byteArrayToShort(shortData);
			System.arraycopy(newByteData, 10, shortData, 0, 2);
			mViewParams[3] = TypeConvertor.byteArrayToShort(shortData);
			System.arraycopy(newByteData, 12, shortData, 0, 2);
			mViewParams[4] = TypeConvertor.byteArrayToShort(shortData);
			System.arraycopy(newByteData, 14, shortData, 0, 2);
			mViewParams[5] = TypeConvertor.byteArrayToShort(shortData);

			System.arraycopy(newByteData, 16, floatData, 0, 4);
			mViewScale = TypeConvertor.byteArrayToFloat(floatData);
		}
		return ret;
	}

	/**
	 * The result depends on the last show code. Code 1 returns the photo handle, code 2 returns
	 * the slider type widened to short, and any other code returns -1.
	 */
	public short getHandle()
	{
		if(showTypeCode == 0x01)
			return handle;
		else if(showTypeCode == 0x02)
			return sliderShowType;
		else
			return -1;
	}

	public ParcelPhotoInfo[] getPhotoList() {
		return this.parcelPhotoList;
	}

	public int getTcpport() {
		return tcpport;
	}

	public short getScreenWidth() {
		return screenWidth;
	}

	public short getScreenHeight() {
		return screenHeight;
	}

	public byte getErrorCode() {
		return errorcode;
	}

	public String getMessage() {
		return message;
	}

	public ParcelPhotoQueryData getParcelPhotoQueryData() {
		return parcelPhotoQueryData;
	}

	public ParcelSliderType[] getParcelSliderType() {
		return this.parcelSliderType;
	}

	public int[] getPullList() {
		return pullList;
	}

	public short getPhotoID() {
		return mPhotoID;
	}

	/**
	 * Returns the internal array itself, so any change the caller makes is seen by this instance.
	 */
	public int[] getViewParams() {
		return mViewParams;
	}

	public float getViewScale() {
		return mViewScale;
	}

	// -----------------------------------------------------------------------------
	// data field makeor

	// value type = short
	public static byte[] makeTypeShort(byte type, short value) {
		// Builds a 3-byte block: the type byte followed by the two bytes TypeConvertor produces
		// for the value.
		byte[] bvalue = TypeConvertor.shortToByteArray(value);
		byte[] data = new byte[3];
		data[0] = type;
		System.arraycopy(bvalue, 0, data, 1, 2);
		return data;
	}

	// value type = int
	public static byte[] makeTypeInt(byte type, int value) {
		// Builds a 5-byte block: the type byte followed by four value bytes.
		byte[] bvalue = TypeConvertor.intToByteArray(value);
		byte[] data = new byte[5];
		data[0] = type;
		System.arraycopy(bvalue, 0, data, 1, 4);
		return data;
	}

	/**
	 * Builds 3 + n bytes: the type, a two-byte length and the bytes in the default charset. A null
	 * string yields a 3-byte block with length 0. Strings longer than 32767 bytes wrap when the
	 * length is cast to short.
	 */
	public static byte[] makeTypeString(byte type, String value) {
		byte[] bvalue;
        if (value != null) {
            bvalue = value.getBytes();
        } else {
            bvalue = new byte[0];
        }
        byte[] blen = TypeConvertor.shortToByteArray((short) bvalue.length);
		byte[] data = new byte[1 + 2 + bvalue.length];
		data[0] = type;
        System.arraycopy(blen, 0, data, 1, 2);
        System.arraycopy(bvalue, 0, data, 3, bvalue.length);
        return data;
	}

	// -----------------------------------------------------------------------------
	// Data field parsers
	// type
	public static byte getTypeFromTypeInt(byte[] data) {
		// Reads the first byte, which is the tag position for any block built by these helpers.
		return data[0];
	}

	// value
	public static int getValueFromTypeInt(byte[] data) {
		// Reads the bytes at offsets 1 to 4, so the array must hold at least 5 bytes.
		byte[] bvalue = new byte[4];
		System.arraycopy(data, 1, bvalue, 0, 4);
		return TypeConvertor.byteArrayToInt(bvalue);
	}

	public static byte getTypeFromTypeString(byte[] data) {
		return data[0];
	}

	/**
	 * Returns the declared length without checking it against the array size.
	 */
	public static short getLengthFromTypeString(byte[] data) {
		byte[] blen = new byte[2];
		System.arraycopy(data, 1, blen, 0, 2);
		return TypeConvertor.byteArrayToShort(blen);
	}

	public static String getStringFromTypeString(byte[] data) {
		// Takes every byte after the 3-byte header and ignores the declared length. The array must
		// hold at least 3 bytes.
		byte[] bvalue = new byte[data.length - 3];
		System.arraycopy(data, 3, bvalue, 0, bvalue.length);
		return new String(bvalue);
	}

	private static boolean hasBytes(byte[] buffer, int offset, int count) {
		// Written as offset <= length - count so no int sum can overflow. With a 10-byte buffer,
		// offset 7 and count 3 pass, while count 4 fails. A zero count passes even at offset equal
		// to the length.
		return offset >= 0 && count >= 0 && offset <= buffer.length - count;
	}
	
	public int getShowTypeCode(){		
		return showTypeCode;
	}
	
	public boolean getIsChangeShowType(){
        // Only the exact value 1 gives true; 0, 2 or any other byte gives false.
        return (1 == isChangeShowType ? true : false);
    }

	public String getDeviceName() {
		return mDeviceName;
	}

    public short getCleanHandle() {
        return cleanHandle;
    }

    public boolean getCleanAll() {
        return cleanAll;
    }

    /**
     * Holds the address set by the close constructor or read by parseClose, and is null otherwise.
     */
    public String getMobileIP() {
        return mLocalIP;
    }
}
