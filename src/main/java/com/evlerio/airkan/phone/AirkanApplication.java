/*
 * Application entry point for the phone-side service; at startup it logs the protocol version that
 * getVersion exposes. Other lifecycle callbacks log and pass on to the platform, except
 * onLowMemory, which only asks the VM to collect garbage.
 */
package com.evlerio.airkan.phone;

import android.app.Application;
import android.content.res.Configuration;

import com.evlerio.airkan.common.Log;
import com.evlerio.airkan.common.Version;

public class AirkanApplication extends Application {
    private static final String TAG = "AirkanApp Phone Service";

    /**
     * Static, so one Version object is shared by all callers of getVersion for the whole process.
     */
    private static Version mVersion = new Version(0x01000300,
            "Airkan Protocol Version 1.03");

    @Override
    public void onCreate() {
        Log.v(TAG, "onCreate");
        Log.w(TAG, "Airkan Protocol version:0x"
                        + Integer.toHexString(mVersion.getVersion())
                        + " desc:" + mVersion.getText());
        Log.w(TAG, "Airkan version: 2013-10-10");
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        Log.v(TAG, "onTerminate");

        super.onTerminate();

        return;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.v(TAG, "onConfigurationChanged: " + newConfig.toString());

        super.onConfigurationChanged(newConfig);

        return;
    }

    /**
     * Does not call super.onLowMemory; it only logs and requests a collection.
     */
    @Override
    public void onLowMemory() {
        Log.v(TAG, "onLowMemory");

        System.gc();

        return;
    }

    public static Version getVersion() {
        return mVersion;
    }
}
