package com.soldelix.tonot.host.glass;

/*
 * Stand-in for the camera glasses' message framing, the glass side of the app's SequenceChannel:
 * the "0000packsize<n>" frame sets the frame size; a frame that starts with 00 00 00 08
 * "syncdata" is a whole message; other frames are segments (8 hex chars of CRC32 key, count,
 * sequence, data) joined by key in arrival order. Messages to the phone are cut the same way.
 * Messages are the app's own SyncData in its byte form.
 */

import com.soldelix.tonot.sdk.framework.SyncData;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

class GlassFrames {
    private static final byte[] SYNC_HEADER = {0, 0, 0, 8, 's', 'y', 'n', 'c', 'd', 'a', 't', 'a'};
    private static final String PACK_SIZE = "0000packsize";
    private static final int HEAD = 10;

    private int packSize;
    private final Map<String, ByteArrayOutputStream> joining = new HashMap<>();
    private final Map<String, Integer> counts = new HashMap<>();

    GlassFrames(int packSize) {
        this.packSize = packSize;
    }

    /** The message this frame completes, or null. */
    SyncData receive(byte[] frame) {
        String text = new String(frame, StandardCharsets.ISO_8859_1);
        if (text.startsWith(PACK_SIZE)) {
            packSize = Integer.parseInt(text.substring(PACK_SIZE.length()));
            return null;
        }
        if (startsWith(frame, SYNC_HEADER)) {
            return parse(frame);
        }
        String key = text.substring(0, 8);
        if (!joining.containsKey(key)) {
            joining.put(key, new ByteArrayOutputStream());
            counts.put(key, 0);
        }
        joining.get(key).write(frame, HEAD, frame.length - HEAD);
        counts.put(key, counts.get(key) + 1);
        if (counts.get(key) < (frame[8] & 0xff)) {
            return null;
        }
        counts.remove(key);
        return parse(joining.remove(key).toByteArray());
    }

    /** The frames that carry this message to the phone. */
    List<byte[]> split(SyncData data) {
        byte[] raw = data.toBytes();
        List<byte[]> frames = new ArrayList<>();
        if (raw.length <= packSize) {
            frames.add(raw);
            return frames;
        }
        int room = packSize - HEAD;
        int count = (raw.length + room - 1) / room;
        CRC32 crc = new CRC32();
        crc.update(UUID.randomUUID().toString().getBytes(StandardCharsets.ISO_8859_1));
        crc.update(raw);
        byte[] key = String.format("%08x", crc.getValue()).getBytes(StandardCharsets.ISO_8859_1);
        for (int i = 0; i < count; i++) {
            int length = Math.min(room, raw.length - i * room);
            byte[] frame = new byte[HEAD + length];
            System.arraycopy(key, 0, frame, 0, 8);
            frame[8] = (byte) count;
            frame[9] = (byte) i;
            System.arraycopy(raw, i * room, frame, HEAD, length);
            frames.add(frame);
        }
        return frames;
    }

    private static SyncData parse(byte[] raw) {
        SyncData data = new SyncData();
        return data.deserialize(raw) ? data : null;
    }

    static boolean startsWith(byte[] data, byte[] head) {
        if (data.length < head.length) {
            return false;
        }
        for (int i = 0; i < head.length; i++) {
            if (data[i] != head[i]) {
                return false;
            }
        }
        return true;
    }
}
