/*
 * Wraps an Android MediaCodec H.264 encoder for native code. init picks, configures and starts the
 * encoder. For each frame the caller calls getInputBuffer, fills the returned buffer, then calls
 * queueInputBuffer. encodeFrame then drains finished output and hands each packet to native
 * FrameEncoded along with the caller's context handle. inputBufferIndex carries the dequeued slot
 * between the two input calls, so those calls must alternate, and release stops and frees the
 * codec.
 */
package com.soldelix.tonot.lqplayer;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class LQVideoEncoder {
    /**
     * frameType is 5 for codec configuration data, 2 for key frames and 3 for other frames, as
     * chosen in encodeFrame.
     */
    private static native void FrameEncoded(long nativeContext, ByteBuffer data, int dataSize, long presentationTime, int frameType);
    public static native void Init();

    private MediaCodec codec = null;
    private int inputBufferIndex = -1;
    private MediaCodec.BufferInfo bufferInfo = new
            MediaCodec.BufferInfo();

    /**
     * Returns false with codec null when no AVC encoder exists, when the first one found lacks
     * YUV420 semi-planar input, or when creation, configuration or start fails.
     */
    public boolean init(int width, int height, int frameRate, int bitRate, int iFrameInterval) {
        MediaCodecInfo encoderInfo = findEncoder("video/avc");

        if (encoderInfo == null) {
            Log.e("LQVideoEncoder", "get codec info null");
            return  false;
        }
        MediaCodecInfo.CodecCapabilities caps = encoderInfo.getCapabilitiesForType("video/avc");
        int colorFormatIndex = 0;

        // Only the capabilities of the encoder from findEncoder are searched; if no color format
        // matches, no codec is created and the null check below returns false.
        for (colorFormatIndex = 0; colorFormatIndex < caps.colorFormats.length; colorFormatIndex++) {
            if (caps.colorFormats[colorFormatIndex] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                try {
                    codec = MediaCodec.createEncoderByType("video/avc");
                } catch (IOException e) {
                    Log.e("LQVideoEncoder", "create encoder error " + e.toString());
                    codec = null;
                    return false;
                }

                break;
            }
        }
        if (codec == null) {
            return false;
        }

        try {
            MediaFormat videoFormat = MediaFormat.createVideoFormat("video/avc", width, height);
            videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);

            codec.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e) {
            Log.e("LQVideoEncoder", "configure encoder error " + e.toString());
            // A codec that fails to configure or start is released before the field is cleared, so
            // its resources are not held.
            codec.release();
            codec = null;

            return  false;
        }

        try {
            codec.start();
        } catch (Exception e) {
            Log.e("LQVideoEncoder", "start encoder error " + e.toString());
            codec.release();
            codec = null;
            return false;
        }

        return true;
    }

    public void release() {
        if (codec != null) {
            try {
                codec.stop();
            } catch (Exception e) {
                Log.e("LQVideoEncoder", "stop encoder error " + e.toString());
            }

            codec.release();
        }
    }

    public ByteBuffer getInputBuffer() {
        // A timeout of -1 blocks until the codec frees an input slot; the slot index is kept for
        // queueInputBuffer.
        inputBufferIndex = codec.dequeueInputBuffer(-1);

        if (inputBufferIndex >= 0) {
            ByteBuffer input = codec.getInputBuffers()[inputBufferIndex];
            // clear resets position and limit, so the caller writes from offset zero over the
            // whole capacity.
            input.clear();

            return input;
        } else {
            inputBufferIndex = -1;
        }

        return null;
    }

    public void queueInputBuffer(int dataSize, long decodingTimeMs) {
        if (inputBufferIndex >= 0) {
            // Timestamps arrive in milliseconds and MediaCodec takes microseconds, so 40 ms
            // becomes 40000.
            codec.queueInputBuffer(inputBufferIndex, 0, dataSize, decodingTimeMs * 1000, 0);
            // Resetting the index makes a second queue without a new getInputBuffer log an error
            // instead of reusing the slot.
            inputBufferIndex = -1;
        } else {
            Log.e("LQVideoEncoder", "input buffer index error");
        }
    }

    public void encodeFrame(long nativeContext) {
        ByteBuffer[] outputBuffers = codec.getOutputBuffers();
        // Each dequeue waits up to 20000 microseconds (20 ms); any negative result, including the
        // codec's status codes, ends the drain loop.
        int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 20000);

        while (outputBufferIndex >= 0) {
            boolean keyframe = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
            // For example, 1500000 microseconds becomes 1500 ms for the native callback.
            long presentationTimeMS = bufferInfo.presentationTimeUs / 1000;
            ByteBuffer encodedData = outputBuffers[outputBufferIndex];

            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                FrameEncoded(nativeContext, encodedData, bufferInfo.size, presentationTimeMS, 5);
            } else {
                FrameEncoded(nativeContext, encodedData, bufferInfo.size, presentationTimeMS, keyframe ? 2 : 3);
            }

            // The buffer goes back to the codec right after FrameEncoded returns, so its contents
            // are valid only during that call.
            codec.releaseOutputBuffer(outputBufferIndex, false);
            outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 20000);
        }
    }

    /**
     * Returns the first listed encoder whose supported types match mimeType case-insensitively, or
     * null if none does.
     */
    private static MediaCodecInfo findEncoder(String mimeType) {
        MediaCodecInfo encoderInfo = null;
        int codecCount = MediaCodecList.getCodecCount();

        for(int i = 0; i < codecCount; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if(codecInfo.isEncoder()) {
                String[] types = codecInfo.getSupportedTypes();

                for(String type : types)
                    if(type.equalsIgnoreCase(mimeType)) {
                        encoderInfo = codecInfo;
                        break;
                    }
                if(encoderInfo != null) break;
            }
        }

        return encoderInfo;
    }
}
