/*
 * Holds project-wide constants: keys for the extra data and SDP JSON, fixed port numbers, video,
 * volume and music codes, and bind retry values. MdnsExtraData matches several of these keys
 * case-insensitively while parsing, and it compares AIRKAN_MUSIC_VERSION exactly.
 */
package com.evlerio.airkan.common;

/**
 * Several constants used in whole project.
 */
public class Constant {
    public static final int SERVICE_START_DELAY = 10000;

    /**
     * MdnsExtraData.parse matches these keys, along with PHOTO_TXT_NAME_*, RC_PROT_VER,
     * RC_PROT_TEXT and SENSOR, against each key=value segment, ignoring case.
     */
    public final static String MUSIC_VERSION_KEY = "music_version";
    public final static String AIRKAN_SERVER_MAC = "mac";
    public final static String PLATFORM = "platform_id";
    public final static String SERVER_ADDRESS = "server_address";
    public final static String HTTP_PATH = ".airkan";
    public static final int HTTP_PORT = 0;

    /**
     * RC_PROT_VER and RC_PROT_TEXT hold the same strings as AIRKAN_PROT_VER and AIRKAN_PROT_TEXT
     * below. MdnsExtraData reads the RC_ pair, so changing one pair without the other splits them.
     */
    public static final String RC_PROT_VER = "protver";
    public static final String RC_PROT_TEXT = "prottext";
    public static final int SERVER_PORT_CHECK = 6087;
    public static final int SERVER_PORT = 6088;
    /**
     * PHOTO_TCP_PORT is also the photo port that MdnsExtraData.parse sets as a default before
     * reading any photoport segment.
     */
    public static final int PHOTO_TCP_PORT = 6089;
    public static final int RC_SERVER_PORT = 6091;
    public static final int SENSOR_SERVER_PORT = 6092;

    /**
     * Resolution codes run from 1 to 3, plus AUTO at 4, and VIDEO_RESLOLUTION_MAX equals AUTO.
     * VIDEO_SOURCE_AUTO is 0, a value outside the resolution range.
     */
    public final static byte VIDEO_SOURCE_AUTO = 0;
    public final static byte VIDEO_RESLOLUTION_SD = 1;
    public final static byte VIDEO_RESLOLUTION_HD = 2;
    public final static byte VIDEO_RESLOLUTION_SHD = 3;
    public final static byte VIDEO_RESLOLUTION_AUTO = 4;
    public final static byte VIDEO_RESLOLUTION_MAX = 4;



    public final static byte VOLUME_BYTE_MAX = 100;
    public final static byte VOLUME_BYTE_MAX_SECOND = 96;
    public final static byte VOLUME_BYTE_MIN = 0;
    public final static float VOLUME_FLOAT_MAX = 1.0f;
    public final static float VOLUME_FLOAT_MIN = 0.0f;


    /**
     * SERVICE_TYPE_NULL is -1, so it cannot match any real service type, since those start at 0.
     */
    public final static int SERVICE_TYPE_NULL = -1;
    public final static int SERVICE_TYPE_VIDEO = 0;
    public final static int SERVICE_TYPE_PHOTO = 1;
    public final static int SERVICE_TYPE_MUSIC = 2;
    public final static byte FORMAT_NULL = 0;
    public final static byte FORMAT_Image = 1;
    public final static byte FORMAT_GIF = 2;
    public final static byte FORMAT_Video = 3;
    public final static byte FORMAT_XMFSBS = 4;
    public final static byte PHOTOCTRL_SHOW_MANUAL = 1;
    public final static byte PHOTOCTRL_SHOW_SLIDER = 2;

    //music parameters
    public final static byte MUSIC_REVERSE_NEXT = 0;
    public final static byte MUSIC_REVERSE_PREVIOUS = 1;
    public final static byte MUSIC_REVERSE_AUTO_NEXT = 2;
    public final static byte MUSIC_REVERSE_MANUAL_NEXT = 3;
    public final static byte MUSIC_REVERSE_AUTO_PREVIOUS = 4;
    public final static byte MUSIC_REVERSE_MANUAL_PREVIOUS = 5;
    /**
     * MdnsExtraData.isSupportMusicService returns true only when the advertised music version
     * equals this string exactly, case included.
     */
    public final static String AIRKAN_MUSIC_VERSION = "1.0"; //声则投送的版本号

    public static final int MUSIC_REVERSE_FLAG_AUTOSTOPPED = 0; //歌曲自动停止
    public static final int MUSIC_REVERSE_FLAG_MANUALSTOPPED = 1;  //歌曲手动停止

    // Photo service keys in the extra data
    public static final String PHOTO_TXT_NAME_PORT = "photoport";
    public static final String PHOTO_TXT_NAME_SCREEN_WIDTH = "scrnw";
    public static final String PHOTO_TXT_NAME_SCREEN_HEIGTH = "scrnh";

    public static final int BIND_TRY_COUNT = 20;
    public static final int BIND_TRY_TIMEOUT = 1000;
    public static final String DEVICE_HOST_KEY = "host";
    public static final String DEVICE_MANUF_KEY = "manuf";
    public static final String DEVICE_MODEL_KEY = "model";
    public static final String AIRKAN_PROT_VER = "protver";
    public static final String AIRKAN_PROT_TEXT = "prottext";
    public static final String SENSOR = "sensor";

    public static final String AIRKAN_SDP_JSON_NAME = "name";
    public static final String AIRKAN_SDP_JSON_IP = "ip";
    public static final String AIRKAN_SDP_JSON_PORT = "port";
    public static final String AIRKAN_SDP_JSON_MAC = "mac";
    public static final String AIRKAN_SDP_JSON_TYPE = "type";
    public static final String AIRKAN_SDP_JSON_EXTRATEXT = "extraText";
}
