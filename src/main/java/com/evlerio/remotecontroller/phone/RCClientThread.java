/*
 * Runs a looper thread that links the phone to a chosen service over TCP. connect() looks the
 * service up by display name and reads the peer's protocol version from its mDNS extra text. It
 * then posts startSocket() to this thread's handler, which starts a receive worker. Once the
 * channel connects, the receive worker starts a send worker that drains the shared static packet
 * queue, then parses incoming packets and passes them to handlers. The three threads coordinate
 * through static flags, and a rearmed 5 s timer detects silence. Results reach the app through
 * IRCServiceCallback with codes 0, -3 or -4, and run() must already be looping before connect() or
 * stopService() posts to mHandler.
 */
package com.evlerio.remotecontroller.phone;

import android.content.Context;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.view.KeyEvent;

import com.evlerio.airkan.common.BufferData;
import com.evlerio.airkan.common.Log;
import com.evlerio.airkan.common.RCDef;
import com.evlerio.airkan.common.MdnsExtraData;
import com.evlerio.airkan.common.PacketQueue;
import com.evlerio.airkan.common.ServiceData;
import com.evlerio.airkan.common.Version;
import com.evlerio.airkan.common.aidl.video.ParcelEvlerioVideoInfo;
import com.evlerio.airkan.common.aidl.video.ParcelVideoBasicInfo;
import com.evlerio.airkan.parse.PlayControlData;
import com.evlerio.airkan.parse.VersionData;
import com.evlerio.remotecontroller.parse.PlayControlPacket;
import com.evlerio.remotecontroller.parse.SendKeyData;
import com.evlerio.remotecontroller.parse.SendKeyPacket;
import com.evlerio.remotecontroller.parse.VersionPacket;
import com.evlerio.remotecontroller.phone.aidl.IRCServiceCallback;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class RCClientThread extends Thread{
	/**
	 * Read and written only through exitflag(); 1 makes both workers leave their loops at their
	 * next poll, and run() resets it to 0.
	 */
	private static volatile int sExitFlag = 0;
	/**
	 * Set by stopConnection() and by the second timer expiry, polled by both workers, and cleared
	 * when a new receive worker starts.
	 */
	private static volatile AtomicBoolean sToDisconnect = new AtomicBoolean(false);
	//whether the connection be disconnected due to connection timeout
	private static volatile AtomicBoolean sTimeoutToDisconnect = new AtomicBoolean(false);
	//whether the connection be disconnected due to request from application
	private static volatile AtomicBoolean sAppToDisconnect = new AtomicBoolean(false);
	/**
	 * While sToDisconnect is set, connect() polls these two flags until both are false, so a new
	 * link waits for the old workers to finish.
	 */
	private static volatile AtomicBoolean sIsSendRunning = new AtomicBoolean(false);
	private static volatile AtomicBoolean sIsRecvRunning = new AtomicBoolean(false);
	//whether the connection be disconnected by peer	
	private static volatile AtomicBoolean sIsDisconnectedByPeer = new AtomicBoolean(false);
	/**
	 * Set true by the send worker when it starts, and false in either worker's finally block;
	 * connect() treats true as an existing link.
	 */
	private static volatile boolean sIsSocketCliRunning = false;
	private static final String TAG = "RCClientThread";
	/**
	 * Reset to null whenever a call through it throws DeadObjectException, so every use checks for
	 * null first.
	 */
	public static IRCServiceCallback sRCServiceCallback = null;
	/**
	 * Defaults that connect() overwrites from the service entry before each socket start.
	 */
	public static String sServerIP = "192.168.1.4";
	public static int sServerPort = 30612;
	private ClientState mClientState = new ClientState();
	
	/**
	 * Shared by the caller threads that queue packets and by the send worker; startSocket()
	 * empties it and teardown replaces it.
	 */
	public static PacketQueue sSendingQueue = new PacketQueue(20);
	
	private Handler mHandler = null;
	private Timer mConnectionTimer = null;
	private ConnectionTimerTask mConnTimerTask = null;
	//start to record the time as soon as connection be established
	//record the time since receiving data.
	//0: idle phase; 1: waiting for data since the last receipt; 
	//2: app alerted on network congestion, the next timeout triggers the disconnection.
	private int mTimeoutPhase = 0;
	
	/**
	 * Each phase rearms with this delay, so 10 s without a complete header ends the link: an alert
	 * at 5 s, then a disconnect at 10 s.
	 */
	private static final int CONNECTION_TIMEOUT = 5*1000;
	/**
	 * Poll interval for connect completion, reads and flag checks; 50 connect polls wait about 5
	 * s.
	 */
	private static final int SLEEP_INTERVAL = 100;
	private static MdnsExtraData sMdnsExtraData = new MdnsExtraData();
	/**
	 * Falls back to a default Version when the extra text fails to parse or has no version; read
	 * through getRemoteVersion().
	 */
	private static Version sRemoteVersion = new Version();
	
	private Context mContext = null;
	private Thread mSocketRecvThd = null;
	private Thread mSocketSendThd = null;
	
	/**
	 * Moves from IDLE to CONNECTING in startSocket(), to WORKING in authReqResponseSuccess(), and
	 * back to IDLE in teardown; sendKey() and play() require WORKING.
	 */
	public class ClientState
	{
        public static final int IDLE = 0;
        public static final int CONNECTING = 1;
        public static final int WORKING =2;
        
		private int mState = IDLE;
		
		public int getState()
		{
			return mState;
		}
		
		public void setState(int stat)
		{
			mState = stat;
		}
	}
	
	public RCClientThread(Context aContext) {
		mContext = aContext;
	}

    public void run() {
	    
    	Log.d(TAG, "ClientThread start");

    	// Resets the static flag, which a previous stopService() may have left at 1; otherwise a
    	// new thread's workers would stop at once.
    	exitflag(0);
    	mTimeoutPhase = 0;
    		
	    //Let the looper get associated with this thread.
		//a looper is a message dispatcher for a thread
		Looper.prepare();
		
		//Now the queue is created and can be used to send the messages to this thread
		mHandler = new Handler();
		
		//Let the looper start processing the requests now
		//This function does not return until the looper is quit
		Looper.loop();
		
		//Let's assume the thread needs to be stopped when the Looper is stopped.

		Log.i(TAG, "waiting for socket thread to exit");

		// Reached only after stopService() quits the looper, which happens after the exit flag is
		// set, so both workers are already leaving and these joins return when they finish.
		try {
			if(mSocketRecvThd!=null) mSocketRecvThd.join();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		try {
			if(mSocketSendThd!=null) mSocketSendThd.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		Log.i(TAG, "ClientThread exit");
	}
	
	public void registerCallback(IRCServiceCallback cb)
	{
        Log.i(TAG, "register video service callback");
        sRCServiceCallback = cb;
	}
	
	public void removeCallback()
	{
	    sRCServiceCallback = null;
	}
	
	/**
	 * Returns 0 once the start is posted or the service is already connected, and -1 if the
	 * service is unknown or the old workers do not stop in time. The connection outcome arrives
	 * later through the callback.
	 */
	public int connect(final String appName, final String svrName)
	{
		int i = 0;
		
		// The same service is already linked, so it only reports success again on the looper
		// thread, which generates a new handle.
		if(sIsSocketCliRunning == true)
		{
			Log.d(TAG, "already running");
		    String currServiceName = AppData.getServiceName();
			if(currServiceName.equals(svrName))
			{
				Log.w(TAG, "already connected, ignore:"+svrName);
				mHandler.post(new Runnable() {
					public void run() {
						authReqResponseSuccess();
					}});
				return i;
			}
			else
			{
			    Log.d(TAG, "disconnect "+currServiceName+" first");
			    // This only sets flags, so sToDisconnect is now true and the wait loop below runs
			    // until the old workers end.
			    stopConnection();
			}
		}
		
		if(sToDisconnect.get())
		{
		    Log.w(TAG, "waiting the socket disconnected");
		    int count = 0;
		    // At most 50 sleeps of 50 ms, about 2.5 s, before giving up with -1.
		    while(sIsSendRunning.get() || sIsRecvRunning.get())
		    {
		        count++;
		        if(count > 50)
		        {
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
		
		ServiceData sd = RCClientService.sServiceList.findByDisplayName(svrName);
		
		if( null == sd )
		{
			Log.e(TAG, "Server info not found:" + svrName); 
			i = -1;
		}
		else
		{
			sServerIP = sd.getIP();
			sServerPort = sd.port;
			boolean parseextra = sMdnsExtraData.parse(sd.extraText);
			if( !parseextra )
			{
				Log.e(TAG, "parse extra data error");
				
				sRemoteVersion = new Version();
			}
			else
			{
				Log.d(TAG, "parse extra data success");
				
				sRemoteVersion = sMdnsExtraData.getRemoteProtVersion();
				
				if(sRemoteVersion==null)
				{
					Log.i(TAG, "no remote version info");
					
					sRemoteVersion = new Version();
				}
			}
			
			Log.i(TAG, "remote version:0x"+Integer.toHexString(sRemoteVersion.getVersion())+" desc:"+sRemoteVersion.getText());
			
			// The socket starts on this looper thread, not on the caller's thread.
			mHandler.post(new Runnable() {
				 public void run() {
					 startSocket(appName, svrName);
				 }
			 }
			);
		}
		
		return i;
	}
	
	/**
	 * Queues the version packet right after the receive worker starts. The send worker only exists
	 * after the connect completes, so the packet waits in the queue until then. Returns -1 only if
	 * starting the thread throws.
	 */
	private int startSocket(String appName, String svrName)
	{
		Log.d(TAG, "startSocket");
		
		sSendingQueue.clear();
		// Set before the receive worker starts, which sets WORKING once connected.
		mClientState.setState(ClientState.CONNECTING);
		
		try {
			Log.d(TAG, "to start Socket thread.");
			mSocketRecvThd = new Thread(new SocketService());
			mSocketRecvThd.start();
			Log.i(TAG, "start Socket thread success.");
		} catch (Exception e) {
			Log.e(TAG, "Strt connection to server error.");
			e.printStackTrace();
			return -1;
		}
		
		sendVersion();

		// The service name stored here is what connect() compares against to spot a repeated
		// request.
		AppData.setAppName(appName);
		AppData.setServiceName(svrName);
		
		Log.d(TAG, "Set state to auth");
		
		return 0;
	}
	
	/**
	 * Each call generates a new handle. sendKey() and play() later compare their handle argument
	 * with it. Called from the receive worker after connecting and from the looper thread on a
	 * repeated connect().
	 */
	private int authReqResponseSuccess()
	{
		int handle = AppData.generateHandle();
		
		try {
			Log.d(TAG, "call service callback. handle: " + handle);
			
			mClientState.setState(ClientState.WORKING);
			
            if (sRCServiceCallback != null) {
                try {
                    sRCServiceCallback.onAuthReqResponse(handle, 0);
                    Log.d(TAG, "after call video service callback.");
                } catch (DeadObjectException e) {
                    Log.w(TAG, "sVideoServiceCallback dead:" + e.toString());
                    sRCServiceCallback = null;
                }
            } else {
                Log.i(TAG, "video service callback is not available.");
            }

		} catch (Exception e) {
			Log.e(TAG, "service callback error." + e.toString());
			e.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * Reports code -3 with handle 0 when an established or starting link fails.
	 */
	private int authReqResponseConnFail()
	{
		try {
            if (sRCServiceCallback != null) {
                try {
                    sRCServiceCallback.onAuthReqResponse(0, -3);
                } catch (DeadObjectException e) {
                    Log.w(TAG, "sVideoServiceCallback dead:" + e.toString());
                    sRCServiceCallback = null;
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
	 * Reports code -4 with handle 0 when the TCP connection cannot be established.
	 * DeadObjectException is a RemoteException, so the inner catch handles it first.
	 */
	private int authConnectFail() {
		try {
            if (sRCServiceCallback != null) {
                try {
                    sRCServiceCallback.onAuthReqResponse(0, -4);
                } catch (DeadObjectException e) {
                    Log.w(TAG, "sVideoServiceCallback dead:" + e.toString());
                    sRCServiceCallback = null;
                }
            }
			
		} catch (RemoteException e) {
			Log.d(TAG, "service callback error." + e.toString());
			e.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * Builds the packet from RCClientService.getVersion(); if building fails, nothing is queued
	 * and -1 is returned.
	 */
	private int sendVersion(){
		
		int i = 0;
		
		Version version = RCClientService.getVersion();
		
		Log.d(TAG, "to send version:0x"+Integer.toHexString(version.getVersion())+" desc:"+version.getText());
		
		VersionPacket vp = new VersionPacket();
		
		VersionData vd = new VersionData(version);
		
		int ret = vp.makeVersion(vd);
		
		if (ret == 0) {
			Log.d(TAG, "make version success");
			add2Queue(RCDef.RC_MSG_TYPE_VERSION, vp.getData());
			Log.d(TAG, "add version to queue success");
		} else {
			Log.d(TAG, "make version failed");
			
			i = -1;
		}
		
		return i;
	}
	
	public int sendKey(int handle, KeyEvent keyEvent, String extra){
		
		int i = 0;
		
		Log.d(TAG,"to send key:"+(keyEvent==null?"null":keyEvent.toString())+" extra:"+extra);
		
		int currhandle = AppData.getHandle();
		
		// A current handle of 0 or less skips the check; for example, with current handle 3 a call
		// with handle 2 returns -1.
		if(currhandle > 0 && currhandle!=handle)
		{
			Log.e(TAG, "handle does not match.");
			return -1;
		}
		
		if(ClientState.WORKING != mClientState.getState())
		{
			Log.e(TAG, "not in working state, auth first");
			return -1;
		}
		
		SendKeyPacket skp = new SendKeyPacket();
		
		SendKeyData skd = new SendKeyData(keyEvent, extra);
		
		int ret = skp.makeSend(skd);
		
		if (ret == 0) {
			Log.d(TAG,"make send success");
			// add2Queue() may block this caller until the queue accepts the packet.
			add2Queue(RCDef.RC_MSG_TYPE_SENDKEY, skp.getData());
			Log.d(TAG,"add send to queue success");
		} else {
			Log.d(TAG, "make send failed");

			i = -1;
		}

		return i;
	}
	
    /**
     * Same handle and state checks as sendKey(); i stays -1 unless the packet is queued. pvbi is
     * dereferenced in the log line, so it must not be null.
     */
    public int play(int handle, ParcelVideoBasicInfo pvbi, ParcelEvlerioVideoInfo pdvi){
        
        int i = -1;
        
        Log.d(TAG,"to play:"+pvbi.title+" url:"+pvbi.url);
        
        int currhandle = AppData.getHandle();
        
        if(currhandle > 0 && currhandle!=handle)
        {
            Log.e(TAG, "handle does not match.");
            return i;
        }
        
        if(ClientState.WORKING != mClientState.getState())
        {
            Log.e(TAG, "not in working state, auth first");
            return i;
        }

        PlayControlPacket pcp = new PlayControlPacket();
        
        PlayControlData pcd = new PlayControlData(pvbi, null, pdvi, false);
        
        int ret = pcp.makePlay(pcd);
        
        if (ret == 0) {
            Log.d(TAG,"make play success");
            add2Queue(RCDef.RC_MSG_TYPE_PLAYCTRL, pcp.getData());
            Log.d(TAG,"add play to queue success");
            i = 0;
        } else {
            Log.d(TAG, "make play failed");
        }
        
        return i;
    }
	
	/**
	 * Only raises flags; the workers notice at their next poll. sAppToDisconnect stops teardown
	 * from sending onDisconnected back to the app.
	 */
	public int stopConnection(){
		Log.d(TAG,"to disconnect.");
		sAppToDisconnect.set(true);
		sToDisconnect.set(true);
		return 0;
	}
	
    /**
     * The exit flag is set before the quit is posted, so the workers are already stopping when
     * run() joins them. The quit runs after any runnables already queued on the looper.
     */
    public void stopService()
    {
        Log.d(TAG,"to stop client thread.");
        exitflag(1);
        if(mHandler == null)
        {
            Log.w(TAG, "handler is null");
        }
        else
		{
            mHandler.post(new Runnable() {
                 public void run() {
                     Looper looper = Looper.myLooper();
                     looper.quit();
                 }
             }
            );
		}
    }

	
	private synchronized void cleanQueue()
	{
		sSendingQueue = null;
		// The old queue object is dropped and a new one is created, rather than emptied in place.
		sSendingQueue = new PacketQueue(20);
	}
	
	// 0 or 1 sets the exit flag; any other value only reads it
	private synchronized int exitflag(int flag)
	{
		if(1 == flag || flag == 0)
		{
			sExitFlag = flag;
		}
		return sExitFlag;
	}
	
	/**
	 * Retries with no delay until addToQueue() returns 0, so the caller blocks while the queue
	 * refuses. It returns 0 even when the queue is null and the packet is dropped.
	 */
	public static synchronized int add2Queue(byte type, byte[] buff)
	{
		if( sSendingQueue != null)
		{
			while(true)
			{
				int retval = sSendingQueue.addToQueue( type, buff, 1 );
				if(retval == 0)
				{
					Log.d(TAG, "add to queue success");
					break;
				}
				else
				{
					Log.w(TAG, "add to queue failed, try again");
				}
			}
		}
		
		return 0;
	}
	
	/**
	 * Receive worker: it owns the channel, starts the send worker, reads packets until a stop
	 * condition, and performs the full teardown.
	 */
	public class SocketService implements Runnable
	{
		private static final String TAG = "RCCliThd-RECV";
		private final int buffer_size = 1500;
		private ByteBuffer bBufHdr = ByteBuffer.allocateDirect(3);
		private ByteBuffer bBuf = null;
		private byte[] buff_in = null;
		private SocketChannel sChannel = null;
		
		public void run()
		{
			try{
				Log.d(TAG,"SocketService run enter");
				
				// Cleared at start so flags left by the previous link do not stop this one at
				// once.
				sToDisconnect.set(false);
				sAppToDisconnect.set(false);
				sTimeoutToDisconnect.set(false);
				sIsDisconnectedByPeer.set(false);
				
				//Find the local IPv4 address for logging
		        String localip = null;
		        try{
		            Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces();
		            // Used for logging only. The inner break keeps the first IPv4 address of each
		            // interface, so localip ends up as that of the last non-loopback interface
		            // that has one.
		            while(netInterfaces.hasMoreElements()){
		                NetworkInterface ni = netInterfaces.nextElement();
		                Log.d(TAG,"DisplayName:" + ni.getDisplayName());
		                Log.d(TAG,"Name:" + ni.getName());
		                if(ni.isLoopback()){
		                    continue;
		                }
		                Enumeration<InetAddress> ips = ni.getInetAddresses();
		                while (ips.hasMoreElements()) {
		                    InetAddress addr = ips.nextElement();
		                    if(addr instanceof Inet4Address){
		                        localip = addr.getHostAddress();
		                        Log.d(TAG,"IP:" + localip);
		                        break;
		                    } else if (addr instanceof Inet6Address){
		                        Log.d(TAG,"IPv6:" + addr.getHostAddress());
		                    } else {
		                        Log.w(TAG,"invalid ip");
		                    }
		                }
		            }
		        } catch (Exception e){
		            e.printStackTrace();
		        }
		        Log.i(TAG, "Server IP: "+sServerIP+" Local IP:"+localip);		
				//connect 
				sChannel = SocketChannel.open();
				// Non-blocking mode lets connect and read return at once, so the loops can poll
				// the flags between attempts.
				sChannel.configureBlocking(false);

				try{
    				sChannel.connect(new InetSocketAddress(sServerIP, sServerPort));
    				int count = 0;
    				// finishConnect() is polled every 100 ms; when count reaches 51, after 50
    				// sleeps (about 5 s), the worker reports -4 and stops.
    				while(true)
    				{
    					if(sChannel.finishConnect())
    					{
    						sIsRecvRunning.set(true);
    						break;
    					}
    					else
    					{
    						count++;
    						if( 0 == count % 10)
    						{
    							Log.i(TAG, "Waiting for connection establish");
    						}
    						if(count > 50)
    						{
    							Log.w(TAG, "can not connect.");
    							authConnectFail();
    							// IDLE before returning, so the finally block, which closes the
    							// channel, does not report -3 on top of -4.
    							mClientState.setState(ClientState.IDLE);
    							return;
    						}
    						Thread.sleep(SLEEP_INTERVAL);
    					}
    				}
	            } catch (SocketException e){
                    Log.e(TAG, "connect to server failed: " + e.toString());
                    authConnectFail();
                    // Rethrown to the outer catch, which sets IDLE before teardown.
                    throw e;
                }
				
				Socket socket = sChannel.socket();
				
				if(false == socket.getTcpNoDelay())
				{
					Log.d(TAG, "set to no delay");
					// Disables Nagle batching so small packets such as keys go out without delay.
					socket.setTcpNoDelay(true);
				}
				else
				{
					Log.d(TAG, "already no delay");
				}

			    
				// Started only after the connect completes, so its writes go to a connected
				// channel.
				mSocketSendThd = new Thread(new SocketSend(sChannel));
				mSocketSendThd.start();
				
				Log.d(TAG,"OOBInline: "+socket.getOOBInline());
				Log.d(TAG,"socket to read from server");
				
				// Arms the silence timer before reporting success, which sets WORKING and hands
				// out the new handle.
				startConnTimer();
				authReqResponseSuccess();				
				
				Log.i(TAG, "success, set to working");
				//read from channel
				
				recv: while(true)
				{
					int numHdrBytesRead = 0;
					
					try
					{
						// The channel is non-blocking, so 0 means no data yet; -1 means the peer
						// closed, which ends the link as a read error does. A header that is not
						// whole yet stays in bBufHdr, and the exit checks and a 100 ms sleep come
						// before the next read.
						numHdrBytesRead = sChannel.read(bBufHdr);
						if ( numHdrBytesRead < 0 )
						{
							throw new IOException("closed by peer");
						}
						
						if ( bBufHdr.hasRemaining() )
						{
							if(1 == exitflag(2))
							{
								Log.d(TAG,"exit flag is set, prepare to exit.");
								break;
							}
							
							if(sToDisconnect.get())
							{
								Log.d(TAG, "disconnect flag is set, prepare to disconnect.");
								break;
							}
							
							if(sIsDisconnectedByPeer.get())
							{
								Log.d(TAG, "disconnected by peer. to stop.");
								break;
							}
							
							Thread.sleep(SLEEP_INTERVAL);
							continue;
						}
						else
						{
							// Each complete header counts as activity: the phase goes back to 1
							// and a fresh 5 s timer starts.
							startConnTimer();
						}
					} catch(IOException ex ) {
						authReqResponseConnFail();
						sIsDisconnectedByPeer.set(true);
						Log.e(TAG, "socket read handling error, set to idle. " + ex.toString() );
						break;
					}
						
					byte[] buff_in_hdr = new byte[3]; 
					bBufHdr.flip();
					bBufHdr.get(buff_in_hdr, 0, buff_in_hdr.length);
					bBufHdr.clear();
					
					// header: type byte followed by a 2-byte big-endian payload length
					short datalen = buff_in_hdr[1];
					// Bytes 1 and 2 form the length; for example, 0x05 0xDC gives 1500. As a
					// short, values from 0x8000 upward are negative.
					datalen = (short) (((datalen << 8) & 0xFF00) | ( buff_in_hdr[2] & 0xFF ));
					
					// Accepted payload sizes are 0 to 1500 bytes. A rejected packet's payload is
					// read and dropped, so reading resumes at the next header.
					if(datalen > buffer_size || datalen < 0)
					{
						Log.w(TAG,"date length invalid:" + datalen);
						// Masking restores the unsigned length: header bytes 0x80 0x00 give
						// datalen -32768, and 32768 bytes are read and dropped. End of stream also
						// ends this loop, and the next header read then fails.
						bBuf = ByteBuffer.allocateDirect(datalen & 0xFFFF);
						while(bBuf.hasRemaining() && sChannel.read(bBuf) >= 0 && 1 != exitflag(2) && !sToDisconnect.get())
						{
							Thread.sleep(SLEEP_INTERVAL);
						}
						continue;
					}
					
					// A zero length means the packet is the 3-byte header alone.
					if( datalen > 0 )
					{
						bBuf = ByteBuffer.allocateDirect(datalen);
						bBuf.clear();
						
						try
						{
							int numBytesRead = 0;
							// The payload may come in pieces: read until it is whole.
							while( bBuf.hasRemaining() )
							{
								numBytesRead = sChannel.read(bBuf);
								if ( numBytesRead < 0 )
								{
									throw new IOException("closed by peer");
								}
							
								if ( numBytesRead == 0 )
								{
									if(1 == exitflag(2))
									{
										Log.d(TAG,"exit flag is set, prepare to exit.");
										break recv;
									}
								
									if(sToDisconnect.get())
									{
										Log.d(TAG, "disconnect flag is set, prepare to disconnect.");
										break recv;
									}
								
									Thread.sleep(SLEEP_INTERVAL);
								}
							}
							
						} catch(IOException ex ) {
							authReqResponseConnFail();
							sIsDisconnectedByPeer.set(true);
							Log.e(TAG, "socket read handling error, set to idle. " + ex.toString() );
							break;
						}
						
						bBuf.flip();
						
						// Handlers get the whole packet, header included, so their data starts
						// with the type byte.
						buff_in = new byte[3 +bBuf.remaining()]; 
						System.arraycopy(buff_in_hdr,0, buff_in, 0, 3);
						bBuf.get(buff_in, 3, buff_in.length - 3);
					}
					else
					{
						buff_in = new byte[3]; 
						System.arraycopy(buff_in_hdr,0, buff_in, 0, 3);
					}
					
					Log.d(TAG,"read "+buff_in.length+" bytes");
					
					byte type = buff_in[0] ;
					
					switch(type)
					{
					// Heartbeats need no handling here; the timer was already rearmed when their
					// header completed.
					case RCDef.RC_MSG_TYPE_HEARTBEAT:
						Log.d(TAG, "heart beat");
						break;
						
					case RCDef.RC_MSG_TYPE_PLAYCTRL:
						Log.d(TAG, "Play control packet");
						int ret3 = PlayControlHandler.pktHandling(buff_in);
						if(ret3 < 0)
						{
						    Log.e(TAG, "handle play control failed");
						}
						break;
						
					case RCDef.RC_MSG_TYPE_SENDKEY:
						Log.d(TAG, "receive send key message");
						int ret4 = RCHandler.pktHandling(buff_in);
						if(ret4 < 0)
						{
						    Log.e(TAG, "handle sendkey failed");
						}
						break;
						
					case RCDef.RC_MSG_TYPE_VERSION:
						Log.d(TAG, "version packet");
						int ret5 = VersionHandler.pktHandling(buff_in);
			            if(ret5 < 0)
			            {
			                Log.e(TAG, "handle version failed");
			            }
			            break;
						
					default:
						Log.w(TAG, "type ["+type+"] not handled");
					}
				}
				
			}catch(Exception e){
				Log.e(TAG,"Error"+e.toString());
				authReqResponseConnFail();
				mClientState.setState(ClientState.IDLE);
				Log.e(TAG, "socket client handling error, set to idle" );
			}
			finally{
				
				// Teardown order: stop the timer, notify the app, close the channel, replace the
				// queue, reset state, and only then clear the flag connect() waits on, so a new
				// connection starts after this teardown. Closing the channel makes the send
				// worker's next write fail with ClosedChannelException.
				cancelConnTimer();
				disconnected();
				
				if(sChannel != null)
				{
					Log.d(TAG, "close socket channel.");
					try{
					    sChannel.close();
					}catch(Exception ex)
					{
					    Log.e(TAG, "close socket error" + ex.toString());
					    ex.printStackTrace();
					}
				}
				else
				{
					Log.d(TAG, "socket channel is not valid.");
				}

				cleanQueue();
				
				sIsSocketCliRunning = false;
				
				if(mClientState.getState() == ClientState.CONNECTING)
				{
					Log.d(TAG, "Auth stopped.");
					authReqResponseConnFail();
				}
				
				mClientState.setState(ClientState.IDLE);

				Log.w(TAG,"stopped, set to idle");
				// Cleared last, so connect() cannot start a new link until this teardown has
				// finished.
				sIsRecvRunning.set(false);
			}
		}
	}
	
	/**
	 * Send worker: writes queued packets to the channel and checks the stop flags only when a
	 * fetch returns nothing, since each handled packet continues the loop at once.
	 */
	public class SocketSend implements Runnable
	{
		private SocketChannel sChannel = null;
		private static final String TAG = "RCCliThd-SEND";
		
		public SocketSend(SocketChannel socketChannel)
		{
			sChannel = socketChannel;
			Log.d(TAG,"SocketSend");
		}
		
		public void run()
		{
			try{
				
				Log.d(TAG, "SocketSend start");
				
				// Marks the link as up, which connect() checks to detect a repeat request.
				sIsSocketCliRunning = true;
				sIsSendRunning.set(true);
				
				while(true)
				{	
					BufferData bData = sSendingQueue.fetchFromQueue(100);
					
					if(bData != null)
					{
						switch(bData.type)
						{
							case RCDef.RC_MSG_TYPE_HEARTBEAT:
							case RCDef.RC_MSG_TYPE_PLAYCTRL:
							case RCDef.RC_MSG_TYPE_SENDKEY:
							case RCDef.RC_MSG_TYPE_VERSION:
		
								ByteBuffer outbBuf = ByteBuffer.wrap(bData.data);
								// clear() sets the position to 0 and the limit to the capacity, so
								// the whole array is sent.
								outbBuf.clear();

								Log.d(TAG, "total "+ outbBuf.capacity() +" bytes. positon:" + outbBuf.position() + 
										", remaing " + outbBuf.remaining() + " bytes.");
								int numBytesWritten = 0;
								int writeCount = 0;
								
								try{
    								// A non-blocking write may send only part of the buffer. Later
    								// attempts sleep 20 ms first, and once the count passes 100
    								// (about 2 s) the rest of the packet is given up.
    								do
    								{
    									if(writeCount > 0 && 100 > writeCount)
    									{
    										try {
    											Thread.sleep(20);
    										} catch (Exception e) {
    											e.printStackTrace();
    										}
    									}
    									else if(100 < writeCount)
    									{
    										Log.w(TAG, "can not write to socket");
    										break;
    									}
    									
    									writeCount++;
    									numBytesWritten = sChannel.write(outbBuf);
    									
    									Log.d(TAG, "send " + numBytesWritten+ " bytes to server" );
    								} while( outbBuf.position() < outbBuf.capacity());
								} catch ( ClosedChannelException ex)
								{
								    // Happens once the receive worker has closed the channel; the
								    // flag also stops this worker's loop. Other IOExceptions go to
								    // the outer catch.
								    sIsDisconnectedByPeer.set(true);
								    authReqResponseConnFail();
									Log.e(TAG, "Socket error: " + ex.toString());
								}

								continue;
								
							default:
								Log.w(TAG,"type ["+bData.type+"] not handled");
								continue;
						}
					}

					if(1 == exitflag(2))
					{
						Log.d(TAG,"exit flag is set, prepare to exit.");
						break;
					}
					
					if(sToDisconnect.get())
					{
						Log.d(TAG, "disconnect flag is set, prepare to disconnect.");
						break;
					}
					
					if(sIsDisconnectedByPeer.get())
					{
						Log.d(TAG, "disconnected by peer. to stop.");
						break;
					}
				
				}
			
				
			}catch(Exception e)
			{
				authReqResponseConnFail();
				Log.e(TAG,"Error:"+e.toString());
				e.printStackTrace();
			}finally{
				
				// The queue is replaced here as well, so packets queued after teardown go to a
				// new, empty queue.
				cleanQueue();
				sIsSocketCliRunning = false;
				// Cleared last, so connect() waits until this worker has replaced the queue.
				sIsSendRunning.set(false);
			}
			
		
		}
	}

	/**
	 * Runs on the Timer's thread. For example: a header arrives at 0 s and sets phase 1; at 5 s
	 * the task alerts the app and sets phase 2; at 10 s, with still no header, it sets the
	 * disconnect flags, which the receive loop sees within 100 ms.
	 */
	class ConnectionTimerTask extends TimerTask{
		@Override
        public void run() {
			if(ClientState.WORKING == mTimeoutPhase)
			{
				sTimeoutToDisconnect.set(true);
				sToDisconnect.set(true);
			}
			else
			{
				alertToApp();
			}
        }
	}
	
	/**
	 * Called after connecting and on each complete header, so any data returns the timer to its
	 * first phase.
	 */
	private synchronized void startConnTimer(){
		mTimeoutPhase = ClientState.CONNECTING;
		connTimer();
	}
	
	private synchronized void alertToApp(){
		// The congestion callback runs on the looper thread, so mHandler must exist; the phase and
		// rearm happen immediately on the calling thread.
		mHandler.post(new Runnable() {
			public void run() {
		        if (sRCServiceCallback != null) {
		            try {
		                Log.w(TAG, "inform app on network congestion");
		                sRCServiceCallback.onNetworkCongestion();
		            } catch (DeadObjectException e) {
		                Log.w(TAG, "sVideoServiceCallback dead:" + e.toString());
		                sRCServiceCallback = null;
		            } catch (RemoteException e) {
	                    e.printStackTrace();
	                }
		        }
			}});
		mTimeoutPhase = ClientState.WORKING;
		connTimer();
	}
	
	/**
	 * A cancelled java.util.Timer cannot schedule again, so each rearm cancels the old timer and
	 * creates a new one. Returns -1 if scheduling throws IllegalStateException.
	 */
	private synchronized int connTimer(){
		int i = 0;
		cancelConnTimer();
		mConnTimerTask = new ConnectionTimerTask();
		
		try {
			mConnectionTimer = new Timer();
			mConnectionTimer.schedule(mConnTimerTask, CONNECTION_TIMEOUT);
			Log.d(TAG, "connection timer started.");
		} catch (IllegalStateException ise) {
			Log.e(TAG, "start timer error: "+ise.toString());
			i = -1;
		}
		
		return i;
	}
	
	/**
	 * The timer and its task are always set and cleared together, so checking the timer alone is
	 * enough. The timeout flag is reset even when no timer exists.
	 */
	private synchronized void cancelConnTimer(){
		
		if(mConnectionTimer != null)
		{
			mConnTimerTask.cancel();
			mConnectionTimer.cancel();
			mConnectionTimer.purge();
			
			mConnectionTimer = null;
			mConnTimerTask = null;
		}
		
		sTimeoutToDisconnect.set(false);
	}
	
	/**
	 * Tells the app the link ended only when the app did not request it through stopConnection().
	 */
	private void disconnected(){
		
	    if(sAppToDisconnect.get())
	    {
	        Log.i(TAG, "instruction from app, not need to send back");
	        return;
	    }
	    
		if(sRCServiceCallback != null)
		{
			try {
				sRCServiceCallback.onDisconnected();
				Log.d(TAG,"send disconnected to video activity");
            } catch (DeadObjectException e) {
                Log.w(TAG, "sVideoServiceCallback dead:" + e.toString());
                sRCServiceCallback = null;
			} catch (RemoteException e) {
                e.printStackTrace();
            }
			Log.d(TAG,"after call service callback.");
		}
	}
	
	/**
	 * Holds the version parsed on the last connect(), or a default Version if none was available.
	 */
	public static Version getRemoteVersion()
	{
		return sRemoteVersion;
	}
}
