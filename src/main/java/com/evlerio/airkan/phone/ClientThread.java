/*
 * Keeps one TCP link from the phone to a receiver picked by display name, and turns app commands
 * into framed packets sent over it. The thread's run() hosts a Looper; connect() finds the server
 * in the service list and posts startSocket() to that looper. startSocket() starts a receive
 * thread (SocketService), which opens a non-blocking SocketChannel, starts a send thread
 * (SocketSend) once the link is up, and passes incoming packets to handlers by their type byte.
 * Command methods check the handle and the WORKING state, then build a packet and put it on the
 * shared static send queue. Static flags and two Timers tell the threads when to stop, and results
 * reach the app through the video and photo callbacks; connect() and stopService() post to the
 * handler, so run() must have created it first.
 */
package com.evlerio.airkan.phone;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.evlerio.airkan.common.AirkanDef;
import com.evlerio.airkan.common.BufferData;
import com.evlerio.airkan.common.Constant;
import com.evlerio.airkan.common.Log;
import com.evlerio.airkan.common.MdnsExtraData;
import com.evlerio.airkan.common.PacketQueue;
import com.evlerio.airkan.common.ServiceData;
import com.evlerio.airkan.common.Version;
import com.evlerio.airkan.common.aidl.photo.ParcelPhotoInfo;
import com.evlerio.airkan.common.aidl.photo.ParcelPhotoQueryData;
import com.evlerio.airkan.common.aidl.photo.ParcelSliderType;
import com.evlerio.airkan.common.aidl.video.ParcelEvlerioVideoInfo;
import com.evlerio.airkan.common.aidl.video.ParcelQueryData;
import com.evlerio.airkan.common.aidl.video.ParcelVideoBasicInfo;
import com.evlerio.airkan.common.aidl.video.ParcelVideoURL;
import com.evlerio.airkan.parse.PhotoControlData;
import com.evlerio.airkan.parse.PhotoControlPacket;
import com.evlerio.airkan.parse.PlayControlData;
import com.evlerio.airkan.parse.PlayControlPacket;
import com.evlerio.airkan.parse.ReleasePacket;
import com.evlerio.airkan.parse.VersionData;
import com.evlerio.airkan.parse.VersionPacket;
import com.evlerio.airkan.phone.aidl.IPhotoServiceCallback;
import com.evlerio.airkan.phone.aidl.IVideoServiceCallback;
import com.evlerio.dknet.DKNetworkUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * All connection flags, the callbacks, the server address and the send queue are static, so every
 * instance of this class shares one connection state.
 */
public class ClientThread extends Thread {
    private static final String TAG = "AirkanCliThd";
    /**
     * 0 means run and 1 means stop. It is read and written only through exitflag(): run() sets 0,
     * stopService() sets 1, and both socket loops poll it while idle.
     */
    private static volatile int sExitFlag = 0;
    /**
     * Set by stopConnection() and by both timer tasks, and cleared when each receive thread
     * starts. Both socket loops stop when they next find it set, and connect() waits for both
     * threads to end while it is set.
     */
    private static volatile AtomicBoolean sToDisconnect = new AtomicBoolean(false);
    /**
     * Set by ConnectionTimerTask on its second expiry, and cleared by cancelConnTimer() and at the
     * start of each receive thread.
     */
    private static volatile AtomicBoolean sTimeoutToDisconnect = new AtomicBoolean(false);
    /**
     * Marks a disconnect the app asked for through stopConnection(). While it is set,
     * disconnected() sends no onDisconnected, and a RELEASE from the peer is not passed on.
     */
    private static volatile AtomicBoolean sAppToDisconnect = new AtomicBoolean(false);
    /**
     * True while a send thread is running. It is cleared as the last step of that thread's finally
     * block.
     */
    private static volatile AtomicBoolean sIsSendRunning = new AtomicBoolean(false);
    /**
     * Set only after finishConnect() succeeds, and cleared as the very last step of the receive
     * thread's finally block.
     */
    private static volatile AtomicBoolean sIsRecvRunning = new AtomicBoolean(false);
    /**
     * Set on read end-of-stream, on a read error, or on a closed channel while writing. The other
     * socket loop then stops at its next idle poll.
     */
    private static volatile AtomicBoolean sIsDisconnectedByPeer = new AtomicBoolean(false);
    /**
     * Becomes true when the send thread starts, which happens only after the TCP connect has
     * finished, and false in either thread's finally block. connect() uses it to decide whether a
     * running link must be released first.
     */
    private static volatile boolean sIsSocketCliRunning = false;

    /**
     * Each registered callback is set to null here as soon as a call on it throws
     * DeadObjectException.
     */
    static public IVideoServiceCallback sVideoServiceCallback = null;
    static public IPhotoServiceCallback sPhotoServiceCallback = null;
    /**
     * These are overwritten by connect() with the chosen service's address before each connection
     * starts.
     */
    static public String sServerIP = "192.168.1.4";
    static public int sServerPort = 6088;

    /**
     * In milliseconds. This is the keep-alive timeout of ConnectionTimerTask, measured from the
     * last received header bytes.
     */
    private static final int CONNECTION_TIMEOUT = 10 * 1000;
    /**
     * In milliseconds. ConnectionTimerTask2 fires after this long and requests a disconnect.
     */
    private static final int CONNECTION_TIMEOUT2 = 120 * 1000;
    /**
     * In milliseconds. Used both as the pause between idle polls and as the queue fetch timeout.
     */
    private static final int SLEEP_INTERVAL = 100;

    /**
     * add2Queue() puts packets in and SocketSend takes them out. cleanQueue() swaps in a new
     * queue, which drops any packets that were not sent.
     */
    static public PacketQueue sSendingQueue = new PacketQueue(20);

    /**
     * Parses the extra mDNS text of the chosen service. connect() takes the remote protocol
     * version from it.
     */
    private static MdnsExtraData sMdnsExtraData = new MdnsExtraData();
    /**
     * Falls back to a default Version when the extra text fails to parse or holds no version.
     */
    private static Version sRemoteVersion = new Version();

    /**
     * Moves through CONNECTING (startSocket), WORKING (authReqResponseSuccess) and back to IDLE
     * (the receive thread's finally block or its catch block). Every command method refuses to run
     * unless the state is WORKING.
     */
    public class ClientState {
        public static final int IDLE = 0;
        public static final int CONNECTING = 1;
        public static final int WORKING = 2;

        private int mState = IDLE;
        public int getState() {
            return mState;
        }
        public void setState(int stat) {
            mState = stat;
        }
    }
    private ClientState mClientState = new ClientState();

    /**
     * Created inside run() on this thread. Runnables posted to it (socket start, success reply,
     * congestion alert, looper quit) all run on this thread in the order they were posted.
     */
    private Handler mHandler = null;
    private Timer mConnectionTimer = null;
    /**
     * An empty array used only as a monitor. It keeps the keep-alive timer and its task consistent
     * while they are replaced from the receive thread and from the timer thread.
     */
    private byte[] mTimerLock = new byte[0];
    private ConnectionTimerTask mConnTimerTask = null;

    private Timer mConnectionTimer2 = null;
    /**
     * Monitor for the idle-disconnect timer pair, used the same way as mTimerLock.
     */
    private byte[] mTimerLock2 = new byte[0];
    private ConnectionTimerTask2 mConnTimerTask2 = null;

    /**
     * mTimeoutPhase is written by startConnTimer() and alertToApp(), and read by
     * ConnectionTimerTask when it fires.
     */
    private int mTimeoutPhase = 0; // 0 -- not timeout, start timer, 1 -- timeout, inform app, start timer again 2 -- timeout again, disconnect
    private Context mContext = null;
    /**
     * Created lazily by wifiLock() and released through wifiUnlock() on every failure path.
     */
    private WifiManager.WifiLock mWifiLock = null;

    /**
     * Each new connection replaces these two fields, so run() can join only the threads of the
     * most recent connection.
     */
    private Thread mSocketRecvThd = null;
    private Thread mSocketSendThd = null;
    /**
     * Refreshed at the start of each receive thread and put into the photo close packet.
     */
    private String mLocalIP = null;

