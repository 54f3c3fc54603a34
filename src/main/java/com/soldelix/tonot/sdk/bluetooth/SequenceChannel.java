/*
 * Splits outgoing SyncData into frames of at most chunkSize bytes, queues them and writes one at a
 * time over BLE or, once a TCP channel exists, partly over the socket. Incoming segmented frames
 * are reassembled by their 8-character key and handed to the listener as whole payloads.
 * Sync-header messages pass straight through. All state changes run as Handler messages on the
 * given looper. A frame waits for its send-finished report before the next is written, unless
 * Frame.TIME_OUT has passed since the last write. Partial incoming messages are dropped after
 * TIME_OUT without a new chunk.
 */
package com.soldelix.tonot.sdk.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.soldelix.tonot.ble.common.PropertyType;
import com.soldelix.tonot.ble.core.BleConnection;
import com.soldelix.tonot.ble.core.BleOperation;
import com.soldelix.tonot.sdk.channel.BleChannel;
import com.soldelix.tonot.sdk.channel.ReceiveListener;
import com.soldelix.tonot.sdk.channel.StateListener;
import com.soldelix.tonot.sdk.channel.TcpChannel;
import com.soldelix.tonot.sdk.log.GlassUtils;
import com.soldelix.tonot.sdk.log.Logger;
import com.soldelix.tonot.sdk.framework.SyncData;
import com.soldelix.tonot.sdk.framework.SyncProgress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

public class SequenceChannel implements Handler.Callback, ReceiveListener, StateListener {

    /**
     * Message codes dispatched in handleMessage; only their distinctness matters.
     */
    private static final int START_SEND_DATA = 4;
    private static final int SEND_DATA_FINISH = 2;
    private static final int RECEIVE_DATA_TIME_OUT = 1;
    private static final int UPDATE_SOCKET = 3;
    private static final int CLEANUP = 5;

    /**
     * Incoming data that starts with these 12 bytes skips reassembly and reaches the listener
     * unchanged.
     */
    private static final byte[] SYNC_HEADER = new byte[]{0, 0, 0, 8, 's', 'y', 'n', 'c', 'd', 'a', 't', 'a'};//同步数据的消息头

    private final Handler handler;
    /**
     * Partial incoming messages keyed by their 8-character frame key; removed on completion,
     * timeout or cleanup.
     */
    private final Map<String, SyncProgress> reassemblyBuffers = new HashMap<>();

    @NonNull
    private final ReceiveListener listener;
    private BleChannel gattChannel;
    private TcpChannel socketChannel;
    /**
     * enqueue and enqueueAll add under the class lock; sendNext polls one frame per send.
     */
    private final Queue<Frame> sendQueue;
    /**
     * Elapsed-realtime of the last write; canSendNext uses it to let a stalled send be overtaken
     * after TIME_OUT.
     */
    private long lastSendTime;
    /**
     * Frame whose completion is awaited; null means no send is outstanding.
     */
    private Frame currentFrame;
    /**
     * Route of the previous frame, so tail frames follow a head frame that went over the socket.
     */
    private boolean lastSentViaBle = true;
    private final int chunkSize;

    SequenceChannel(Looper looper, @NonNull ReceiveListener listener, BleConnection connection,
        UUID serviceUuid, UUID charUuid, BleOperation key) {
        handler = new Handler(looper, this);
        sendQueue = new LinkedBlockingQueue<>();
        this.listener = listener;
        lastSendTime = 0;
        currentFrame = null;
        // Frame size including the 10-byte segment header: 150 bytes with the default
        // configuration, else 20.
        if (BluetoothQuirks.shouldUseDefaultBleConfig()) {
            chunkSize = 150;
        } else {
            chunkSize = 20;
        }
        // Registers this object as both data and send-state listener of the BLE channel.
        setupGatt(connection, serviceUuid, charUuid, key);
    }

    public void connectSocket(String channelIp, int port) {
        // Only a non-empty IP with an invalid port is rejected; an empty IP is passed on and makes
        // updateSocket close any open socket.
        if (!TextUtils.isEmpty(channelIp) && !GlassUtils.isValidPort(port)) {
            Logger.errorFormatted("SequenceChannel", "channelIp is %s, port is %d", channelIp, port);
            return;
        }

        // Port travels in arg1 and IP in obj; the socket is created or closed later on the looper
        // thread.
        handler.obtainMessage(UPDATE_SOCKET, port, 0, channelIp).sendToTarget();
    }

