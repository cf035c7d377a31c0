/*
 * Runs a TCP client session to a server whose address and port are kept in statics. A looper
 * thread takes connect and stop requests. A receive thread opens a non-blocking channel and reads
 * framed packets, and a send thread drains a shared static packet queue onto the same channel. A
 * session queues the local version packet, sends it, and waits for the first reply packet. A
 * version reply goes to SDPVersionHandler on the looper thread, and the receive side then closes
 * the channel. The threads coordinate through static exit, disconnect and peer-lost flags that
 * each socket loop polls between reads or fetches, and failures are reported to SDPFindDevice
 * through the looper thread.
 */
package com.evlerio.mdnssd.listener;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.evlerio.airkan.common.AirkanDef;
import com.evlerio.airkan.common.AnalyticsUtils;
import com.evlerio.airkan.common.BufferData;
import com.evlerio.airkan.common.Log;
import com.evlerio.airkan.common.PacketQueue;
import com.evlerio.airkan.common.Version;
import com.evlerio.airkan.parse.VersionData;
import com.evlerio.airkan.parse.VersionPacket;
import com.evlerio.airkan.phone.AirkanApplication;
import com.evlerio.dknet.DKNetworkUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * connect() and stopService() only post work once run() has created mHandler; before that, connect
 * returns -1 and stopService only sets the exit flag.
 */
public class SDPClientThread extends Thread {

	static private final String LOG_TAG = "SDPClientThread";

	// 总的超时时间
	static private final int CONNECTION_TIMEOUT = 5000;

	/**
	 * Two minutes; connTimer2 schedules ConnectionTimerTask2 after this delay, and stopConnection
	 * and stopService cancel it.
	 */
	private static final int CONNECTION_TIMEOUT2 = 2 * 60 * 1000;

	// 每次休眠的时间，和总的超时时间一起找等待时间
	static private final int SLEEP_INTERVAL = 100;

	// loop exit flag
	static private volatile int sExitFlag = 0;
	/**
	 * These flags are static, so every instance and both socket threads share them;
	 * SocketService.run resets the disconnect flags at the start of each connection, while
	 * sExitFlag is reset only by run().
	 */
	static private volatile AtomicBoolean sToDisconnect = new AtomicBoolean(false);
	static private volatile AtomicBoolean sTimeoutToDisconnect = new AtomicBoolean(false);
	static private volatile AtomicBoolean sAppToDisconnect = new AtomicBoolean(false);
	static private volatile AtomicBoolean sIsSendRunning = new AtomicBoolean(false);
	static private volatile AtomicBoolean sIsRecvRunning = new AtomicBoolean(false);
	static private volatile AtomicBoolean sIsDisconnectedByPeer = new AtomicBoolean(false);
	/**
	 * Set true by the send thread when it starts and false by the receive thread when it finishes;
	 * isconnected() reports it.
	 */
	static private volatile boolean sIsSocketCliRunning = false;

	// 电视机服务端地址和端口
	public static String sServerIP = "192.168.1.4";
	public static int sServerPort = 6088;
	/**
	 * Outgoing packets for the send thread; it is cleared when a session starts and by both socket
	 * threads when they finish, so unsent packets are dropped.
	 */
	public static PacketQueue sSendingQueue = new PacketQueue(20);

	// 远端版本
	private static Version sRemoteVersion = new Version();

	// 本端连接状态：空闲、连接中、已完成
	public class ClientState {
		public static final int IDLE = 0;
		public static final int CONNECTING = 1;
		public static final int WORKING = 2;
		/**
		 * Written by the looper thread (CONNECTING) and by the receive thread (IDLE) without
		 * locking.
		 */
		private int mState = ClientState.IDLE;

		public int getState() {
			return mState;
		}

		public void setState(int stat) {
			mState = stat;
		}
	}

	private ClientState mClientState = new ClientState();
	private Handler mHandler = null;
	private Timer mConnectionTimer = null;
	/**
	 * The empty arrays serve only as monitors guarding creation and cancellation of each timer.
	 */
	private byte[] mTimerLock = new byte[0];
	private ConnectionTimerTask mConnTimerTask = null;

