/*
 * Groups the numeric protocol constants: message types, per-message command codes, field type
 * tags, result codes and header lengths. Each group is its own number space, so a value such as 1
 * means AIRKAN_MSG_TYPE_AUTH, PLAYCTRL_CODE_PLAY or PHOTOCTRL_TYPE_PORT depending on which field
 * is read. Most values are declared as byte, so any new value must stay within -128 to 127.
 */
package com.evlerio.airkan.common;

public class AirkanDef {
    /**
     * Header and maximum lengths are shorts because AIRKAN_MAX_LEN of 1500 would not fit in a
     * byte, which tops out at 127.
     */
    public final static short     AIRKAN_HDR_LEN                 = 3;
    public final static short     AIRKAN_MAX_LEN                 = 1500;
    /**
     * Top-level message types are positive except AIRKAN_MSG_TYPE_LOCAL, whose value -2 keeps it
     * apart from every positive type here. Values 5 to 8 are not assigned in this group.
     */
    public final static byte      AIRKAN_MSG_TYPE_AUTH           = 1;
    public final static byte      AIRKAN_MSG_TYPE_HEARTBEAT      = 2;
    public final static byte      AIRKAN_MSG_TYPE_PLAYCTRL       = 3;
    public final static byte      AIRKAN_MSG_TYPE_RELEASE        = 4;
    public final static byte      AIRKAN_MSG_TYPE_PHOTOCTRL       = 9;
    public final static byte      AIRKAN_MSG_TYPE_VERSION         = 10;
    public final static byte      AIRKAN_MSG_TYPE_LOCAL          = -2;

    public final static byte      AIRKAN_AUTH_SUCCESS            = 4;
    public final static byte      AIRKAN_AUTH_FAIL               = 5;

    /**
     * Local command codes 1 to 4 form their own number space, so they overlap numerically with the
     * play and photo codes below.
     */
    public final static short     LOCALCMD_HDR_LEN                = 7;
    public final static byte      LOCALCMD_CODE_SETNAME          = 1;
    public final static byte      LOCALCMD_CODE_DISCONNECTED     = 2;
    public final static byte      LOCALCMD_CODE_CLOSE            = 3;
    public final static byte      LOCALCMD_CODE_DISCONNECTED_POST= 4;

    /**
     * PLAYCTRL_TYPE_* values are field tags from 1 to 18, separate from the PLAYCTRL_CODE_*
     * command codes further down even where the numbers match. PLAYCTRL_TYPEINT_LEN is a different
     * length from PLAYCTRL_HDR_LEN.
     */
    public final static short     PLAYCTRL_HDR_LEN               = 7;
    public final static short     PLAYCTRL_TYPEINT_LEN           = 5;
    public final static byte      PLAYCTRL_TYPE_LENGTH           = 1;
    public final static byte      PLAYCTRL_TYPE_POSITION         = 2;
    public final static byte      PLAYCTRL_TYPE_URL              = 3;
    public final static byte      PLAYCTRL_TYPE_TITLE            = 4;
    public final static byte      PLAYCTRL_TYPE_RES_URLS         = 5;
    public final static byte      PLAYCTRL_TYPE_EVLERIO_VIDEO_INFO= 6;
    public final static byte      PLAYCTRL_TYPE_PLAYSTATUS       = 7;
    public final static byte      PLAYCTRL_TYPE_RESOLUTION       = 8; // 视频分辨率
    public final static byte      PLAYCTRL_TYPE_SOURCE           = 9; // 视频源
    public final static byte      PLAYCTRL_TYPE_MEDIAID          = 10; // 媒资ID
    public final static byte      PLAYCTRL_TYPE_CI               = 11;
    public final static byte      PLAYCTRL_TYPE_VOLUME           = 12; // 音量
    public final static byte      PLAYCTRL_TYPE_SP_PARAMETERS    = 13;
    public final static byte      PLAYCTRL_TYPE_DEVICENAME       = 14; // 遥控机名称
    public final static byte      PLAYCTRL_TYPE_MUSIC_PLAY_TYPE  = 15; // 音乐播放类型
    public final static byte      PLAYCTRL_TYPE_MUSIC_PLAY_ORDER = 16; // 音乐播放顺序
    public final static byte      PLAYCTRL_TYPE_MUSIC_EDIT       = 17; // 手机端编辑
    public final static byte      PLAYCTRL_TYPE_MUSIC_METADATA   = 18; // 音乐数据

