/*
 * Parses a length-prefixed extra-data string into a photo port, screen size, protocol version,
 * platform ID, server address, music version, box MAC and sensor version, then exposes them
 * through getters. Call parse first: until then every field holds Java defaults. Each parse resets
 * the fields to fixed defaults (photo port PHOTO_TCP_PORT, screen 1280 by 720, the rest null or 0)
 * before reading. Keys match ignoring case, and unknown keys are logged and skipped.
 */
package com.evlerio.airkan.common;

public class MdnsExtraData {
    private static final String TAG = "MdnsExtraData";
    private int mPhotoSendPort;
    private int mRemoteScreenWidth;
    private int mRemoteScreenHeight;
    private Version mRemoteProtVersion;
    private int mPlatformID;
    private String mServerAddress;
    private String mMusicServiceVersion; //投送版本号
    private String mBoxMac;
    private String mSensorMappingVersion;

    /**
     * Returns false at the first malformed segment. Fields parsed before that point keep their new
     * values. Every field is reset first, so earlier parses do not leak into this one.
     */
    public boolean parse(String extraData) {
        String[] result;

        mPhotoSendPort = Constant.PHOTO_TCP_PORT;
        mRemoteScreenWidth = 1280;
        mRemoteScreenHeight = 720;
        mRemoteProtVersion = null;
        mPlatformID = 0;
        mServerAddress = null;
        mMusicServiceVersion = null;
        mBoxMac = null;
        mSensorMappingVersion = null;

        // Null or empty input counts as success and leaves every field at the defaults just set.
        if (extraData == null || 0 == extraData.length()) {
            Log.i(TAG, "no extra data");
            return true;
        }

        // Each segment is one length char followed by "key=value"
        int pos = 0;
        do {
            int len = extraData.charAt(pos);
            // Rejects a length that runs past the end, so the substring below cannot go out of
            // range.
            if (len + pos + 1 > extraData.length()) {
                Log.w(TAG, "invalid extra data");
                return false;
            }
            String segText;
            try {
                segText = extraData.substring(pos + 1, pos + len + 1);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                return false;
            }
            // split cuts at every '=' and drops trailing empty strings. So an empty value (key=),
            // a zero-length segment or a value that itself contains '=' all fail the two-part
            // check below.
            result = segText.split("=");
            if (result == null || result.length != 2) {
                Log.w(TAG, "invalid segment");
                return false;
            }

            if (Constant.PHOTO_TXT_NAME_PORT.equalsIgnoreCase(result[0])) {
                try {
                    mPhotoSendPort = Integer.valueOf(result[1]);
                } catch (NumberFormatException e) {
                    Log.e(TAG, segText + " format is not correct." + e.toString());
                    return false;
                }
            } else if (Constant.PHOTO_TXT_NAME_SCREEN_WIDTH.equalsIgnoreCase(result[0])) {
                try {
                    mRemoteScreenWidth = Integer.valueOf(result[1]);
                } catch (NumberFormatException e) {
                    Log.e(TAG, segText + " format is not correct." + e.toString());
                    return false;
                }
            } else if (Constant.PHOTO_TXT_NAME_SCREEN_HEIGTH.equalsIgnoreCase(result[0])) {
                try {
                    mRemoteScreenHeight = Integer.valueOf(result[1]);
                } catch (NumberFormatException e) {
                    Log.e(TAG, segText + " format is not correct." + e.toString());
                    return false;
                }
            } else if (Constant.RC_PROT_VER.equalsIgnoreCase(result[0])) {
                try {
                    // protver creates the Version object on first use, and a repeated protver
                    // segment updates that same object.
                    if (null == mRemoteProtVersion) {
                        mRemoteProtVersion = new Version();
                    }
                    int ver = Integer.valueOf(result[1]);
                    mRemoteProtVersion.setVersion(ver);
                } catch (NumberFormatException e) {
                    Log.e(TAG, segText + " format is not correct." + e.toString());
                    return false;
                }
            } else if (Constant.RC_PROT_TEXT.equalsIgnoreCase(result[0])) {
                try {
                    // prottext needs an earlier protver segment in the same string, since it
                    // writes text into the Version that protver created.
                    if (null == mRemoteProtVersion) {
                        Log.w(TAG, "invalid order");
                        return false;
                    }
                    String vertext = result[1];
                    mRemoteProtVersion.setText(vertext);
                } catch (NumberFormatException e) {
                    Log.e(TAG, segText + " format is not correct." + e.toString());
                    return false;
                }
            } else if (Constant.PLATFORM.equalsIgnoreCase(result[0])) {
                try {
                    mPlatformID = Integer.valueOf(result[1]);
                } catch (NumberFormatException e) {
                    Log.e(TAG, segText + " format is not correct." + e.toString());
                    return false;
                }
            } else if (Constant.SERVER_ADDRESS.equalsIgnoreCase(result[0])) {
                try {
                    mServerAddress = result[1];
                } catch (NumberFormatException e) {
                    Log.e(TAG, segText + " format is not correct." + e.toString());
                    return false;
                }
            } else if (Constant.MUSIC_VERSION_KEY.equalsIgnoreCase(result[0])) {
                try {
                    mMusicServiceVersion = result[1];
                } catch (Exception exception) {
                    return false;
                }
            } else if (Constant.AIRKAN_SERVER_MAC.equalsIgnoreCase(result[0])) {
                try {
                    mBoxMac = result[1];
                } catch (Exception e) {
                    return false;
                }
            } else if (Constant.SENSOR.equalsIgnoreCase(result[0])) {
                try {
                    mSensorMappingVersion = result[1];
                } catch (Exception e) {
                    return false;
                }
            } else {
                Log.w(TAG, "not known field:" + segText);
            }
            // Step past the length char and the segment text to reach the next length char.
            pos = pos + len + 1;
        } while (pos < extraData.length());
        return true;
    }

    public int getPhotoSendPort() {
        return mPhotoSendPort;
    }

    public int getRemoteScreenWidth() {
        return mRemoteScreenWidth;
    }

    public int getRemoteScreenHeight() {
        return mRemoteScreenHeight;
    }

    public Version getRemoteProtVersion() {
        return mRemoteProtVersion;
    }

    public int getPlatformID() {
        return mPlatformID;
    }

    public String getServerAddress() {
        return mServerAddress;
    }

    public String  getMusicServiceVersion() {
        return mMusicServiceVersion;
    }

    public String getBoxMac() {
        return mBoxMac;
    }

    /**
     * Returns 0 when no sensor segment was seen. The stored text is converted only here, so a
     * non-numeric value throws NumberFormatException from this getter.
     */
    public int getSensorInjectVersion() {
        return (null != mSensorMappingVersion) ? Integer.valueOf(mSensorMappingVersion) : 0;
    }

    public boolean isSupportMusicService() {
        if (null != mMusicServiceVersion && mMusicServiceVersion.equals(Constant.AIRKAN_MUSIC_VERSION)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only presence is checked, so any sensor value, numeric or not, counts as support.
     */
    public boolean isSupportSensorInject() {
        return (null != mSensorMappingVersion);
    }
}
