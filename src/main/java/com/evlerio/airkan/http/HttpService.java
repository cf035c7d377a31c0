/*
 * Runs one embedded HTTP server for bound clients and turns local file paths into URLs that the
 * server can serve. Clients call startHttpd through the binder stub, which counts callers and
 * starts the server once. stopHttpd runs on the service's handler, lowers the count and stops the
 * server when the count reaches zero; onUnbind resets the count and stops the server at once. The
 * count and the running flag are changed under the service instance's lock. URL rewriting depends
 * on Link having set up the web root during startServer.
 */
package com.evlerio.airkan.http;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.evlerio.airkan.common.Log;
import com.evlerio.airkan.http.aidl.IHttpService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpService extends Service {
    private static final String TAG = "HttpService";

    // bind activity count
    private static int mBindedActivity = 0;
    /**
     * Set by startServer and cleared by stopServer; both check it first, so a repeated start or
     * stop only logs.
     */
    private boolean mIsHttpRunning = false;
    private Server mServer = null;
    /**
     * Built with the service object, so runnables posted here run on the thread that created the
     * service; stopHttpd and closeHttpSession defer their work through it.
     */
    private Handler mHandler = new Handler();

    private void init() {
        mIsHttpRunning = false;
        mServer = null;
    }

    @Override
    public void onCreate() {
        Log.setLevel(android.util.Log.DEBUG);
        Log.d(TAG, " ==  ==  ==  ==  ==  == > onCreate");
        init();
        super.onCreate();

        Log.d(TAG, " ==  ==  ==  ==  ==  == > onCreate done");
    }

    public void onStart(Intent intent, int startId) {

        Log.d(TAG, " ==  ==  ==  ==  ==  == > onStart");
        super.onStart(intent, startId);
        Log.d(TAG, " ==  ==  ==  ==  ==  == > onStart done.");
    }

    public IBinder onBind(Intent intent) {

        Log.d(TAG, " ==  ==  ==  ==  ==  == > onBind");
        // Each bind gets a new stub, but every stub acts on this one service and its single
        // server.
        return new HttpServiceImpl();
    } // end onBind

    @Override
    public boolean onUnbind(Intent intent) {

        Log.d(TAG, " ==  ==  ==  ==  ==  == > onUnbind");
        synchronized (this) {
            // An unbind drops every client at once, so the count goes straight to zero instead of
            // down by one.
            mBindedActivity = 0;
            stopServer();
        }
        // Returning false means later binds go through onBind again, not onRebind.
        return false;
    }

    @Override
    public void onRebind(Intent intent) {

        Log.d(TAG, " ==  ==  ==  ==  ==  == > onRebind");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, " ==  ==  ==  ==  ==  == > onDestroy");
        super.onDestroy();
    }

    int startServer() {
        if (mIsHttpRunning) {
            Log.i(TAG, "already running");
        } else {
            // The root must be set up first, because this also fixes Link.sHttpRoot, which
            // Server.start reads as the web root.
            Link.makeRootDir(this);
            Log.i(TAG, "to start http server");
            mServer = new Server(this);
            mServer.start();
            mIsHttpRunning = true;
        }

        // Returns 0 whether it started the server or found it already running.
        return 0;
    }

    String linkUrlAndFormat(String url) {
        return Link.formatUrl(this, url);
    }

    /**
     * Only logs; it does not touch the server or its connections.
     */
    int closeSession() {
        if (!mIsHttpRunning) {
            Log.i(TAG, "server not running");
        } else {
            Log.d(TAG, "to close http session");
        }

        return 0;
    }

    int stopServer() {
        if (!mIsHttpRunning) {
            Log.i(TAG, "already stopped");
        } else {
            Log.i(TAG, "to stop http server");
            mServer.stopServer();
            // Links in the web root are removed only after the daemon has stopped serving them.
            Link.clean();
            mIsHttpRunning = false;
            Log.i(TAG, "http server stopped");
        }

        return 0;
    }

    public class HttpServiceImpl extends IHttpService.Stub {

        public HttpServiceImpl() {
        }

        @Override
        public int startHttpd() throws RemoteException {
            // Counting and starting share the lock that stopHttpd and onUnbind take, so their
            // updates to the count and the server cannot interleave.
            synchronized (HttpService.this) {
                mBindedActivity++;
                startServer();
            }

            return 0;
        }

        @Override
        public String formatUrl(String url) throws RemoteException {
            return linkUrlAndFormat(url);
        }

        @Override
        public List<String> formatUrlList(List<String> orgUrlList) {
            ArrayList<String> localFileList = new ArrayList<String>();
            // Only entries that Link.isLocal accepts (anything not starting with http) get new
            // names, and their order is kept.
            for (String url : orgUrlList) {
                if (Link.isLocal(url)) {
                    localFileList.add(url);
                }
            }
            // Link.link returns one generated name per local path, in the same order, so index i
            // pairs a name with its source file.
            ArrayList<String> renameedList = Link.link(localFileList);
            Map<String, String> urlMappingLocalFile = new HashMap<String, String>();
            Log.i(TAG, "renameedList = " + renameedList);
            for (int i = 0; i < renameedList.size(); i++) {
                // The map goes from generated name to real path, which is the lookup the server
                // needs to answer a request for that name.
                urlMappingLocalFile.put(renameedList.get(i),
                        localFileList.get(i));
            }
            synchronized (HttpService.this) {
                mServer.setUrlMap(urlMappingLocalFile);
            }
            ArrayList<String> newUrlList = null;
            newUrlList = Link.formatUrlList(HttpService.this, renameedList);
            ArrayList<String> formatedUrlList = new ArrayList<String>();
            for (String url : orgUrlList) {
                if (Link.isLocal(url)) {
                    // Taking from the front consumes the prefixed names in the order the local
                    // entries were collected, so each local entry gets its own URL.
                    formatedUrlList.add(newUrlList.remove(0));
                } else {
                    formatedUrlList.add(url);
                }
            }
            Log.i(TAG, "formatedUrlList = " + formatedUrlList);
            return formatedUrlList;
        }

        @Override
        public int closeHttpSession() throws RemoteException {
            // Returns 0 at once; the work runs later on the handler's thread.
            mHandler.post(new Runnable() {
                public void run() {
                    closeSession();
                }
            });

            return 0;
        }

        @Override
        public int stopHttpd() throws RemoteException {
            mHandler.post(new Runnable() {
                public void run() {
                    synchronized (HttpService.this) {
                        // The count never drops below zero, so extra stop calls after an unbind
                        // only reach the zero check.
                        if (1 <= mBindedActivity)
                            mBindedActivity--;

                        // The server stops only when the last counted client has asked to stop.
                        if (mBindedActivity == 0)
                            stopServer();
                    }
                }
            });
            return 0;
        }

    }
}
