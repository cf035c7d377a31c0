/*
 * Parses and builds version messages. Parsing skips the first three bytes, reads one code byte,
 * and passes all remaining bytes to VersionData.parseVersion or parseRes depending on that code.
 * It returns 1 or 2 on success and -1 on any failure. Building writes an RCHeader of the version
 * type, then the code byte, then the VersionData bytes.
 */
package com.evlerio.remotecontroller.parse;

import com.evlerio.airkan.common.Log;
import com.evlerio.airkan.common.RCDef;
import com.evlerio.airkan.parse.ByteOp;
import com.evlerio.airkan.parse.Packet;
import com.evlerio.airkan.parse.VersionData;

public class VersionPacket extends Packet
{
	private String TAG = "VersionPacket";
    private VersionData mVersionData = null;
    
	public int parse( byte [] packet )
	{
		// Three prefix bytes plus the code byte are the minimum; a packet of exactly that size
		// gives an empty data array.
		if ( packet == null || packet.length < 3 + 1 )
    	{
    		Log.w( TAG, "invalid packet" );
    		return -1;
    	}
		
    	// parse the version header
    	byte [] bheader = new byte[ 1 ]; 
    	System.arraycopy( packet, 3, bheader, 0 , 1 );
    	byte code = bheader[ 0 ];

    	int result = -1;
    	// All remaining bytes count as data, with no length field: a 10-byte packet gives 6 data
    	// bytes.
    	int verdatalen = packet.length - 3 - 1;
    	// parse the version data
    	switch ( code ) {
    	case RCDef.VERSION_CODE_VER: // ver
    		{
    		Log.d( TAG, "to parse ver" );
    		
     		// parse the ver data
        	byte [] bdata = new byte[ verdatalen ];
        	System.arraycopy( packet, 3 + 1, bdata, 0, verdatalen );
            
        	// get the version data
        	mVersionData = new VersionData();
        	// A failed parse still leaves mVersionData set to the partly filled object.
        	if ( mVersionData.parseVersion( bdata  ) < 0 ) {
        		Log.d( TAG, "parse version data failed." );
        		return result;
        	}
        	        		
    		result = 1;
    		}
    		break;
    	case RCDef.VERSION_CODE_RES: // ver res
    		{
    		Log.d( TAG, "to parse ver res" );
    		
    		byte [] bres = new byte[ verdatalen ];
        	System.arraycopy( packet, 3 + 1, bres, 0, verdatalen );
        
        	// get the version res data
        	mVersionData = new VersionData();
        	if ( mVersionData.parseRes( bres  ) < 0 ) {
        		Log.d( TAG, "parse version res failed." );
        		return result;
        	}
        
    		result = 2;
    		}
    		break;
    	default:
    		Log.e( TAG, "invalid code" );
    		result = -1;
    		break;
    	}
    	
    	return result;
	}
	
	public VersionData getVersionData()
	{
		return mVersionData;
	}
	
	/** make ver packet */
    public int makeVersion( VersionData verData )
    {
    	int ret = makeVersionPacket( verData, RCDef.VERSION_CODE_VER );
    	Log.d( TAG, "make version packet success" );
    	return ret;
    }
    
    public int makeRes( VersionData verData )
    {
    	int ret = makeVersionPacket( verData, RCDef.VERSION_CODE_RES );
    	Log.d( TAG, "make version packet success" );
    	return ret;
    }
    
    // make version packet
    private int makeVersionPacket( VersionData verData, byte code )
    {
    	byte [] verdata = null;
    	int result = -1;
    	short datalength = 0;
    	
    	// get the packet data
    	if ( verData != null ) {
    		verdata = verData.getData();
    		if ( verdata == null ) {
    			Log.e( TAG, "data is null" );
    			return result;
    		}

    		// The length is cast to short for the header's total length.
    		datalength = (short)verdata.length;
    	}
    	
    	// construct the bvh
		byte [] bvh = new byte[]{ code };
        short bvhlen = (short)bvh.length;

    	// construct the rc header
    	short totallen = (short)(bvhlen + datalength);
    	// The total counts the one code byte plus the data bytes, for example 1 + 6 = 7.
    	RCHeader rch = new RCHeader( RCDef.RC_MSG_TYPE_VERSION, totallen );
    	byte [] brchdr = rch.getData();
    	if ( brchdr == null ) {
    		Log.e( TAG, "rc header is null" );
    		return result;
    	}

    	// make the packet
    	if ( datalength == 0 ){
    		// With null or empty version data, the packet is only the RC header and the code byte.
    		data = ByteOp.concat( brchdr, bvh );
    	} else {
    		data = ByteOp.concat( brchdr, bvh, verdata );
    	}
    	
       	Log.d( TAG, "make version packet success" );
    	return 0;
    }
}