    /**
     * Only stores the context. Nothing runs until start() is called, and connect() needs run() to
     * have created mHandler.
     */
    public ClientThread(Context aContext) {
        mContext = aContext;
    }

    /**
     * Runs the looper until stopService() posts quit(). It then joins the receive thread and after
     * it the send thread, so run() returns only after the socket threads of the last connection
     * have ended.
     */
    @Override
    public void run(){
        Log.d(TAG, "ClientThread start");

        // Clears a stop flag left by an earlier stopService(), so new socket loops do not exit at
        // their first idle poll.
        exitflag(0);

        mTimeoutPhase = 0;

        Looper.prepare();
        mHandler = new Handler();
        // loop() blocks here until the looper quits, and the joins below run only after that.
        Looper.loop();

        Log.i(TAG, "waiting for socket thread to exit");
        try {
            if (null != mSocketRecvThd) {
                mSocketRecvThd.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            if (null != mSocketSendThd) {
                mSocketSendThd.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "ClientThread exit");
    }

    /**
     * The receive side of one connection, run on its own thread. It owns the channel, starts the
     * send thread after connecting, and does all teardown and final state changes in its finally
     * block.
     */
    public class SocketService implements Runnable {
        private static final String TAG = "AirkanCliThd-RECV";
        /**
         * Payloads longer than this many bytes are read and thrown away instead of being parsed.
         */
        private final int buffer_size = 1500;
        /**
         * Gathers a 3-byte header across partial reads. The same buffer is reused for every
         * packet.
         */
        private ByteBuffer bBufHdr = ByteBuffer.allocateDirect(3);
        private ByteBuffer bBuf = null;
        private byte[] buff_in = null;
        private SocketChannel sChannel = null;
        public void run(){

            try {
                Log.d(TAG, "SocketService run enter");

                // Clears the flags left by the previous connection, so the new link is not torn
                // down at once by an old request.
                sToDisconnect.set(false);
                sAppToDisconnect.set(false);
                sTimeoutToDisconnect.set(false);

                sIsDisconnectedByPeer.set(false);
                mLocalIP = DKNetworkUtils.getLocalIP(mContext);
                Log.i(TAG, "Server IP: " + sServerIP + " Local IP:" + mLocalIP);
                sChannel = SocketChannel.open();
                // In non-blocking mode, connect() and read() return at once. This lets the loops
                // below poll the stop flags instead of waiting on the socket.
                sChannel.configureBlocking(false);
                try {
                    // Checks finishConnect() every 100 ms. After the 51st failed check (about 5 s)
                    // it reports -4 and returns, and the finally block below still runs; because
                    // the state is still CONNECTING, that block also reports -3.
                    sChannel.connect(new InetSocketAddress(sServerIP, sServerPort));
                    int count = 0;
                    while (true) {
                        if (sChannel.finishConnect()) {
                            sIsRecvRunning.set(true);
                            break;
                        } else {
                            if (0 == ++count % 10) {
                                Log.i(TAG, "Waiting for connection establish");
                            }
                            if (count > 50) {
                                Log.w(TAG, "can not connect.");
                                authConnectFail();
                                return;
                            }
                        }
                        Thread.sleep(100);
                    }
                } catch (SocketException se) {
                    Log.e(TAG, "connect to server failed: " + se.toString());
                    authConnectFail();
                    throw(se);
                }

                Socket socket = sChannel.socket();
                // Turning on TCP_NODELAY sends small control packets at once instead of holding
                // them back to merge them.
                if (!socket.getTcpNoDelay()) {
                    Log.d(TAG, "set to no delay");
                    socket.setTcpNoDelay(true);
                } else {
                    Log.d(TAG, "already no delay");
                }
                // The send thread shares this channel and is started only after the connection is
                // up.
                mSocketSendThd = new Thread(new SocketSend(sChannel));
                mSocketSendThd.start();

                Log.d(TAG, "OOBInline: " + socket.getOOBInline());

                Log.d(TAG, "socket to read from server");
                // The order matters: the 10 s keep-alive timer starts in phase 1, the 120 s idle
                // timer starts next, and the success callback then moves the state to WORKING and
                // hands a new handle to the app.
                startConnTimer(); // timer for app keep alive
                connTimer2(); // timer for socket connection keep alive
                authReqResponseSuccess(); // inform app

                Log.i(TAG, "success, set to working");

                // The label lets the payload loop below end the whole receive loop.
                recv: while (true) {
                    int numHdrBytesRead;
                    try {
                        // The read fills bBufHdr from its current position, so a header split over
                        // several reads builds up until all 3 bytes are there.
                        numHdrBytesRead = sChannel.read(bBufHdr);
                        if (numHdrBytesRead < 0) {
                            throw new IOException("closed by peer");
                        }
                    } catch (IOException ie) {
                        authReqResponseConnFail();
                        sIsDisconnectedByPeer.set(true);
                        Log.e(TAG, "socket read handling error, set to idle. " + ie.toString());
                        break;
                    }

                    // On a non-blocking channel, read() returns 0 when no data is waiting, and -1
                    // at end of stream, which ends the link as a read error does above. Until the
                    // header is whole, its bytes stay in bBufHdr and the flag checks and a
                    // SLEEP_INTERVAL pause come before the next read.
                    if (numHdrBytesRead > 0) {
                        startConnTimer(); // reset timer
                    }
                    if (bBufHdr.hasRemaining()) {
                        if (1 == exitflag(2)) {
                            Log.d(TAG, "exit flag is set, prepare to exit.");
                            break;
                        }
                        if (sToDisconnect.get()) {
                            Log.d(TAG, "disconnect flag is set, prepare to disconnect.");
                            break;
                        }
                        if (sIsDisconnectedByPeer.get()) {
                            Log.d(TAG, "disconnected by peer. to stop.");
                            break;
                        }
                        Thread.sleep(SLEEP_INTERVAL);
                        continue;
                    }

                    byte[] buff_in_hdr = new byte[3];
                    // flip() limits reading to the 3 bytes just gathered, and clear() makes the
                    // buffer ready for the next header.
                    bBufHdr.flip();
                    bBufHdr.get(buff_in_hdr, 0, buff_in_hdr.length);
                    bBufHdr.clear();

                    // header: type byte followed by a big-endian 16-bit payload length
                    short datalen = (short)buff_in_hdr[1];
                    // Example: the header bytes 0x01, 0x2C give 0x012C = 300. Masking with 0xff00
                    // removes the sign extension of the high byte, but any length of 0x8000 or
                    // more turns negative as a short. For example, 0x8300 becomes -32000 and is
                    // caught by the check below.
                    datalen = (short)((datalen<<8)&0xff00 | (buff_in_hdr[2]&0XFF));

                    // A packet whose length is over buffer_size (1500) or negative is dropped:
                    // its payload is read and thrown away, so the next pass reads the next header.
                    if ((datalen > buffer_size) || (datalen < 0)) {
                        Log.w(TAG, "date length invalid:" + datalen);
                        // A negative length is turned back into its unsigned size. Example: -32000
                        // & 0xFFFF = 33536 bytes to skip.
                        bBuf = ByteBuffer.allocateDirect(datalen & 0xFFFF);
                        // Reads and drops bytes until the skip buffer is full, end of stream
                        // comes, or a stop flag is set. It sleeps 100 ms on every pass, including
                        // passes that did read bytes.
                        while (bBuf.hasRemaining() && sChannel.read(bBuf) >= 0 && 1 != exitflag(2) && !sToDisconnect.get()) {
                            Thread.sleep(SLEEP_INTERVAL);
                        }
                        continue;
                    }

                    // A length of 0 is a header-only packet, such as the 3-byte heartbeat the send
                    // thread builds. Its buff_in is only the header.
                    if (datalen > 0) {
                        bBuf = ByteBuffer.allocateDirect(datalen);
                        bBuf.clear();
                        int numBytesRead;
                        // The payload may come in pieces: read until it is whole.
                        while (bBuf.hasRemaining()) {
                            try {
                                numBytesRead = sChannel.read(bBuf);
                                if (numBytesRead < 0) {
                                    throw new IOException("closed by peer");
                                }
                            } catch (IOException ie) {
                                authReqResponseConnFail();
                                sIsDisconnectedByPeer.set(true);
                                Log.e(TAG, "socket read handling error, set to idle. " + ie.toString());
                                break recv;
                            }

                            // A read of zero bytes means nothing has arrived yet. A stop request
                            // ends the whole receive loop, and otherwise the loop sleeps and reads
                            // again.
                            if (numBytesRead == 0) {
                                if (1 == exitflag(2)) {
                                    Log.d(TAG, "exit flag is set, prepare to exit.");
                                    break recv;
                                }
                                if (sToDisconnect.get()) {
                                    Log.d(TAG, "disconnect flag is set, prepare to disconnect.");
                                    break recv;
                                }
                                Thread.sleep(SLEEP_INTERVAL);
                            }
                        }
                        bBuf.flip();

                        // buff_in holds the header and the whole payload.
                        buff_in = new byte[3 + bBuf.remaining()];
                        System.arraycopy(buff_in_hdr, 0, buff_in, 0, buff_in_hdr.length);
                        bBuf.get(buff_in, buff_in_hdr.length, buff_in.length - buff_in_hdr.length);
                    } else {
                        buff_in = new byte[3];
                        System.arraycopy(buff_in_hdr, 0, buff_in, 0, buff_in_hdr.length);
                    }
                    // The first byte selects the handler, and each handler gets the full packet
                    // including its header. A negative result is only logged and the loop goes on.
                    byte type = buff_in[0];
                    switch (type) {
                        case AirkanDef.AIRKAN_MSG_TYPE_PLAYCTRL:
                            Log.d(TAG, "Play control packet");
                            int playRet = PlayControlHandler.pktHandling(buff_in);
                            if (playRet < 0) {
                                Log.e(TAG, "handle play control failed");
                            }
                            break;

                        case AirkanDef.AIRKAN_MSG_TYPE_HEARTBEAT:
                            int heartbeatRet = HeartbeatHandler.pktHandling(buff_in);
                            if (heartbeatRet < 0) {
                                Log.e(TAG, "handle heartbeat failed");
                            }
                            break;

                        case AirkanDef.AIRKAN_MSG_TYPE_RELEASE:
                            Log.i(TAG, "receive released message");
                            // After stopConnection() the app already expects the link to end, so
                            // the peer's RELEASE is not passed on.
                            if (sAppToDisconnect.get()) {
                                Log.i(TAG, "disconnect command from app, not need inform");
                                break;
                            }
                            // Restarts the 120 s idle timer, so the link is dropped if no new play
                            // or photo request cancels it.
                            connTimer2(); // to disconnect
                            int releaseRet = ReleaseHandler.pktHandling(buff_in);
                            if (releaseRet < 0) {
                                Log.e(TAG, "handle play control failed");
                            }
                            break;

                        case AirkanDef.AIRKAN_MSG_TYPE_PHOTOCTRL:
                            Log.d(TAG, "Photo control packet");
                            int photoRet = PhotoControlHandler.pktHandling(buff_in);
                            if (photoRet < 0) {
                                Log.e(TAG, "handle play control failed");
                            }
                            break;

                        case AirkanDef.AIRKAN_MSG_TYPE_VERSION:
                            Log.d(TAG, "version packet");
                            int versionRet = VersionHandler.pktHandling(buff_in);
                            if (versionRet < 0) {
                                Log.e(TAG, "handle version failed");
                            }
                            break;

                        // The payload of an unknown type has already been read, so the next pass
                        // still starts at a packet header.
                        default:
                            Log.w(TAG, "type [" + type + "] not handled");
                            break;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error" + e.toString());
                authReqResponseConnFail();
                mClientState.setState(ClientState.IDLE);
                Log.e(TAG, "socket client handling error, set to idle");
            } finally {
                // Teardown order: stop the keep-alive timer, tell the app unless it asked for the
                // disconnect, close the channel, replace the queue, then settle the state.
                cancelConnTimer();
                disconnected();
                if (null != sChannel) {
                    Log.d(TAG, "close socket channel.");
                    try {
                        sChannel.close();
                    } catch (Exception e) {
                        Log.e(TAG, "close socket error" + e.toString());
                        e.printStackTrace();
                    }
                } else {
                    Log.d(TAG, "socket channel is not valid.");
                }
                // Drops packets that were queued but never written.
                cleanQueue();
                sIsSocketCliRunning = false;
                // A state still at CONNECTING means the success callback never ran, so the app
                // gets a -3 connection failure.
                if (mClientState.getState() == ClientState.CONNECTING) {
                    Log.d(TAG, "Auth stopped.");
                    authReqResponseConnFail();
                }

                mClientState.setState(ClientState.IDLE);
                Log.w(TAG, "stopped, set to idle");
                // Cleared last, so that connect(), which waits on sIsSendRunning and
                // sIsRecvRunning, goes ahead only once this teardown is over and cannot take the
                // new connection's CONNECTING for this one's.
                sIsRecvRunning.set(false);
            }
        }
    }

    /**
     * The send side of one connection. It takes packets from the shared queue and writes them to
     * the channel, sends a heartbeat while idle, and ends when a stop flag is set.
     */
    public class SocketSend implements Runnable {
        private static final String TAG = "AirkanCliThd-SEND";
        private SocketChannel sChannel = null;

        public SocketSend(SocketChannel socketChannel) {
            sChannel = socketChannel;
            Log.d(TAG, "SocketSend");
        }

        public void run(){
            try {
                Log.d(TAG, "SocketSend start");
                // Only now is the link counted as running for connect(), since this thread starts
                // after the TCP connect has finished.
                sIsSocketCliRunning = true;
                sIsSendRunning.set(true);
                // Counts fetches that returned nothing. It is reset only after a heartbeat is
                // sent, not when a packet goes out.
                int count = 0;
                // waiting for send request
                while (true) {
                    // Waits up to 100 ms for a packet, and treats a null result as an idle poll.
                    BufferData bData = sSendingQueue.fetchFromQueue(SLEEP_INTERVAL);
                    if (null != bData) {
                        // Only these five message types are written, and any other type is logged
                        // and dropped.
                        switch (bData.type) {
                            case AirkanDef.AIRKAN_MSG_TYPE_HEARTBEAT:
                            case AirkanDef.AIRKAN_MSG_TYPE_PLAYCTRL:
                            case AirkanDef.AIRKAN_MSG_TYPE_RELEASE:
                            case AirkanDef.AIRKAN_MSG_TYPE_PHOTOCTRL:
                            case AirkanDef.AIRKAN_MSG_TYPE_VERSION:
                                ByteBuffer outbBuf = ByteBuffer.wrap(bData.data);
                                // clear() sets the position to 0 and the limit to the capacity, so
                                // the whole data array is sent.
                                outbBuf.clear();

                                // A non-blocking write may send only part of the buffer, so
                                // writing repeats until the position reaches the capacity. Trace:
                                // there are at most 101 write attempts with 20 ms pauses between
                                // them, about 2 s in all, before it gives up and moves to the next
                                // packet.
                                int trycount = 0;
                                while (true) {
                                    try {
                                        if (0 < trycount) {
                                            if (100 < trycount) {
                                                Log.w(TAG, "can not write to socket");
                                                break;
                                            } else if (100 > trycount) {
                                                try {
                                                    Thread.sleep(20);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                        ++trycount;
                                        int numBytesWritten = sChannel.write(outbBuf);
                                        Log.d(TAG, "send " + numBytesWritten + " bytes to server");
                                        if (outbBuf.position() >= outbBuf.capacity()) {
                                            break;
                                        }
                                    } catch (ClosedChannelException ce) {
                                        sIsDisconnectedByPeer.set(true);
                                        authReqResponseConnFail();
                                        Log.e(TAG, "Socket error: " + ce.toString());
                                        break;
                                    }
                                }
                                break;

                            default:
                                Log.w(TAG, "type ["+bData.type+"] not handled");
                                break;
                        }
                    } else {
                        // Timeout
                        if (1 == exitflag(2)) {
                            Log.d(TAG, "exit flag is set, prepare to exit.");
                            break;
                        } else if (sToDisconnect.get()) {
                            Log.d(TAG, "disconnect flag is set, prepare to disconnect.");
                            break;
                        } else if (sIsDisconnectedByPeer.get()) {
                            Log.d(TAG, "disconnected by peer. to stop.");
                            break;
                        } else {
                            ++count;
                            // A heartbeat goes out on the 11th empty fetch since the previous
                            // heartbeat, so about 1.1 s after it when nothing is queued.
                            if (count > 10) {
                                // send heartbeat to server
                                try {
                                    // A header-only packet whose length bytes are 0, framed the
                                    // same way the receive thread parses packets.
                                    byte[] heartbeat = {AirkanDef.AIRKAN_MSG_TYPE_HEARTBEAT,0,0};
                                    ByteBuffer heartbeatBuf = ByteBuffer.wrap(heartbeat);
                                    heartbeatBuf.clear();
                                    int trycount = 0;
                                    while (true) {
                                        if (0 < trycount) {
                                            if (100 < trycount) {
                                                Log.w(TAG, "can not write to socket");
                                                break;
                                            } else if (100 > trycount) {
                                                try {
                                                    Thread.sleep(20);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                        ++trycount;
                                        int numBytesWritten = sChannel.write(heartbeatBuf);
                                        Log.d(TAG, "send " + numBytesWritten + " bytes to server");
                                        if (heartbeatBuf.position() >= heartbeatBuf.capacity()){
                                            break;
                                        }
                                    }
                                } catch (SocketException se) {
                                    sIsDisconnectedByPeer.set(true);
                                    authReqResponseConnFail();
                                    Log.e(TAG, "Socket error: " + se.toString());
                                    break;
                                }
                                count = 0;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error" + e.toString());
                authReqResponseConnFail();
            } finally {
                // Replaces the queue, so packets that were never sent do not carry over to the
                // next connection.
                cleanQueue();
                sIsSocketCliRunning = false;
                // Cleared last, so connect() waits until this thread has replaced the queue.
                sIsSendRunning.set(false);
            }
        }
    }

    /**
     * Before taking the new callback, it tells the previous video callback onReleased(). A
     * RemoteException from that call is only printed, and the new callback replaces the old one
     * either way.
     */
    public void registerCallback(IVideoServiceCallback cb) {
        Log.i(TAG, "register video service callback");
        if (null != sVideoServiceCallback) {
            try {
                sVideoServiceCallback.onReleased();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        sVideoServiceCallback = cb;
        AppData.setServiceType(Constant.SERVICE_TYPE_VIDEO);
    }

    /**
     * Replaces any earlier photo callback without telling it.
     */
    public void registerCallback(IPhotoServiceCallback cb) {
        Log.i(TAG, "register photo service callback");
        sPhotoServiceCallback = cb;
        AppData.setServiceType(Constant.SERVICE_TYPE_PHOTO);
    }

    public void removeVideoCallback(IVideoServiceCallback cb) {
        // Compares binders rather than proxy objects, so the same remote callback matches even
        // through a different proxy. The stored callback is cleared only when they match.
        if (null != sVideoServiceCallback && cb.asBinder() == sVideoServiceCallback.asBinder()) {
            sVideoServiceCallback = null;
            AppData.resetVideoServiceType();
        }
    }

    /**
     * Clears the photo callback and the photo service type without checking which callback asked.
     */
    public void removePhotoCallback() {
        sPhotoServiceCallback = null;
        AppData.resetPhotoServiceType();
    }

    /**
     * Returns 0 once the connection start is posted and -1 if the server is not found or the old
     * link will not close. The real outcome reaches the app later through onAuthReqResponse.
     */
    public int connect(final String appName, final String svrName) {
        // If a link is already up to the same service name, the app only gets a new success reply.
        // For a different name, the current service is released first, and a 200 ms pause gives
        // the send thread time to write the release packet before stopConnection().
        if (sIsSocketCliRunning) {
            Log.d(TAG, "already running");
            String currServiceName = AppData.getServiceName();
            if (currServiceName.equals(svrName)) {
                Log.w(TAG, "already connected, ignore:" + svrName);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // authReqResponseSuccess() makes a new handle, so the app receives a
                        // different handle even though the link is reused.
                        authReqResponseSuccess(); // just response success
                    }
                });
                return 0;
            }
            Log.d(TAG, "release "+currServiceName+" first");
            release(AppData.getHandle());
            // waiting the release packet to be transmitted
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            stopConnection();
        }

        if (sToDisconnect.get()) {
            Log.w(TAG, "waiting the socket disconnected");
            int count = 0;
            // Waits for both socket threads to finish their teardown. That is at most 51 checks 50
            // ms apart, about 2.5 s, and after that it returns -1.
            while (sIsSendRunning.get() || sIsRecvRunning.get()) {
                ++count;
                if (count > 50) {
                    Log.e(TAG, "waiting the socket disconnected error");
                    return -1;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // Looks up the service by the name shown to the user in the service list.
        ServiceData sd = AirkanClientService.sServiceList.findByDisplayName(svrName);

        if (null == sd) {
            Log.e(TAG, "Server info not found:" + svrName);
            return -1;
        }

        // These values are read by the next SocketService when it opens the channel.
        sServerIP = sd.getIP();
        sServerPort = sd.port;

        // A failed parse and a missing version both leave a default Version, so getRemoteVersion()
        // never returns null after connect().
        boolean parseextra = sMdnsExtraData.parse(sd.extraText);
        if (!parseextra) {
            Log.e(TAG, "parse extra data error");
            sRemoteVersion = new Version();
        } else {
            Log.d(TAG, "parse extra data success");
            sRemoteVersion = sMdnsExtraData.getRemoteProtVersion();
            if (null == sRemoteVersion) {
                Log.i(TAG, "no remote version info");
                sRemoteVersion = new Version();
            }
        }
        Log.i(TAG, "remote version:0x" + Integer.toHexString(sRemoteVersion.getVersion()) +
                " desc:" + sRemoteVersion.getText());

        // The socket start runs on this thread's looper. connect() returns before any connection
        // attempt is made.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                startSocket(appName, svrName);
            }
        });

        return 0;
    }

    /**
     * Runs on the handler thread. It empties the queue, marks CONNECTING, starts the receive
     * thread, and queues the version packet. The send thread starts only after the TCP connect, so
     * the version packet waits in the queue as its first item.
     */
    private int startSocket(final String appName, final String svrName) {
        Log.d(TAG, "startSocket");
        sSendingQueue.clear();
        // Set before the receive thread starts. authReqResponseSuccess() later moves the state to
        // WORKING, and the receive thread's finally block moves it back to IDLE.
        mClientState.setState(ClientState.CONNECTING);
        try {
            Log.d(TAG, "to start Socket thread.");
            mSocketRecvThd = new Thread(new SocketService());
            mSocketRecvThd.start();
            Log.i(TAG, "start Socket thread success.");
        }
        catch (Exception e) {
            Log.e(TAG, "Strt connection to server error.");
            e.printStackTrace();
            return -1;
        }
        sendVersion();
        // connect() compares the stored service name to spot a repeated connect to the same
        // service.
        AppData.setAppName(appName);
        AppData.setServiceName(svrName);
        Log.d(TAG, "Set state to auth");
        return 0;
    }

    public int connect2BT(final String appName, final String svrName) {
        return 0;
    }

    public int BTDeviceConnected(String aSvrName) {
        return 0;
    }

    /**
     * Makes a new handle, sets WORKING before calling any callback, and sends (handle, 0) to each
     * registered callback. A callback that throws DeadObjectException is dropped, and other
     * exceptions are only logged.
     */
    private int authReqResponseSuccess() {
        int handle = AppData.generateHandle();
        try {
            Log.d(TAG, "call service callback. handle: " + handle);
            mClientState.setState(ClientState.WORKING);
            if (null != sVideoServiceCallback) {
                try {
                    sVideoServiceCallback.onAuthReqResponse(handle, 0);
                    Log.d(TAG, "after call video service callback.");
                } catch (DeadObjectException e) {
                    Log.w(TAG, "sVideoServiceCallback dead:"+e.toString());
                    sVideoServiceCallback = null;
                }
            } else {
                Log.i(TAG, "video service callback is not available.");
            }

            if (null != sPhotoServiceCallback) {
                try {
                    sPhotoServiceCallback.onAuthReqResponse(handle, 0);
                    Log.d(TAG, "after call photo service callback.");
                } catch (DeadObjectException e) {
                    Log.w(TAG, "sPhotoServiceCallback dead:"+e.toString());
                    sPhotoServiceCallback = null;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "service callback error." + e.toString());
            e.printStackTrace();
        }
        return 0;
    }

    // auth failed
    private int authReqResponseFail() {
        try {
            wifiUnlock();
            if (null != sVideoServiceCallback) {
                try {
                    sVideoServiceCallback.onAuthReqResponse(0, -1);
                } catch (DeadObjectException e) {
                    Log.w(TAG, "sVideoServiceCallback dead:"+e.toString());
                    sVideoServiceCallback = null;
                }
            }
            if (null != sPhotoServiceCallback) {
                try {
                    sPhotoServiceCallback.onAuthReqResponse(0, -1);
                } catch (DeadObjectException e) {
                    Log.w(TAG, "sPhotoServiceCallback dead:"+e.toString());
                    sPhotoServiceCallback = null;
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "service callback error." + e.toString());
            e.printStackTrace();
        }
        return 0;
    }

    // connect to server failed
    private int authReqResponseConnFail() {
        try {
            wifiUnlock();
            if (null != sVideoServiceCallback) {
                try {
                    sVideoServiceCallback.onAuthReqResponse(0, -3);
                } catch (DeadObjectException e) {
                    Log.w(TAG, "sVideoServiceCallback dead:"+e.toString());
                    sVideoServiceCallback = null;
                }
            }
            if (null != sPhotoServiceCallback) {
                try {
                    sPhotoServiceCallback.onAuthReqResponse(0, -3);
                } catch (DeadObjectException e) {
                    Log.w(TAG, "sPhotoServiceCallback dead:"+e.toString());
                    sPhotoServiceCallback = null;
                }
            }
            Log.d(TAG, "connect to server failed");
        } catch (Exception e) {
            Log.d(TAG, "service callback error." + e.toString());
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Status -4 is reported only when the TCP connect fails or does not finish in time. On that
     * path the receive thread's teardown later reports -3 as well.
     */
    private int authConnectFail() {
        try {
            wifiUnlock();
            if (null != sVideoServiceCallback) {
                try {
                    sVideoServiceCallback.onAuthReqResponse(0, -4); // different from authReqRespConnFail
                } catch (DeadObjectException e) {
                    Log.w(TAG, "sVideoServiceCallback dead:"+e.toString());
                    sVideoServiceCallback = null;
                }
            }
            if (null != sPhotoServiceCallback) {
                try {
                    sPhotoServiceCallback.onAuthReqResponse(0, -4); // different from authReqRespConnFail
                } catch (DeadObjectException e) {
                    Log.w(TAG, "sPhotoServiceCallback dead:"+e.toString());
                    sPhotoServiceCallback = null;
                }
            }
        } catch (RemoteException e) {
            Log.d(TAG, "service callback error." + e.toString());
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Builds the local version packet from the application version and queues it. It returns -1 if
     * the packet cannot be built.
     */
    private int sendVersion() {
        Version version = AirkanApplication.getVersion();
        Log.d(TAG, "to send version:0x"+Integer.toHexString(version.getVersion())+
                " desc:"+ version.getText());
        VersionPacket vp = new VersionPacket();
        VersionData vd = new VersionData(version);
        int ret = vp.makeVersion(vd);
        if (ret == 0) {
            Log.d(TAG, "make version success");
            add2Queue(AirkanDef.AIRKAN_MSG_TYPE_VERSION, vp.getData());
            Log.d(TAG, "add version to queue success");

        } else {
            Log.d(TAG, "make version failed");
            return -1;
        }
        return 0;
    }

    /**
     * All command methods share this guard: a stored handle above 0 must equal the given handle,
     * and the state must be WORKING. Otherwise they return -1 and queue nothing.
     */
    public int play(int handle, ParcelVideoBasicInfo pvbi, List<ParcelVideoURL> pvul,
                    ParcelEvlerioVideoInfo pdvi, boolean isMusic) {
        Log.d(TAG, "to play:" + pvbi.title + " url:" + pvbi.url + ", header="+pvbi.header);
        int currhandle = AppData.getHandle();
        // When the stored handle is 0 or less, any handle passes the check.
        if (currhandle > 0 && currhandle != handle) {
            Log.e(TAG, "handle does not match.");
            return -1;
        } else if (ClientState.WORKING != mClientState.getState()) {
            Log.e(TAG, "not in working state, auth first");
            return -1;
        }

        AppData.setServiceType(Constant.SERVICE_TYPE_VIDEO);

        PlayControlPacket pcp = new PlayControlPacket();
        PlayControlData pcd = new PlayControlData(pvbi, pvul, pdvi, isMusic);

        int ret = pcp.makePlay(pcd, isMusic);
        if (ret == 0) {
            Log.d(TAG, "make play success");
            add2Queue(AirkanDef.AIRKAN_MSG_TYPE_PLAYCTRL, pcp.getData());
            Log.d(TAG, "add play to queue success");
            // Starting playback cancels the 120 s idle-disconnect timer, so the link stays up for
            // as long as the playback runs.
            cancelConnTimer2();
        } else {
            Log.d(TAG, "make play failed");
            return -1;
        }

        return 0;
    }

    /**
     * Same as the other play(), but it builds the packet from a parameter string and always marks
     * it as not music.
     */
    public int play(int handle, String parameters) {
        Log.d(TAG, "to play:" + parameters);
        int currhandle = AppData.getHandle();
        if (currhandle > 0 && currhandle != handle) {
            Log.e(TAG, "handle does not match.");
            return -1;
        } else if (ClientState.WORKING != mClientState.getState()) {
            Log.e(TAG, "not in working state, auth first");
            return -1;
        }

        AppData.setServiceType(Constant.SERVICE_TYPE_VIDEO);

        PlayControlPacket pcp = new PlayControlPacket();
        PlayControlData pcd = new PlayControlData(parameters);

        int ret = pcp.makePlay(pcd, false);
        if (ret == 0) {
            Log.d(TAG, "make play success");
            add2Queue(AirkanDef.AIRKAN_MSG_TYPE_PLAYCTRL, pcp.getData());
            Log.d(TAG, "add play to queue success");
            cancelConnTimer2();
        } else {
            Log.d(TAG, "make play failed");
            return -1;
        }

        return 0;
    }

    /**
     * stop, pause, resume and seek leave the idle timer as it is.
     */
    int stop(int handle) {
        Log.d(TAG, "to stop: ");
        int currhandle = AppData.getHandle();
        if (currhandle > 0 && currhandle != handle) {
            Log.e(TAG, "handle does not match.");
            return -1;
        } else if (ClientState.WORKING != mClientState.getState()) {
            Log.e(TAG, "not in working state, auth first");
            return -1;
        }
        PlayControlPacket pcp = new PlayControlPacket();

        int ret = pcp.makeStop();
        if (ret == 0) {
            Log.d(TAG, "make stop success");
            add2Queue(AirkanDef.AIRKAN_MSG_TYPE_PLAYCTRL, pcp.getData());
            Log.d(TAG, "add stop to queue success");
        } else {
            Log.d(TAG, "make stop failed");
            return -1;
        }

        return 0;
    }

    int pause(int handle) {
        Log.d(TAG, "to pause: ");
        int currhandle = AppData.getHandle();
        if (currhandle > 0 && currhandle != handle) {
            Log.e(TAG, "handle does not match.");
            return -1;
        } else if (ClientState.WORKING != mClientState.getState()) {
            Log.e(TAG, "not in working state, auth first");
            return -1;
        }
        PlayControlPacket pcp = new PlayControlPacket();

        int ret = pcp.makePause();
        if (ret == 0) {
            Log.d(TAG, "make pause success");
            add2Queue(AirkanDef.AIRKAN_MSG_TYPE_PLAYCTRL, pcp.getData());
            Log.d(TAG, "add pause to queue success");
        } else {
            Log.d(TAG, "make pause failed");
            return -1;
        }

        return 0;
    }

    int resume(int handle) {
        Log.d(TAG, "to resume: ");
        int currhandle = AppData.getHandle();
        if (currhandle > 0 && currhandle != handle) {
            Log.e(TAG, "handle does not match.");
            return -1;
        } else if (ClientState.WORKING != mClientState.getState()) {
            Log.e(TAG, "not in working state, auth first");
            return -1;
        }
        PlayControlPacket pcp = new PlayControlPacket();

        int ret = pcp.makeResume();
        if (ret == 0) {
            Log.d(TAG, "make resume success");
            add2Queue(AirkanDef.AIRKAN_MSG_TYPE_PLAYCTRL, pcp.getData());
            Log.d(TAG, "add resume to queue success");
        } else {
            Log.d(TAG, "make resume failed");
            return -1;
        }

        return 0;
    }

    int seek(int handle, int position) {
        Log.d(TAG, "to seek to: " + position);
        int currhandle = AppData.getHandle();
        if (currhandle > 0 && currhandle != handle) {
            Log.e(TAG, "handle does not match.");
            return -1;
        } else if (ClientState.WORKING != mClientState.getState()) {
            Log.e(TAG, "not in working state, auth first");
            return -1;
        }
        PlayControlPacket pcp = new PlayControlPacket();
        PlayControlData pcd = new PlayControlData(position);

        int ret = pcp.makeSeek(pcd);
        if (ret == 0) {
            Log.d(TAG, "make seek success");
            add2Queue(AirkanDef.AIRKAN_MSG_TYPE_PLAYCTRL, pcp.getData());
            Log.d(TAG, "add seek to queue success");
        } else {
            Log.d(TAG, "make seek failed");
            return -1;
        }

        return 0;
    }

    /**
     * Queues a play-control query built from the app's query data. It returns -1 if the packet
     * cannot be built.
     */
    int query(int handle, ParcelQueryData queryData) {
        Log.d(TAG, "to query: len["+queryData.querylen+"] pos["+queryData.querypos+
                "] url["+queryData.queryurl+"] title["+queryData.querytitle+"]");
        int currhandle = AppData.getHandle();
        if (currhandle > 0 && currhandle != handle) {
            Log.e(TAG, "handle does not match.");
            return -1;
        } else if(ClientState.WORKING != mClientState.getState()) {
            Log.e(TAG, "not in working state, auth first");
            return -1;
        }

        PlayControlPacket pcp = new PlayControlPacket();
        PlayControlData pcd = new PlayControlData(queryData, (byte) 1);
        int ret = pcp.makeQuery(pcd);
        if (ret == 0) {
            add2Queue(AirkanDef.AIRKAN_MSG_TYPE_PLAYCTRL, pcp.getData());
        } else {
            Log.d(TAG, "make query failed");
            return -1;
        }

        return 0;
    }

    /**
     * Builds the resolution field into the data first, then builds the packet from that data.
     */
    int setResolution(int handle, byte resolution) {
        Log.d(TAG, "set resolution to: " + resolution);
        int currhandle = AppData.getHandle();
        if (currhandle > 0 && currhandle != handle) {
            Log.e(TAG, "handle does not match.");
            return -1;
        } else if(ClientState.WORKING != mClientState.getState()) {
            Log.e(TAG, "not in working state, auth first");
            return -1;
        }
        PlayControlPacket pcp = new PlayControlPacket();
        PlayControlData pcd = new PlayControlData();
        pcd.makeResolution(resolution);

        int ret = pcp.makeResolution(pcd);
        if (ret == 0) {
            Log.d(TAG, "make resolution success");
            add2Queue(AirkanDef.AIRKAN_MSG_TYPE_PLAYCTRL, pcp.getData());
            Log.d(TAG, "add resolution to queue success");
        } else {
            Log.d(TAG, "make resolution failed");
            return -1;
        }

        return 0;
    }

    int setSource(int handle, byte source) {
        Log.d(TAG, "to set source to: " + source);
        int currhandle = AppData.getHandle();
        if (currhandle > 0 && currhandle != handle) {
            Log.e(TAG, "handle does not match.");
            return -1;
        } else if(ClientState.WORKING != mClientState.getState()) {
            Log.e(TAG, "not in working state, auth first");
            return -1;
        }
        PlayControlPacket pcp = new PlayControlPacket();
        PlayControlData pcd = new PlayControlData();
        pcd.makePreferSource(source);

        int ret = pcp.makePreferSource(pcd);
        if (ret == 0) {
            Log.d(TAG, "make source success");
            add2Queue(AirkanDef.AIRKAN_MSG_TYPE_PLAYCTRL, pcp.getData());
            Log.d(TAG, "add source to queue success");
        } else {
            Log.d(TAG, "make source failed");
            return -1;
        }

        return 0;
    }

    int setVolume(int handle, byte vol) {
        Log.d(TAG, "to set volume to: " + vol);
        int currhandle = AppData.getHandle();
        if (currhandle > 0 && currhandle != handle) {
            Log.e(TAG, "handle does not match.");
            return -1;
        } else if(ClientState.WORKING != mClientState.getState()) {
            Log.e(TAG, "not in working state, auth first");
            return -1;
        }
        PlayControlPacket pcp = new PlayControlPacket();
        PlayControlData pcd = new PlayControlData();
        pcd.makeVolume(vol);

        int ret = pcp.makeVolume(pcd);
        if (ret == 0) {
            Log.d(TAG, "make volume success");
            add2Queue(AirkanDef.AIRKAN_MSG_TYPE_PLAYCTRL, pcp.getData());
            Log.d(TAG, "add volume to queue success");
        } else {
            Log.d(TAG, "make volume failed");
            return -1;
        }

        return 0;
    }

    /**
     * Unlike the other commands, a state other than WORKING also stops the connection before it
     * returns -1.
     */
    int release(int handle) {
        Log.d(TAG, "to release: ");
        int currhandle = AppData.getHandle();
        if (currhandle > 0 && currhandle != handle) {
            Log.e(TAG, "handle does not match.");
            return -1;
        }
        if(ClientState.WORKING != mClientState.getState()) {
            Log.e(TAG, "not in working state");
            stopConnection();
            return -1;
        }

        AppData.resetVideoServiceType();

        ReleasePacket rp = new ReleasePacket();

        int ret = rp.makeRelease(AirkanDef.RELEASE_CODE_VIDEO);
        if (ret == 0) {
            Log.d(TAG, "make release success");
            add2Queue(AirkanDef.AIRKAN_MSG_TYPE_RELEASE, rp.getData());
            Log.d(TAG, "add release to queue success");
            // Restarts the 120 s idle timer, so the link closes by itself unless a new play or
            // photo request cancels the timer.
            connTimer2(); // timeout to disconnect
        } else {
            Log.d(TAG, "make release failed");
            return -1;
        }

        return 0;
    }

    /**
     * Like play(), a photo request cancels the idle-disconnect timer.
     */
    public int photoRequest(int handle, String deviceName){
        int currhandle = AppData.getHandle();
        if (currhandle > 0 && currhandle != handle) {
            Log.e(TAG, "handle does not match.");
            return -1;
        } else if (ClientState.WORKING != mClientState.getState()) {
            Log.e(TAG, "not in working state, auth first");
            return -1;
        }
        AppData.setServiceType(Constant.SERVICE_TYPE_PHOTO);

        PhotoControlPacket pcp = new PhotoControlPacket();
        PhotoControlData pcd = new PhotoControlData(deviceName, true);
        int ret = pcp.makeReq(pcd);
        if (ret == 0) {
            Log.d(TAG, "make photo request success");
            add2Queue(AirkanDef.AIRKAN_MSG_TYPE_PHOTOCTRL, pcp.getData());
            Log.i(TAG, "add photo request to queue success");
            cancelConnTimer2();
        } else {
            Log.e(TAG, "make photo request failed");
            return -1;
        }
        return 0;
    }

    public int photoPush(int handle, ParcelPhotoInfo[] photoList){
        int currhandle = AppData.getHandle();
        if (currhandle > 0 && currhandle != handle) {
            Log.e(TAG, "handle does not match.");
            return -1;
        } else if (ClientState.WORKING != mClientState.getState()) {
            Log.e(TAG, "not in working state, auth first");
            return -1;
        }
        PhotoControlPacket pcp = new PhotoControlPacket();
        PhotoControlData pcd = new PhotoControlData(photoList);
        int ret = pcp.makePush(pcd);
        if (ret == 0) {
            Log.d(TAG, "make photo push success");
            add2Queue(AirkanDef.AIRKAN_MSG_TYPE_PHOTOCTRL, pcp.getData());
            Log.d(TAG, "add photo push to queue success");
        } else {
            Log.d(TAG, "make photo push failed");
            return -1;
        }
        return 0;
    }

    /**
     * Turns the two flags into protocol codes: slider or manual show, and whether the show type
     * changed.
     */
    public int photoShow(int handle, boolean slidershow, short sst, short filehandle, boolean isChangeShowType) {
        Log.d(TAG, "photoShow enter2");
        int currhandle = AppData.getHandle();
        if (currhandle > 0 && currhandle != handle) {
            Log.e(TAG, "handle does not match.");
            return -1;
        } else if (ClientState.WORKING != mClientState.getState()) {
            Log.e(TAG, "not in working state, auth first");
            return -1;
        }
        AppData.setServiceType(Constant.SERVICE_TYPE_PHOTO);
        short showTypeCode = slidershow ? AirkanDef.PHOTOCTRL_SHOW_SLIDER : AirkanDef.PHOTOCTRL_SHOW_MANUAL;
        short changeShowType = isChangeShowType ? AirkanDef.PHOTOCTRL_SHOW_TYPE_CHANGED : AirkanDef.PHOTOCTRL_SHOW_TYPE_NOT_CHANGED;
        PhotoControlPacket pcp = new PhotoControlPacket();
        PhotoControlData pcd = new PhotoControlData(showTypeCode, sst, filehandle, changeShowType);
        int ret = pcp.makeShow(pcd);
        if (ret == 0) {
            Log.d(TAG, "make photo show success");
            add2Queue(AirkanDef.AIRKAN_MSG_TYPE_PHOTOCTRL, pcp.getData());
            Log.d(TAG, "add photo show to queue success");
        } else {
            Log.d(TAG, "make photo show failed");
            return -1;
        }
        return 0;
    }

    public int photoClean(int handle, boolean cleanAll, int filehandle) {
        int currhandle = AppData.getHandle();
        if (currhandle > 0 && currhandle != handle) {
            Log.e(TAG, "handle does not match.");
            return -1;
        } else if (ClientState.WORKING != mClientState.getState()) {
            Log.e(TAG, "not in working state, auth first");
            return -1;
        }
        AppData.setServiceType(Constant.SERVICE_TYPE_PHOTO);
        PhotoControlPacket pcp = new PhotoControlPacket();
        PhotoControlData pcd = new PhotoControlData(cleanAll, filehandle);
        int ret = pcp.makeClean(pcd);
        if (ret == 0) {
            Log.d(TAG, "make photo clean success");
            add2Queue(AirkanDef.AIRKAN_MSG_TYPE_PHOTOCTRL, pcp.getData());
            Log.d(TAG, "add photo clean to queue success");
        } else {
            Log.d(TAG, "make photo clean failed");
            return -1;
        }

        return 0;
    }

    /**
     * Builds the query with an empty slider-type list and the remote protocol version, which may
     * change what the packet holds.
     */
    int photoQuery(int handle, ParcelPhotoQueryData photoQueryData) {
        int currhandle = AppData.getHandle();
        if (currhandle > 0 && currhandle != handle) {
            Log.e(TAG, "handle does not match.");
            return -1;
        } else if (ClientState.WORKING != mClientState.getState()) {
            Log.e(TAG, "not in working state, auth first");
            return -1;
        }
        AppData.setServiceType(Constant.SERVICE_TYPE_PHOTO);
        Log.d(TAG, "to query: show ["+photoQueryData.queryshow+"] check availability ["+photoQueryData.checkavailability+"]");

        List<ParcelSliderType> sstl = new ArrayList<ParcelSliderType>();

        PhotoControlPacket pcp = new PhotoControlPacket();
        int remoteVersion = AirkanClientService.getRemoteVersion().getVersion();
        PhotoControlData pcd = new PhotoControlData(photoQueryData, sstl, true, remoteVersion);
        int ret = pcp.makeQuery(pcd);
        if (ret == 0) {
            Log.d(TAG, "make query success");
            add2Queue(AirkanDef.AIRKAN_MSG_TYPE_PHOTOCTRL, pcp.getData());
            Log.d(TAG, "add query to queue success");
        } else {
            Log.d(TAG, "make query failed");
            return -1;
        }
        return 0;
    }

    public int photoViewSync(int handle, int newPhotoID, int[] newViewParams, float newViewScale) {
        int currhandle = AppData.getHandle();
        if (currhandle > 0 && currhandle != handle) {
            Log.e(TAG, "handle does not match.");
            return -1;
        } else if (ClientState.WORKING != mClientState.getState()) {
            Log.e(TAG, "not in working state, auth first");
            return -1;
        }
        AppData.setServiceType(Constant.SERVICE_TYPE_PHOTO);

        PhotoControlPacket pcp = new PhotoControlPacket();
        PhotoControlData pcd = new PhotoControlData(newPhotoID, newViewParams, newViewScale);
        int ret = pcp.makeViewSync(pcd);
        if (ret == 0) {
            Log.d(TAG, "make view sync success");
            add2Queue(AirkanDef.AIRKAN_MSG_TYPE_PHOTOCTRL, pcp.getData());
            Log.d(TAG, "add view sync to queue success");
        } else {
            Log.d(TAG, "make view sync failed!");
            return -1;
        }
        return 0;
    }

    public int photoClose(int handle){
        int currhandle = AppData.getHandle();
        if (currhandle > 0 && currhandle != handle) {
            Log.e(TAG, "handle does not match.");
            return -1;
        } else if (ClientState.WORKING != mClientState.getState()) {
            Log.e(TAG, "not in working state, auth first");
            return -1;
        }
        AppData.resetPhotoServiceType();
        PhotoControlPacket pcp = new PhotoControlPacket();
        // Sends the local IP recorded when the receive thread started.
        PhotoControlData pcd = new PhotoControlData(mLocalIP, false);
        int ret = pcp.makeClose(pcd);
        if (ret == 0) {
            Log.d(TAG, "make photo close success");
            add2Queue(AirkanDef.AIRKAN_MSG_TYPE_PHOTOCTRL, pcp.getData());
            Log.d(TAG, "add photo close to queue success");
            // After closing the photo service, the 120 s idle timer closes the link unless new
            // work arrives.
            connTimer2(); // to disconnect
        } else {
            Log.d(TAG, "make photo close failed");
            return -1;
        }
        return 0;
    }

    /**
     * Returns at once without waiting. Both socket loops stop at their next idle poll, and because
     * the disconnect is marked as app-requested, no onDisconnected callback follows.
     */
    public int stopConnection() {
        Log.d(TAG, "to disconnect.");
        sAppToDisconnect.set(true);
        sToDisconnect.set(true);
        cancelConnTimer2();
        return 0;
    }

    public void stopService() {
        Log.d(TAG, "to stop client thread.");
        // Sets the exit flag first, so both socket loops stop even though the looper quits.
        exitflag(1); // stop
        if (mHandler == null) {
            Log.w(TAG, "handler is null");
        } else {
            // The quit runs after every runnable already posted, and run() then goes on to join
            // the socket threads.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Looper l = Looper.myLooper();
                    l.quit();
                }
            });
            cancelConnTimer2();
        }
    }

    /**
     * Builds a new queue instead of emptying the old one. add2Queue() reads the static field on
     * every call, so later packets go to the new queue.
     */
    private synchronized void cleanQueue() {
        sSendingQueue = null;
        sSendingQueue = new PacketQueue(20);
    }

    /**
     * 0 and 1 store a new value, and any other value such as 2 only reads the current one.
     */
    private synchronized int exitflag(int flag) {// flag 0-run 1-stop 2-query
        if ((1 == flag) || (0 == flag)) {
            sExitFlag = flag;
        }
        return sExitFlag;
    }

    /**
     * Tries again at once and without pause until the queue accepts the packet, so the caller is
     * held up as long as the queue refuses. It always returns 0.
     */
    public static int add2Queue(byte type, byte[] buff){
        while (true) {
            int retval = sSendingQueue.addToQueue(type, buff, 1);
            if (0 == retval) {
                break;
            }
            Log.w(TAG, "add to queue failed, try again");
        }
        return 0;
    }

    /**
     * Called when the link comes up and whenever header bytes arrive, so each arrival moves the 10
     * s deadline forward and returns to phase 1.
     */
    private void startConnTimer() {
        mTimeoutPhase = 1;
        connTimer();
    }

    /**
     * Runs on the timer thread when phase 1 expires. The congestion warning goes to the video
     * callback through the handler, and the timer is armed again in phase 2. Example: with the
     * last data at 0 s, the warning comes at 10 s and a disconnect request at 20 s, unless data
     * arrives in between and resets the phase to 1.
     */
    private void alertToApp() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (null != sVideoServiceCallback) {
                    Log.w(TAG, "inform app on network congestion");
                    try {
                        sVideoServiceCallback.onNetworkCongestion();
                    } catch (DeadObjectException e) {
                        Log.w(TAG, "sVideoServiceCallback dead:" + e.toString());
                        sVideoServiceCallback = null;
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        mTimeoutPhase = 2;
        connTimer();
    }

    /**
     * A Timer cannot schedule again once it is cancelled, so each reset cancels the old one and
     * creates a new Timer. Doing this under the lock keeps two keep-alive timers from running at
     * once.
     */
    private int connTimer() {
        synchronized (mTimerLock) {
            cancelConnTimer();
            mConnTimerTask = new ConnectionTimerTask();
            try {
                mConnectionTimer = new Timer();
                mConnectionTimer.schedule(mConnTimerTask, CONNECTION_TIMEOUT);
                Log.d(TAG, "connection timer started.");
            } catch (IllegalStateException ise) {
                Log.e(TAG, "start timer error: "+ise.toString());
                return -1;
            }
            return 0;
        }
    }

    /**
     * Also clears the timeout-disconnect mark, since any pending timeout is dropped.
     */
    private void cancelConnTimer() {
        synchronized (mTimerLock) {
            if (mConnectionTimer != null) {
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
     * Fires CONNECTION_TIMEOUT (10 s) after the last header byte was received. In phase 1,
     * alertToApp() warns the app and reschedules the timer (phase 2); an expiry in phase 2, with no
     * data in between, sets sToDisconnect. The receive and send loops stop at their next idle poll.
     */
    class ConnectionTimerTask extends TimerTask{
        @Override
        public void run() {
            if (2 == mTimeoutPhase) {
                sTimeoutToDisconnect.set(true);
                sToDisconnect.set(true); // stop connection
            } else {
                alertToApp();
            }
        }
    }

    /**
     * Always stops the idle timer. Unless the app asked for the disconnect, it releases the Wi-Fi
     * lock and tells both callbacks, dropping any that are dead.
     */
    private void disconnected() {
        cancelConnTimer2();
        if (sAppToDisconnect.get()) {
            Log.i(TAG, "instruction from app, not need to send back");
        } else {
            wifiUnlock();
            if (null != sVideoServiceCallback) {
                try {
                    sVideoServiceCallback.onDisconnected();
                    Log.d(TAG, "send disconnected to video activity");
                } catch (DeadObjectException e) {
                    Log.w(TAG, "sVideoServiceCallback dead:"+e.toString());
                    sVideoServiceCallback = null;
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "after call service callback.");
            }
            if (null != sPhotoServiceCallback) {
                try {
                    sPhotoServiceCallback.onDisconnected();
                    Log.d(TAG, "send disconnected to photo activity");
                } catch (DeadObjectException e) {
                    Log.w(TAG, "sPhotoServiceCallback dead:"+e.toString());
                    sPhotoServiceCallback = null;
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "after call photo service callback.");
            }
        }
    }

    /**
     * A one-shot 120 s countdown. It is armed when the link comes up, after release() or
     * photoClose(), and on a peer RELEASE. play(), photoRequest(), stopConnection(), stopService()
     * and the receive thread's teardown cancel it.
     */
    private int connTimer2() {
        synchronized (mTimerLock2) {
            cancelConnTimer2();
            mConnTimerTask2 = new ConnectionTimerTask2();
            try {
                mConnectionTimer2 = new Timer();
                mConnectionTimer2.schedule(mConnTimerTask2, CONNECTION_TIMEOUT2);
                Log.d(TAG, "connection timer started.");
            } catch (IllegalStateException ise) {
                Log.e(TAG, "start timer error: "+ise.toString());
                return -1;
            }
            return 0;
        }
    }

    private void cancelConnTimer2() {
        synchronized (mTimerLock2) {
            if (mConnectionTimer2 != null) {
                mConnTimerTask2.cancel();
                mConnectionTimer2.cancel();
                mConnectionTimer2.purge();
                mConnectionTimer2 = null;
                mConnTimerTask2 = null;
            }
        }
    }

    /**
     * Sets only sToDisconnect and not sAppToDisconnect, so the teardown still sends onDisconnected
     * to the app.
     */
    class ConnectionTimerTask2 extends TimerTask{
        @Override
        public void run() {
            Log.i(TAG, "idle, to disconnect");
            sToDisconnect.set(true); // stop connection
        }
    }

    /**
     * Creates the lock once, in high-performance mode on API 12 and above and in full mode below
     * that. It acquires the lock only when it is not already held, so this method holds at most
     * one reference.
     */
    void wifiLock() {
        if (null == mWifiLock) {
            if (null == mContext) {
                Log.e(TAG, "context is null");
                return;
            }
            WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                mWifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "phoneservicelock");
                Log.d(TAG, "wifi high perf lock");
            } else {
                mWifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "phoneservicelock");
                Log.d(TAG, "wifi full lock");
            }
            mWifiLock.setReferenceCounted(true);
        }
        Log.d(TAG, "To acquire wifi lock");
        if(!mWifiLock.isHeld()) {
            mWifiLock.acquire();
            Log.d(TAG, "acquire wifi lock success");
        } else {
            Log.i(TAG, "wifi already locked");
        }
    }

    /**
     * Releases the lock only if it is held, so repeated failure paths can call this safely.
     */
    void wifiUnlock() {
        if(null != mWifiLock) {
            Log.i(TAG, "to unlock wifi");
            if(mWifiLock.isHeld()) {
                mWifiLock.release();
            }
        } else {
            Log.i(TAG, "wifi already released");
        }
    }

    /**
     * Returns the version set by the most recent connect(), or the initial default Version if
     * connect() has not run.
     */
    public static Version getRemoteVersion() {
        return sRemoteVersion;
    }

}
