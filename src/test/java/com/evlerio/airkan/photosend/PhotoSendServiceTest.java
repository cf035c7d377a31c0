/*
 * Tests PhotoSendService against a PhotoReceiver on the loopback address. `bind` runs before each
 * test: it binds the service and registers a callback that turns results, connection changes and
 * errors into strings in `events` and keeps the `savePhotoData` bytes in `saved`. Each test starts
 * a link with `connect`, or tries a closed port. It then sends a file, given data or blocks and
 * compares what the receiver got, which `received` reads, with what was sent. `unbind` unbinds and
 * stops the receiver.
 */
package com.evlerio.airkan.photosend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.os.Looper;

import com.evlerio.airkan.photosend.aidl.IPhotoSendService;
import com.evlerio.airkan.photosend.aidl.IPhotoSendServiceCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.tv.PhotoReceiver;

@RunWith(RobolectricTestRunner.class)
public class PhotoSendServiceTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final BlockingQueue<byte[]> saved = new LinkedBlockingQueue<>();
    /**
     * Built with 0; the tests connect to whatever port `getPort` reports.
     */
    private PhotoReceiver tv;
    private IPhotoSendService service;
    private final ServiceConnection conn = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName n, IBinder b) { service = IPhotoSendService.Stub.asInterface(b); }
        @Override public void onServiceDisconnected(ComponentName n) {}
    };

    @Before
    public void bind() throws Exception {
        tv = new PhotoReceiver(0);
        ctx.bindService(new Intent(ctx, PhotoSendService.class), conn, Context.BIND_AUTO_CREATE);
        // Idling delivers `onServiceConnected`, which sets `service`. Without it, `service` would
        // still be null on the next line.
        shadowOf(Looper.getMainLooper()).idle();
        service.registerCallback(new IPhotoSendServiceCallback.Stub() {
            @Override public void onSendResult(boolean ok, int handle) { events.add("result " + ok + " " + handle); }
            @Override public void onConnected(boolean up) { events.add("connected " + up); }
            @Override public void onError(int error) { events.add("error " + error); }
            @Override public void savePhotoData(byte[] data, int handle, String name) { saved.add(data); }
            // Block-info and block-data callbacks are ignored; only whole-photo data is kept.
            @Override public void SaveMultiBlockDataInfo(String name, int blocks, int handle, int left) {}
            @Override public void savePhotoDataM(byte[] data, int order, int length) {}
        });
    }

    @After
    public void unbind() {
        ctx.unbindService(conn);
        tv.stop();
    }

    /** The next callback, delivering the main looper's work meanwhile (10 s at most). */
    private String next() throws InterruptedException {
        // 1000 rounds of 10 ms make about 10 s. It returns null instead of throwing, so an
        // `assertEquals` against it shows the missing event as null.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String e = events.poll(10, TimeUnit.MILLISECONDS);
            if (e != null) return e;
        }
        return null;
    }

    private PhotoReceiver.Image received() throws InterruptedException {
        // Waits on the receiver's own queue without idling the looper, and returns null after 10
        // s.
        return tv.received.poll(10, TimeUnit.SECONDS);
    }

    private void connect() throws Exception {
        // The 1920x1080 screen is what `jpegIsFittedToTheTvScreen` scales into.
        service.startPhotoSend("127.0.0.1", tv.getPort(), 1920, 1080);
        assertEquals("connected true", next());
    }

    private static byte[] jpeg(int w, int h, boolean noise) {
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // A solid colour compresses small. With `noise`, seeded random values replace every pixel,
        // which gives large but repeatable JPEGs.
        bm.eraseColor(0xff3366cc);
        if (noise) {
            int[] px = new Random(1).ints(w * h).toArray();
            bm.setPixels(px, 0, w, 0, 0, w, h);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    private String file(byte[] data) throws Exception {
        // A temporary file in the cache directory; the service is given its path.
        File f = File.createTempFile("photo", ".jpg", ctx.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f.getPath();
    }

    private static boolean samePixels(byte[] a, byte[] b) {
        // Compares decoded pixels, not bytes, so data that was re-encoded with the same pixels
        // still matches.
        return BitmapFactory.decodeByteArray(a, 0, a.length).sameAs(BitmapFactory.decodeByteArray(b, 0, b.length));
    }

    @Test
    public void jpegIsFittedToTheTvScreen() throws Exception {
        connect();
        // A 4000x3000 image on a 1920x1080 screen is limited by height: 1080/3000 = 0.36, and 4000
        // × 0.36 = 1440, hence 1440x1080.
        service.sendPhoto(file(jpeg(4000, 3000, false)), 7, 1, false, false);
        PhotoReceiver.Image got = received();
        assertEquals("7 1 1440x1080", got.id + " " + got.format + " " + got.width + "x" + got.height);
        assertEquals("result true 7", next());
        // `savePhotoData` must receive exactly the bytes the receiver got.
        assertArrayEquals(got.data, saved.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void rawFileArrivesByteForByte() throws Exception {
        connect();
        byte[] data = new byte[70000];
        new Random(2).nextBytes(data);
        // With format 2 and the first flag true, random bytes that are not an image must arrive
        // unchanged.
        service.sendPhoto(file(data), 8, 2, true, false);
        PhotoReceiver.Image got = received();
        assertEquals(2, got.format);
        assertArrayEquals(data, got.data);
        assertEquals("result true 8", next());
    }

    @Test
    public void givenDataIsSent() throws Exception {
        connect();
        byte[] data = jpeg(64, 48, true);
        service.sendPhotoData(file(data), data, 9, 1, false, false);
        PhotoReceiver.Image got = received();
        assertEquals("9 64x48", got.id + " " + got.width + "x" + got.height);
        assertTrue(samePixels(data, got.data));
        assertEquals("result true 9", next());
    }

    @Test
    public void blocksArriveWhole() throws Exception {
        connect();
        byte[] data = jpeg(600, 400, true);
        // The block size is 256 KiB, and `blocks` rounds up: 600000 bytes give (600000 + 262143) /
        // 262144 = 3.
        int trunk = 256 * 1024, blocks = (data.length + trunk - 1) / trunk;
        assertTrue(blocks > 1);
        // Announces the file, block count, handle 10 and total length before any block is sent.
        service.MultiBlockDataInfo(file(data), 1, blocks, 10, data.length, false, false);
        for (int i = 0; i < blocks; i++) {
            // `Math.min` cuts the last block short at the end of the data.
            byte[] block = Arrays.copyOfRange(data, i * trunk, Math.min(data.length, (i + 1) * trunk));
            service.sendPhotoDataM(block, i, block.length);
        }
        assertTrue(samePixels(data, received().data));
        assertEquals("result true 10", next());
    }

    @Test
    public void failureFromTheTvIsAnError() throws Exception {
        // The receiver is set to fail before the link starts, and the send then ends in error -11.
        tv.setFail(true);
        connect();
        service.sendPhoto(file(new byte[] {1, 2, 3}), 11, 2, false, false);
        assertEquals("error -11", next());
    }

    @Test
    public void closedPortDoesNotConnectAndALaterStartWorks() throws Exception {
        int port;
        // Binds to port 0 to get a free port, then closes it so that nothing listens there.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        service.startPhotoSend("127.0.0.1", port, 1920, 1080);
        List<String> got = Arrays.asList(next(), next()); // either order: the error comes through the sender's thread
        assertTrue(got.toString(), got.contains("error -1") && got.contains("connected false"));
        // A failed start does not prevent a new link: the next start connects and a send reaches
        // the receiver.
        connect(); // a later start works
        service.sendPhoto(file(new byte[] {1, 2, 3}), 12, 2, false, false);
        assertEquals(12, received().id);
    }

    @Test
    public void stopEndsTheLink() throws Exception {
        connect();
        // Stopping is reported as "connected false".
        service.stopPhotoSend();
        assertEquals("connected false", next());
    }
}
