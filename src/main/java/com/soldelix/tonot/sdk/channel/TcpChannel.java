/*
 * Runs a framed TCP client on two handler threads. tcp_write owns the socket and does connecting,
 * reconnecting, writes and heartbeats. tcp_read blocks reading frames and passes each one to the
 * ReceiveListener. Every frame is a 4-byte big-endian length followed by that many bytes. A read
 * failure hands its stream back to the write thread, which reconnects only if that stream is still
 * the current one.
 */
package com.soldelix.tonot.sdk.channel;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.soldelix.tonot.sdk.framework.SyncManager;
import com.soldelix.tonot.sdk.log.GlassUtils;
import com.soldelix.tonot.sdk.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;

public class TcpChannel {
    public TcpChannel(StateListener stateListener, ReceiveListener dataListener) {
        this.stateListener = stateListener;
        this.dataListener = dataListener;

        // All socket work except reading is serialized on this thread through WriteHandler, so
        // send never blocks the caller on network I/O.
        HandlerThread thread = new HandlerThread("tcp_write");
        thread.start();
        this.writeHandler = new WriteHandler(thread.getLooper());
    }

    public void connect(String host, int port) {
        this.host = host;
        this.port = port;

        // Passing false makes the first attempt connect at once, without the one-second retry
        // delay.
        writeHandler.obtainMessage(WriteHandler.MSG_CONNECT, false).sendToTarget();
    }

    public void send(byte[] data) {
        writeHandler.obtainMessage(WriteHandler.MSG_SEND_DATA, data).sendToTarget();
    }

    /**
     * 此方法调用后，当前channel对象不可继续使用，不能进行数据读、写操作
     */
    public void close() {
        // Clearing host first makes a retry loop already running on the write thread return at its
        // next check instead of retrying forever.
        host = null;
        port = 0;
        writeHandler.sendEmptyMessage(WriteHandler.MSG_EXIT);

        try {
            // Waits for the write thread, which itself waits for the read thread; calling close
            // from tcp_write would join its own thread and never return.
            writeHandler.getLooper().getThread().join();
        } catch (InterruptedException e) {
            Logger.error(TAG, "join has been interrupted. " + e.getMessage());
        }
    }

    /**
     * Reads exactly four bytes as a big-endian length: bytes 00 00 01 00 give 256, and any value
     * with the top bit set is rejected as negative.
     */
    private static int readLength(InputStream stream) throws IOException {
        byte[] buffer = new byte[4];
        readFully(stream, buffer);

        int length = ByteBuffer.wrap(buffer).order(ByteOrder.BIG_ENDIAN).getInt();

        if (length < 0) {
            throw new IOException("invalid length " + length);
        }

        return length;
    }

    private static byte[] readPayload(InputStream istream, int length) throws IOException {
        // The buffer is capped at 8192 bytes, so a 20000-byte payload takes at least three reads;
        // a length of zero returns an empty array without reading.
        int chunkSize = Math.min(length, READ_CHUNK_SIZE);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;

        while (remaining > 0) {
            int ret = istream.read(chunk, 0, Math.min(chunk.length, remaining));

            // A stream that ends before the full length arrives raises EOFException, which
            // readLoop treats as a broken connection.
            if (ret <= 0) {
                throw new EOFException("ret = " + ret);
            }

            out.write(chunk, 0, ret);
            remaining -= ret;
        }

        return out.toByteArray();
    }

    private static void readFully(InputStream istream, byte[] buffer) throws IOException {
        int ret, bytesReceived = 0;

        while (bytesReceived < buffer.length) {
            ret = istream.read(buffer, bytesReceived, buffer.length - bytesReceived);

            if (ret <= 0) {
                throw new EOFException("ret = " + ret);
            }

            bytesReceived += ret;
        }
    }

    /**
     * Builds the frame header; a 10-byte payload gets 00 00 00 0A.
     */
    private static byte[] intToBytes(int value) {
        ByteBuffer buffer = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN);
        buffer.putInt(value);

