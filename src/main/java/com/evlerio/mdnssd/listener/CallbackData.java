/*
 * Binds one client app name to its remote DNS callback and the service types it subscribed to.
 * findCallbackByType returns that callback when the type matches any subscribed type, ignoring
 * case, and null otherwise.
 */
package com.evlerio.mdnssd.listener;

import com.evlerio.airkan.common.Log;
import com.evlerio.mdnssd.listener.aidl.IServiceDNSCallback;

import java.util.ArrayList;
import java.util.List;

class CallbackData {
    private static final String TAG = "CallbackData";

    private String mCallbackApp = "airkan";
    private IServiceDNSCallback mDnsCallback = null;
    private List<String> mTypeList = null;

    public CallbackData(String callbackApp, IServiceDNSCallback dnsCallback,
            List<String> typeList) {
        mCallbackApp = callbackApp;
        mDnsCallback = dnsCallback;
        // Copies the list, so later changes to the caller's list do not change the subscription.
        mTypeList = new ArrayList<String>(typeList);
    }

    public IServiceDNSCallback findCallbackByType(String type) {
        for (String t : mTypeList) {
            if (t.equalsIgnoreCase(type)) {
                Log.d(TAG, type + " callback found for " + mCallbackApp);
                return mDnsCallback;
            }
        }

        Log.d(TAG, type + " callback not found for " + mCallbackApp);
        return null;
    }

    public String getCallbackApp() {
        return mCallbackApp;
    }
};
