/*
 * Gathers the fixed strings for HTTPS requests to two services: base server addresses, endpoint
 * paths, request parameter names and values, response and data JSON keys, and account and auth
 * service type names. It also holds a result enum and one mutable setting. Fields declared
 * directly in an interface are implicitly public, static and final, so every class that implements
 * or names it reads the same values.
 */
package com.evlerio.dknet;

public interface DKHttpsConstants {

    /**
     * Result codes as fixed enum constants; an enum nested in an interface is implicitly public
     * and static.
     */
    static enum DKHTTPSResult {
        Result_ok, Result_error, Result_cancel, Result_exception, Result_duplicate_name
    };

    /**
     * Each endpoint path below begins with a slash, so joining a base address and a path needs no
     * extra separator.
     */
    static final String SDPSERVER = "https://pds.service.example";
    static final String SERVER = "https://family.service.example";

    /**
     * Settings beside the fixed addresses (an interface's own fields are constants). sSdpServer is
     * the SDP server asked for the boxes of the phone's network: SDPSERVER unless a run points it
     * elsewhere.
     */
    static class Settings {
        public static String sSdpServer = SDPSERVER;
    }

    static final String URL_NEW = "/security/family/new/";
    static final String URL_SELECT = "/security/family/select/";
    static final String URL_LIST = "/security/family/list/";
    static final String URL_BIND = "/security/family/bind/";

    static final String URL_FIELD_NAME_USERID = "userid";
    static final String URL_FIELD_NAME_TOKEN = "token";
    static final String URL_FIELD_NAME_FAMILYID = "familyid";
    static final String URL_FIELD_NAME_FAMILYNAME = "name";
    /**
     * Key names are case-sensitive: "Mac" here and "mac" in URL_FIELD_NAME_MAC are two distinct
     * keys, so keep each spelling exactly as written.
     */
    static final String URL_FIELD_NAME_BOX_NAME = "Name";
    static final String URL_FIELD_NAME_BOX_MAC = "Mac";
    static final String URL_FIELD_NAME_LOCAL_IP = "Ip";
    static final String URL_FIELD_NAME_AIRKAN_TYPE = "Type";
    static final String URL_FIELD_NAME_AIRKAN_PORT = "Port";
    static final String URL_FIELD_NAME_AIRKAN_PORT_CHECK = "checkPort";
    static final String URL_FIELD_NAME_AIRKAN_EXTRA_TEXT = "extraText";
    static final String URL_FIELD_NAME_MAC = "mac";
    static final String URL_FIELD_NAME_WEB_IP = "webIP";
    static final String URL_FIELD_NAME_AP_MAC = "apMac";

    /**
     * From here on the constants are parameter values rather than parameter names.
     */
    static final String URL_FIELD_PLATFORM_ID = "205";
    static final String URL_FIELD_FUNCTION_HOT = "hot";
    static final String URL_FIELD_FUNCTION_BANNER = "banner";
    static final String URL_FIELD_FUNCTION_BILLBOARD = "billboard";

    static final String URL_FIELD_LANG_EN = "en";
    static final String URL_FIELD_LANG_ZH = "zh";

    static final String URL_FIELD_COUNTRY_CN = "CN";
    static final String URL_FIELD_COUNTRY_TW = "TW";
    static final String URL_FIELD_COUNTRY_HK = "HK";
    static final String URL_FIELD_COUNTRY_US = "US";

    static final String RESPONSE_ENCODING = "encoding";
    static final String RESPONSE_STATUS = "status";
    static final String RESPONSE_STATUS_MSG = "status_msg";
    static final String RESPONSE_DATA = "data";

    /**
     * Keys read inside response objects; the family id is "id" here but "familyid" when sent as a
     * request parameter.
     */
    static final String JSON_FIELD_FAMILYID = "id";
    static final String JSON_FIELD_FAMILYNAME = "name";

    static final String DATA_COMMON_ID = "id";
    static final String DATA_COMMON_NAME = "name";
    static final String DATA_COMMON_TYPE = "type";
    static final String DATA_COMMON_POSTER = "poster";
    static final String DATA_COMMON_POSTER_URL = "url";
    static final String DATA_COMMON_POSTER_MD5 = "md5";
    static final String DATA_COMMON_POSTER_ZINDEX = "zIndex";

    static final String DATA_APP_VERSION_NAME = "ver_name";
    static final String DATA_APP_VERSION_CODE = "ver_code";
    static final String DATA_APP_ICON = "icon";
    static final String DATA_APP_VENDOR = "vendor";
    static final String DATA_APP_PRICE = "price";
    static final String DATA_APP_SIZE = "size";
    static final String DATA_APP_UPDATETIME = "updatetime";
    static final String DATA_APP_SCORE = "score";
    static final String DATA_APP_SCORE_COUNT = "score_count";

    static final String ACCOUNT_TYPE_XIAOMI = "com.xiaomi";
    static final String AUTH_SERVICE_TYPE_TVAPPSTORE = "tvappstore";
    static final String AUTH_SERVICE_TYPE_TVFAMILY = "tvfamily";
};
