/*
 * Converts key events to and from a byte stream of tagged records, and builds and reads a short
 * error-code response. Each record starts with a one-byte type; then comes either a fixed 4-byte
 * int, an 8-byte long, or a 2-byte length followed by string bytes. The KeyEvent constructors copy
 * the event's fields and call makeSend, which stores the encoded bytes in the inherited data
 * field. On the receiving side, an instance made with the empty constructor calls parseSend to
 * fill the fields and rebuild a KeyEvent, or parseResp for a response. The static helpers build or
 * read single records.
 */
package com.evlerio.remotecontroller.parse;

import android.view.KeyEvent;

import com.evlerio.airkan.common.Log;
import com.evlerio.airkan.parse.ByteOp;
import com.evlerio.airkan.parse.Packet;
import com.evlerio.airkan.parse.TypeConvertor;

public class SendKeyData extends Packet 
{
	// TAG for log 
    private String TAG = "SendKeyData";

    // error code	
    private byte mErrorCode = 0;
    // description message
    private String mMessage = null;

    /** The corresponding core's KeyEvent */    
    private KeyEvent mKeyEvent = null;
    // below fields follow Android's KeyEvent
    private int mMetaState;
    private int mAction;
    private int mKeyCode;
    private int mScanCode;
    private int mRepeatCount;
    private int mFlags;
    private long mDownTime;
    private long mEventTime;
    private String mCharacters;
    private int mDeviceId;
    private int mSource;
    
    // extra information
    private String mExtra;
	
    // first type field
    private static final byte SEND_KEY_TYPE_METASTATE = 1;
    private static final byte SEND_KEY_TYPE_ACTION = 2;
    private static final byte SEND_KEY_TYPE_KEYCODE = 3;
    private static final byte SEND_KEY_TYPE_SCANCODE = 4;
    private static final byte SEND_KEY_TYPE_REPEATCOUNT = 5;
    private static final byte SEND_KEY_TYPE_FLAGS = 6;
    private static final byte SEND_KEY_TYPE_DOWNTIME = 7;
    private static final byte SEND_KEY_TYPE_EVENTTIME = 8;
    private static final byte SEND_KEY_TYPE_CHARACTERS = 9;
    private static final byte SEND_KEY_TYPE_DEVICEID = 10;
    private static final byte SEND_KEY_TYPE_SOURCE = 11;
    private static final byte SEND_KEY_TYPE_EXTRA = 12;
    
    /**
     * Used before parseSend or parseResp: fields start at zero or null, so any record missing from
     * the input leaves its field at that default.
     */
    public SendKeyData()
    {
    }
    
    /** constructor for response */
    public SendKeyData( byte errcode, String message )
    {
    	// The response is encoded right away, so data is ready as soon as construction ends.
    	mErrorCode = errcode;
    	mMessage = message;
    	makeResp();
    }
    
    /** Constructor for a new emulated event. */
    public SendKeyData( KeyEvent keyEvent )
    {
    	// Only the field values are kept; mKeyEvent is not set, so getKeyEvent returns null on a
    	// sender-side instance.
    	mMetaState = keyEvent.getMetaState();
    	mAction = keyEvent.getAction();
    	mKeyCode = keyEvent.getKeyCode();
    	mScanCode = keyEvent.getScanCode();
    	mRepeatCount = keyEvent.getRepeatCount();
    	mFlags = keyEvent.getFlags();
    	mDownTime = keyEvent.getDownTime();
    	mEventTime = keyEvent.getEventTime();
    	mCharacters = keyEvent.getCharacters();
    	mDeviceId = keyEvent.getDeviceId();
    	mSource = keyEvent.getSource();
    	makeSend();
    }
    
    /** Constructor for a new emulated event with a extra information. */
    public SendKeyData( KeyEvent keyEvent, String extra )
    {
    	mMetaState = keyEvent.getMetaState();
    	mAction = keyEvent.getAction();
    	mKeyCode = keyEvent.getKeyCode();
    	mScanCode = keyEvent.getScanCode();
    	mRepeatCount = keyEvent.getRepeatCount();
    	mFlags = keyEvent.getFlags();
    	mDownTime = keyEvent.getDownTime();
    	mEventTime = keyEvent.getEventTime();
    	mCharacters = keyEvent.getCharacters();
    	mDeviceId = keyEvent.getDeviceId();
    	mSource = keyEvent.getSource();
    	// Setting mExtra before makeSend makes it the last record in data.
    	mExtra = extra;
    	makeSend();
    }
    