    public boolean isSocketConnected() {
        // True as soon as the TcpChannel object exists, whether or not its connect has finished.
        return socketChannel != null;
    }

    public void send(SyncData data, StateListener callback) {
        // Module "core" yields TYPE_NORMAL frames, which sendNext always writes over BLE; all
        // other modules yield head/tail frames that may use the socket.
        final boolean lowPriority = "core".equals(data.getModule());

        final byte[] raw = data.toBytes();
        Logger.debugFormatted("SequenceChannel", "notify data length: %d", raw.length);

        // A payload that fits is sent whole with no segment header, e.g. 20 bytes when chunkSize
        // is 20.
        if (raw.length <= chunkSize) {
            enqueue(new Frame(lowPriority ? Frame.TYPE_NORMAL : Frame.TYPE_HEAD, raw, callback));
            return;
        }

        // Payload bytes per segment: 150 - 10 = 140, or 20 - 10 = 10.
        final int supportedBytesPerSegmentField = chunkSize - Frame.HEAD_EXTRA_SIZE;
        // A random UUID is mixed into the CRC input so repeated sends of the same payload get
        // differing keys.
        final String keyUUID = UUID.randomUUID().toString();
        final byte[] temp = new byte[keyUUID.length() + raw.length];
        System.arraycopy(keyUUID.getBytes(), 0, temp, 0, keyUUID.length());
        System.arraycopy(raw, 0, temp, keyUUID.length(), raw.length);

        final CRC32 crc32 = new CRC32();
        crc32.update(temp);
        // CRC32 hex left-padded to 8 characters, e.g. 0x1a2b3c becomes "001a2b3c"; a CRC32 never
        // needs more than 8 hex digits.
        final StringBuilder crcSegmentClassify = new StringBuilder(Long.toHexString(crc32.getValue()));
        while (crcSegmentClassify.length() < Frame.KEY_LENGTH) {
            crcSegmentClassify.insert(0, "0");
        }
        final String key = crcSegmentClassify.toString();
        // 计算分包个数
        final int segmentsAmount = (raw.length / supportedBytesPerSegmentField) + (raw.length % supportedBytesPerSegmentField > 0 ? 1 : 0);

        final List<Frame> frames = new ArrayList<>();

        int segmentSequenceId = 0;
        byte[] chunk;
        // Each step advances by the payload bytes just copied, i.e. chunk length minus the 10
        // header bytes.
        for (int start = 0; start < raw.length; start += (chunk.length - Frame.HEAD_EXTRA_SIZE)) {
            if (raw.length - start > supportedBytesPerSegmentField) {
                chunk = new byte[supportedBytesPerSegmentField + Frame.HEAD_EXTRA_SIZE];
            } else {
                chunk = new byte[raw.length - start + Frame.HEAD_EXTRA_SIZE];
            }
            int pos = 0;
            // Segment layout: 8 key bytes, segment count byte, sequence byte, then payload.
            System.arraycopy(key.getBytes(), 0, chunk, pos, key.length());
            pos += key.length();
            chunk[pos++] = (byte) segmentsAmount;
            chunk[pos++] = (byte) segmentSequenceId;
            System.arraycopy(raw, start, chunk, pos, chunk.length - Frame.HEAD_EXTRA_SIZE);
            // Core-module segments are all normal; otherwise the first is the head and the rest
            // are tails.
            if (lowPriority) {
                frames.add(new Frame(Frame.TYPE_NORMAL, chunk, callback));
            } else if (segmentSequenceId == 0) {
                frames.add(new Frame(Frame.TYPE_HEAD, chunk, callback));
            } else {
                frames.add(new Frame(Frame.TYPE_TAIL, chunk, callback));
            }
            segmentSequenceId++;
        }

        // Adding all frames in one locked call keeps this message's segments contiguous in the
        // queue.
        enqueueAll(frames);
    }

    public void sendPackSize() {
        // Announces the frame size, e.g. "0000packsize150"; as a normal frame it always goes over
        // BLE.
        byte[] packsize = ("0000packsize" + chunkSize).getBytes();
        enqueue(new Frame(Frame.TYPE_NORMAL, packsize, null));
    }

