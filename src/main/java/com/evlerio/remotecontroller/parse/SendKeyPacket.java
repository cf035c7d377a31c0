package com.evlerio.remotecontroller.parse;

import com.evlerio.airkan.common.Log;
import com.evlerio.airkan.common.RCDef;
import com.evlerio.airkan.parse.ByteOp;
import com.evlerio.airkan.parse.Packet;

/**
 * Layout: a 3-byte outer header, the 7-byte SendKeyHeader, then the SendKeyData payload.
 */
public class SendKeyPacket extends Packet {

    private String TAG = "SendKeyPacket";
    private SendKeyHeader mSendKeyHeader = null;
    private SendKeyData mSendKeyData = null;


    // response: -1 error.
    // response: 1 parse request packet success
    // response: 2 parse response packet success
    public int parse( byte [] packet )
    {
    	// The packet must hold at least the 3 outer bytes and the 7 header bytes.
    	if ( packet == null || packet.length < 3 + 7 )
    	{
    		Log.d( TAG, "send key packet length is not correct" );
    		return -1;
    	}

    	// parse the send key header
    	byte [] bheader = new byte[ 7 ]; 
    	System.arraycopy( packet, 3, bheader, 0, 7 );    	
    	mSendKeyHeader = new SendKeyHeader( bheader );
    	Log.d( TAG, "send key header parsed" );

    	short senddatalen = mSendKeyHeader.getLength();
    	Log.d( TAG, "data length:" + senddatalen );
    	// The declared length must be non-negative and fit in the packet; any bytes past it are
    	// ignored.
    	if ( senddatalen < 0 || 3 + 7 + senddatalen > packet.length )
    	{
    		Log.d( TAG, "send key data length is not correct" );
    		return -1;
    	}

    	int result = -1;
    	
    	// parse the send data
    	byte code = mSendKeyHeader.getCode();
    	switch ( code ) {
    	case RCDef.SENDKEY_CODE_SEND: // send key
    	{
    		Log.d( TAG, "to parse send" );
     		// parse the send data
        	byte [] bdata = new byte[ senddatalen ];
        	System.arraycopy( packet, 3 + 7, bdata, 0, senddatalen );
        
        	// get the send key data
        	mSendKeyData = new SendKeyData();
        	// On failure, mSendKeyData still holds the partly parsed object and -1 is returned.
        	if ( mSendKeyData.parseSend( bdata  ) < 0 ) {
        		Log.d( TAG, "parse send key data control data failed." );
        		return result;
        	}
        	        		
    		result = 1;
    		}
    		break;
    	case RCDef.SENDKEY_CODE_RESP: // send key response
    		{
    		Log.d( TAG, "to parse send key response" );
    		
    		byte [] brespdata = new byte[ senddatalen ];
        	System.arraycopy( packet, 3 + 7, brespdata, 0, senddatalen );
        
        	// get the send key response data
        	mSendKeyData = new SendKeyData();
        	if ( mSendKeyData.parseResp( brespdata  ) < 0 ) {
        		Log.d( TAG, "parse send key response data control data failed." );
        		return result;
        	}
        
    		result = 2;
    		}
    		break;
    	default:
    		Log.d( TAG, "invalid code" );
    		result = -1;
    		break;
    	}
    	
    	return result;
    }
    
    public SendKeyData getSendKeyData() {
    	
    	return mSendKeyData;
    }
    
    /** get send key header */
    public SendKeyHeader getSendKeyHdr() {
    	
    	return mSendKeyHeader;
    }
    
    /** make request packet for the send key */
    public int makeSend ( SendKeyData skd )
    {
    	// Each call takes a fresh id and records it as the last send id.
    	int ret = makeSendKeyPacket( skd, RCDef.SENDKEY_CODE_SEND );
            	
       	Log.d( TAG, "make send packet success" );
    	return ret;
    }
    
    /** make response packet for the send key */
    public int makeResp( int resid, SendKeyData skd )
    {
    	// resid is written unchanged as the header id.
    	int ret = makeSendKeyResPacket( resid, skd, RCDef.SENDKEY_CODE_RESP );
       	
       	Log.d( TAG, "make response packet success" );
        return ret;
    }

    // make request packet for the send key, with a newly generated id
    private int makeSendKeyPacket( SendKeyData skd, byte code )
    {
    	byte [] sendkeydata = null;
    	short datalength = 0;
    	int result = -1;
    	
    	// get the packet data
    	if ( skd != null ) {
    		sendkeydata = skd.getData();
    		if ( sendkeydata == null ) {
    			Log.e( TAG, "data is null" );
    			return result;
    		}    

    		// A null skd sends only the two headers, with a length of 0.
    		datalength = (short)sendkeydata.length;
    	}
    	
    	// construct the send key header
    	mSendKeyHeader = new SendKeyHeader( code, datalength ); 
       	byte [] bskh = mSendKeyHeader.getData();
       	if ( bskh == null ) {
       		Log.e( TAG, "send key header is null" );
       		return result; 
       	}
       	
    	short bskhlen = (short)bskh.length;
    	
    	// construct the rc header
    	short totallen = (short)(bskhlen + datalength);
    	// Type 4 marks send-key packets; VersionPacket uses 5.
    	RCHeader rch = new RCHeader( RCDef.RC_MSG_TYPE_SENDKEY, totallen );
    	byte [] brchdr = rch.getData();
    	if ( brchdr == null ) {
    		Log.e( TAG, "rc header is null" );
    		return result;
    	}
    	
    	// make the packet
    	if ( datalength == 0 ) {
    		data = ByteOp.concat( brchdr, bskh );
    	} else {
    		data = ByteOp.concat( brchdr, bskh, sendkeydata );
    	}
    	
       	Log.d( TAG, "make send key packet success" );
    	return 0;
    }

    // make response packet for the send key, reusing the request id
    private int makeSendKeyResPacket( int resid, SendKeyData skd, byte code )
    {
    	byte [] sendkeydata = null;
    	short datalength = 0;
    	int result = -1;
    	
    	// get the packet data
    	if ( skd != null ) {
    		sendkeydata = skd.getData();
    		if ( sendkeydata == null ) {
    			Log.e( TAG, "data is null" );
    			return result;
    		}    

    		datalength = (short)sendkeydata.length;
    	}
    	
    	// construct the send key header
    	mSendKeyHeader = new SendKeyHeader( resid, code, datalength ); 
       	byte [] bskh = mSendKeyHeader.getData();
       	if ( bskh == null ) {
       		Log.e( TAG, "send key header is null" );
       		return result; 
       	}
       	
    	short bskhlen = (short)bskh.length;
    	
    	// construct the rc header
    	short totallen = (short)(bskhlen + datalength);
    	RCHeader rch = new RCHeader( RCDef.RC_MSG_TYPE_SENDKEY, totallen );
    	byte [] brchdr = rch.getData();
    	if ( brchdr == null ) {
    		Log.e( TAG, "rc header is null" );
    		return result;
    	}
    	
    	// make the packet
    	if ( datalength == 0 ) {
    		data = ByteOp.concat( brchdr, bskh );
    	} else {
    		data = ByteOp.concat( brchdr, bskh, sendkeydata );
    	}
    	
       	Log.d( TAG, "make send key response packet success" );
    	return 0;
    }
}
