package com.evlerio.testing;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import stubs.tv.Session;

/**
 * A TV session that reads the phone's first packet, answers it with the given packet in three
 * pieces 300 ms apart (its first byte; the rest of its header and one payload byte; the rest),
 * then hangs up.
 */
public final class Pieces implements Session {
    private final byte[] answer;

    public Pieces(byte[] answer) {
        this.answer = answer;
    }

    @Override
    public void serve(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] hdr = new byte[3];
        in.readFully(hdr);
        in.readFully(new byte[(hdr[1] & 0xFF) << 8 | (hdr[2] & 0xFF)]);
        OutputStream out = socket.getOutputStream();
        int[] ends = {1, 4, answer.length};
        for (int i = 0, from = 0; i < ends.length; from = ends[i++]) {
            out.write(answer, from, ends[i] - from);
            out.flush();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
