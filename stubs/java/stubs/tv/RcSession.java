// Stand-in (not part of the app): the remote-control side of the TV stand-in, on the port of its
// _rc._tcp.local. announcement. It reads the phone's packets (a 3-byte header: type, 2-byte
// big-endian length) with the project's remotecontroller.parse classes, logs them ("TV ..."),
// answers each send key and play with a response for its id (a play also with an inform),
// answers the version (supported, or refused when asked to), and sends a heartbeat every second
// until silence() is called.
package stubs.tv;

import com.evlerio.airkan.common.Version;
import com.evlerio.airkan.parse.PlayControlData;
import com.evlerio.airkan.parse.VersionData;
import com.evlerio.remotecontroller.parse.PlayControlPacket;
import com.evlerio.remotecontroller.parse.RCHeader;
import com.evlerio.remotecontroller.parse.SendKeyData;
import com.evlerio.remotecontroller.parse.SendKeyPacket;
import com.evlerio.remotecontroller.parse.VersionPacket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class RcSession implements Session {
    private final boolean refuseVersion;
    private volatile boolean silent = false;

    public RcSession(boolean refuseVersion) {
        this.refuseVersion = refuseVersion;
    }

    /** Stops the heartbeats and all answers, as a TV that hangs. */
    public void silence() {
        silent = true;
        System.out.println("TV rc: silent");
    }

    public void serve(final Socket socket) throws IOException {
        final OutputStream out = socket.getOutputStream();
        Thread beat = new Thread(new Runnable() {
            public void run() {
                try {
                    while (!socket.isClosed()) {
                        send(out, new RCHeader((byte) 2, (short) 0).getData());
                        Thread.sleep(1000);
                    }
                } catch (Exception e) {
                    // the connection is gone
                }
            }
        }, "TV rc heartbeat");
        beat.setDaemon(true);
        beat.start();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        try {
            while (true) {
                byte[] hdr = new byte[3];
                in.readFully(hdr);
                byte[] pkt = new byte[3 + new RCHeader(hdr).getLength()];
                System.arraycopy(hdr, 0, pkt, 0, 3);
                in.readFully(pkt, 3, pkt.length - 3);
                handle(out, pkt);
            }
        } catch (IOException e) {
            System.out.println("TV rc: connection closed");
        } finally {
            socket.close();
        }
    }

    private void handle(OutputStream out, byte[] pkt) throws IOException {
        switch (pkt[0]) {
        case 3: {
            PlayControlPacket pcp = new PlayControlPacket();
            if (pcp.parse(pkt) != 1) break;
            String title = pcp.getPlayCtrlData().getTitle();
            System.out.println("TV play: title=" + title + " url=" + pcp.getPlayCtrlData().getUrl());
            PlayControlPacket resp = new PlayControlPacket();
            resp.makeResp(pcp.getPlayCtrlHdr().getId(), new PlayControlData((byte) 0, "playing"));
            send(out, resp.getData());
            PlayControlData inform = new PlayControlData();
            inform.makeInform("now playing " + title);
            PlayControlPacket ip = new PlayControlPacket();
            ip.makeInform(inform);
            send(out, ip.getData());
            break;
        }
        case 4: {
            SendKeyPacket skp = new SendKeyPacket();
            if (skp.parse(pkt) != 1) break;
            SendKeyData skd = skp.getSendKeyData();
            System.out.println("TV key: code=" + skd.getKeyEvent().getKeyCode() + " action="
                    + skd.getKeyEvent().getAction() + " extra=" + skd.getExtra());
            SendKeyPacket resp = new SendKeyPacket();
            resp.makeResp(skp.getSendKeyHdr().getId(), new SendKeyData((byte) 0, "ok"));
            send(out, resp.getData());
            break;
        }
        case 5: {
            VersionPacket vp = new VersionPacket();
            if (vp.parse(pkt) != 1) break;
            Version v = vp.getVersionData().getVersion();
            System.out.println("TV version: 0x" + Integer.toHexString(v.getVersion()) + " "
                    + (refuseVersion ? "refused" : "supported"));
            VersionPacket resp = new VersionPacket();
            resp.makeRes(new VersionData(refuseVersion ? VersionData.VER_NOT_SUPPORT : VersionData.VER_SUPPORT));
            send(out, resp.getData());
            break;
        }
        default:
            // the phone's heartbeats need no answer
        }
    }

    private void send(OutputStream out, byte[] data) throws IOException {
        if (silent) return;
        synchronized (out) {
            out.write(data);
            out.flush();
        }
    }
}
