package miui.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the phone maker's analytics service, which is part of its system and can't be had
 * here: it only logs the sessions and events it is given.
 */
public class XiaomiAnalytics {
    private static final String TAG = "XiaomiAnalytics";
    private static final XiaomiAnalytics sInstance = new XiaomiAnalytics();

    public static XiaomiAnalytics getInstance() {
        return sInstance;
    }

    public void startSession(Context context) {
        Log.i(TAG, "session start: " + context.getPackageName());
    }

    public void trackEvent(String event) {
        Log.i(TAG, "event: " + event);
    }

    public void endSession() {
        Log.i(TAG, "session end");
    }
}
