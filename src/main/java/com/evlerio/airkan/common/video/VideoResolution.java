/*
 * Converts video resolution between three forms: the byte constants, the Resolution enum and the
 * enum's name string. Any byte or string that matches no known value maps to AUTO_SELECT or the
 * AUTO byte.
 */
package com.evlerio.airkan.common.video;

import com.evlerio.airkan.common.Constant;

public class VideoResolution {
    //分辨率，4(自动选择),3(超清),2(高清),1(标清)
    public enum Resolution {
        STANDARD_DEFINITION,
        HIGH_DEFINITION,
        SUPER_HIGH_DEFINITION,
        AUTO_SELECT
    }

    public static byte enumResolutionToByte(Resolution resolution) {
        int byteResolution = Constant.VIDEO_RESLOLUTION_AUTO;

        // A null enum makes this switch throw NullPointerException.
        switch ( resolution ) {
            case AUTO_SELECT : byteResolution = Constant.VIDEO_RESLOLUTION_AUTO; break;
            case SUPER_HIGH_DEFINITION: byteResolution = Constant.VIDEO_RESLOLUTION_SHD; break;
            case HIGH_DEFINITION: byteResolution = Constant.VIDEO_RESLOLUTION_HD; break;
            case STANDARD_DEFINITION: byteResolution = Constant.VIDEO_RESLOLUTION_SD; break;
            default:byteResolution = Constant.VIDEO_RESLOLUTION_AUTO;break;
        }

        return (byte)byteResolution;
    }

    /**
     * Any byte other than the four constants gives AUTO_SELECT.
     */
    public static Resolution byteResolutionToEnum(byte resolution) {
        Resolution enumResolution = Resolution.AUTO_SELECT;

        if ( Constant.VIDEO_RESLOLUTION_SD == resolution )
            enumResolution = Resolution.STANDARD_DEFINITION;
        else if ( Constant.VIDEO_RESLOLUTION_HD == resolution )
            enumResolution = Resolution.HIGH_DEFINITION;
        else if ( Constant.VIDEO_RESLOLUTION_SHD == resolution )
            enumResolution = Resolution.SUPER_HIGH_DEFINITION;
        else if ( Constant.VIDEO_RESLOLUTION_AUTO == resolution )
            enumResolution = Resolution.AUTO_SELECT;
        else
            enumResolution = Resolution.AUTO_SELECT;
        return enumResolution;
    }

    /**
     * Matches the exact, case-sensitive enum name, such as "HIGH_DEFINITION". Lowercase or unknown
     * text gives the AUTO byte, and a null string throws.
     */
    public static byte stringToByteResolution(String resolution) {
        int byteResolution = 0;

        if ( resolution.equals(Resolution.STANDARD_DEFINITION.name()) ) {
            byteResolution = Constant.VIDEO_RESLOLUTION_SD;
        }
        else if ( resolution.equals(Resolution.HIGH_DEFINITION.name() )){
            byteResolution = Constant.VIDEO_RESLOLUTION_HD;
        }
        else if ( resolution.equals(Resolution.SUPER_HIGH_DEFINITION.name() )){
            byteResolution = Constant.VIDEO_RESLOLUTION_SHD;
        }
        else if ( resolution.equals(Resolution.AUTO_SELECT.name() )){
            byteResolution = Constant.VIDEO_RESLOLUTION_AUTO;
        }
        else {
            byteResolution = Constant.VIDEO_RESLOLUTION_AUTO;
        }

        return (byte)byteResolution;
    }
}