    /* 媒体控制命令类型 */
    public final static byte      PLAYCTRL_CODE_PLAY             = 1; // 播放
    public final static byte      PLAYCTRL_CODE_STOP             = 2; // 停止
    public final static byte      PLAYCTRL_CODE_PAUSE            = 3; // 暂停
    public final static byte      PLAYCTRL_CODE_RESUME           = 4;
    public final static byte      PLAYCTRL_CODE_SEEK             = 5; // 跳转
    public final static byte      PLAYCTRL_CODE_RESP             = 6; // 响应
    public final static byte      PLAYCTRL_CODE_QUERY            = 7;
    public final static byte      PLAYCTRL_CODE_QUERY_RESULT     = 8;
    public final static byte      PLAYCTRL_CODE_REV_REQ          = 9; // 播放端主动请求
    public final static byte      PLAYCTRL_CODE_REV_REQ_ACK          = 10; // 对方播放端的答复
    public final static byte      PLAYCTRL_CODE_MULTI_PARA_URLS  = 11;
    public final static byte      PLAYCTRL_CODE_SET_RESOLUTION   = 12; // 分辨率
    public final static byte      PLAYCTRL_CODE_SET_PREFER_SOURCE= 13; // prefer source;
    public final static byte      PLAYCTRL_CODE_SET_VOLUME       = 14;
    public final static byte      PLAYCTRL_CODE_INFORM           = 15;
    public final static byte      PLAYCTRL_CODE_MUSIC_PLAY       = 16; //音乐播放控制
    /**
     * PLAYCTRL_CODE_MAX equals the highest play code, PLAYCTRL_CODE_MUSIC_PLAY (16). A new code
     * above 16 needs this raised too wherever it serves as an upper bound.
     */
    public final static byte      PLAYCTRL_CODE_MAX              = 16;

    // 播放端主动请求命令族 PLAYCTRL_CODE_REV_REQ and PLAYCTRL_CODE_REV_REQ_ACK
        //播放端主动请求分辨率/视频音源
    public final static byte      PLAYCTRL_REV_REQ_RESOLUTION    = 1;
        //中控播放机
    public final static byte      PLAYCTRL_REV_REQ_MUSICCONTROL  = 2; 

    /* 媒体控制响应类型 */
    public final static byte      PLAYCTRL_RES_SUCCESS           = 0;
    /**
     * Result codes reserve 0 for success, unlike the command codes, which start at 1. Every
     * nonzero value in this group is a kind of failure.
     */
    public final static byte      PLAYCTRL_RES_ERROR             = 1;
    public final static byte      PLAYCTRL_RES_INVALIDURL        = 2;
    public final static byte      PLAYCTRL_RES_INVALIDPOS        = 3;
    public final static byte      PLAYCTRL_RES_NOPERMISSION      = 4;

    /**
     * Photo command codes use their own space from 1 upward. RES, QUERY and QUERY_RESULT share the
     * values 6, 7 and 8 with their PLAYCTRL counterparts.
     */
    public final static byte      PHOTOCTRL_CODE_REQ              = 1;
    public final static byte      PHOTOCTRL_CODE_OFFER            = 2;
    public final static byte      PHOTOCTRL_CODE_PUSH_LIST        = 3;
    public final static byte      PHOTOCTRL_CODE_SHOW             = 4;
    public final static byte      PHOTOCTRL_CODE_CLEAN_LIST       = 5;

    public final static byte      PHOTOCTRL_CODE_RES             = 6;
    public final static byte      PHOTOCTRL_CODE_QUERY           = 7;
    public final static byte      PHOTOCTRL_CODE_QUERY_RESULT    = 8;
    public final static byte      PHOTOCTRL_CODE_CLOSE           = 9;
    public final static byte      PHOTOCTRL_CODE_PULL            = 10;
    public final static byte      PHOTOCTRL_CODE_VIEW_SYNC       = 11;