    // parse send data
    public int parseSend( byte [] sendData )
    {
    	// At the top of every loop pass, i points at a type byte, and each case moves i past its
    	// whole record.
    	int i =0;
    	byte subCode;
    	
    	// Records may come in any order and may repeat, with a later one overwriting an earlier
    	// one; an empty array skips the loop and yields a KeyEvent built from default values.
    	while ( i < sendData.length )
    	{
    		subCode = sendData[ i ];
    		Log.d( TAG, "subcode:" + subCode );
    		switch ( subCode )
    		{
    		case SEND_KEY_TYPE_METASTATE:    		
	        	// A truncated record fails the whole parse with -1, but any fields set by earlier
	        	// records stay overwritten.
	        	if ( !hasBytes( sendData, i + 1, 4 ) ) {
	        		Log.e( TAG, "data length error during parsing metastate" );
	        		return -1;
	        	}
	        	byte [] bmetastate = new byte[ 4 ];
	        	System.arraycopy( sendData, i + 1, bmetastate, 0, 4 ); 
	        	mMetaState = TypeConvertor.byteArrayToInt( bmetastate );
	        	Log.d( TAG, "mMetaState:" + mMetaState );
	        	// One type byte plus four value bytes: a record starting at 0 puts the next type
	        	// byte at 5.
	        	i += 5;
    		break;
    		
    		case SEND_KEY_TYPE_ACTION:    		
	        	if ( !hasBytes( sendData, i + 1, 4 ) ) {
	        		Log.e( TAG, "data length error during parsing action" );
	        		return -1;
	        	}
	        	byte [] baction = new byte[ 4 ];
	        	System.arraycopy( sendData, i + 1, baction, 0, 4 ); 
	        	mAction = TypeConvertor.byteArrayToInt( baction );
	        	Log.d( TAG, "mAction:" + mAction );
	        	i += 5;
    		break;
    		
    		case SEND_KEY_TYPE_KEYCODE:    		
	        	if ( !hasBytes( sendData, i + 1, 4 ) ) {
	        		Log.e( TAG, "data length error during parsing keycode" );
	        		return -1;
	        	}
	        	byte [] bkeycode = new byte[ 4 ];
	        	System.arraycopy( sendData, i + 1, bkeycode, 0, 4 ); 
	        	mKeyCode = TypeConvertor.byteArrayToInt( bkeycode );
	        	Log.d( TAG, "mKeyCode:" + mKeyCode );
	        	i += 5;
    		break;
        		
    		case SEND_KEY_TYPE_SCANCODE:    		
	        	if ( !hasBytes( sendData, i + 1, 4 ) ) {
	        		Log.e( TAG, "data length error during parsing scancode" );
	        		return -1;
	        	}
	        	byte [] bscancode = new byte[ 4 ];
	        	System.arraycopy( sendData, i + 1, bscancode, 0, 4 ); 
	        	mScanCode = TypeConvertor.byteArrayToInt( bscancode );
	        	Log.d( TAG, "mScanCode:" + mScanCode );
	        	i += 5;
    		break;
        		
    		case SEND_KEY_TYPE_REPEATCOUNT:    		
	        	if ( !hasBytes( sendData, i + 1, 4 ) ) {
	        		Log.e( TAG, "data length error during parsing repeatcount" );
	        		return -1;
	        	}
	        	byte [] brepeatcount = new byte[ 4 ];
	        	System.arraycopy( sendData, i + 1, brepeatcount, 0, 4 ); 
	        	mRepeatCount = TypeConvertor.byteArrayToInt( brepeatcount );
	        	Log.d( TAG, "mRepeatCount:" + mRepeatCount );
	        	i += 5;
    		break;
        		
    		case SEND_KEY_TYPE_FLAGS:    		
	        	if ( !hasBytes( sendData, i + 1, 4 ) ) {
	        		Log.e( TAG, "data length error during parsing flags" );
	        		return -1;
	        	}
	        	byte [] bflags = new byte[ 4 ];
	        	System.arraycopy( sendData, i + 1, bflags, 0, 4 ); 
	        	mFlags = TypeConvertor.byteArrayToInt( bflags );
	        	Log.d( TAG, "mFlags:" + mFlags );
	        	i += 5;
    		break;
        		
    		case SEND_KEY_TYPE_DOWNTIME:    		
	        	// Times are 8-byte longs, so this record spans 9 bytes.
	        	if ( !hasBytes( sendData, i + 1, 8 ) ) {
	        		Log.e( TAG, "data length error during parsing downtime" );
	        		return -1;
	        	}
	        	byte [] bdowntime = new byte[ 8 ];
	        	System.arraycopy( sendData, i + 1, bdowntime, 0, 8 ); 
	        	mDownTime = TypeConvertor.byteArrayToLong( bdowntime );
	        	Log.d( TAG, "mDownTime:" + mDownTime );
	        	i += 9;
    		break;
        		
    		case SEND_KEY_TYPE_EVENTTIME:    		
	        	if ( !hasBytes( sendData, i + 1, 8 ) ) {
	        		Log.e( TAG, "data length error during parsing eventtime" );
	        		return -1;
	        	}
	        	byte [] beventtime = new byte[ 8 ];
	        	System.arraycopy( sendData, i + 1, beventtime, 0, 8 ); 
	        	mEventTime = TypeConvertor.byteArrayToLong( beventtime );
	        	Log.d( TAG, "mEventTime:" + mEventTime );
	        	i += 9;
    		break;
        		
    		case SEND_KEY_TYPE_CHARACTERS:
    			Log.d( TAG, "to parse charaters, i:" + i );
    			// two bytes of length, then the characters
	        	if ( !hasBytes( sendData, i + 1, 2 ) ) {
	        		Log.e( TAG, "data length error during parsing characters" );
	        		return -1;
	        	}
	        	byte [] bchaLen = new byte[ 2 ];
	        	System.arraycopy( sendData, i + 1, bchaLen, 0, 2 );
	        	// The length counts only the string bytes that follow, not the type or length
	        	// bytes.
	        	short characterslen = TypeConvertor.byteArrayToShort( bchaLen );
	        	Log.d( TAG, "characters len:" + characterslen );
	        	// After this step i points at the first string byte; for a record at 10 holding
	        	// "ab", i becomes 13, the copy takes bytes 13 and 14, and i ends at 15.
	        	i += 3;
	        	// A length that converts to a negative short is rejected before any array is
	        	// allocated with it.
	        	if ( characterslen < 0 ) {
	        		Log.e( TAG, "invalid data length error during parsing characters" );
	        		return -1;
	        	}
	        	if ( i + characterslen <= sendData.length ) {
	        		byte [] bcharacters = new byte[ characterslen ];
	        		System.arraycopy( sendData, i, bcharacters, 0, characterslen ); 
	        		// Decoded with the platform default charset, the same one makeTypeString uses
	        		// through getBytes.
	        		mCharacters = new String( bcharacters );
	        		i += characterslen;
	        	} else {
	        		Log.e( TAG, "data length error during parsing characters" );
	        		return -1;
	        	}
    		break;
        		
    		case SEND_KEY_TYPE_DEVICEID:    		
	        	if ( !hasBytes( sendData, i + 1, 4 ) ) {
	        		Log.e( TAG, "data length error during parsing deviceid" );
	        		return -1;
	        	}
	        	byte [] bdeviceid = new byte[ 4 ];
	        	System.arraycopy( sendData, i + 1, bdeviceid, 0, 4 ); 
	        	mDeviceId = TypeConvertor.byteArrayToInt( bdeviceid );
	        	Log.d( TAG, "mDeviceId:" + mDeviceId );
	        	i += 5;
    		break;
        		
    		case SEND_KEY_TYPE_SOURCE:
	        	if ( !hasBytes( sendData, i + 1, 4 ) ) {
	        		Log.e( TAG, "data length error during parsing source" );
	        		return -1;
	        	}
	        	byte [] bsource = new byte[ 4 ];
	        	System.arraycopy( sendData, i + 1, bsource, 0, 4 ); 
	        	mSource = TypeConvertor.byteArrayToInt( bsource );
	        	Log.d( TAG, "mSource:" + mSource );
	        	i += 5;
    		break;
    		
    		case SEND_KEY_TYPE_EXTRA:
    			Log.d( TAG, "to parse extra, i:" + i );
    			// two bytes of length, then the extra string
	        	if ( !hasBytes( sendData, i + 1, 2 ) ) {
	        		Log.e( TAG, "data length error during parsing extra" );
	        		return -1;
	        	}
	        	byte [] bextraLen = new byte[ 2 ];
	        	System.arraycopy( sendData, i + 1, bextraLen, 0, 2 );
	        	short extralen = TypeConvertor.byteArrayToShort( bextraLen );
	        	Log.d( TAG, "extra len:" + extralen );
	        	i += 3;
	        	if ( extralen < 0 ) {
	        		Log.e( TAG, "invalid data length error during parsing extra" );
	        		return -1;
	        	}
	        	// Same layout and bounds rule as the characters record: a type byte, a 2-byte
	        	// length, then that many bytes.
	        	if ( i + extralen <= sendData.length ) {
	        		byte [] bextra = new byte[ extralen ];
	        		System.arraycopy( sendData, i, bextra, 0, extralen ); 
	        		mExtra = new String( bextra );
	        		i += extralen;
	        	} else {
	        		Log.e( TAG, "data length error during parsing extra" );
	        		return -1;
	        	}
    		break;
    	    
    		default:
    			// error status
    			Log.e(TAG, "subcode error" );
    			// An unknown type gives no way to know the record's size, so the rest of the
    			// buffer cannot be skipped and parsing stops.
    			return -1;
    			
    		}
    	}
    	
    	// The event is built only after every record has been used; the extra string is not part
    	// of it and is read through getExtra.
    	mKeyEvent = new KeyEvent( mDownTime, mEventTime, mAction, mKeyCode, mRepeatCount, 
    			mMetaState, mDeviceId, mScanCode, mFlags, mSource );

    	Log.d( TAG, "parse send data success." );
    	return 0;
    }
    
