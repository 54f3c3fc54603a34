package com.soldelix.tonot.host.glass;

/*
 * Stand-in for the camera glasses' TCP side channel: on the glass's loopback address, at the
 * tcp_channel_port it gives the app, it reads [int32 big-endian length][frame] (the same frames
 * as over Bluetooth, for the modules other than core) and answers on the same connection. The
 * phone's "PING"+token heartbeats get no answer. The server socket is kept JVM-wide so that the
 * glass of a later test closes the one before it.
 */

import com.soldelix.tonot.sdk.framework.SyncData;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

class GlassChannel {
    private static final String HOLDER = "tonot.glass.channel";
    private static final byte[] PING = "PING".getBytes(StandardCharsets.ISO_8859_1);

    private final Glass glass;
    private final ServerSocket server;

    GlassChannel(Glass glass) throws IOException {
        this.glass = glass;
        Object earlier = System.getProperties().get(HOLDER);
        if (earlier != null) {
            ((ServerSocket) earlier).close();
        }
        server = new ServerSocket(0, 4, InetAddress.getByName(glass.ip));
        System.getProperties().put(HOLDER, server);
        Thread accept = new Thread(this::accept, "glass-tcp");
        accept.setDaemon(true);
        accept.start();
    }

    int port() {
        return server.getLocalPort();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread reader = new Thread(() -> serve(socket), "glass-tcp-link");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        // frames as large as the phone's Bluetooth ones
        GlassFrames frames = new GlassFrames(150);
        try (Socket link = socket) {
            DataInputStream in = new DataInputStream(link.getInputStream());
            DataOutputStream out = new DataOutputStream(link.getOutputStream());
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                if (GlassFrames.startsWith(frame, PING) || !glass.on) {
                    continue;
                }
                glass.post(() -> {
                    SyncData request = frames.receive(frame);
                    SyncData reply = request == null ? null : glass.answer(request);
                    if (reply == null) {
                        return;
                    }
                    try {
                        synchronized (out) {
                            for (byte[] part : frames.split(reply)) {
                                out.writeInt(part.length);
                                out.write(part);
                            }
                        }
                    } catch (IOException e) {
                        // the phone has closed the channel
                    }
                });
            }
        } catch (IOException e) {
            // the phone has closed the channel
        }
    }
}
