package stubs.tv;

import com.evlerio.airkan.common.aidl.photo.ParcelPhotoInfo;
import com.evlerio.airkan.common.aidl.photo.ParcelPhotoQueryData;
import com.evlerio.airkan.common.aidl.photo.ParcelSliderType;
import com.evlerio.airkan.common.aidl.video.ParcelQueryData;
import com.evlerio.airkan.common.aidl.video.ParcelReverseRequest;
import com.evlerio.airkan.parse.PhotoControlData;
import com.evlerio.airkan.parse.PhotoControlPacket;
import com.evlerio.airkan.parse.PlayControlData;
import com.evlerio.airkan.parse.PlayControlPacket;
import com.evlerio.airkan.parse.ReleasePacket;
import com.evlerio.airkan.parse.VersionData;
import com.evlerio.airkan.parse.VersionPacket;
import com.evlerio.airkan.parse.VideoURL;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in (the TV): the airkan control side of a TV, on one accepted connection. It reads the
 * phone's packets with the project's airkan.parse classes and logs what each asks (System.out,
 * "TV "); it answers the version (or refuses it), each play and photo control request with a
 * response for its id, a query with a query result of its own, a photo request with an offer of
 * its photo port and screen size, and, once it has accepted the version, sends a heartbeat every
 * second. Silent, it sends nothing at all. A run can make it send a release, an inform, a pull or a
 * reverse request.
 */
public class AirkanSession implements Session {
    /** What it answers a video query with. */
    public static final int POSITION = 1200, DURATION = 5400;
    private static final byte[] HEARTBEAT = {2, 0, 0};

    private final boolean refuseVersion;
    private final boolean silent;
    private final int photoPort;
    private final short screenWidth, screenHeight;
    /** One line for each packet the phone sent, as logged (heartbeats left out). */
    public final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();
    private volatile OutputStream out;
    private String title, url;

    public AirkanSession(boolean refuseVersion) {
        this(refuseVersion, false, 6089, 1920, 1080);
    }

    public AirkanSession(boolean refuseVersion, boolean silent, int photoPort, int screenWidth,
            int screenHeight) {
        this.refuseVersion = refuseVersion;
        this.silent = silent;
        this.photoPort = photoPort;
        this.screenWidth = (short) screenWidth;
        this.screenHeight = (short) screenHeight;
    }

    @Override
    public void serve(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        final OutputStream mine = socket.getOutputStream();
        out = mine;
        Thread beat = new Thread("TV heartbeat") {
            @Override
            public void run() {
                try {
                    while (out == mine) {
                        send(HEARTBEAT);
                        Thread.sleep(1000);
                    }
                } catch (Exception e) {
                    // the link is gone
                }
            }
        };
        beat.setDaemon(true);
        try {
            while (true) {
                byte[] packet = new byte[3];
                try {
                    in.readFully(packet);
                } catch (EOFException e) {
                    log("phone closed the link");
                    return;
                }
                int length = (packet[1] & 0xFF) << 8 | (packet[2] & 0xFF);
                byte[] whole = new byte[3 + length];
                System.arraycopy(packet, 0, whole, 0, 3);
                in.readFully(whole, 3, length);
                switch (whole[0]) {
                    case 2:
                        break;
                    case 3:
                        play(whole);
                        break;
                    case 4:
                        log("release " + whole[3]);
                        break;
                    case 9:
                        photo(whole);
                        break;
                    case 10:
                        version(whole);
                        if (!refuseVersion && beat.getState() == Thread.State.NEW) {
                            beat.start(); // heartbeats once the link is up (an SDP check reads one packet only)
                        }
                        break;
                    default:
                        log("unknown packet type " + whole[0]);
                }
            }
        } finally {
            out = null;
        }
    }

    private void version(byte[] packet) throws IOException {
        VersionPacket vp = new VersionPacket();
        if (vp.parse(packet) != 1) {
            log("bad version packet");
            return;
        }
        log("version 0x" + Integer.toHexString(vp.getVersionData().getVersion().getVersion()) + " "
                + vp.getVersionData().getVersion().getText() + (refuseVersion ? ": refused" : ": accepted"));
        VersionPacket res = new VersionPacket();
        res.makeRes(new VersionData(refuseVersion ? VersionData.VER_NOT_SUPPORT : VersionData.VER_SUPPORT));
        send(res.getData());
    }

