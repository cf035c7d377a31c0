/*
 * Holds the 7-byte header that comes before a send-key payload: a code byte, a 4-byte id, and a
 * 2-byte payload length, with both numbers written high byte first. Request headers take the next
 * number from a static counter and record it in SendKeyIDList under their code. Response headers
 * reuse an id they are given. The byte-array constructor decodes a received header.
 */
package com.evlerio.remotecontroller.parse;

import com.evlerio.airkan.common.Log;
import com.evlerio.airkan.parse.Packet;

public class SendKeyHeader extends Packet {

    // TAG for log 
    private String TAG = "SendKeyHeader";

    // code	
    private byte mCode = 0;

	// value 1 : send the key
	// value 2 : response for send the key   
       
    // length of send data
    private short mLength = 0;
    
    // send id
    private int mId = 0;
    
    // sequcence id generator
    private static int sIdGenerator = 0;
    
    public SendKeyHeader( byte acode, short alength ) {
    	Log.d( TAG, "code:" + acode + " length:" + alength );
    	mCode = acode;
    	mLength = alength;
    	// The counter is shared by every request header and starts at 0, so the first id is 1.
    	sIdGenerator++;
    	mId = sIdGenerator;
    	data = new byte[ 7 ];
    	data[ 0 ] = mCode;
    	// High byte first: id 258 becomes 0, 0, 1, 2.
    	data[ 1 ] = (byte)((mId >> 24) & 0xFF);
    	data[ 2 ] = (byte)((mId >> 16) & 0xFF);
    	data[ 3 ] = (byte)((mId >> 8)	& 0xFF);
    	data[ 4 ] = (byte)(mId & 0xFF);
    	data[ 5 ] = (byte)((mLength >> 8 ) & 0xFF);
    	data[ 6 ] = (byte)(mLength & 0xFF );
    	
    	Log.d( TAG, "add id[" + mId + "] for code[" + acode + "]" );
    	// Stores this id as the latest one for the code, replacing any earlier id.
    	SendKeyIDList.setID( acode, mId );
    }
    
    // construction for response packet
    public SendKeyHeader( int resid, byte acode, short alength ) {
    	Log.d( TAG, "code:" + acode + " length:" + alength );
    	mCode = acode;
    	mLength = alength;
    	// Reuses the caller's id and leaves the counter and SendKeyIDList unchanged.
    	mId = resid;
    	data = new byte[ 7 ];
    	data[ 0 ] = mCode;
    	data[ 1 ] = (byte)((mId >> 24) & 0xFF);
    	data[ 2 ] = (byte)((mId >> 16) & 0xFF);
    	data[ 3 ] = (byte)((mId >> 8)	& 0xFF);
    	data[ 4 ] = (byte)(mId & 0xFF);
    	data[ 5 ] = (byte)((mLength >> 8 ) & 0xFF);
    	data[ 6 ] = (byte)(mLength & 0xFF );
    }
    
    public SendKeyHeader( byte [] adata ) {
    
        // On a wrong length, code, id and length stay 0 and nothing is copied.
        if ( adata.length != 7 ) { // wrong length of header
        	Log.e( TAG, "Length is not correct" );
        	return;
        }

        data = adata.clone();

        mCode = data[ 0 ];
        
        // Each byte is masked with 0xFF before it is combined, so negative bytes do not spread
        // sign bits into the id.
        mId =  data[ 1 ] & 0xFF;
        mId = ( (mId << 8) & 0xFF00) | ( data[ 2 ] & 0xFF);
        mId = ( (mId << 8) & 0xFFFF00) | ( data[ 3 ] & 0xFF);
		mId = ( (mId << 8) & 0xFFFFFF00) | ( data[ 4 ] & 0xFF);
		// Length bytes 0x01 and 0x2C decode to 300; a high byte of 0x80 or above gives a negative
		// short.
		mLength = data [ 5 ];
		mLength = (short)( (mLength << 8) & 0xFF00 );
		mLength = (short)(mLength | ( data [ 6 ] & 0xFF ) );
		Log.d( TAG, "code:" + mCode + " length:" + mLength + " id:" + mId );
    }
    
    /** get id */
    public int getId() {
    	return mId;
    }
	
	/** get length */
    public short getLength() { 
    	return mLength;
    }
	
	/** get code */
	public byte getCode() {
		return mCode;
	}
}
