package com.evlerio.mdnssd.listener;

import android.content.Context;

import com.evlerio.airkan.common.Log;
import com.evlerio.airkan.common.aidl.ParcelService;
import com.evlerio.dknet.DKHttpsConstants;
import com.evlerio.dknet.DKNetworkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Finds boxes without mDNS. A round asks the SDP server for the boxes of the phone's network (by
 * the phone's and the access point's MAC), then checks each box in turn by a version handshake on
 * its check port (SDPClientThread). A box that answers with a supported version reaches the
 * clients through SDPVersionHandler and ServicePooling.serviceAddfromWeb. One round runs at a
 * time; isWorking() is 0 when none does.
 */
public class SDPFindDevice {
	private static final String TAG = "SDPFindDevice";

	/**
	 * A box that neither answers nor fails within this many ms after its check was posted is
	 * given up (SDPClientThread gives the connect alone 5 s).
	 */
	private static final int CHECK_TIMEOUT = 6000;
	/**
	 * The check thread's looper is waited for at most 40 x 100 ms.
	 */
	private static final int READY_WAIT_COUNT = 40;
	private static final int HTTP_TIMEOUT = 5000;

	private static final Object sLock = new Object();
	private static volatile int sWorking = 0;
	private static Round sRound = null;

	public static int isWorking() {
		return sWorking;
	}

	/**
	 * Stops a round left over (from an earlier service instance) and resets the flags.
	 */
	public static void clean() {
		synchronized (sLock) {
			if (null != sRound) {
				sRound.stopRound();
				sRound = null;
			}
			sWorking = 0;
		}
	}

	/**
	 * Starts one round on a thread of its own and returns at once. Does nothing while a round runs.
	 */
	public static void askForDevice(Context context) {
		synchronized (sLock) {
			if (0 != sWorking) {
				Log.i(TAG, "a round is already running");
				return;
			}
			sWorking = 1;
			sRound = new Round(context);
			sRound.start();
		}
	}

	public static void stopClientThread() {
		synchronized (sLock) {
			if (null != sRound) {
				sRound.stopRound();
			}
		}
	}

	/**
	 * The check of the current box failed. May come twice for one attempt; either way the round
	 * moves on to the next box.
	 */
	public static void clientThreadFailed() {
		Log.i(TAG, "check failed");
		boxChecked();
	}

	/**
	 * The box whose version handshake runs now, or null.
	 */
	static ParcelService getCheckingBox() {
		synchronized (sLock) {
			return (null != sRound) ? sRound.mBox : null;
		}
	}

	/**
	 * Ends the check of the current box, whatever its outcome.
	 */
	static void boxChecked() {
		CountDownLatch done = null;
		synchronized (sLock) {
			if (null != sRound) {
				done = sRound.mDone;
			}
		}
		if (null != done) {
			done.countDown();
		}
	}

	private static class Round extends Thread {
		private final Context mContext;
		private volatile boolean mStopped = false;
		private SDPClientThread mClientThread = null;
		private ParcelService mBox = null;
		private CountDownLatch mDone = null;

		Round(Context context) {
			super("SDPFindDevice");
			mContext = context;
		}

