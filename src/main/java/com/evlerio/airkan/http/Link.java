/*
 * Manages the web root under the app's files directory and turns local paths into URLs at the
 * server's IP and port. Shell commands run through a sh process fed on stdin: mkdir for the root,
 * ln -s to expose a single file, and rm to empty the root. formatUrl links one file under a random
 * name. The list path only makes up names, and HttpService hands the name-to-path map to the
 * server instead. makeRootDir must run before the others, because it sets the root paths they use.
 */
package com.evlerio.airkan.http;

import android.content.Context;

import com.evlerio.airkan.common.Log;

import java.io.File;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Random;

public class Link {
    private static final String TAG = "Link";
    /**
     * Milliseconds between port checks; with WAIT_COUNT at 40, the URL formatters wait at most
     * about 2 seconds for a port.
     */
    private static final int WAIT_TIMEOUT = 50;
    private static final int WAIT_COUNT = 40;
    /**
     * A relative placeholder until makeRootDir replaces it with the absolute root plus a trailing
     * slash.
     */
    private static String sHttpRootWithSlash = ".airkan/";
    /**
     * Empty until makeRootDir runs; Server.start serves this directory.
     */
    public static String sHttpRoot = "";
    private static Random sRandom = new Random();

    public static void makeRootDir(Context c) {
        // The root is computed once per process; later calls only make sure the directory exists.
        if (sHttpRoot.equals("")) {
            sHttpRoot = c.getFilesDir().getAbsolutePath();
            sHttpRoot += "/.airkan";
            sHttpRootWithSlash = sHttpRoot + "/";
            Log.i(TAG, "http root:" + sHttpRoot);
        }

        try {
            File entry = new File(sHttpRootWithSlash);
            // An existing directory needs no shell; a SecurityException is printed and the mkdir
            // is still attempted.
            if (entry.isDirectory()) {
                return;
            }
        } catch (SecurityException s) {
            s.printStackTrace();
        }

        Runtime runtime = Runtime.getRuntime();
        String cmdShell = "sh";
        String script = "mkdir " + sHttpRootWithSlash;
        Log.i(TAG, "mkdir:" + sHttpRootWithSlash);
        try {
            // The command goes to sh on stdin, followed by exit, and waitFor returns the shell's
            // exit status; a nonzero status just skips the success log.
            Process process = runtime.exec(cmdShell);
            OutputStreamWriter out = new OutputStreamWriter(
                    process.getOutputStream());
            out.write(script);
            out.write("\n");
            out.flush();
            out.write("exit\n");
            out.flush();
            if (0 == process.waitFor())
                Log.i(TAG, "Successfully to mkdir");
        } catch (Exception e) {
            Log.e(TAG, "Fails to makeRootDir");
        }
    }

	/**
	 * Builds names only and creates no files; the result has the same size and order as the input.
	 */
	public static ArrayList<String> link(ArrayList<String> orgFileList) {
		ArrayList<String> newFileList = new ArrayList<String>(
				orgFileList.size());
		for (int i = 0; i < orgFileList.size(); i++) {
			String filaPath = orgFileList.get(i).trim();
			String fileName = filaPath.substring(filaPath.lastIndexOf("/") + 1);
			int dot = fileName.lastIndexOf(".");
			// The extension keeps its dot, and a name without a dot gets no extension.
			String fileType = dot < 0 ? "" : fileName.substring(dot);
			// Index 2 of "/sdcard/Music/song.mp3" with random -57 gives "2-57.mp3"; the index
			// prefix keeps names distinct within one call even if random values repeat.
			String newfName = i + String.valueOf(sRandom.nextInt()) + fileType;
			newFileList.add(newfName);
		}
		Log.i(TAG, "orgFileList " + orgFileList);
		Log.i(TAG, "newFileList " + newFileList);
		return newFileList;
	}