    public final static byte      PHOTOCTRL_CODE_MAX           = 10;



    /**
     * Show-type values and query-handle values are separate small enumerations. The query-handle
     * set starts at 0, like the result codes.
     */
    public final static byte      PHOTOCTRL_SHOW_TYPE_CHANGED     = 1;
    public final static byte      PHOTOCTRL_SHOW_TYPE_NOT_CHANGED = 2;

    public final static byte      PHOTOCTRL_QUERY_HANDLE_HAS_FILE = 0;
    public final static byte      PHOTOCTRL_QUERY_HANDLE_NO_FILE = 1;
    public final static byte      PHOTOCTRL_QUERY_HANDLE_ERROR = 2;


    /**
     * Photo result codes match PLAYCTRL_RES_SUCCESS and PLAYCTRL_RES_ERROR at 0 and 1, then
     * diverge at 2 with PHOTOCTRL_RES_NO_FILE.
     */
    public final static byte      PHOTOCTRL_RES_SUCCESS           = 0;
    public final static byte      PHOTOCTRL_RES_ERROR             = 1;
    public final static byte      PHOTOCTRL_RES_NO_FILE           = 2;

    /**
     * These two values repeat Constant.PHOTOCTRL_SHOW_MANUAL and Constant.PHOTOCTRL_SHOW_SLIDER
     * with the same numbers, so both copies must change together.
     */
    public final static byte   PHOTOCTRL_SHOW_MANUAL = 1;
    public final static byte   PHOTOCTRL_SHOW_SLIDER = 2;
    /**
     * The query and availability values interleave: 1 and 3 are queries and 2 and 4 are
     * availability checks, so all four stay distinct.
     */
    public final static byte   PHOTOCTRL_QUERY_SHOW          = 1;
    public final static byte   PHOTOCTRL_QUERY_SLIDERTYPE    = 3;
    public final static byte   PHOTOCTRL_CHECK_AVAILABILITY          = 2;
    public final static byte   PHOTOCTRL_CHECK_AVAILABILITY_HANDLE   = 4;

    /**
     * Photo field tags skip 4 to 9. Values 1 to 3 cover the port and screen size, and 10 to 14
     * cover the rest.
     */
    public final static byte   PHOTOCTRL_TYPE_PORT           = 1;
    public final static byte   PHOTOCTRL_TYPE_SCREEN_WIDTH   = 2;
    public final static byte   PHOTOCTRL_TYPE_SCREEN_HEIGHT  = 3;
    public final static byte   PHOTOCTRL_TYPE_HANDLE        = 10;
    public final static byte   PHOTOCTRL_TYPE_TITLE         = 11;
    public final static byte   PHOTOCTRL_TYPE_SSTID         = 12;
    public final static byte   PHOTOCTRL_TYPE_DEVICENAME    = 13;

    public final static byte   PHOTOCTRL_TYPE_IP    = 14;

    /**
     * This is the same length, 7, as PLAYCTRL_HDR_LEN and LOCALCMD_HDR_LEN.
     */
    public final static short  PHOTOCTRL_HDR_LEN             = 7;


    /**
     * Version codes and version field types both use 1 and 2, in separate spaces. VERSION_TYPE
     * adds two more tags, 3 and 4.
     */
    public final static byte   VERSION_CODE_VER            =       1;
    public final static byte   VERSION_CODE_RES            =       2;

    public final static byte   VERSION_TYPE_VER            =       1;
    public final static byte   VERSION_TYPE_TEXT           =       2;
    public final static byte   VERSION_TYPE_RES            =       3;
    public final static byte   VERSION_TYPE_EXTRATEXT      =       4;



    /**
     * Release codes 1 and 2 tell video apart from photo.
     */
    public final static byte   RELEASE_CODE_VIDEO          =       1;
    public final static byte   RELEASE_CODE_PHOTO          =       2;
}