		@Override
		public void run() {
			try {
				JSONArray boxes = askServer();
				Log.i(TAG, "boxes from server: " + boxes.length());
				for (int i = 0; i < boxes.length() && !mStopped; i++) {
					// false: no check can be made now (Wi-Fi lost), so the round ends.
					if (!check(boxes.getJSONObject(i))) {
						break;
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "ask for device error: " + e.toString());
			} finally {
				synchronized (sLock) {
					if (sRound == this) {
						sRound = null;
						sWorking = 0;
					}
				}
				Log.i(TAG, "round done");
			}
		}

		private JSONArray askServer() throws IOException, JSONException {
			String mac = DKNetworkUtils.getMacAddress("wlan");
			String apMac = DKNetworkUtils.getWifiAPMac(mContext);
			if (null == apMac) {
				Log.w(TAG, "no access point, nothing to ask");
				return new JSONArray();
			}
			String url = DKHttpsConstants.Settings.sSdpServer + "/?"
					+ DKHttpsConstants.URL_FIELD_NAME_MAC + "=" + URLEncoder.encode(mac, "UTF-8") + "&"
					+ DKHttpsConstants.URL_FIELD_NAME_AP_MAC + "=" + URLEncoder.encode(apMac, "UTF-8");
			Log.d(TAG, "ask " + url);
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(HTTP_TIMEOUT);
			conn.setReadTimeout(HTTP_TIMEOUT);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				InputStream in = conn.getInputStream();
				byte[] buf = new byte[1024];
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
				in.close();
			} finally {
				conn.disconnect();
			}
			JSONObject res = new JSONObject(out.toString("UTF-8"));
			if (0 != res.optInt(DKHttpsConstants.RESPONSE_STATUS, -1)) {
				Log.w(TAG, "server status: " + res.optString(DKHttpsConstants.RESPONSE_STATUS_MSG));
				return new JSONArray();
			}
			JSONArray data = res.optJSONArray(DKHttpsConstants.RESPONSE_DATA);
			return (null != data) ? data : new JSONArray();
		}

		/**
		 * Checks one box on a check thread of its own, which is stopped and joined afterwards so the
		 * next box starts with none of its flags or packets. Returns false when the check could not
		 * be made.
		 */
		private boolean check(JSONObject box) throws InterruptedException {
			ParcelService ps = new ParcelService();
			ps.name = box.optString(DKHttpsConstants.URL_FIELD_NAME_BOX_NAME);
			ps.type = box.optString(DKHttpsConstants.URL_FIELD_NAME_AIRKAN_TYPE);
			ps.ip = new String[] { box.optString(DKHttpsConstants.URL_FIELD_NAME_LOCAL_IP) };
			ps.port = box.optInt(DKHttpsConstants.URL_FIELD_NAME_AIRKAN_PORT);
			ps.extraText = box.optString(DKHttpsConstants.URL_FIELD_NAME_AIRKAN_EXTRA_TEXT, "");
			int checkPort = box.optInt(DKHttpsConstants.URL_FIELD_NAME_AIRKAN_PORT_CHECK);
			Log.i(TAG, "to check name[" + ps.name + "] type[" + ps.type + "] ip[" + ps.getIP()
					+ "] checkPort[" + checkPort + "]");

			SDPClientThread ct = new SDPClientThread(mContext);
			CountDownLatch done = new CountDownLatch(1);
			synchronized (sLock) {
				if (mStopped) {
					return false;
				}
				mClientThread = ct;
				mBox = ps;
				mDone = done;
			}
			ct.start();
			try {
				ct.wifiLock();
				// connect gives -1 until the thread's looper runs, and when Wi-Fi is not connected.
				int ret = -1;
				for (int n = 0; n < READY_WAIT_COUNT && !mStopped; n++) {
					ret = ct.connect(ps.getIP(), checkPort);
					if (0 == ret || !DKNetworkUtils.isWifiConnected(mContext)) {
						break;
					}
					Thread.sleep(100);
				}
				if (0 != ret) {
					Log.w(TAG, "check not started");
					return false;
				}
				if (!done.await(CHECK_TIMEOUT, TimeUnit.MILLISECONDS)) {
					Log.w(TAG, "no answer, give up " + ps.name);
					ct.stopConnection();
				}
				return true;
			} finally {
				ct.wifiUnlock();
				ct.stopService();
				ct.join(CHECK_TIMEOUT);
				synchronized (sLock) {
					mClientThread = null;
					mBox = null;
					mDone = null;
				}
			}
		}

		/**
		 * Called with sLock held.
		 */
		void stopRound() {
			mStopped = true;
			if (null != mClientThread) {
				mClientThread.stopConnection();
				mClientThread.stopService();
			}
			if (null != mDone) {
				mDone.countDown();
			}
		}
	}
}
