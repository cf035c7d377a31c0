/*
 * Streams photos and video thumbnails to a remote display through the native photocli library,
 * with the work split across two threads. Running this object as a thread calls thdstart, then
 * polls the exit flag every 100 ms until stopsender sets it, and then calls thdstop and reports
 * the disconnection. Each photo request is posted as a Bundle message to SenderHandler on its own
 * HandlerThread, which decodes and scales the image, JPEG-encodes it, writes its EXIF orientation
 * and passes the bytes to send_image. The static showingHandle marks the current request, and
 * every stage checks toReturn so that work for an older handle stops early. onSocketConnected sets
 * mDataConnected, and send_file waits on that flag before it sends.
 */
package com.evlerio.airkan.photosend;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.evlerio.airkan.common.Constant;
import com.evlerio.airkan.common.Log;
import com.evlerio.airkan.phone.aidl.IAirkanClientService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PhotoSender extends Thread {

	private static String TAG = "PhotoSender";
	/**
	 * Static, so every PhotoSender instance shares it. It is written by the sendPhoto* methods on
	 * the caller's thread and read by toReturn on the handler thread, which is why it is volatile;
	 * init resets it to -1.
	 */
	private static volatile int showingHandle = -1;
	
	// proc of native code of sending picture
	private native int thdstart(byte[] ip,int port);
	private native int thdstop();
	private native int readytosend();
	private native int send_image(short imageid, byte[] mfile, byte format);
	private native int send_image_b(short imageid, byte[] mfile);
	
	//exitflag:used to control if the photo display service is over
	//stopslideflag:not used now
	private int exitflag = 0;			
	private int stopslideflag = 0;
	/**
	 * Base polling period in ms: send_file sleeps this long per wait step, and run sleeps twice
	 * this long per exit check.
	 */
	private int sleepInterval = 50;

	//server ip , default 10.1.1.103

	private int server_port = Constant.PHOTO_TCP_PORT;
	private String server_ip = "10.1.1.103";
	private PhotoSendService.PhotoSendServiceHandler mPhotoSendServiceHandler = null;
	
	// define display parameters,default is 1920*1080
	private int remoteW = 1920;
	private int remoteH = 1080;
	private volatile boolean showType = true;
	// define sender handler and handler thread
	private SenderHandler senderHandler = null;
	private HandlerThread handlerThread = null;
	// define message types handled by SenderHandler
	private static final int SENDER_MESSAGE = 10;
	private static final int REMOTE_SHOW_HANDLE = 11;
	private static final int SENDER_ERROR_MESSAGE = 12;
	private static final int SENDER_DATA = 13;
	private static final Paint sPaint = new Paint();
	
	private IAirkanClientService phoneService = null;
	private int serviceHandleLoc = 0;
	private Context mContext = null;
	
	public void setService(IAirkanClientService svc, int svch){
		phoneService = svc;
		serviceHandleLoc = svch;
	}
	
	public PhotoSender(Context context, String ip, int port) {
		Log.d(TAG, "enter photoSender");
		mContext = context;
		server_ip = ip;
		server_port = port;
		init();
	}

	public PhotoSender(Context context,String ip,int port,PhotoSendService.PhotoSendServiceHandler statusHandler){
		Log.d(TAG, "enter photoSender");
		mContext = context;
		server_ip = ip;
		server_port = port;
		mPhotoSendServiceHandler = statusHandler;
		init();
	}
	
	public PhotoSender(Context context) {
		Log.d(TAG, "enter photoSender");
		mContext = context;
		init();
	}
	
	public PhotoSender(Context context,PhotoSendService.PhotoSendServiceHandler statusHandler) {
		Log.d(TAG, "enter photoSender3");
		mContext = context;
		mPhotoSendServiceHandler = statusHandler;
		init();
	}

	/**
	 * Called by every constructor, so each instance starts its own HandlerThread before run is
	 * called, and photo requests can be queued before the native session is up.
	 */
	private void init(){
		//set exitflag to 0 which means service run normally
		exitflag = 0;
		//set stopslideflag to 0 not used now
		stopslideflag = 0;
		mDataConnected = false;
		mIsFirstPhoto = true;
		errorReported = false;
		showingHandle = -1;
		createSenderHandler();
	}

	/**
	 * Combined getter and setter: only 0 or 1 changes the flag, so run passes 2 to read it without
	 * changing it. It is synchronized because run and stopsender call it from different threads.
	 */
	public synchronized int exitflag(int flag){
		if(1==flag||0==flag){ 
			exitflag = flag; 
		}
		return exitflag;
	}
	public synchronized int stopslideflag(int flag){
		if(1==flag||0==flag){ 
			stopslideflag = flag; 
		}
		return stopslideflag;
	}
	public void setShowType(boolean flag){
		showType = flag;
	}
	
	@Override	
	public void run() {
		//start sending picture thread
		Log.i(TAG, "to start send thread");
		// IP string bytes in the platform default charset, passed to the native start together
		// with the port.
		byte[] bip = server_ip.getBytes();
		// If the native start fails, run() reports a disconnected status and returns without
		// calling thdstop().
		int ret = thdstart(bip,server_port);
		if(ret < 0){
			Log.e(TAG, "start socket thread failed");
			if(mPhotoSendServiceHandler!=null){
				mPhotoSendServiceHandler.sendConnStatus(false);
			}
			return ;
		}
		
		// Polling ends within about 100 ms (two sleep intervals) after stopsender stores 1. An
		// interrupt is logged and the loop continues.
		while(1!=exitflag(2)){   // wait until the exit flag is set
			try{
				Thread.sleep(sleepInterval*2);
			}catch(InterruptedException e){
				e.printStackTrace();
			}  			
		}//while
		
		//after sending thread stopped
		thdstop();
		Log.i(TAG, "exit flag is set, exit");
		
		// The status is reported only after thdstop returns, so the service learns of the
		// disconnection once the native session has already stopped.
		if(mPhotoSendServiceHandler!=null){
			mPhotoSendServiceHandler.sendConnStatus(false);
			Log.d(TAG, "send out dis conn status message");
		}else {
			Log.w(TAG, "status handler is not available");
		}
	}

	public void stopsender(){
		//set exitFlag to 1,which causes thread end
		exitflag(1);
		//stop sending msg
		Log.d(TAG, "stop send thread");
		// quit stops the looper from dispatching further queued messages, and interrupt wakes a
		// sleep in send_file's wait loop. That loop still ends only through its count or cancel
		// check. The field is cleared before the interrupt so that no later stopsender call acts
		// on it again.
		if (handlerThread != null) {
			handlerThread.quit();
			Thread t = handlerThread;
			handlerThread = null;
			t.interrupt();
		}
		mDataConnected = false;
	}
	
	//stop handler send message
	public void stopSendMessage(){
		Log.d(TAG, "remove message in queue");
		// Drops only queued file requests; queued SENDER_DATA messages still run. sendShowingPhoto
		// clears both kinds.
		senderHandler.removeMessages(SENDER_MESSAGE);
	}

	
	public void createSenderHandler(){
		handlerThread = new HandlerThread("h_Thread");
		handlerThread.start();
		senderHandler = new SenderHandler(handlerThread.getLooper());
	}

	private void sendonefile(String name, short handle, byte format, boolean isChanged) {
		Log.i(TAG, "send file:" + name + "  handle: " + handle);
		processfile(name, handle, format, isChanged);
	}
	//receive remote window size
	public void setScreenSize(String ip, int port, int rW, int rH){
		server_ip = ip;
		server_port = port;
		remoteW = rW;
		remoteH = rH;
	}
	
	/**
	 * Picks the pipeline for the format: Image and XMFSBS are re-encoded, GIF bytes are sent as
	 * read from disk, and Video sends one frame. Unknown formats are ignored, and the return value
	 * is 0 in every case.
	 */
	private int processfile(String filename, short handle, byte format, boolean isChanged){
		//dispatch according to the file format
		switch (format) {
		case Constant.FORMAT_Image:
		case Constant.FORMAT_XMFSBS:
			//send jpg
			sendJPEGFile(handle, format, isChanged, filename);
			break;
		case Constant.FORMAT_GIF:
			send_file(handle, readFile(filename), format);
			break;
		case Constant.FORMAT_Video:
			sendVideoFirstFrame(filename, handle, format);
			break;

		default: 
			break;
		}
		return 0;
	}
	
	//read file to bytes[]
	private byte[] readFile(String filename){
		byte[] b = null;
		
		InputStream in;
		try {
			File f = new File(filename);
			in = new FileInputStream(f);
			b = new byte[(int)f.length()];
			in.read(b);
			in.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			b = null;
		} catch (IOException e) {
			e.printStackTrace();
			b = null;
		}
		return b;
	}
	
	
	/**
	 * Pipeline: extract a frame, scale it, JPEG-encode it at quality 90, send it, then hand the
	 * same bytes to saveImage. A cancel check runs between stages so a newer request can abandon
	 * this one.
	 */
	private void sendVideoFirstFrame(String filename, short handle, byte format){
		Bitmap bm = createVideoFrame(filename);
		if (bm == null) {
			return;
		}else {
			Log.d(TAG , "video frame is pull out");
		}
		if (toReturn(handle)) {
			Log.d(TAG, "cancel in sendVideoFirstFrame 1");
			return;
		}
		// Unlike photos, the frame is scaled with bmpResize2, which fills the display when the
		// frame is at least as large as the display in either dimension.
		bm = bmpResize2(bm, remoteW, remoteH);
		Log.d(TAG , "video frame is resized");
		if(bm == null){
			return;
		}
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		if (toReturn(handle)) {
			Log.d(TAG, "cancel in sendVideoFirstFrame 2");
			return;
		}
		bm.compress(Bitmap.CompressFormat.JPEG, 90, stream);
		byte[] b = stream.toByteArray();
		Log.d(TAG , "video frame is compressed into jpeg");
		bm.recycle();
		if (toReturn(handle)) {
			Log.d(TAG, "cancel in sendVideoFirstFrame 3");
			return;
		}
		//now send thumbnail to TV
		send_file(handle, b, format);
		if (toReturn(handle)) {
			Log.d(TAG, "cancel in sendVideoFirstFrame 4");
			return;
		}
		//then it will send thumbnail to phone 
		saveImage(filename, b, handle);
	}
	
	/**
	 * Draws the mark centered over a copy of src; for example, a 1920x1080 source with a 100x100
	 * mark gets the mark at (910, 490). If the mark is larger than src in either dimension, src is
	 * returned unchanged. A null src gives null.
	 */
	private Bitmap createNewBitmap(Bitmap src, Bitmap playMark) {  
	  
        if(src == null) {  
            return null;  
        }  
  
        int w = src.getWidth();  
        int h = src.getHeight();  
  
        int ww = playMark.getWidth();  
        int wh = playMark.getHeight();  
  
        if(w < ww || h < wh) {  
            return src;  
        }  
  
        //create the new blank bitmap  
        Bitmap newb = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888 );
  
        Canvas cv = new Canvas(newb);  
        //draw src into  
        cv.drawBitmap(src, 0, 0, null);
        //draw watermask into  
        cv.drawBitmap(playMark, (w-ww)/2, (h-wh)/2, null);
        //save all clip  
        cv.save();
        //store  
        cv.restore();
          
        return newb;  
    }  
	
	/**
	 * Uses MediaMetadataRetriever through reflection. On SDK 9 and below it calls captureFrame;
	 * above that it tries the embedded picture first and falls back to getFrameAtTime. Any failure
	 * leaves the result null, and the finally block releases the retriever whenever it was
	 * created.
	 */
	public static Bitmap createVideoFrame(String filePath){
		Bitmap bitmap = null;
		Class<?> clazz = null;
		Object instance = null;
		try {
			clazz = Class.forName("android.media.MediaMetadataRetriever");
			instance = clazz.newInstance();
			
			Method method = clazz.getMethod("setDataSource", String.class);
			method.invoke(instance, filePath);
				
			if (Build.VERSION.SDK_INT <= 9) {
				bitmap = (Bitmap) clazz.getMethod("captureFrame").invoke(instance);
			} else {
				byte[] data = (byte[]) clazz.getMethod("getEmbeddedPicture").invoke(instance);
				
				if (data != null) {
					bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				}
	
				if (bitmap == null) {
					bitmap = (Bitmap) clazz.getMethod("getFrameAtTime").invoke(instance);
				}
			}
			
		} catch (IllegalArgumentException ex) {
		  
		} catch (RuntimeException ex) {
		   
		} catch (InstantiationException ex) {
		    Log.e(TAG, "createVideoThumbnail", ex);
		} catch (InvocationTargetException ex) {
		    Log.e(TAG, "createVideoThumbnail", ex);
		} catch (ClassNotFoundException ex) {
		    Log.e(TAG, "createVideoThumbnail", ex);
		} catch (NoSuchMethodException ex) {
		    Log.e(TAG, "createVideoThumbnail", ex);
		} catch (IllegalAccessException ex) {
		    Log.e(TAG, "createVideoThumbnail", ex);
		} finally {
		    try {
		         if (instance != null) clazz.getMethod("release").invoke(instance);
		    } catch (Exception ignored) {
		    	 
		    }
		}
		return bitmap;
	}
	
	
	/**
	 * Same as createNewBitmap except that the icon is drawn at the top-left corner (0, 0) instead
	 * of the center.
	 */
	private Bitmap createBitmap( Bitmap src, Bitmap icon ) {  
		  
        if(src == null) {  
            return null;  
        }  
  
        int w = src.getWidth();  
        int h = src.getHeight();  
  
        int ww = icon.getWidth();  
        int wh = icon.getHeight();  
  
        if(w < ww || h < wh) {  
            return src;  
        }  
  
        //create the new blank bitmap  
        Bitmap newb = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888 );
  
        Canvas cv = new Canvas(newb);//create canvas by newb  
        //draw src into  
        cv.drawBitmap(src, 0, 0, null);
        //draw watermask into  
        cv.drawBitmap(icon, 0, 0, null);
        //save all clip  
        cv.save();
        //store  
        cv.restore();
          
        return newb;  
    }
	
	
	private boolean mIsFirstPhoto = true;
	
	

	/**
	 * Returns b untouched when the data is not cached and the angle is 0 or 360. Otherwise it
	 * writes b to a temporary file, sets the orientation tag with ExifInterface and reads the file
	 * back, returning null on I/O failure. Cached data is always rewritten, so an angle of 0 gets
	 * ORIENTATION_NORMAL. The temporary path is shared, and both shown callers run on the handler
	 * thread only.
	 */
	private byte[] addExif(int degree, byte[] b, boolean cachedData){
		
		Log.d(TAG, "start addExif 1");
		if (!cachedData && (degree == 0 || degree==360)) {
			return b;
		}
		String tempFile = mContext.getFilesDir().getAbsolutePath()+"tempexif.jpg";
		File file = new File(tempFile);
		try {
			if (file.exists()) {
				file.delete();
			}
			file.createNewFile();
			OutputStream out = new FileOutputStream(file);
			try {
				out.write(b);
			} finally {
				out.close();
			}
			ExifInterface exif = new ExifInterface(tempFile);
			 int orientation = ExifInterface.ORIENTATION_NORMAL;
			 switch (degree) {
			case 90:
				orientation = ExifInterface.ORIENTATION_ROTATE_90;
				break;
			case 180:
				orientation = ExifInterface.ORIENTATION_ROTATE_180;
				break;
			case 270:
				orientation = ExifInterface.ORIENTATION_ROTATE_270;
				break;
			default:
				break;
			 }
			 exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
	         exif.saveAttributes();
	         InputStream input = new FileInputStream(file);
	         int length = (int) file.length();
	         byte[] data = new byte[length];
	         try {
	             input.read(data, 0, length);
	         } finally {
	             input.close();
	         }
	         return data;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * The pixels are never rotated; the orientation travels in the EXIF tag instead. For 90 and
	 * 270 degrees the width and height bounds are swapped, because the stored pixels are turned
	 * relative to how they are shown.
	 */
	private void sendJPEGFile(short handle, byte format, boolean isChanged, String filename) {
		Bitmap bm = null;
		int degrees = 0;

		degrees = RotatedImage(filename);
		if (toReturn(handle)) {
			Log.d(TAG, "cancel in sendJPEGFile 1");
			return;
		}
		switch (degrees) {
		case 90:
		case 270:
			
			// For example, with a 1920x1080 display and a 90-degree image, the stored pixels are
			// fitted into 1080x1920 so that the picture fits 1920x1080 after the receiver rotates
			// it.
			bm = decodeSampledBitmapFromResource(filename, 
					remoteH, 
					remoteW,
					handle);
			break;
		case 180:
		case 0:
		default:
			bm = decodeSampledBitmapFromResource(filename, 
					remoteW, 
					remoteH,
					handle);
			break;
		}
		if (bm == null) {
			return;
		}
		bm.setHasAlpha(true);
		if (toReturn(handle)) {
			Log.d(TAG, "cancel in sendJPEGFile 2");
			return;
		}
		switch (degrees) {
		case 90:
		case 270:
			// bmpResize3 keeps the aspect ratio and fits the bitmap inside the box, enlarging it
			// if it is smaller.
			bm = bmpResize3(bm, remoteH, remoteW);
			break;
		case 180:
		case 0:
		default:
			bm = bmpResize3(bm, remoteW, remoteH);
			break;
		}
		
		if(bm == null){
			return;
		}
		if (toReturn(handle)) {
			Log.d(TAG, "cancel in sendJPEGFile 5");
			return;
		}
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		if (toReturn(handle)) {
			Log.d(TAG, "cancel in sendJPEGFile 3");
			return;
		}
		bm.compress(Bitmap.CompressFormat.JPEG, 90, os);
		bm.recycle();
		if (toReturn(handle)) {
			Log.d(TAG, "cancel in sendJPEGFile 4");
			return;
		}
		// The false flag means unrotated images skip the temporary-file round trip.
		byte[] data = addExif(degrees, os.toByteArray(), false); //+Exif
		Log.d(TAG, "start addExif over");
		if (data == null) {
			return;
		}
		send_file(handle, data, format);
		if (toReturn(handle)) {
			Log.d(TAG, "cancel in sendJPEGFile 5");
			return;
		}
		saveImage(filename, data, handle);
	}
	
	//true when the handle is no longer the one to show
	private static boolean toReturn(int handle){
		return handle != showingHandle;
	}
	
	/**
	 * Maps the EXIF orientation tag to 0, 90, 180 or 270 degrees. Any other tag value, a missing
	 * or unparsable tag, or a read error gives 0.
	 */
	private int RotatedImage(String filename){
		int degrees = 0;
		try {
			ExifInterface exif = new ExifInterface(filename);
			String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
			switch (Integer.parseInt(orientation)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degrees = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degrees = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degrees = 270;
				break;
			default:
				degrees = 0;
				break;
			}
			Log.d(TAG, "image orientation by degree: " + degrees);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			// no or invalid orientation tag, keep 0 degrees
			e.printStackTrace();
		}
		return degrees;
	}
	
	/**
	 * Builds a rotated copy with a Matrix; with 0 degrees the same bitmap object is returned.
	 */
	private Bitmap RotateImagebyDegrees(Bitmap bm, int degrees){

        Log.d(TAG, "image orientation by degree: " + degrees);
        if (degrees != 0) {
        	//need to rotate the bitmap by Matrix
        	Matrix matrix = new Matrix();
        	matrix.setRotate(degrees);
        	bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
        }
        return bm;
		
	}
	
	/**
	 * Handles SENDER_DATA: the caller's encoded bytes are sent with only their EXIF orientation
	 * refreshed, and never decoded or scaled. The method returns 1 on cancel and 0 otherwise, even
	 * when send_file fails.
	 */
	private int send_file_cached(String fileName, short handle, byte[] pkt, byte format){
		int	degree = RotatedImage( fileName);
		
		if (toReturn(handle)){
			Log.d(TAG, "cancel in sendJPEGFile 1");
			return 1;
		}
		byte[] data = addExif(degree, pkt, true);
		if (toReturn(handle)){
			Log.d(TAG, "cancel in sendJPEGFile 1");
			return 1;
		}
		send_file(handle, data, format);
		return 0;
	}
	
	
	/**
	 * Returns -1 for null data, for a cancel, for timing out while waiting for the data
	 * connection, or when native send_image returns a negative value; it returns 0 after a
	 * successful send.
	 */
	private int send_file(short handle, byte[] pkt, byte format){
		if(pkt!=null){
			//contains data, send it to tv
			//no connection from local to tv
			int i=0;
			// i counts 50 ms sleeps, and the wait ends at i = 60, about 3 s in total. If the
			// connection already exists there is no wait.
			while(!mDataConnected){

				i++;
				if(i>=60||toReturn(handle)){   //wait for 3s max
					Log.w(TAG, "cancel sending in send_file, handle = " + handle + " data connected? i = " + i);
					return -1;
				}
				try{
					Thread.sleep(sleepInterval);
				}catch(Exception ex){
					Log.e(TAG, ex.toString());
				}
			}
			if(toReturn(handle)){
				Log.d(TAG, "cancel in send_file");
				return -1;
			}
			//send imageID = handle, image = pkt, format = format
			int ret = send_image(handle, pkt, format);
			Log.w(TAG, "send file return. format: " + format);
			if(ret < 0){
				Log.e(TAG, "send error");;
				return -1;
			}
			Log.d(TAG, "send out,pkt length:" + pkt.length);
		}else {
			Log.w(TAG, "sending empty file, return.");
			return -1;
		}
		return 0;
	}

	
	//zoom bitmap by ratio, not used now
	private byte[] bmpRecreate(Bitmap bm){
		if (bm == null) {
			return null;
		}
		float scale = 1.0f;
		int bmW = bm.getWidth();
		int bmH = bm.getHeight();
		
		Log.d(TAG, "scale: " + scale);
		//create matrix
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
			
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		Bitmap bmnew = Bitmap.createBitmap(bm, 0, 0, bmW, bmH, matrix, true);
		bmnew.compress(Bitmap.CompressFormat.JPEG, 80, os);
		bmnew.recycle();
		return os.toByteArray();
	}
	//zoom bitmap by display size, not used now
	private byte[] bmpResize(Bitmap bm, int dispW, int dispH){
		if (bm == null) {
			return null;
		}
		//zoom bitmap
		int bmW = bm.getWidth();
		int bmH = bm.getHeight();
		//scale factor
		float wScale = ((float)dispW/(float)bmW);
		float hScale = ((float)dispH/(float)bmH);
		float scale = wScale<hScale?wScale:hScale;
		Log.d(TAG, "scale: " + scale);
		//create matrix
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
			
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		Bitmap bmnew = Bitmap.createBitmap(bm, 0, 0, bmW, bmH, matrix, true);
		bmnew.compress(Bitmap.CompressFormat.JPEG, 80, os);
		bmnew.recycle();
		return os.toByteArray();
	}
	
	private Bitmap bmpResize3(Bitmap bm, int dispW, int dispH){
		if (bm == null) {
			return null;
		}
		//zoom bitmap
		int bmW = bm.getWidth();
		int bmH = bm.getHeight();
		//scale factor
		float wScale = ((float)dispW/(float)bmW);
		float hScale = ((float)dispH/(float)bmH);
		// The smaller ratio wins: 4000x3000 into 1920x1080 gives min(0.48, 0.36) = 0.36, so
		// 1440x1080. An 800x600 source gives 1.8, so it is enlarged to 1440x1080 as well.
		float scale = wScale<hScale?wScale:hScale;
		Log.d(TAG, "scale in bmpResize3: " + scale);
		//create matrix
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		
		return Bitmap.createBitmap(bm, 0, 0, bmW, bmH, matrix, true);
	}
	
	private Bitmap bmpResize2(Bitmap bm, int dispW, int dispH){
		if (bm == null) {
			return null;
		}
		//zoom bitmap
		int bmW = bm.getWidth();
		int bmH = bm.getHeight();
		//scale factor
		float wScale = ((float)dispW/(float)bmW);
		float hScale = ((float)dispH/(float)bmH);
		float scale = 1;
		// When the frame is smaller in both dimensions, the smaller ratio enlarges it to fit:
		// 1280x720 gives 1.5, so 1920x1080. Otherwise the larger ratio fills the display:
		// 3840x1600 gives max(0.5, 0.675) = 0.675, so 2592x1080, wider than the display.
		if (bmW < dispW && bmH < dispH) {
			scale = wScale < hScale ? wScale : hScale;
		}else {
			scale = wScale > hScale ? wScale : hScale;
		}
		
		Log.d(TAG, "scale: " + scale);
		//create matrix
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		
		return Bitmap.createBitmap(bm, 0, 0, bmW, bmH, matrix, true);
	}
	
	/**
	 * Decodes twice: the first pass reads only the bounds to choose a sample size, and the second
	 * decodes the pixels. A cancel between the passes returns null before the costly decode.
	 */
	public static Bitmap decodeSampledBitmapFromResource(
    		String filename, int reqWidth, int reqHeight, int handle) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);
        
        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        Log.d("PhotoSender" , "inSampleSize: " + options.inSampleSize );
        
        if (toReturn(handle)) {
			Log.d(TAG, "cancel in decodeSampledBitmapFromResource");
			return null;
		}
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        options.inScaled = false;
        options.inDither = false;
        return BitmapFactory.decodeFile(filename, options);
    }
	
	
    /**
     * Picks the smaller of the two scale factors and truncates its inverse. For 4000x3000 with a
     * 1920x1080 request, hScale 0.36 gives 2, so the decode is 2000x1500 and bmpResize3 then
     * reduces it to 1440x1080. An image smaller than the request in both dimensions keeps 1.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        float wScale = reqWidth/(float)width;
        float hScale = reqHeight/(float)height;
        
        if (height >= reqHeight || width >= reqWidth) {
        	if (wScale > hScale) {
        		inSampleSize = (int) (1/hScale);
				
			}else {
				inSampleSize = (int) (1/wScale);
			}

            // Keeps the sample size at least 1, the smallest value that decodes at full size.
            if (inSampleSize == 0) {
				inSampleSize = 1;
			}
        }

        return inSampleSize;
    }

	/**
	 * Set once the first error has been reported and cleared only by init.
	 */
	private volatile boolean errorReported = false;
	
	/**
	 * save image to manage thread 
	 * @param filename
	 * @param data
	 * @param handle
	 */
	private void saveImage(String filename, byte[] data, int handle){
		if (mPhotoSendServiceHandler != null) {
			mPhotoSendServiceHandler.saveImageData(filename, handle, data);
			Log.d(TAG, "saved image in saveImage");
		}else {
			Log.w(TAG, "status handler is not available");
		}
		
	}
	
	/**
	 * showingHandle is changed before the request is queued, so a request still in progress stops
	 * at its next check. Older queued requests are still dequeued but return at their first check.
	 * The ing* fields record the most recent request.
	 */
	public void sendPhoto(String filename, short handle, byte format, boolean isChanged){
		showingHandle = handle;
		senderHandler.senderMessage(filename, handle, format,isChanged);
		ingFileName = filename;
		ingHandle = handle;
		ingFormat = format;
		ingIsChanged = isChanged;
		Log.d(TAG, "new ingHandle: " + ingHandle);
	}
	
	/**
	 * Also empties the queue of both file and data requests, so the new handle is processed next,
	 * ahead of stale work.
	 */
	public void sendShowingPhoto(String filename, short handle, byte format, boolean isChanged){
		senderHandler.removeMessages(SENDER_MESSAGE);
		senderHandler.removeMessages(SENDER_DATA);
		showingHandle = handle;
		senderHandler.senderMessage(filename, handle, format,isChanged);
		ingFileName = filename;
		ingHandle = handle;
		ingFormat = format;
		ingIsChanged = isChanged;
		Log.d(TAG, "new ingHandle: " + ingHandle);
	}
	
	/**
	 * For bytes that are already encoded; they go through send_file_cached without being decoded.
	 */
	public void sendPhotoData(String fileName, byte[] data, short handle, byte format, boolean mIsChanged){
		showingHandle = handle;
		senderHandler.sendImageData(fileName, data, handle, format);
		
	}
	/**
	 * Every message runs on the handlerThread looper, so decoding, sending and error reporting
	 * happen one at a time on that thread.
	 */
	public class SenderHandler extends Handler {
		
		public SenderHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "enter handleMessage, thread id: " + Thread.currentThread().getId());
			switch (msg.what) {
			// The Bundle keys read here must match those written by senderMessage and
			// sendImageData.
			case SENDER_MESSAGE:
				//no handle and has file name
					sendonefile(msg.getData().getString("name"),
							msg.getData().getShort("handle"),
							msg.getData().getByte("format"),
							msg.getData().getBoolean("changed"));
					break;
				case REMOTE_SHOW_HANDLE:
					break;
				case SENDER_ERROR_MESSAGE:
					errorProcess(msg.getData().getInt("error"));
					break;
				case SENDER_DATA:
					send_file_cached(msg.getData().getString("name"),
							msg.getData().getShort("handle"), 
							msg.getData().getByteArray("data"), 
							msg.getData().getByte("format"));
					break;
				default:
					super.handleMessage(msg);
			}

		}
		
		/**
		 * Queues a file request under the keys "name", "handle", "format" and "changed".
		 */
		public void senderMessage(String name, short handle, byte format, boolean isChanged){
			Message m = obtainMessage();
			Bundle b = new Bundle();
			b.putString("name", name);
			b.putShort("handle", handle);
			b.putByte("format", format);
			b.putBoolean("changed", isChanged);
			m.setData(b);
			m.what = SENDER_MESSAGE;
			sendMessage(m);
			return;
		}
		
		public void onError(int error){
			Message m = obtainMessage();
			Bundle b = new Bundle();
			b.putInt("error", error);
			m.setData(b);
			m.what = SENDER_ERROR_MESSAGE;
			sendMessage(m);
			return;
		}
		
		public void sendImageData(String fileName, byte[] data, short handle, byte format){
			Message m = obtainMessage();
			Bundle b = new Bundle();
			b.putShort("handle", handle);
			b.putByte("format", format);
			b.putByteArray("data", data);
			b.putString("name", fileName);
			m.setData(b);
			m.what = SENDER_DATA;
			sendMessage(m);
			return;
		}
	}
	//if error has been reported, it will not be reported again
	private void errorProcess(int error){
		Log.w(TAG, "in errorProcess, erron: " + error);
		switch (error) {
		case -1:
		case -2:
		case -3:
		case -4:
		case -5:
		case -6:
		case -9:
		case -10:
		case -11:
			if(mPhotoSendServiceHandler!=null){
				if (!errorReported) {
					mPhotoSendServiceHandler.sendError(error);
					errorReported = true;
					Log.d(TAG, "report error");
				}
			}else {
				Log.w(TAG, "status handler is not available");
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * A result of 1 reports success for the handle; any other value is queued as error -11, which
	 * errorProcess reports if no error has been reported yet.
	 */
	public void sendOk(short handle, short result){
		if (1 == result) {
			//send success, update view
			Log.d(TAG, "in sendOk for handle: " + handle);
			if (mPhotoSendServiceHandler!=null) {
				mPhotoSendServiceHandler.sendResult(true, handle);
			}else {
				Log.w(TAG, "status handler is not available");
			}
			
		}else {
			//send failed
			Log.w(TAG, "photo sendOk is failure");
			senderHandler.onError(-11);
		}
	}
	/**
	 * Posts the error rather than handling it here, so errorProcess and errorReported are used on
	 * the handler thread.
	 */
	public void onError(int error){
		Log.d(TAG, "in onError: " + error);
		senderHandler.onError(error);
	}
	
	private volatile boolean mDataConnected = false;
	/**
	 * Releases the wait in send_file; the flag is cleared again only by stopsender or init.
	 */
	public void onSocketConnected(){
		mDataConnected = true;
		if (mPhotoSendServiceHandler!=null) {
			mPhotoSendServiceHandler.sendConnStatus(true);
			Log.d(TAG, "onSocketConnected to set connect status");
		}else {
			Log.w(TAG, "status handler is not available");
		}
	}
	
	private volatile String ingFileName = null;
	private volatile short ingHandle = -1;
	private volatile byte ingFormat = 0;
	private volatile boolean ingIsChanged = false;

	static{
		// Runs once when the class is initialized, so the photocli library is loaded before any
		// instance can call a native method; the shared paint gets bitmap filtering and dithering.
		sPaint.setFilterBitmap(true);
		sPaint.setDither(true);
		System.loadLibrary("photocli");
	}
}