        return buffer.array();
    }

    private class WriteHandler extends Handler {
        private static final int MSG_CONNECT = 1;
        private static final int MSG_SEND_DATA = 3;
        private static final int MSG_DISCONNECT = 4;
        private static final int MSG_EXIT = 5;
        private static final int MSG_HEARTBEAT = 6;
        private Socket socket = null;
        private OutputStream outputStream = null;
        private InputStream inputStream = null;
        private final ReadHandler readHandler;

        WriteHandler(Looper looper) {
            super(looper);

            HandlerThread thread = new HandlerThread("tcp_read");
            thread.start();
            this.readHandler = new ReadHandler(thread.getLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CONNECT:
                    // A read loop that failed passes its stream, and reconnects only while that
                    // stream is still the current one, not after a reconnect has replaced it.
                    if (!(msg.obj instanceof InputStream) || msg.obj == this.inputStream) {
                        // Boolean false from connect means no delay; a stream from a failed read,
                        // or any other value, means waiting one second first.
                        connectWithRetry(!Boolean.FALSE.equals(msg.obj));
                    }
                    break;

                case MSG_SEND_DATA:
                    writeData((byte[])msg.obj);
                    break;

                case MSG_HEARTBEAT:
                    scheduleHeartbeat();
                    break;

                case MSG_DISCONNECT:
                    stop();
                    break;

                case MSG_EXIT:
                    shutdown();
                    break;
                default:
                    break;
            }
        }

        private void scheduleHeartbeat() {
            writeData(buildHeartbeat());
            // Removing pending heartbeats before posting keeps exactly one scheduled, even when a
            // reconnect restarts the cycle.
            removeMessages(MSG_HEARTBEAT);
            sendEmptyMessageDelayed(MSG_HEARTBEAT, HEARTBEAT_INTERVAL_MS);
        }

        private byte[] buildHeartbeat() {
            // The heartbeat payload is PACKET_PREFIX followed by the bond token's bytes in the
            // platform default charset, framed by writeData like any other message.
            byte[] bondTokenBytes = SyncManager.getInstance().getBondToken().getBytes();
            byte[] data = new byte[PACKET_PREFIX.length + bondTokenBytes.length];

            System.arraycopy(PACKET_PREFIX, 0, data, 0, PACKET_PREFIX.length);
            System.arraycopy(bondTokenBytes, 0, data, PACKET_PREFIX.length, bondTokenBytes.length);

            return data;
        }

        /**
         * Blocks the write thread until a connection succeeds or host is cleared, so queued sends
         * wait meanwhile; after the first failure, every attempt is preceded by a one-second
         * sleep.
         */
        private void connectWithRetry(boolean retry) {
            for (;;) {
                String host;
                int port;

                if (retry) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ignored) {}
                }

                host = TcpChannel.this.host;
                port = TcpChannel.this.port;

                if (TextUtils.isEmpty(host)) {
                    return;
                }

                // Closing the old socket first makes a readLoop blocked on the old stream fail;
                // its reconnect request is then ignored once a new stream has replaced it.
                closeConnection();

                try {
                    this.socket = new Socket();
                    this.socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
                    this.outputStream = this.socket.getOutputStream();
                    this.inputStream = this.socket.getInputStream();

                    Logger.infoFormatted(TAG, "connect server %s:%d success", host, port);
                    // The new stream is passed as the message argument, so the read thread keeps
                    // working on this stream even if a later reconnect replaces the field.
                    readHandler.sendMessage(readHandler.obtainMessage(ReadHandler.MSG_READ_START, this.inputStream));
                    scheduleHeartbeat();

                    return;
                } catch (Exception e) {
                    Logger.error(TAG, "connect to server failed. " + e);
                    retry = true;
                }
            }
        }

        private void writeData(byte[] data) {
            // Without an output stream, for example before the first connect, the data is dropped
            // silently.
            if (this.outputStream == null) return;

            try {
                this.outputStream.write(intToBytes(data.length));
                this.outputStream.write(data);
                TcpChannel.this.stateListener.onStateChanged(true, false);
            } catch (IOException e) {
                Logger.error(TAG, "send data error. " + e.getMessage());
                TcpChannel.this.stateListener.onStateChanged(false, false);
                // A write error reports the link down and reconnects after a one-second delay; the
                // failed frame is not sent again.
                connectWithRetry(true);
            }
        }

        private void stop() {
            Logger.info(TAG, "stop server");
            closeConnection();
        }

        /**
         * Closing the socket first ends the read thread's blocked read, so its looper can quit and
         * be joined; only then does the write looper quit.
         */
        private void shutdown() {
            stop();
            readHandler.getLooper().quit();

            try {
                readHandler.getLooper().getThread().join();
            } catch (InterruptedException e) {
                Logger.error(TAG, "waitting for read handle stop been interrupted. " + e.getMessage());
            }

            getLooper().quit();
        }

        private void closeConnection() {
            // Heartbeats are cancelled so none are written to a socket that is being closed.
            removeMessages(MSG_HEARTBEAT);

            GlassUtils.closeQuietly(this.inputStream);
            GlassUtils.closeQuietly(this.outputStream);

            if (this.socket != null) {
                try {
                    this.socket.close();
                } catch (IOException e) {
                    Logger.error(TAG, "close socket failed. " + e);
                }

                this.socket = null;
            }
        }
    }

    private class ReadHandler extends Handler {
        private static final int MSG_READ_START = 2;

        ReadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_READ_START) {
                readLoop((InputStream) msg.obj);
            }
        }

        /**
         * Runs on tcp_read and blocks until the stream fails, delivering each frame on this
         * thread; a zero-length frame delivers an empty array.
         */
        private void readLoop(InputStream istream) {
            try {
                for (;;) {
                    int dataLength = readLength(istream);
                    byte[] data = readPayload(istream, dataLength);

                    TcpChannel.this.dataListener.onData(data);
                    Logger.verboseFormatted(TAG, "read %d data", dataLength);
                }
            } catch (IOException e) {
                Logger.error(TAG, "read failed. " + e);
                Message msg = writeHandler.obtainMessage(WriteHandler.MSG_CONNECT, istream);
                // Sent at the front of the queue so the reconnect check runs before any sends
                // already waiting on the write thread.
                writeHandler.sendMessageAtFrontOfQueue(msg);
            }
        }
    }

    private static final byte[] PACKET_PREFIX = {80, 73, 78, 71};
    private static final int READ_CHUNK_SIZE = 8192;
    private static final int HEARTBEAT_INTERVAL_MS = (int)TimeUnit.SECONDS.toMillis(5);
    private static final int CONNECT_TIMEOUT_MS = (int)TimeUnit.SECONDS.toMillis(5);
    private static final String TAG = "TcpChannel";
    private final StateListener stateListener;
    private final ReceiveListener dataListener;
    private final WriteHandler writeHandler;
    private String host;
    private int port;
}
