package com.evlerio.airkan.common;

public class RCDef {
	//protocol definition
	//messge common parts defination
    //+---------+-------+-------------------+
    //|MsgLength|MsgType|   MessageBoby     |
    //+---------+---+---+-------------------+
    //    2 bytes 1 byte       N bytes
    //MsgLength: 2 bytes
    //MsgType: 1 bytes, message type define below,
    //Messagebody: N bytes, content define in below and each sub message definition.
	
    public static final short RC_HDR_LEN = 2+1;
    /**
     * Upper bound on a message, well below what the 2-byte length field could express.
     */
    public static final short RC_MAX_LEN = 1500;
	
	public static final byte RC_MSG_TYPE_AUTH = 1;
	public static final byte RC_MSG_TYPE_HEARTBEAT = 2;
	public static final byte RC_MSG_TYPE_PLAYCTRL = 3;
	public static final byte RC_MSG_TYPE_SENDKEY = 4;
	public static final byte RC_MSG_TYPE_VERSION = 5;
	
	//auth message define 
	
	//AuthResult Define:success(4) fail(5)
	public static final byte RC_AUTH_SUCCESS = 4;
	public static final byte RC_AUTH_FAIL = 5;
	
	//PlayControl message define
	public static final short PLAYCTRL_HDR_LEN = RC_HDR_LEN+1+1+1+1;
	/**
	 * A typed integer field takes 5 bytes: one type byte followed by a 4-byte int value.
	 */
	public static final short PLAYCTRL_TYPEINT_LEN = 1+4;

	public static final byte PLAYCTRL_TYPE_LENGTH = 1;
	public static final byte PLAYCTRL_TYPE_POSITION = 2;

	//PlayControlCode Define: Play(1) Response(2) Inform(3)
	public static final byte PLAYCTRL_CODE_PLAY = 1;
	public static final byte PLAYCTRL_CODE_RESP = 2;
	public static final byte PLAYCTRL_CODE_INFORM = 3;
	/**
	 * Must equal the highest play control code, so raise it when a code is added.
	 */
	public static final byte PLAYCTRL_CODE_MAX = 3;
	
	/**
	 * Play control type values continue after LENGTH(1) and POSITION(2), so each new type needs a
	 * value not yet used in this group.
	 */
	public static final byte PLAYCTRL_TYPE_URL = 3;
	public static final byte PLAYCTRL_TYPE_TITLE = 4;
	public static final byte PLAYCTRL_TYPE_RES_URLS = 5;
	public static final byte PLAYCTRL_TYPE_EVLERIO_VIDEO_INFO = 6;
	public static final byte PLAYCTRL_TYPE_PLAYSTATUS = 7;

    /**
     * Resolution type definie.
     */
    public static final byte PLAYCTRL_TYPE_RESOLUTION = 8;
    /**
     * source type definie.
     */
    public static final byte PLAYCTRL_TYPE_SOURCE = 9;

    public static final byte PLAYCTRL_TYPE_MEDIAID = 10;
    public static final byte PLAYCTRL_TYPE_CI = 11;

    public static final byte PLAYCTRL_TYPE_VOLUME = 12;
    public static final byte PLAYCTRL_TYPE_SP_PARAMETERS = 13;
    public static final byte PLAYCTRL_TYPE_DEVICENAME = 14;
	//PlayCtrl Response result define
	public static final byte PLAYCTRL_RES_SUCCESS = 0;
	public static final byte PLAYCTRL_RES_ERROR = 1;
	public static final byte PLAYCTRL_RES_INVALIDURL = 2;
    public static final byte PLAYCTRL_RES_INVALIDPOS = 3;
    public static final byte PLAYCTRL_RES_NOPERMISSION = 4;

	//Send Key define
	public static final short SENDKEY_HDR_LEN = RC_HDR_LEN+1+1+1+1;
	
	public static final byte SENDKEY_TYPE_METASTATE = 1;
	public static final byte SENDKEY_TYPE_ACTION = 2;
	
	public static final byte SENDKEY_TYPE_KEYCODE = 3;
	public static final byte SENDKEY_TYPE_SCANCODE = 4;
	public static final byte SENDKEY_TYPE_REPEATCOUNT = 5;
	public static final byte SENDKEY_TYPE_FLAGS = 6;
	public static final byte SENDKEY_TYPE_DOWNTIME = 7;
	public static final byte SENDKEY_TYPE_EVENTTIME = 8;
    public static final byte SENDKEY_TYPE_CHARATERS = 9;
    public static final byte SENDKEY_TYPE_DEVICEID = 10;
    public static final byte SENDKEY_TYPE_SOURCE = 11;
    public static final byte SENDKEY_TYPE_EXTEA = 12;

	//SendKeyCode Define: Send(1) Response(2)
	public static final byte SENDKEY_CODE_SEND = 1;
	public static final byte SENDKEY_CODE_RESP = 2;
	/**
	 * Must equal the highest send key code, so raise it when a code is added.
	 */
	public static final byte SENDKEY_CODE_MAX = 2;
	
	//SendKey Response result define
	public static final byte SENDKEY_RES_SUCCESS = 0;
	public static final byte SENDKEY_RES_ERROR = 1;

    //version msg types
    public static final byte VERSION_TYPE_VER=1;
    public static final byte VERSION_TYPE_TEXT=2;
    public static final byte VERSION_TYPE_RES=3;

    //version msg code
    public static final byte VERSION_CODE_VER=1;
    public static final byte VERSION_CODE_RES=2;

}
