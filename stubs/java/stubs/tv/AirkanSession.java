package stubs.tv;

import com.evlerio.airkan.parse.VersionData;
import com.evlerio.airkan.parse.VersionPacket;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Part of the TV stand-in (see Tv): the TV's airkan control side. Reads the phone's airkan packets
 * (type, big-endian length, payload) and answers a version packet with a version response built
 * with the project's airkan.parse classes: supported, or not supported when refuseVersion is set.
 */
public class AirkanSession implements Session {
    private final boolean mRefuseVersion;

    public AirkanSession(boolean refuseVersion) {
        mRefuseVersion = refuseVersion;
    }

    @Override
    public void serve(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        while (true) {
            int type;
            try {
                type = in.readUnsignedByte();
            } catch (EOFException e) {
                return;
            }
            int len = in.readUnsignedShort();
            byte[] packet = new byte[3 + len];
            packet[0] = (byte) type;
            packet[1] = (byte) (len >> 8);
            packet[2] = (byte) len;
            in.readFully(packet, 3, len);
            VersionPacket vp = new VersionPacket();
            if (type == 10 && vp.parse(packet) == 1) {
                VersionPacket res = new VersionPacket();
                res.makeRes(new VersionData(mRefuseVersion ? VersionData.VER_NOT_SUPPORT : VersionData.VER_SUPPORT));
                out.write(res.getData());
                out.flush();
                System.out.println("TV version 0x" + Integer.toHexString(vp.getVersionData().getVersion().getVersion())
                        + " from " + socket.getRemoteSocketAddress() + ": " + (mRefuseVersion ? "refused" : "supported"));
            } else {
                System.out.println("TV packet type " + type + " (" + len + " bytes) not handled");
            }
        }
    }
}