    private void play(byte[] packet) throws IOException {
        PlayControlPacket pcp = new PlayControlPacket();
        int code = pcp.parse(packet);
        PlayControlData d = pcp.getPlayCtrlData();
        switch (code) {
            case 1:
            case 16:
                title = d.getTitle();
                url = d.getUrl();
                StringBuilder urls = new StringBuilder();
                for (VideoURL vu : d.getUrlList()) {
                    urls.append(' ').append(vu.getResolution()).append(':').append(vu.getURL());
                }
                log((code == 1 ? "play" : "music play") + " title=" + title + " url=" + url + " urls=["
                        + urls.toString().trim() + "]"
                        + (d.getSpParameters() != null ? " parameters=" + d.getSpParameters() : "")
                        + (d.getEvlerioVideoInfo() != null ? " media=" + d.getEvlerioVideoInfo().getMediaID() : ""));
                break;
            case 2:
                log("stop");
                break;
            case 3:
                log("pause");
                break;
            case 4:
                log("resume");
                break;
            case 5:
                log("seek " + d.getPosition());
                break;
            case 12:
                log("resolution " + d.getResolution());
                break;
            case 13:
                log("source " + d.getPreferSource());
                break;
            case 14:
                log("volume " + d.getVolume());
                break;
            case 7: {
                log("query");
                ParcelQueryData q = d.getParcelQueryData();
                q.position = POSITION;
                q.playlength = DURATION;
                q.title = title;
                q.url = url;
                q.playing = true;
                PlayControlPacket res = new PlayControlPacket();
                res.makeQueryResult(new PlayControlData(q, (byte) 2));
                send(res.getData());
                return;
            }
            case 10:
                log("reverse request ack " + d.getReverseAckResult());
                return;
            default:
                log("bad play control packet");
                return;
        }
        PlayControlPacket res = new PlayControlPacket();
        res.makeResp(pcp.getPlayCtrlHdr().getId(), new PlayControlData((byte) 0, "ok"));
        send(res.getData());
    }

    private void photo(byte[] packet) throws IOException {
        PhotoControlPacket pcp = new PhotoControlPacket();
        int code = pcp.parse(packet);
        PhotoControlData d = pcp.getPhotoCtrlData();
        switch (code) {
            case 1: {
                log("photo request from " + d.getDeviceName());
                PhotoControlPacket offer = new PhotoControlPacket();
                offer.makeOffer(new PhotoControlData(photoPort, screenWidth, screenHeight));
                send(offer.getData());
                return;
            }
            case 3:
                for (ParcelPhotoInfo p : d.getPhotoList()) {
                    log("photo push " + p.handle + " " + p.title);
                }
                break;
            case 4:
                log("photo show type=" + d.getShowTypeCode() + " handle=" + d.getHandle());
                break;
            case 5:
                log("photo clean all=" + d.getCleanAll() + " handle=" + d.getCleanHandle());
                break;
            case 9:
                log("photo close from " + d.getMobileIP());
                break;
            case 11:
                log("photo view sync photo=" + d.getPhotoID() + " scale=" + d.getViewScale());
                break;
            case 6:
                log("photo response " + d.getErrorCode() + " " + d.getMessage());
                return;
            case 7: {
                log("photo query");
                ParcelPhotoQueryData q = d.getParcelPhotoQueryData();
                q.status = 1;
                PhotoControlPacket res = new PhotoControlPacket();
                res.makeQueryResult(new PhotoControlData(q, new ArrayList<ParcelSliderType>(), false, 0x01000300));
                send(res.getData());
                return;
            }
            default:
                log("bad photo control packet");
                return;
        }
        PhotoControlPacket res = new PhotoControlPacket();
        res.makeResp(pcp.getPhotoCtrlHdr().getId(), new PhotoControlData((byte) 0, "ok"));
        send(res.getData());
    }

    /** Tells the phone the TV released the video (1) or photo (2) session. */
    public void sendRelease(byte code) throws IOException {
        ReleasePacket rp = new ReleasePacket();
        rp.makeRelease(code);
        send(rp.getData());
    }

    public void sendInform(String message) throws IOException {
        PlayControlData d = new PlayControlData();
        d.makeInform(message);
        PlayControlPacket pcp = new PlayControlPacket();
        pcp.makeInform(d);
        send(pcp.getData());
    }

    /** Asks the phone for the photos of these handles. */
    public void sendPull(int... handles) throws IOException {
        PhotoControlPacket pcp = new PhotoControlPacket();
        pcp.makePull(new PhotoControlData(handles));
        send(pcp.getData());
    }

    public void sendReverseRequest(byte musicControl) throws IOException {
        ParcelReverseRequest r = new ParcelReverseRequest();
        r.musicControl = musicControl;
        PlayControlPacket pcp = new PlayControlPacket();
        pcp.makeReverseReq(new PlayControlData(r, 0, false));
        send(pcp.getData());
    }

    private synchronized void send(byte[] packet) throws IOException {
        OutputStream o = out;
        if (silent || o == null) {
            return;
        }
        o.write(packet);
        o.flush();
    }

    private void log(String what) {
        System.out.println("TV " + what);
        heard.add(what);
    }
}
