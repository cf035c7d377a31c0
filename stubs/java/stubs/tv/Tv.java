package stubs.tv;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * Stand-in for a TV (a device, not to be had here). On 127.0.0.1 only: listens on a free port and
 * hands each connection to its Session on a thread of its own; announces itself by mDNS (JmDNS on
 * 127.0.0.1) under its name and type with its TXT extra text; registers with the SDP stand-in as a
 * box of the access point sApMac. Logs what it does ("TV ...").
 */
public class Tv {
    /** The access point of the TV's network: the one com.evlerio.testing.Wifi gives the phone. */
    public static String sApMac = "02:00:00:00:00:01";

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    private final String mName;
    private final String mType;
    private final String mExtraText;
    private final Session mSession;
    private boolean mAnnounce = true;
    private ServerSocket mServer;
    private JmDNS mJmdns;
    private final List<Socket> mSockets = new CopyOnWriteArrayList<Socket>();

    public Tv(String name, String type, String extraText, Session session) {
        mName = name;
        mType = type;
        mExtraText = extraText;
        mSession = session;
    }

    /** Extra text in the TXT form MdnsExtraData parses: each "key=value" after a char giving its length. */
    public static String txt(String... keyValues) {
        StringBuilder sb = new StringBuilder();
        for (String kv : keyValues) {
            sb.append((char) kv.length()).append(kv);
        }
        return sb.toString();
    }

    /** The TV's usual extra text: photo port, a 1920x1080 screen, protocol version 0x01000300. */
    public static String extraText(int photoPort) {
        return txt("photoport=" + photoPort, "scrnw=1920", "scrnh=1080", "protver=" + 0x01000300);
    }

    /** Start without the mDNS announcement: a box only the SDP server knows. Call before start. */
    public Tv unannounced() {
        mAnnounce = false;
        return this;
    }

    public Tv start(String sdpUrl) throws IOException {
        mServer = new ServerSocket(0, 50, LOOPBACK);
        Thread accept = new Thread(() -> {
            while (!mServer.isClosed()) {
                try {
                    Socket s = mServer.accept();
                    mSockets.add(s);
                    System.out.println("TV " + mName + " connection from " + s.getRemoteSocketAddress());
                    new Thread(() -> {
                        try {
                            mSession.serve(s);
                        } catch (IOException e) {
                            System.out.println("TV " + mName + " session ended: " + e);
                        } finally {
                            close(s);
                            mSockets.remove(s);
                        }
                    }, "TV-session-" + mName).start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "TV-accept-" + mName);
        accept.setDaemon(true);
        accept.start();
        if (mAnnounce) {
            mJmdns = JmDNS.create(LOOPBACK, mName);
            mJmdns.registerService(ServiceInfo.create(mType, mName, getPort(), 0, 0, mExtraText.getBytes("UTF-8")));
            System.out.println("TV " + mName + " announced " + mType + " port " + getPort());
        }
        if (sdpUrl != null) {
            register(sdpUrl);
        }
        return this;
    }

    public int getPort() {
        return mServer.getLocalPort();
    }

    public void stop() {
        if (mJmdns != null) {
            close(mJmdns); // says goodbye for its service first
            mJmdns = null;
            System.out.println("TV " + mName + " unannounced");
        }
        close(mServer);
        for (Socket s : mSockets) {
            close(s);
        }
        System.out.println("TV " + mName + " stopped");
    }

    private void register(String sdpUrl) throws IOException {
        String form = "apMac=" + enc(sApMac) + "&Name=" + enc(mName)
                + "&Mac=" + enc(String.format("02:%02x:%02x:%02x:%02x:%02x", (Object[]) macBytes()))
                + "&Ip=" + enc(LOOPBACK.getHostAddress()) + "&Type=" + enc(mType)
                + "&Port=" + getPort() + "&checkPort=" + getPort() + "&extraText=" + enc(mExtraText);
        HttpURLConnection conn = (HttpURLConnection) new URL(sdpUrl + "/register").openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        System.out.println("TV " + mName + " registered with " + sdpUrl + ": HTTP " + conn.getResponseCode());
        conn.disconnect();
    }

    private Integer[] macBytes() {
        int h = mName.hashCode();
        return new Integer[] { h >>> 24, (h >> 16) & 0xff, (h >> 8) & 0xff, h & 0xff, mName.length() & 0xff };
    }

    private static String enc(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }

    private static void close(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
