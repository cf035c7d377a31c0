/*
 * Keeps, for each photo control code from 1 to PHOTOCTRL_CODE_MAX, the id last registered for it,
 * in a static array indexed by code minus 1, with lookups in both directions.
 */
package com.evlerio.airkan.parse;

import com.evlerio.airkan.common.AirkanDef;
import com.evlerio.airkan.common.Log;

public class PhotoControlIDList {
    private static String TAG = "PhotoCtrlIDList";
    private static int sPhotoCtrlIdList[] = new int[AirkanDef.PHOTOCTRL_CODE_MAX];

    public static boolean setID(byte code, int id){
        if (code > AirkanDef.PHOTOCTRL_CODE_MAX || code <= 0)  {
            Log.d(TAG, "index out of range." );
            return false;
        }
        sPhotoCtrlIdList[code-1] = id;
        return true;
    }

    /**
     * Returns -1 for a code out of range and 0 for a code never set.
     */
    public static int getID(byte code) {
        if (code > AirkanDef.PHOTOCTRL_CODE_MAX || code <= 0)  {
            Log.d(TAG, "index out of range." );
            return -1;
        }
        return sPhotoCtrlIdList[code-1];
    }

    /**
     * Returns the lowest code holding this id, or -1 when none does.
     */
    public static byte findCodeByID(int id) {
        for (byte index=0; index< AirkanDef.PHOTOCTRL_CODE_MAX; index++) {
            if (sPhotoCtrlIdList[index] == id)
                return (byte)(index + 1);
        }

        return (byte)(-1);
    }

}
