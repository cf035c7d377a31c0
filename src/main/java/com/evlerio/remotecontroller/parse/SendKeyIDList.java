/*
 * Keeps the most recent id for each of the codes 1 and 2 in a shared two-slot table, so an id can
 * be mapped back to its code.
 */
package com.evlerio.remotecontroller.parse;

import com.evlerio.airkan.common.Log;

public class SendKeyIDList
{
	private static String TAG = "SendKeyIDList";
	private static int [] sSendKeyIdList = new int [ 2 ]; // 0 for send, 1 for response
	
	public static boolean setID( byte code, int id )
	{
		if ( code <= 2 && code > 0 )
		{
			sSendKeyIdList[ code - 1 ] = id;
			return true;
		}
		else
		{
			Log.d( TAG, "index out of range." );
			return false;
		}
	}
	
	public static int getID( byte code )
	{
		if( code <= 2 && code > 0 )
		{
			return sSendKeyIdList[ code - 1 ];
		}
		else
		{
			Log.d( TAG, "index out of range." );
			return -1;
		}
	}
	
	/**
	 * Checks code 1 before code 2 and returns -1 when neither slot matches; both slots start at 0,
	 * so id 0 matches code 1 until it is set.
	 */
	public static byte findCodeByID( int id )
	{
		for ( byte i = 0; i < 2; i ++)
		{
			if( sSendKeyIdList[ i ] == id )
			{
				return (byte)(i + 1);
			}
		}
		return -1;
	}
}