	private Timer mConnectionTimer2 = null;
	private byte[] mTimerLock2 = new byte[0];
	private ConnectionTimerTask2 mConnTimerTask2 = null;
	/**
	 * Selects what ConnectionTimerTask does on expiry: run() sets 0, startConnTimer sets 1, and
	 * only phase 2 forces a disconnect.
	 */
	private int mTimeoutPhase = 0;

	private Context mContext = null;
	private WifiManager.WifiLock mWifiLock = null;

	/**
	 * Assigned by startSocket and by the receive thread respectively; run() joins both after its
	 * looper quits.
	 */
	private Thread mSocketRecvThd = null;
	private Thread mSocketSendThd = null;

	public SDPClientThread(Context aContext) {
		mContext = aContext;
	}

	public boolean isconnected() {
		return sIsSocketCliRunning;
	}

	public void run() {
		Log.d(LOG_TAG, "ClientThread start");

		// 清除所有标志位
		exitflag(0);
		// Together with exitflag(0) this matters because the flag is static: an earlier
		// stopService leaves it at 1, which would make new socket loops exit at once.
		mTimeoutPhase = 0;

		// The Handler must be created after Looper.prepare so that it posts to this thread;
		// Looper.loop blocks until stopService posts quit.
		Looper.prepare();
		mHandler = new Handler();
		Looper.loop();

		// 退出处理
		Log.i(LOG_TAG, "waiting for socket thread to exit");
		// The receive thread is joined first; that join also makes visible the mSocketSendThd it
		// assigned, so the send thread can be joined next.
		try {
			if (null != mSocketRecvThd) {
				mSocketRecvThd.join();
			}
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		Log.i(LOG_TAG, "ClientThread exit 1");
		try {
			if (null != mSocketSendThd) {
				mSocketSendThd.join();
			}
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		Log.i(LOG_TAG, "ClientThread exit");
	}

	/**
	 * Returns -1 without Wi-Fi or before run() has created mHandler, and 0 once startSocket is
	 * posted; the connection itself happens later on the receive thread, with results reported
	 * through authConnectFail or SDPVersionHandler.
	 */
	public int connect(String ip, int port) {
		int ret = -1;

		if (!DKNetworkUtils.isWifiConnected(mContext)) {
            AnalyticsUtils.trackWifiLost(mContext);
			return ret;
		}

		// SocketService reads these statics when it connects, so a later call overwrites the
		// target for any connection not yet started.
		sServerIP = ip;
	    sServerPort = port;

		if (null == mHandler) {
			Log.e(LOG_TAG, "mHandler is null");
		} else {
			mHandler.post(new Runnable() {
				public void run() {
					startSocket();
				}
			});
			ret = 0;
		}

		return ret;
	}

	private int startSocket() {

		Log.d(LOG_TAG, "startSocket");
		// Cleared before the receive thread starts so that packets left from an earlier session
		// are not sent; the version queued below is then the first packet the send thread picks
		// up.
		sSendingQueue.clear();

		try {
			Log.d(LOG_TAG, "to start Socket thread.");
			mSocketRecvThd = new Thread(new SocketService());
			mSocketRecvThd.start();
			Log.i(LOG_TAG, "start Socket thread success.");
		} catch (Exception e) {
			Log.e(LOG_TAG, "Strt connection to server error.");
			e.printStackTrace();
			return -1;
		}

		// 发送版本
		sendVersion();

		// The state becomes CONNECTING even if sendVersion failed; the receive thread sets it back
		// to IDLE when it ends.
		mClientState.setState(ClientState.CONNECTING);
		Log.d(LOG_TAG, "Set state to auth");
		return 0;
	}

	/**
	 * May be called from both the receive and the send thread, even for one failure; each call
	 * posts its own Wi-Fi release and SDPFindDevice.clientThreadFailed onto the looper thread.
	 */
	private int authConnectFail() {
		mHandler.post(new Runnable() {
			public void run() {
				wifiUnlock();
				Log.i(LOG_TAG, "connection error, maybe peer died");
				SDPFindDevice.clientThreadFailed();
			}
		});
		return 0;
	}

	/**
	 * Builds a packet from the application's version and queues it under the version type; returns
	 * -1 without queueing when makeVersion reports non-zero.
	 */
	private int sendVersion() {
		int ret = 0;
		Version version = AirkanApplication.getVersion();
		Log.d(LOG_TAG, "to send version:0x" + Integer.toHexString(version.getVersion()) + " desc:" + version.getText());

		VersionPacket vp = new VersionPacket();
		VersionData vd = new VersionData(version);
		ret = vp.makeVersion(vd);
		if (ret == 0) {
			Log.d(LOG_TAG, "make version success");
			add2Queue(AirkanDef.AIRKAN_MSG_TYPE_VERSION, vp.getData());
			Log.d(LOG_TAG, "add version to queue success");
		} else {
			Log.d(LOG_TAG, "make version failed");
			ret = -1;
		}
		return ret;
	}

	/**
	 * Only raises the shared disconnect flag; the receive and send loops see it on their next
	 * poll, and the receive thread closes the channel.
	 */
	public int stopConnection() {
		Log.d(LOG_TAG, "to disconnect.");
		sToDisconnect.set(true);
		cancelConnTimer2();
		return 0;
	}

	/**
	 * The exit flag is set before quit is posted so that both socket loops stop; run() then joins
	 * them after the looper returns.
	 */
	public void stopService() {
		Log.d(LOG_TAG, "to stop client thread.");
		exitflag(1);
		if (null == mHandler) {
			Log.w(LOG_TAG, "handler is null");
			return;
		}

		mHandler.post(new Runnable() {
			public void run() {
				Looper loop = Looper.myLooper();
				loop.quit();
			}
		});
		cancelConnTimer2();
	}

	/**
	 * Synchronized on this instance, the same monitor exitflag uses.
	 */
	private synchronized void cleanQueue() {
		sSendingQueue.clear();
	}

	/**
	 * Values 0 and 1 set the flag, and any other value, such as the 2 the loops pass, only reads
	 * it; for example exitflag(2) returns 1 after stopService and 0 otherwise.
	 */
	private synchronized int exitflag(int flag) {
		if ((1 == flag) || (0 == flag)) {
			sExitFlag = flag;
		}
		return sExitFlag;
	}

	/**
	 * Retries immediately until addToQueue returns 0, so the caller stays here until the queue
	 * accepts the packet, and the result is always 0.
	 */
	public static int add2Queue(byte ptype, byte[] data) {
		int retval = 0;
		boolean wait = true;
		while (wait) {
			retval = sSendingQueue.addToQueue(ptype, data, 1);
			if (0 == retval) {
				wait = false;
				retval = 0;
			} else {
				Log.w(LOG_TAG, "add to queue failed, try again");
			}
		}
		return retval;
	}

	/**
	 * Called after connecting and after each complete header, so the 5-second timer measures time
	 * since the last header.
	 */
	private void startConnTimer() {
		mTimeoutPhase = 1;
		connTimer();
	}

	private void alertToApp() {
	}


	/**
	 * Runs under mTimerLock so a concurrent cancel cannot see a half-built timer; each call
	 * replaces the old Timer with a new one whose single task fires after CONNECTION_TIMEOUT ms,
	 * and returns -1 if scheduling throws IllegalStateException.
	 */
	private int connTimer() {
		synchronized (mTimerLock) {
			// 取消原有的定时器
			cancelConnTimer();

			// 开始计时
			mConnTimerTask = new ConnectionTimerTask();
			int ret = 0;
			try {
				mConnectionTimer = new Timer();
				mConnectionTimer.schedule(mConnTimerTask, CONNECTION_TIMEOUT);
				Log.d(LOG_TAG, "connection timer started.");
			} catch (IllegalStateException ise) {
				Log.e(LOG_TAG, "start timer error: " + ise.toString());
				ret = -1;
			}
			return ret;
		}
	}

	/**
	 * Also clears the timeout flag, so a disconnect raised by an earlier expiry is no longer
	 * marked as a timeout.
	 */
	private void cancelConnTimer() {
		synchronized (mTimerLock) {
			if (null != mConnectionTimer) {
				mConnTimerTask.cancel();
				mConnectionTimer.cancel();
				mConnectionTimer.purge();
				mConnectionTimer = null;
				mConnTimerTask = null;
			}
			sTimeoutToDisconnect.set(false);
		}
	}

	/**
	 * Same pattern as connTimer with its own lock, scheduling ConnectionTimerTask2 after two
	 * minutes.
	 */
	private int connTimer2() {
		synchronized (mTimerLock2) {
			// 取消原有的定时器
			cancelConnTimer2();

			// 开始计时
			mConnTimerTask2 = new ConnectionTimerTask2();
			int ret = 0;
			try {
				mConnectionTimer2 = new Timer();
				mConnectionTimer2.schedule(mConnTimerTask2, CONNECTION_TIMEOUT2);
				Log.d(LOG_TAG, "connection timer started.");
			} catch (IllegalStateException ise) {
				Log.e(LOG_TAG, "start timer error: " + ise.toString());
				ret = -1;
			}
			return ret;
		}
	}

	private void cancelConnTimer2() {
		synchronized (mTimerLock2) {
			if (null != mConnectionTimer2) {
				mConnTimerTask2.cancel();
				mConnectionTimer2.cancel();
				mConnectionTimer2.purge();
				mConnectionTimer2 = null;
				mConnTimerTask2 = null;
			}
		}
	}

	/**
	 * Creates the lock on first use, in high-performance mode on API 12 and later; acquiring only
	 * when not held keeps at most one reference outstanding, so one release in wifiUnlock frees it
	 * despite reference counting.
	 */
	void wifiLock() {

		if (null == mWifiLock) {
			if (null == mContext) {
				Log.e(LOG_TAG, "context is null");
				return;
			}
			
			WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			    mWifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "phoneservicelock");
				Log.d(LOG_TAG, "wifi high perf lock");
			} else {
				mWifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "phoneservicelock");
				Log.d(LOG_TAG, "wifi full lock");
			}
			mWifiLock.setReferenceCounted(true);
		}
		Log.d(LOG_TAG, "To acquire wifi lock");
		if (mWifiLock.isHeld() == false) {
			mWifiLock.acquire();
			Log.d(LOG_TAG, "acquire wifi lock success");
		} else {
			Log.i(LOG_TAG, "wifi already locked");
		}
	}

	/**
	 * Reached through authConnectFail on the looper thread; does nothing if the lock was never
	 * created or is not held.
	 */
	void wifiUnlock() {
		if (null != mWifiLock) {
			Log.i(LOG_TAG, "to unlock wifi");
			if (mWifiLock.isHeld()) {
				mWifiLock.release();
			}
		} else {
			Log.i(LOG_TAG, "wifi already released");
		}
	}

	/**
	 * Phase 2 marks the expiry as a timeout and asks both socket loops to disconnect; other phases
	 * call alertToApp.
	 */
	class ConnectionTimerTask extends TimerTask {
		@Override
		public void run() {
			if (2 == mTimeoutPhase) {
				sTimeoutToDisconnect.set(true);
				sToDisconnect.set(true);
			} else {
				alertToApp();
			}
		}
	}

	/**
	 * Raising sToDisconnect ends both socket loops at their next poll.
	 */
	class ConnectionTimerTask2 extends TimerTask {
		@Override
		public void run() {
			Log.i(LOG_TAG, "idle, to disconnect");
			sToDisconnect.set(true);
		}
	}

	/**
	 * Connects, starts SocketSend on the same channel, and reads one framed packet; its finally
	 * block closes the channel, clears the queue and returns the state to IDLE.
	 */
	public class SocketService implements Runnable {

		static private final String LOG_TAG = "SDPClientThread-RECV";

		/**
		 * Largest payload accepted; longer or negative lengths are drained instead.
		 */
		private final int buffer_size = 1500;
		/**
		 * Reused for every header: filled by partial reads, then flipped, copied out and cleared.
		 */
		private ByteBuffer bBufHdr = ByteBuffer.allocateDirect(3);
		private ByteBuffer bBuf = null;
		private byte[] buff_in = null;
		private SocketChannel sChannel = null;

		public SocketService() {
		};

		public void run() {
			Log.d(LOG_TAG, "SocketService run enter");
			short datalen;
			// Resetting these statics lets a new connection run after an earlier one ended by
			// disconnect or peer loss.
			sToDisconnect.set(false);
			sAppToDisconnect.set(false);
			sTimeoutToDisconnect.set(false);
			sIsDisconnectedByPeer.set(false);
			Log.i(LOG_TAG, "Server IP: " + sServerIP);

			int count = 0;
			boolean wait = true;

			try {
				sChannel = SocketChannel.open();
				// Non-blocking mode lets connect return at once, and finishConnect polling
				// completes it.
				sChannel.configureBlocking(false);
				try {
					sChannel.connect(new InetSocketAddress(sServerIP, sServerPort));
					// Polls up to 50 times with 100 ms sleeps, about 5 seconds, logging every
					// tenth poll; on the 51st failed poll wait becomes false and the connection is
					// abandoned.
					while (!sChannel.finishConnect()) {
						count++;

						if (0 == (count % 10)) {
							Log.i(LOG_TAG, "Waiting for connection establish");
						}
						if (count > 50) {
							wait = false;
							break;
						}
						Thread.sleep(100);
					}

					if (wait == true) {
						sIsRecvRunning.set(true);
					} else {
						Log.w(LOG_TAG, "can not connect.");
						authConnectFail();
						return;
					}

				} catch (SocketException se) {
					Log.e(LOG_TAG, "connect to server failed: " + se.toString());
					authConnectFail();
					return;
				}

				Socket socket = sChannel.socket();
				if (!socket.getTcpNoDelay()) {
					Log.d(LOG_TAG, "set to no delay");
					// Disabling Nagle's algorithm sends small packets such as the version without
					// delay.
					socket.setTcpNoDelay(true);
				} else {
					Log.d(LOG_TAG, "already no delay");
				}

				// 启动发送线程
				mSocketSendThd = new Thread(new SocketSend(sChannel));
				// The send thread starts only after the channel is connected, so it never writes
				// to an unconnected channel.
				mSocketSendThd.start();

				Log.d(LOG_TAG, "OOBInline: " + socket.getOOBInline());
				Log.d(LOG_TAG, "socket to read from server");
				startConnTimer();

				Log.i(LOG_TAG, "success, set to working");
				// The loop ends after the first complete packet of any type, or when a flag, an
				// error or a peer close stops it.
				recv: while (true) {
					int numHdrBytesRead = 0;
					try {
						numHdrBytesRead = sChannel.read(bBufHdr);
						// -1: the box closed, which fails the check as a read error does.
						if (numHdrBytesRead < 0) {
							throw new IOException("closed by peer");
						}
						// The channel is non-blocking, so a read of 0 means no data yet, and a
						// header that is not whole yet stays in bBufHdr; poll every 100 ms and
						// leave on exit, disconnect or peer-loss flags.
						if (bBufHdr.hasRemaining()) {
							if (1 == exitflag(2)) {
								Log.d(LOG_TAG, "exit flag is set, prepare to exit.");
								break;
							} else if (sToDisconnect.get()) {
								Log.d(LOG_TAG, "disconnect flag is set, prepare to disconnect.");
								break;
							} else if (sIsDisconnectedByPeer.get()) {
								Log.d(LOG_TAG, "disconnected by peer. to stop.");
								break;
							}

							Thread.sleep(SLEEP_INTERVAL);
							continue;
						}
					} catch (IOException ioe) {
						authConnectFail();
						sIsDisconnectedByPeer.set(true);
						Log.e(LOG_TAG, "socket read handling error, set to idle. " + ioe.toString());
						break;
					}
					// Each complete header restarts the 5-second timer.
					startConnTimer();

					byte[] buff_in_hdr = new byte[3];
					bBufHdr.flip();
					bBufHdr.get(buff_in_hdr, 0, buff_in_hdr.length);
					bBufHdr.clear();
					// Header is 3 bytes: type, then a big-endian payload length. For example 0A 01
					// 2C gives type 10 with 0x012C = 300 bytes. Lengths of 0x8000 and up turn
					// negative as a short and are rejected below with anything over 1500; the
					// payload of a rejected packet is read and dropped.
					datalen = (short) buff_in_hdr[1];
					datalen = (short) (((datalen << 8) & 0xff00) | (buff_in_hdr[2] & 0xff));
					if (datalen > buffer_size || datalen < 0) {
						Log.w(LOG_TAG, "date length invalid:" + datalen);
						// Masking recovers the unsigned length: a header length of 0x9000 is
						// -28672 as a short, so 36864 bytes are drained. Draining stops at end of
						// stream, exit or disconnect, and the next header read then reports any
						// close.
						bBuf = ByteBuffer.allocateDirect(datalen & 0xffff);
						while (bBuf.hasRemaining() && sChannel.read(bBuf) >= 0 && 1 != exitflag(2) && !sToDisconnect.get()) {
							Thread.sleep(SLEEP_INTERVAL);
						}
						continue;
					}

					if (datalen > 0) {
						bBuf = ByteBuffer.allocateDirect(datalen);
						bBuf.clear();
						try {
							// The payload may come in pieces: read until it is whole.
							while (bBuf.hasRemaining()) {
								int numBytesRead = sChannel.read(bBuf);
								if (numBytesRead < 0) {
									throw new IOException("closed by peer");
								}
								if (numBytesRead == 0) {
									if (1 == exitflag(2)) {
										Log.d(LOG_TAG, "exit flag is set, prepare to exit.");
										break recv;
									} else if (sToDisconnect.get()) {
										Log.d(LOG_TAG, "disconnect flag is set, prepare to disconnect.");
										break recv;
									}

									Thread.sleep(SLEEP_INTERVAL);
								}
							}
						} catch (IOException ioe) {
							authConnectFail();
							sIsDisconnectedByPeer.set(true);
							Log.e(LOG_TAG, "socket read handling error, set to idle. " + ioe.toString());
							break;
						}
						// The delivered packet is the 3-byte header followed by the payload, for
						// example 303 bytes for a 300-byte payload.
						bBuf.flip();
						buff_in = new byte[bBuf.remaining() + 3];
						System.arraycopy(buff_in_hdr, 0, buff_in, 0, buff_in_hdr.length);
						bBuf.get(buff_in, 3, buff_in.length - 3);
					} else {
						// 长度是0，说明只有头部3个字节，直接复制过来
						buff_in = new byte[3];
						System.arraycopy(buff_in_hdr, 0, buff_in, 0, buff_in_hdr.length);
					}

					byte type = buff_in[0];
					switch (type) {
					case AirkanDef.AIRKAN_MSG_TYPE_VERSION:
						Log.d(LOG_TAG, "version packet");
						// The posted task reads the field buff_in when it runs on the looper
						// thread; the loop ends right after this packet, so the field is not
						// overwritten before that.
						mHandler.post(new Runnable() {
							public void run() {
								int ret = SDPVersionHandler.pktHandling(buff_in);
								if (ret < 0) {
									Log.e(LOG_TAG, "handle version failed");
								} else {
									Log.i(LOG_TAG, "handle version ok");
								}
							}
						});
						// 目前只监听一次，不管是成还是败，都直接退出
						wait = false;
						break;
					default:
						Log.w(LOG_TAG, "type [" + type + "] not handled");
						wait = false;
						break;
					}

					if (wait == false) {
						break;
					}
				}
			} catch (Exception e) {
				// Any other failure, including a failed open or an interrupted sleep, is reported,
				// and the state returns to IDLE.
				Log.e(LOG_TAG, "Error" + e.toString());
				authConnectFail();

				mClientState.setState(ClientState.IDLE);
				Log.e(LOG_TAG, "socket client handling error, set to idle");
			} finally {
				// Cleanup runs on every exit path, including the early returns after a failed
				// connect; closing the channel here also makes further writes by the send thread
				// fail.
				sIsRecvRunning.set(false);
				cancelConnTimer();

				if (null != sChannel) {
					Log.d(LOG_TAG, "close socket channel.");
					try {
						sChannel.close();
					} catch (Exception e) {
						Log.e(LOG_TAG, "close socket error" + e.toString());
						e.printStackTrace();
					}
				} else {
					Log.d(LOG_TAG, "socket channel is not valid.");
				}

				// Drops any packets queued for this connection that were never sent.
				cleanQueue();

				sIsSocketCliRunning = false;

				mClientState.setState(ClientState.IDLE);
				Log.w(LOG_TAG, "stopped, set to idle");
			}
		}
	}

	public static Version getRemoteVersion() {
		return sRemoteVersion;
	}

	/**
	 * Writes queued packets to the channel the receive thread connected, handling only version
	 * packets. It stops after one version send followed by an empty fetch, on any stop flag, or
	 * after 11 empty fetches.
	 */
	public class SocketSend implements Runnable {
		static private final String LOG_TAG = "SDPClientThread-SEND";
		private SocketChannel sChannel = null;
		private volatile AtomicBoolean mToDisconnectLocal = new AtomicBoolean(false);
		public SocketSend(SocketChannel socketChannel) {
			sChannel = socketChannel;
			Log.d(LOG_TAG, "SocketSend");
		};

		@Override
		public void run() {
			try {
				Log.d(LOG_TAG, "SocketSend start");
				// Marks the client as connected; the receive thread clears this when it ends.
				sIsSocketCliRunning = true;
				sIsSendRunning.set(true);
				int count = 0;
				while (true) {
					BufferData bData = sSendingQueue.fetchFromQueue(SLEEP_INTERVAL);
					if (null != bData) {
						switch (bData.type) {
						case AirkanDef.AIRKAN_MSG_TYPE_VERSION:
							ByteBuffer outbBuf = ByteBuffer.wrap(bData.data);
							outbBuf.clear();
							int writeCount = 0;
							try {
								while (true) {
									// Allows up to 101 writes for a partly written buffer: writes
									// 2 to 100 are preceded by a 20 ms pause, write 101 is not,
									// and the loop gives up once the count passes 100.
									if ((writeCount > 0) && (100 > writeCount)) {
										try {
											Thread.sleep(20);
										} catch (Exception e) {
											e.printStackTrace();
										}
									} else if (100 < writeCount) {
										Log.w(LOG_TAG, "can not write to socket");
										break;
									}
									writeCount++;

									int numBytesWritten = sChannel.write(outbBuf);
									Log.d(LOG_TAG, "send " + numBytesWritten + " bytes to server");
									// Done when the whole array is written, since wrap makes the
									// buffer's capacity the array length.
									if (outbBuf.position() >= outbBuf.capacity()) {
										break;
									}
								}
							} catch (ClosedChannelException ex) {
								// 发送失败，通讯异常
								sIsDisconnectedByPeer.set(true);
								authConnectFail();
								Log.e(LOG_TAG, "Socket error: " + ex.toString());
								// The next empty fetch then stops the thread on the peer-lost
								// flag.
								continue;
							}
							// Marks the send side done after one version packet, whether fully
							// written or not; the thread stops at the next empty fetch.
							mToDisconnectLocal.set(true);
							continue;
						default:
							Log.w(LOG_TAG, "type [" + bData.type + "] not handled");
							continue;
						}
					}

					// 处理线程退出
					if (1 == exitflag(2)) {
						Log.d(LOG_TAG, "exit flag is set, prepare to exit.");
						break;
					} else if (sToDisconnect.get()) {
						Log.d(LOG_TAG, "disconnect flag is set, prepare to disconnect.");
						break;
					} else if (mToDisconnectLocal.get()) {
						Log.d(LOG_TAG, "disconnectLocal  flag is set, prepare to disconnect.");
						break;
					} else if (sIsDisconnectedByPeer.get()) {
						Log.d(LOG_TAG, "disconnected by peer. to stop.");
						break;
					}
					// Counts only fetches that returned nothing; the 11th raises sToDisconnect,
					// which also ends the receive loop at its next poll.
					count ++;
					if(count > 10){
						 sToDisconnect.set(true);
						 break;
					}

				}
			} catch (Exception e) {
				// Any other write or queue error ends the thread here and is reported through
				// authConnectFail.
				Log.e(LOG_TAG, "Error" + e.toString());
				authConnectFail();
			} finally {
				sIsSendRunning.set(false);
				cleanQueue();
			}
		}
	}
}
