/*
 * Keeps process-wide static state, a numeric handle and two names, which the other classes read
 * and write through static accessors.
 */
package com.evlerio.remotecontroller.phone;

public class AppData {
    private static int sHandle = 0;

    private static String sAppName = null;
    private static String sServiceName = null;

    public static int generateHandle() {
        // The remainder is 0..65535 and adding 1 shifts it to 1..65536, so a generated handle is
        // never 0. Before the first call, getHandle returns 0.
        long t = System.currentTimeMillis() % 65536;
        sHandle = (int) t + 1;

        return sHandle;
    }

    public static int getHandle() {
        return sHandle;
    }

    public static String getAppName() {
        return sAppName;
    }

    public static void setAppName(String appName) {
        AppData.sAppName = appName;
    }

    public static String getServiceName() {
        return sServiceName;
    }

    public static void setServiceName(String serviceName) {
        AppData.sServiceName = serviceName;
    }

}
