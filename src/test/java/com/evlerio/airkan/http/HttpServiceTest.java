/*
 * Drives HttpService only through its AIDL interface under Robolectric. Each test binds, starts
 * the server, turns local files into URLs with formatUrl or formatUrlList, then fetches them over
 * real loopback sockets. The main looper is paused, so service callbacks and posted work run only
 * inside idle(). The later tests check that startHttpd and stopHttpd calls are counted and that
 * unbinding shuts the server down.
 */
package com.evlerio.airkan.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.evlerio.airkan.http.aidl.IHttpService;
import com.evlerio.testing.Wifi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private IHttpService http;
    private final ServiceConnection conn = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, final IBinder binder) {
            // through the generated proxy, as an app in another process calls it
            http = IHttpService.Stub.asInterface(new Binder() {
                // Returning null makes asInterface build the generated Proxy rather than hand back
                // the service's local object; onTransact forwards each call's parcels to the real
                // binder.
                public IInterface queryLocalInterface(String descriptor) {
                    return null;
                }

                protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                        throws RemoteException {
                    return binder.transact(code, data, reply, flags);
                }
            });
        }

        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Before
    public void bind() throws Exception {
        Wifi.connected();
        app.bindService(new Intent(app, HttpService.class), conn, Context.BIND_AUTO_CREATE);
        // onServiceConnected is posted to the paused main looper, so http stays null until idle
        // runs it.
        idle();
    }

    @After
    public void unbind() {
        if (http != null) app.unbindService(conn);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File file(String name, String text) throws IOException {
        File f = new File(app.getCacheDir(), name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Two-second timeouts make a server that does not answer fail the test quickly instead of
        // stalling it.
        c.setConnectTimeout(2000);
        c.setReadTimeout(2000);
        return c;
    }

    private static byte[] get(String url) throws IOException {
        try (InputStream in = open(url).getInputStream()) {
            return in.readAllBytes();
        }
    }

    private String started() throws Exception {
        http.startHttpd();
        idle();
        // The probe URL lets the lifecycle tests ask later whether the same server still answers.
        return http.formatUrl(file("probe.txt", "probe").getPath());
    }

    private static void assertRefused(String url) throws IOException {
        // A plain socket connect to the URL's port. A ConnectException means nothing listens
        // there, and the test passes; a connect that succeeds fails the test.
        try (Socket s = new Socket("127.0.0.1", new URL(url).getPort())) {
            fail("port still open: " + url);
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void formatUrlServesTheFileAndAnUnknownNameIs404() throws Exception {
        http.startHttpd();
        idle();
        String url = http.formatUrl(file("clip.mp4", "movie bytes").getPath());
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/-?\\d+\\.mp4"));
        HttpURLConnection c = open(url);
        // The type follows the .mp4 in the URL's name, not the file's content.
        assertEquals("video/mp4", c.getContentType());
        try (InputStream in = c.getInputStream()) {
            assertArrayEquals("movie bytes".getBytes("UTF-8"), in.readAllBytes());
        }
        // Swapping the last path segment for a name the server was never given yields 404.
        assertEquals(404, open(url.replaceAll("/[^/]*$", "/none.mp4")).getResponseCode());
    }

    @Test
    public void formatUrlListServesLocalPathsKeepsHttpUrlsInOrder() throws Exception {
        http.startHttpd();
        idle();
        List<String> urls = http.formatUrlList(Arrays.asList(file("a.jpg", "first").getPath(),
                "http://tv.example/b.mp3", file("c.png", "third").getPath()));
        assertEquals(3, urls.size());
        // An http URL comes back unchanged at its own index, between the two served files.
        assertEquals("http://tv.example/b.mp3", urls.get(1));
        // The first entry's name must begin with 0, followed by the same number form that
        // formatUrl uses.
        assertTrue(urls.get(0), urls.get(0).matches("http://127\\.0\\.0\\.1:\\d+/0-?\\d+\\.jpg"));
        assertArrayEquals("first".getBytes("UTF-8"), get(urls.get(0)));
        assertArrayEquals("third".getBytes("UTF-8"), get(urls.get(2)));
    }

    @Test
    public void formatUrlListRightAfterStartHttpdServesTheFile() throws Exception {
        // There is no idle between the start and formatUrlList, so the file must be servable
        // before any queued main-looper work has run.
        http.startHttpd();
        List<String> urls = http.formatUrlList(Arrays.asList(file("d.txt", "at once").getPath()));
        assertArrayEquals("at once".getBytes("UTF-8"), get(urls.get(0)));
    }

    @Test
    public void closeHttpSessionKeepsServing() throws Exception {
        String url = started();
        assertEquals(0, http.closeHttpSession());
        idle();
        assertArrayEquals("probe".getBytes("UTF-8"), get(url));
    }

    @Test
    public void stopHttpdStopsOnceTheLastStarterStops() throws Exception {
        String url = started();
        // After a second start, the first stop leaves the server up; only the matching second stop
        // closes the port.
        http.startHttpd();
        http.stopHttpd();
        idle();
        assertArrayEquals("probe".getBytes("UTF-8"), get(url));
        http.stopHttpd();
        idle();
        assertRefused(url);
    }

    @Test
    public void unbindStopsTheServerAndTheNextStarterCanStopIt() throws Exception {
        String url = started();
        // Unbinding closes the port even though stopHttpd was never called; after a rebind, a new
        // start and one stop close it again.
        app.unbindService(conn);
        idle();
        assertRefused(url);
        bind();
        url = started();
        http.stopHttpd();
        idle();
        assertRefused(url);
    }
}
