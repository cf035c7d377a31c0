package com.evlerio.airkan.http;

import com.evlerio.airkan.common.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The local file server, over org.nanohttpd. Serving starts in the constructor (port 0: a free one).
 * A request GET /name is served from the URL map (name to local path) first, then from the root.
 */
public class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {
    private static final String TAG = "NanoHTTPD";
    private final File mRoot;
    private final Map<String, String> mUrlMap = new ConcurrentHashMap<String, String>();

    public NanoHTTPD(int port, File wwwroot) throws IOException {
        super(port);
        mRoot = wwwroot;
        start(SOCKET_READ_TIMEOUT, true);
        Log.i(TAG, "serving " + wwwroot + " on port " + getLocalPort());
    }

    public int getLocalPort() {
        return getListeningPort();
    }

    // Adds to the map: URLs handed out before stay served
    public void setUrlMap(Map<String, String> map) {
        mUrlMap.putAll(map);
    }

    @Override
    public Response serve(IHTTPSession session) {
        String name = new File(session.getUri()).getName();
        String path = mUrlMap.get(name);
        File file = path != null ? new File(path) : new File(mRoot, name);
        try {
            return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(name),
                    new FileInputStream(file), file.length());
        } catch (IOException e) {
            Log.w(TAG, "not found: " + session.getUri());
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
        }
    }
}
