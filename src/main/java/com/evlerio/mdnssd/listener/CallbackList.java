/*
 * Keeps one process-wide list of app callback registrations and forwards discovered or removed
 * services to them. Every method locks the list itself, so registration and delivery never
 * overlap. The lock stays held during each remote call, so add and remove wait until delivery
 * finishes. onServiceInform and onServiceRemove offer each ParcelService to every registration
 * whose types include ps.type, and drop any registration whose remote process has died.
 */
package com.evlerio.mdnssd.listener;

import android.os.DeadObjectException;

import com.evlerio.airkan.common.Log;
import com.evlerio.airkan.common.aidl.ParcelService;
import com.evlerio.mdnssd.listener.aidl.IServiceDNSCallback;

import java.util.ArrayList;
import java.util.List;

class CallbackList {
    private static final String TAG = "CallbackList";
    private static List<CallbackData> sCallbackList = new ArrayList<>();

    /**
     * Replaces any earlier registration for the same app name, ignoring case, so each app has at
     * most one entry and the newest one is last; always returns true.
     */
    public static boolean add(CallbackData cd) {
        synchronized (sCallbackList) {
            // remove all old app
            for (int index = sCallbackList.size() - 1; index >= 0; index--) {
                CallbackData c = sCallbackList.get(index);
                if (cd.getCallbackApp().equalsIgnoreCase(c.getCallbackApp())) {
                    sCallbackList.remove(index);
                }
            }

            sCallbackList.add(cd);
            return true;
        }
    }

    public static void clear() {
        synchronized (sCallbackList) {
            sCallbackList.clear();
        }
    }

    /**
     * Returns true whether or not anything was removed.
     */
    public static boolean remove(String callbackApp) {
        synchronized (sCallbackList) {
            for (int index = sCallbackList.size() - 1; index >= 0; index--) {
                CallbackData c = sCallbackList.get(index);
                if (callbackApp.equalsIgnoreCase(c.getCallbackApp())) {
                    sCallbackList.remove(index);
                }
            }

            return true;
        }
    }

    public static void onServiceInform(ParcelService ps) {
        synchronized (sCallbackList) {
            // Backward order means the newest registrations are informed first, and a dead one can
            // be removed mid-loop without disturbing the indexes still to visit.
            for (int index = sCallbackList.size() - 1; index >= 0; index--) {
                CallbackData c = sCallbackList.get(index);
                IServiceDNSCallback callback = c.findCallbackByType(ps.type);
                if (null == callback) {
                    Log.d(TAG, "app: " + c.getCallbackApp() + " not care type:" + ps.type);
                    continue;
                }

                try {
                    callback.onServiceInform(ps);
                    Log.d(TAG, "Inform " + c.getCallbackApp() + " service resolve success.");
                } catch (DeadObjectException e) {
                    sCallbackList.remove(index);
                    Log.e(TAG, "callback of " + c.getCallbackApp() + " is not available");
                } catch (Exception e) {
                    Log.e(TAG, "inform " + c.getCallbackApp()
                            + " service resolve error." + e.toString());
                    e.printStackTrace();
                }
            }
        }
    }

    public static void onServiceRemove(ParcelService ps) {
        synchronized (sCallbackList) {
            for (int index = sCallbackList.size() - 1; index >= 0; index--) {
                CallbackData c = sCallbackList.get(index);
                IServiceDNSCallback callback = c.findCallbackByType(ps.type);
                if (null == callback) {
                    Log.d(TAG, "app: " + c.getCallbackApp() + " not care type:" + ps.type);
                    continue;
                }

                try {
                    callback.onServiceRemove(ps);
                    Log.d(TAG, "Inform " + c.getCallbackApp() + " service remove success.");
                } catch (DeadObjectException e) {
                    sCallbackList.remove(index);
                    Log.e(TAG, "callback of " + c.getCallbackApp() + " is not available");
                } catch (Exception e) {
                    Log.e(TAG, "inform " + c.getCallbackApp()
                            + " service remove error." + e.toString());
                    e.printStackTrace();
                }
            }
        }
    }
};