    // check that len bytes are available in buf from offset
    private static boolean hasBytes( byte [] buf, int offset, int len )
    {
    	// True only when the range from offset up to offset plus len lies inside buf.
    	return offset >= 0 && len >= 0 && offset + len <= buf.length;
    }
    
    // make send data
    private byte [] makeSend()
    {    	
    	// Records are always written in this fixed order; the ten numeric records take 8×5 + 2×9 =
    	// 58 bytes.
    	byte [] bMetaState =   makeTypeInt( SEND_KEY_TYPE_METASTATE, mMetaState );
    	byte [] bAction =      makeTypeInt( SEND_KEY_TYPE_ACTION, mAction );
    	byte [] bKeyCode =     makeTypeInt( SEND_KEY_TYPE_KEYCODE, mKeyCode );
    	byte [] bScanCode =    makeTypeInt( SEND_KEY_TYPE_SCANCODE, mScanCode );
    	byte [] bRepeatCount = makeTypeInt( SEND_KEY_TYPE_REPEATCOUNT, mRepeatCount );
    	byte [] bFlags =       makeTypeInt( SEND_KEY_TYPE_FLAGS, mFlags );
    	byte [] bDownTime =    makeTypeLong( SEND_KEY_TYPE_DOWNTIME, mDownTime );
    	byte [] bEventTime =   makeTypeLong( SEND_KEY_TYPE_EVENTTIME, mEventTime );
    	byte [] bDeviceId =    makeTypeInt( SEND_KEY_TYPE_DEVICEID, mDeviceId );
    	byte [] bSource =      makeTypeInt( SEND_KEY_TYPE_SOURCE, mSource );
    	byte [] bCharacters =  new byte[0];
    	byte [] bExtra =       new byte[0];
    	
    	// A null or empty string produces no record at all, which the parser accepts because each
    	// field is optional there.
    	if ( mCharacters != null && mCharacters.length() > 0 ) {
    		bCharacters = makeTypeString( SEND_KEY_TYPE_CHARACTERS, mCharacters );
    	}
    	
    	if ( mExtra != null && mExtra.length() > 0 ) {
    		bExtra = makeTypeString( SEND_KEY_TYPE_EXTRA, mExtra );
    	}    	    	
    	
    	// The result goes into the inherited data field; the constructors ignore the returned
    	// array.
    	data = ByteOp.concat( bMetaState, bAction, bKeyCode, bScanCode, bRepeatCount, bFlags );
    	data = ByteOp.concat( data, bDownTime, bEventTime, bDeviceId, bSource );
    	data = ByteOp.concat( data, bCharacters, bExtra );

    	Log.d( TAG, "make send data success. len:" + data.length );
    	
    	return data;
    }
    
