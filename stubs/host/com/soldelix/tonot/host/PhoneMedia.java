/*
 * setDataSource fills the frame list, frame end times and metadata that the frame calls then read;
 * a file that can't be parsed leaves the lists empty, so every call falls back to Robolectric's
 * shadow.
 */
package com.soldelix.tonot.host;

/*
 * Stand-in for the phone's media framework reading a video (MediaMetadataRetriever). Robolectric's
 * shadow knows only what it is told; this one reads an MP4 file itself with the isoparser library
 * (the glass's videos are Motion-JPEG: each frame is a JPEG sample): its width, height and
 * duration, and its frame at any time asked, scaled where the call asks for a size.
 */

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@Implements(MediaMetadataRetriever.class)
public class PhoneMedia extends ShadowMediaMetadataRetriever {
    /** The video's frames (JPEG) and the time each ends at, in microseconds; empty for a file it can't read. */
    private final List<byte[]> frames = new ArrayList<>();
    private final List<Long> frameEnds = new ArrayList<>();

    @Implementation
    @Override
    protected void setDataSource(String path) {
        frames.clear();
        frameEnds.clear();
        if (isMp4(path)) {
            try {
                Track track = MovieCreator.build(path).getTracks().get(0);
                long timescale = track.getTrackMetaData().getTimescale();
                long end = 0;
                for (int i = 0; i < track.getSamples().size(); i++) {
                    ByteBuffer sample = track.getSamples().get(i).asByteBuffer();
                    byte[] frame = new byte[sample.remaining()];
                    sample.get(frame);
                    frames.add(frame);
                    end += track.getSampleDurations()[i];
                    frameEnds.add(end * 1000000 / timescale);
                }
                addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(end * 1000 / timescale));
                addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
                        String.valueOf((int) track.getTrackMetaData().getWidth()));
                addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT,
                        String.valueOf((int) track.getTrackMetaData().getHeight()));
            } catch (Exception e) {
                // not a video it can read: nothing is known of it
                frames.clear();
                frameEnds.clear();
            }
        }
        super.setDataSource(path);
    }

    @Implementation
    @Override
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        if (frames.isEmpty()) {
            return super.getFrameAtTime(timeUs, option);
        }
        // the frame shown at that time (every frame is a sync frame); the last one past the end
        int i = 0;
        while (i < frames.size() - 1 && frameEnds.get(i) <= timeUs) {
            i++;
        }
        return BitmapFactory.decodeByteArray(frames.get(i), 0, frames.get(i).length);
    }

    @Implementation
    @Override
    protected Bitmap getFrameAtTime(long timeUs, int option, MediaMetadataRetriever.BitmapParams params) {
        // The params are dropped, so any preferred bitmap config they carry is not honoured,
        // unlike MediaMetadataRetriever, which decodes into the config that params asks for.
        return getFrameAtTime(timeUs, option);
    }

    /** The frame scaled to fit within dstWidth x dstHeight, keeping its aspect ratio. */
    @Implementation
    @Override
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight) {
        if (frames.isEmpty()) {
            return super.getScaledFrameAtTime(timeUs, option, dstWidth, dstHeight);
        }
        Bitmap frame = getFrameAtTime(timeUs, option);
        float scale = Math.min((float) dstWidth / frame.getWidth(), (float) dstHeight / frame.getHeight());
        return Bitmap.createScaledBitmap(frame, Math.round(frame.getWidth() * scale), Math.round(frame.getHeight() * scale), true);
    }

    @Implementation
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight,
                                          MediaMetadataRetriever.BitmapParams params) {
        return getScaledFrameAtTime(timeUs, option, dstWidth, dstHeight);
    }

    /** An MP4 file opens with its ftyp box (other bytes would keep the parser going round). */
    private static boolean isMp4(String path) {
        byte[] head = new byte[8];
        try (FileInputStream in = new FileInputStream(path)) {
            return in.read(head) == 8 && new String(head, 4, 4, StandardCharsets.US_ASCII).equals("ftyp");
        } catch (IOException e) {
            return false;
        }
    }
}
