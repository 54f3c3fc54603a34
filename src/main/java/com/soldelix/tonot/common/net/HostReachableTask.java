/*
 * Callable that checks whether a host answers on port 80, meant to run on an executor. call opens
 * a socket with a five-second connect and read limit, writes a fixed GET request, and waits for
 * the first bytes of any reply. It returns true on success and otherwise throws an IOException
 * wrapping the cause, so callers detect failure by the exception, never by a false result. The
 * streams and socket are closed in every case.
 */
package com.soldelix.tonot.common.net;

import com.soldelix.tonot.sdk.log.GlassUtils;
import com.veldafen.olog.OLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class HostReachableTask implements Callable<Boolean> {
    private String host;
    private final static int SOCKET_TIMEOUT_MS = (int) TimeUnit.SECONDS.toMillis(5);

    public HostReachableTask(String host) {
        this.host = host;
    }

    @Override
    public Boolean call() throws Exception {
        Socket socket = null;
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            socket = new Socket();
            // With a read timeout, a silent host ends the read with a SocketTimeoutException,
            // which the catch wraps, instead of blocking indefinitely.
            socket.setSoTimeout(SOCKET_TIMEOUT_MS);
            InetSocketAddress socketAddress = new InetSocketAddress(host, 80);
            socket.connect(socketAddress, SOCKET_TIMEOUT_MS);
            in = new BufferedInputStream(socket.getInputStream());
            out = new BufferedOutputStream(socket.getOutputStream());
            out.write(buildProbeRequest().getBytes());
            out.flush();
            // the host counts as reachable once it answers with any bytes
            byte[] readBuffer = new byte[3];
            int status = in.read(readBuffer, 0, readBuffer.length);
            // -1 means the peer closed the connection without sending anything back.
            if (status == -1) {
                throw new IOException("read timeout");
            }
        } catch (Throwable e) {
            // Catching Throwable also wraps the IOException thrown above and failures such as an
            // unknown host, so every error reaches the caller as IOException.
            throw new IOException(e);
        } finally {
            GlassUtils.closeQuietly(in);
            GlassUtils.closeQuietly(out);
            closeSocket(socket);
        }
        return true;
    }

    /**
     * Close failures are only logged, so cleanup in finally cannot replace the result or the
     * exception already in flight.
     */
    private void closeSocket(Socket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException e) {
            OLog.error("ReadDataCallable", "close socket failed. " + e.getMessage());
        }
    }

    private String buildProbeRequest() {
        return "GET /listfiles.cgi?photos HTTP/1.1\n\n";
    }
}