    // parse response data
    public int parseResp( byte [] respData )
    {
    	// There must be at least the error-code byte.
    	if ( respData == null || respData.length == 0 ) {
    		Log.e( TAG, "data length error during parsing response" );
    		return -1;
    	}
    	mErrorCode = respData[ 0 ];
    	// A one-byte response leaves mMessage unchanged, which is null on a fresh instance.
    	if ( respData.length > 1 ) {
    		byte [] bmsg = new byte[ respData.length - 1 ];
    		System.arraycopy( respData, 1, bmsg, 0, respData.length - 1 ); 
    		mMessage = new String( bmsg );
    	}
    		
    	return 0;
    }
    
    // make response data
    public int makeResp()
    {
    	// Layout is one error-code byte followed by the message bytes; code 0 with "ok" gives 3
    	// bytes.
    	byte [] bcode = new byte[]{ mErrorCode };
	
    	if ( mMessage != null) {
    		byte [] bmsg = mMessage.getBytes();
    		Log.d( TAG, "make: errorcode, message." );
    		data = ByteOp.concat( bcode, bmsg );
    	} else {
    		Log.d( TAG, "make: errorcode." );
    		data = bcode.clone();	
    	}
    	
    	// Always returns 0.
    	return 0;
    }
    
    /** get the key event. */
    public KeyEvent getKeyEvent()
    {
    	// Null unless parseSend has run to completion on this instance.
    	return mKeyEvent;
    }
    