    // Wraps a value in single quotes so the shell takes it literally
    private static String shellQuote(String value) {
        // For example, it's becomes 'it'\''s: the quote closes, an escaped quote follows, and a
        // new quote opens.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    public static String link(String fName) {
        Runtime runtime = Runtime.getRuntime();
        String cmdShell = "sh";
        String name = fName.trim();
		String orgFileName = name.substring(name.lastIndexOf("/") + 1);
		// With no dot, lastIndexOf gives -1, so the whole name becomes the suffix: "clip" yields
		// "<random>.clip".
		String suffix = orgFileName.substring(orgFileName.lastIndexOf(".") + 1);
        Log.i(TAG, "suffix:" + suffix);
        String fileName = sRandom.nextLong() + "." + suffix;
        // Both paths are quoted so spaces or shell characters in the source path reach ln
        // unchanged.
        String script = "ln -s " + shellQuote(fName) + " "
                + shellQuote(sHttpRootWithSlash + fileName);
        Log.i(TAG, "new filename:" + sHttpRootWithSlash + fileName);
        Process process = null;
        try {
            process = runtime.exec(cmdShell);
            OutputStreamWriter out = new OutputStreamWriter(
                    process.getOutputStream());
            out.write(script);
            out.write("\n");
            out.flush();
            out.write("exit\n");
            out.flush();
            // Returns null on a nonzero exit status or any exception; the process is destroyed in
            // every case.
            if (0 == process.waitFor())
                Log.i(TAG, "Successfully to link");
            else
                fileName = null;
        } catch (Exception e) {
            Log.e(TAG, "Fails to link");
            fileName = null;
        } finally {
            if (null != process)
                process.destroy();
        }

        return fileName;
    }

    public static void clean() {
        Runtime runtime = Runtime.getRuntime();
        String cmdShell = "sh";
        // The glob is left unquoted so the shell expands it to every entry in the root; without
        // -r, rm leaves subdirectories in place.
        String script = "rm " + sHttpRootWithSlash + "*";

        Log.i(TAG, "to clean link");
        try {
            Process process = runtime.exec(cmdShell);
            OutputStreamWriter out = new OutputStreamWriter(
                    process.getOutputStream());
            out.write(script);
            out.write("\n");
            out.flush();
            out.write("exit\n");
            out.flush();
            if (0 == process.waitFor())
                Log.i(TAG, "Successfully to clean");
        } catch (Exception e) {
            Log.e(TAG, "Fails to clean");
        }
    }

    public static boolean isLocal(String url) {
        boolean retVal = false;
        // Any value not beginning with "http", ignoring case, counts as local; "https" URLs
        // therefore count as remote.
        if (url.trim().substring(0, 4).equalsIgnoreCase("http")) {
            Log.i(TAG, "http");
        } else {
            Log.i(TAG, "local file");
            retVal = true;
        }
        return retVal;
    }

    /**
     * Returns null if there is no IP, the port never becomes positive, or the symlink fails.
     */
    public static String formatUrl(Context inContext, String url) {
        String newurl = null;
        String ip = Server.getIP(inContext);
        if (null != ip) {
            int port = -1;
            // getLocalPort reports -1 until the daemon exists, so this polls up to 40 times; an
            // interrupted sleep is printed and the loop goes on.
            for (int i = 0; i < WAIT_COUNT; i++) {
                port = Server.getLocalPort();
                if (port > 0) {
                    Log.i(TAG, "server port:" + port);
                    break;
                } else {
                    Log.i(TAG, "server port is not ready, waiting " + i);
                    try {
                        Thread.sleep(WAIT_TIMEOUT);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (port > 0) {
                // The file is linked only after a port is known, so a failed wait leaves no link
                // behind.
                String filename = link(url);
                if (null != filename)
                    newurl = "http://" + ip + ":" + port + "/" + filename;
                Log.i(TAG, "new url:" + newurl);
            } else {
                Log.e(TAG, "can not get server port");
            }
        } else {
            Log.e(TAG, "can not get ip address of http server");
        }
        return newurl;
    }

	/**
	 * Prefixes names that are already generated and creates no links; returns null when no IP or
	 * port is available.
	 */
	public static ArrayList<String> formatUrlList(Context inContext,
			ArrayList<String> orgUrlList) {
		String ip = Server.getIP(inContext);
		ArrayList<String> newUrlList = null;
		if (null != ip) {
			int port = -1;
			for (int i = 0; i < WAIT_COUNT; i++) {
				port = Server.getLocalPort();
				if (port > 0) {
					Log.i(TAG, "server port:" + port);
					break;
				} else {
					Log.i(TAG, "server port is not ready, waiting " + i);
					try {
						Thread.sleep(WAIT_TIMEOUT);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			if (port > 0) {
				String urlPrefix = "http://" + ip + ":" + port + "/";
				newUrlList = new ArrayList<String>();
				for (String fileName : orgUrlList) {
					newUrlList.add(urlPrefix + fileName);
				}
				Log.i(TAG, "NewUrlList = :" + newUrlList);
			} else {
				Log.e(TAG, "can not get server port");
			}
		} else {
			Log.e(TAG, "can not get ip address of http server");
		}
		return newUrlList;
	}
}