    public void cleanUp() {
        // Cleanup runs on the looper thread: closes any socket and drops partial reassemblies.
        handler.obtainMessage(CLEANUP).sendToTarget();
    }

    private void setupGatt(BleConnection conn, UUID service, UUID characteristic, BleOperation operation) {
        gattChannel = new BleChannel(conn, this, this);
        //write call back
        BleOperation key = new BleOperation.BleOperationBuilder()
            .setGatt(conn.getGatt())
            .setPropertyType(PropertyType.PROPERTY_WRITE)
            .setServiceUuid(service)
            .setCharacteristicUuid(characteristic)
            .setDescriptorUuid(null)
            .build();

        conn.addStateCallback(gattChannel.getStateCallback(), key);
        conn.addDataCallback(operation.getKey(), gattChannel.getDataCallback());
    }

    private void enqueue(Frame frame) {
        // Locks on the class object, so every instance shares this lock.
        synchronized (SequenceChannel.class) {
            sendQueue.add(frame);
        }
        // Only a trigger; sendNext decides whether a frame may go now.
        handler.obtainMessage(START_SEND_DATA).sendToTarget();
    }

    private void enqueueAll(List<Frame> frames) {
        synchronized (SequenceChannel.class) {
            sendQueue.addAll(frames);
        }
        handler.obtainMessage(START_SEND_DATA).sendToTarget();
    }

    /**
     * Returns true when frames are queued and either none is outstanding or more than 5000 ms
     * passed since the last write; e.g. a write at t=1000 with no finish report blocks triggers
     * until t exceeds 6000.
     */
    private boolean canSendNext() {
        if (sendQueue.isEmpty()) {
            return false;
        }
        long now = SystemClock.elapsedRealtime();
        if (now - lastSendTime > Frame.TIME_OUT) {
            return true;
        }
        return currentFrame == null;

    }

