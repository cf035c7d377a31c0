/*
 * Wraps a single static NanoHTTPD daemon on Constant.HTTP_PORT, served from Link.sHttpRoot. The
 * state is static, so getLocalPort and getIP work without an instance, and the constructor ignores
 * its context. start replaces the daemon and stopServer clears it. Between those calls, URL maps
 * are forwarded to the running daemon.
 */
package com.evlerio.airkan.http;

import android.content.Context;

import com.evlerio.airkan.common.Constant;
import com.evlerio.airkan.common.Log;
import com.evlerio.dknet.DKNetworkUtils;

import java.io.File;
import java.util.Map;

public class Server {
    private static final String TAG = "HttpServer";
    /**
     * Null before start, after stopServer, or when construction threw, so getLocalPort reports -1
     * in each of those states.
     */
    private static NanoHTTPD sHttpd = null;
    private static int sPort = Constant.HTTP_PORT;

    public Server(Context inContext){
    }

    public void start() {
        try {
            File wwwroot = new File(Link.sHttpRoot).getAbsoluteFile();
            sHttpd = new NanoHTTPD(sPort, wwwroot);
        } catch (Exception e) {
            Log.e(TAG, "Exception in Server.");
            e.printStackTrace();
        }
    }

    public void stopServer() {
        if (null != sHttpd) {
            sHttpd.stop();
            // Clearing the field makes getLocalPort report -1 again until the next start.
            sHttpd = null;
        }
    }

    public void closeSession() {
        Log.i(TAG, " to close session");
    }

    public static String getIP(Context inContext) {
        return DKNetworkUtils.getLocalIP(inContext);
    }

    static int getLocalPort() {
        int port = -1;
        if (sHttpd != null)
            port = sHttpd.getLocalPort();
        else
            Log.w(TAG, "http daemon is not ready");
        return port;
    }

    public void setUrlMap(Map<String, String> map) {
        // The map is passed on as is; the daemon uses it to resolve requested names to real files.
        sHttpd.setUrlMap(map);
    }
}
