/*
 * Reports a lost-Wi-Fi event to the analytics library, opening and closing a session around that
 * single event.
 */
package com.evlerio.airkan.common;

import android.content.Context;

import miui.analytics.XiaomiAnalytics;

public final class AnalyticsUtils {

    private final static String EVLERIO_WIFI_LOST = "evlerio_wifi_lost";

    /**
     * Synchronized on the class so two callers cannot interleave their start, track and end calls
     * on the shared analytics instance.
     */
    public static synchronized final void trackWifiLost(Context context) {
        XiaomiAnalytics analyticsUtil = XiaomiAnalytics.getInstance();

        analyticsUtil.startSession(context);
        analyticsUtil.trackEvent(EVLERIO_WIFI_LOST);
        analyticsUtil.endSession();
    }
}