    /** get the extra data */
    public String getExtra()
    {
    	return mExtra;
    }
    
    /** get ErrorCode */
    public byte getErrorCode()
    {
    	return mErrorCode;
    }
    
    /** get message */
    public String getMessage()
    {
    	return mMessage;
    }
    
	/** combine a type and a long value to a byte array */
	public static byte [] makeTypeLong( byte type, long value )
	{
		// Produces a 9-byte record: the type byte, then the 8 bytes from TypeConvertor.
		byte [] bvalue = TypeConvertor.longToByteArray( value );    		

		byte [] data = new byte[ 9 ];
		data[ 0 ] = type;
		System.arraycopy( bvalue, 0, data, 1, 8 );

		return data;
	}
	
	/** combine a type and a int value to a byte array */
	public static byte [] makeTypeInt( byte type, int value )
	{
		// Produces a 5-byte record: the type byte, then 4 value bytes.
		byte [] bvalue = TypeConvertor.intToByteArray( value );    		

		byte [] data = new byte[ 5 ];
		data[ 0 ] = type;
		System.arraycopy( bvalue, 0, data, 1, 4 );

		return data;
	}
	
	/** get type from typeInt */
	public static byte getTypeFromTypeInt( byte typeInt[] )
	{	
		return typeInt[ 0 ];
	}
	
	/** get value from typeInt */
	public static int getValueFromTypeInt( byte typeInt[] )
	{
		// The input must hold at least 5 bytes, since the value is read from positions 1 to 4.
		byte [] bvalue = new byte[ 4 ]; 
		System.arraycopy( typeInt, 1, bvalue, 0, 4 );
		
		return TypeConvertor.byteArrayToInt( bvalue );
	}
	
	/** combine a type and a byte value to a byte array */
	public static byte [] makeTypeByte( byte type, byte value )
	{		
		byte [] data = new byte[ 2 ];
		data[ 0 ] = type;
		data[ 1 ] = value;

		return data;
	}

	/** combine a type and a string to a byte array */
	public static byte [] makeTypeString( byte type, String value )
	{
		// A null string becomes a zero-length record of just 3 bytes.
		byte [] bvalue = null;
		if ( value != null ) 
		{
			bvalue = value.getBytes();
		}
		else
		{
			bvalue = new byte[0];
		}
		// The length is stored as a two-byte short of the encoded byte count, not the character
		// count.
		byte [] blen = TypeConvertor.shortToByteArray( (short)bvalue.length ); 

		// Record size is the byte count plus 3: "hi" gives 5 bytes.
		byte [] data = new byte[ bvalue.length + 3 ];
		data[ 0 ] = type;
		System.arraycopy( blen, 0, data, 1, 2 );
		System.arraycopy( bvalue, 0, data, 3, bvalue.length );

		return data;
	}
	/** get type from typeString */
	public static byte getTypeFromTypeString( byte typeString[] )
	{	
		return typeString[ 0 ];
	}
	
	/** get length from typeString */
	public static short getLengthFromTypeString( byte typeString[] )
	{
		// Reads the two length bytes at positions 1 and 2.
		byte [] bvalue = new byte[ 2 ]; 
		System.arraycopy( typeString, 1, bvalue, 0, 2 );
		
		return TypeConvertor.byteArrayToShort( bvalue );
	}
	
	/** get string from typeString */
	public static String getStringFromTypeString( byte typeString[] )
	{
		// Takes every byte after the 3-byte prefix and ignores the length field, so the array must
		// hold exactly one string record.
		byte [] bvalue = new byte[ typeString.length - 3 ];
		System.arraycopy( typeString, 3, bvalue, 0, bvalue.length );
		
		return new String( bvalue );
	}
	
}
