package stubs.tv;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the TV's photo side: the photo data link that PhotoSender opens through the native
 * library photocli. It listens on 127.0.0.1 (port 0 = a free one), reads each image framed as
 * src/main/c/photocli.c describes ("PHOT", u16 id, u8 format, u8 0, u32 length, bytes), logs it,
 * keeps it in {@link #received} and answers "PRES", u16 id, u16 result: 1, or 0 after {@link #setFail}.
 */
public class PhotoReceiver {

    /** One image as the TV got it; width and height are those of a JPEG, else -1. */
    public static final class Image {
        public final int id, format, width, height;
        public final byte[] data;

        Image(int id, int format, byte[] data) {
            this.id = id;
            this.format = format;
            this.data = data;
            int[] size = jpegSize(data);
            width = size[0];
            height = size[1];
        }
    }

    public final BlockingQueue<Image> received = new LinkedBlockingQueue<>();
    private final ServerSocket server;
    private volatile boolean fail;

    public PhotoReceiver(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::accept, "TV photo");
        t.setDaemon(true);
        t.start();
        log("photo port " + getPort());
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** true: every answer that follows is a failure (result 0). */
    public void setFail(boolean fail) {
        this.fail = fail;
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "TV photo link");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        log("photo link from " + s.getRemoteSocketAddress());
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            byte[] magic = new byte[4];
            while (true) {
                in.readFully(magic);
                if (!Arrays.equals(magic, "PHOT".getBytes("US-ASCII"))) throw new IOException("not a photo frame");
                int id = in.readUnsignedShort(), format = in.readUnsignedByte();
                in.readUnsignedByte();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                Image image = new Image(id, format, data);
                log("photo id " + id + " format " + format + " size " + data.length
                        + (image.width < 0 ? "" : " JPEG " + image.width + "x" + image.height));
                received.add(image);
                out.write("PRES".getBytes("US-ASCII"));
                out.writeShort(id);
                out.writeShort(fail ? 0 : 1);
                out.flush();
            }
        } catch (IOException e) {
            log("photo link closed");
        }
    }

    /** Width and height from a JPEG's SOFn segment, or {-1, -1}. */
    static int[] jpegSize(byte[] b) {
        if (b.length < 4 || (b[0] & 0xff) != 0xff || (b[1] & 0xff) != 0xd8) return new int[] {-1, -1};
        int i = 2;
        while (i + 9 < b.length && (b[i] & 0xff) == 0xff) {
            int marker = b[i + 1] & 0xff, len = (b[i + 2] & 0xff) << 8 | (b[i + 3] & 0xff);
            if (marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc) {
                return new int[] {(b[i + 7] & 0xff) << 8 | (b[i + 8] & 0xff), (b[i + 5] & 0xff) << 8 | (b[i + 6] & 0xff)};
            }
            i += 2 + len;
        }
        return new int[] {-1, -1};
    }

    private static void log(String s) {
        System.out.println("TV " + s);
    }
}