    private void sendNext() {
        if (!canSendNext()) {
            return;
        }
        currentFrame = sendQueue.poll();
        // socket 可用时, 头包以及上一包走 socket 之后的尾包通过 socket 发送, 其余通过 ble
        boolean shouldBle = socketChannel == null
            || !(currentFrame.type == Frame.TYPE_TAIL && !lastSentViaBle
            || currentFrame.type == Frame.TYPE_HEAD);
        Logger.verboseFormatted("SequenceChannel", "send data via ble: %b", shouldBle);

        if (shouldBle) {
            gattChannel.write(currentFrame.data);
        } else {
            socketChannel.send(currentFrame.data);
        }

        // Recorded after the write so the following tail frame follows the same route.
        lastSentViaBle = shouldBle;
        lastSendTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void onStateChanged(boolean connected, boolean viaBle) {
        // Reposted to the handler so completion is handled on the looper thread, the two flags
        // packed into arg1 and arg2.
        handler.obtainMessage(SEND_DATA_FINISH, connected ? 1 : 0, viaBle ? 1 : 0).sendToTarget();
    }

    @Override
    public void onData(byte[] data) {
        if (isSyncHeader(data)) {
            listener.onData(data);
        } else {
            onChunkReceived(data);
        }
    }

    /**
     * First chunk of a key creates a buffer with total from the count byte and current 1; later
     * chunks are appended in arrival order (the sequence byte is not read). With total 3: second
     * chunk sets current 2, third reaches 3 and the joined payload is delivered.
     */
    private void onChunkReceived(byte[] data) {
        // Anything shorter than the 10-byte header is logged and dropped.
        if (data == null || data.length < Frame.HEAD_EXTRA_SIZE) {
            Logger.errorFormatted("SequenceChannel", "drop chunk with invalid length: %d", data == null ? -1 : data.length);
            return;
        }
        byte[] keyBytes = new byte[Frame.KEY_LENGTH];
        byte[] segment = new byte[data.length - Frame.HEAD_EXTRA_SIZE];
        System.arraycopy(data, 0, keyBytes, 0, Frame.KEY_LENGTH);
        // Payload starts after the key, count and sequence bytes.
        System.arraycopy(data, Frame.KEY_LENGTH + 2, segment, 0, segment.length);

        String key = new String(keyBytes);

        if (reassemblyBuffers.containsKey(key)) {
            SyncProgress progress = reassemblyBuffers.get(key);
            byte[] segments = progress.getPayload();
            byte[] temp = new byte[segments.length + segment.length];
            System.arraycopy(segments, 0, temp, 0, segments.length);
            System.arraycopy(segment, 0, temp, segments.length, segment.length);

            int id = progress.getCurrent() + 1;
            if (id == progress.getTotal()) {
                listener.onData(temp);
                reassemblyBuffers.remove(key);
            } else {
                progress.setCurrent(id);
                progress.setPayload(temp);
                // Each new chunk restarts the 5-second inactivity timeout; the stored key string
                // is reused so the pending message is matched.
                handler.removeMessages(RECEIVE_DATA_TIME_OUT, progress.getKey());
                handler.sendMessageDelayed(handler.obtainMessage(RECEIVE_DATA_TIME_OUT, progress.getKey()), Frame.TIME_OUT);
            }
        } else {
            SyncProgress progress = new SyncProgress();
            handler.removeMessages(RECEIVE_DATA_TIME_OUT, key);
            // Count byte read unsigned, giving 0 to 255.
            progress.setTotal(data[Frame.KEY_LENGTH] & 0xff);
            progress.setCurrent(1);
            progress.setPayload(segment);
            progress.setKey(key);
            reassemblyBuffers.put(key, progress);
            Message msg = handler.obtainMessage(RECEIVE_DATA_TIME_OUT, key);
            handler.sendMessageDelayed(msg, Frame.TIME_OUT);
        }
    }

    /**
     * Compares the first 12 bytes byte by byte; shorter input is never a sync header.
     */
    private boolean isSyncHeader(final byte[] raw) {
        if (raw.length < SYNC_HEADER.length) {
            return false;
        }
        for (int i = 0; i < SYNC_HEADER.length; ++i) {
            if (raw[i] != SYNC_HEADER[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reports the outcome to the finished frame's callback, marks the channel idle and starts the
     * next frame.
     */
    private void onSendEnd(boolean connected, boolean viaBle) {
        Logger.debugFormatted("SequenceChannel", "On send end, result: %b", connected);
        if (currentFrame != null && currentFrame.callback != null) {
            currentFrame.callback.onStateChanged(connected, viaBle);
        }
        currentFrame = null;
        sendNext();
    }

    /**
     * A socket is created only when none exists and closed only for an empty IP, so switching to a
     * new IP needs an empty-IP call first.
     */
    private void updateSocket(String channelIp, int port) {
        if (!TextUtils.isEmpty(channelIp) && socketChannel == null) {
            socketChannel = new TcpChannel(this, this);
            socketChannel.connect(channelIp, port);
        } else if (TextUtils.isEmpty(channelIp) && socketChannel != null) {
            socketChannel.close();
            socketChannel = null;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // Timed-out partial messages are discarded; a later chunk with that key starts a fresh
            // buffer.
            case RECEIVE_DATA_TIME_OUT: {
                final String key = (String) msg.obj;
                reassemblyBuffers.remove(key);
                break;
            }
            case SEND_DATA_FINISH: {
                onSendEnd(msg.arg1 == 1, msg.arg2 == 1);
                break;
            }
            case UPDATE_SOCKET: {
                updateSocket((String) msg.obj, msg.arg1);
                break;
            }
            case START_SEND_DATA: {
                sendNext();
                break;
            }
            case CLEANUP: {
                // A null IP closes any socket through the empty-IP branch.
                updateSocket(null, 0);
                reassemblyBuffers.clear();
                break;
            }
            default:
                break;
        }
        return false;
    }

    private static class Frame {
        /**
         * 5000 ms, shared by the send stall check and the reassembly timeout.
         */
        private static final int TIME_OUT = (int) TimeUnit.SECONDS.toMillis(5);

        private static final int KEY_LENGTH = 8;
        /**
         * 8 key bytes plus one count byte and one sequence byte.
         */
        private static final int HEAD_EXTRA_SIZE = KEY_LENGTH + 2;

        /**
         * Types only steer routing in sendNext; the bytes sent carry no type.
         */
        private static final int TYPE_NORMAL = 1;
        private static final int TYPE_HEAD = 2;
        private static final int TYPE_TAIL = 3;

        private final int type;
        private final StateListener callback;
        private final byte[] data;

        private Frame(int type, byte[] data, StateListener callback) {
            this.type = type;
            this.data = data;
            this.callback = callback;
        }
    }
}
