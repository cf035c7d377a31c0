/*
 * Builds and parses version-exchange packets, which are either a version announcement or a version
 * response. parse reads the code byte that follows the header, copies the remaining bytes into a
 * new VersionData and lets it decode them; getVersionData then returns that object. makeVersion
 * and makeRes share one builder that writes header, code byte and optional VersionData bytes into
 * the inherited data field.
 */
package com.evlerio.airkan.parse;

import com.evlerio.airkan.common.AirkanDef;
import com.evlerio.airkan.common.Log;

/**
 * 版本包内容定义，包括版本多媒体数据部分和版本应答部分
 */
public class VersionPacket extends Packet {
	private String TAG = "VersionPacket";
	private VersionData mVersionData = null;

	/**
	 * Returns the code it handled, or -1 for a short packet, an unknown code or a failed decode.
	 * mVersionData is replaced before decoding, so after a failed decode getVersionData returns
	 * the partly filled new object, not the earlier one.
	 */
	public int parse(byte[] packet) {
		int retval = -1;

		if (packet == null || packet.length < 4) {
			Log.w(TAG, "invalid packet");

			return retval;
		}

		//get code
		byte[] bheader = new byte[1];
		System.arraycopy(packet, AirkanDef.AIRKAN_HDR_LEN, bheader, 0, 1);
		byte code = bheader[0];
		// Payload length is everything after the header and the one code byte.
		int verdatalen = packet.length - AirkanDef.AIRKAN_HDR_LEN - 1;
		switch (code) {
		case AirkanDef.VERSION_CODE_VER:
			Log.d(TAG, "to parse ver");
			byte[] bdata = new byte[verdatalen];
			System.arraycopy(packet, 4, bdata, 0, verdatalen);

			mVersionData = new VersionData();

			if (mVersionData.parseVersion(bdata) < 0) {
				Log.d(TAG, "parse version data failed.");
				break;
			}
			retval = AirkanDef.VERSION_CODE_VER;
			break;
		case AirkanDef.VERSION_CODE_RES:
			Log.d(TAG, "to parse ver res");
			byte[] bres = new byte[verdatalen];
			System.arraycopy(packet, 4, bres, 0, verdatalen);

			mVersionData = new VersionData();

			if (mVersionData.parseRes(bres) < 0) {
				Log.d(TAG, "parse version res failed.");
				break;
			}
			retval = AirkanDef.VERSION_CODE_RES;
			break;
		default:
			Log.e(TAG, "invalid code");
			break;
		}

		return retval;
	}

	public VersionData getVersionData() {
		return mVersionData;
	}

	/**
	 * Returns the builder's result unchanged: 0 on success, -1 on failure.
	 */
	public int makeVersion(VersionData vd) {
		byte code = AirkanDef.VERSION_CODE_VER;
		
		int ret = makeVersionPacket(vd, code);
		
		Log.d(TAG, "make version packet success");
		return ret;
		
	}
	
	public int makeRes(VersionData vd) {
		byte code = AirkanDef.VERSION_CODE_RES;
		int ret =  makeVersionPacket(vd, code);
		Log.d(TAG, "make version packet success");
		return ret;
		
	}
	
	/**
	 * A null vd is allowed and gives a packet holding only the header and the code byte. A vd
	 * whose getData is null fails with -1.
	 */
	private int makeVersionPacket(VersionData vd, byte code) {
		int retval = -1;
		byte[] verdata = null;
		short datalength = 0;
		if (vd != null) {
			verdata = vd.getData();
			if (verdata == null) {
				Log.e(TAG, "data is null");
				return retval;
			}
			datalength = (short)verdata.length;
		}

		byte bvh[] = {code};
		
		short bvhlen = (short)bvh.length;
		// The header length counts the code byte plus the payload; for a 10-byte payload it is 11.
		short totallen = (short)(bvhlen + datalength);

		//make airkan header
		byte type = AirkanDef.AIRKAN_MSG_TYPE_VERSION;
		AirkanHeader akh = new AirkanHeader(type, totallen);
		byte[] bairkanhdr = akh.getData();
		if (bairkanhdr == null) {
			Log.e(TAG, "airkan header is null");
			return retval;
		}
		//concat all to data
		if (datalength == 0) {
			// With no payload, only the header and the code byte are joined.
			data = ByteOp.concat(bairkanhdr, bvh);
		} else {
			data = ByteOp.concat(bairkanhdr, bvh, verdata);
		}
		
		Log.d(TAG, "make version packet success");
		
		retval = 0;
	
		return retval;
	}
}
