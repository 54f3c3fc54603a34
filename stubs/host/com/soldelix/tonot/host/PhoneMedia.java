package com.soldelix.tonot.host;

/*
 * Stand-in for the phone's media framework reading a video (MediaMetadataRetriever). Robolectric's
 * shadow knows only what it is told; this one reads an MP4 file's length and first frame itself
 * with the isoparser library (the glass's videos are Motion-JPEG: a frame is a JPEG sample).
 */

import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

@Implements(MediaMetadataRetriever.class)
public class PhoneMedia extends ShadowMediaMetadataRetriever {

    @Implementation
    @Override
    protected void setDataSource(String path) {
        if (isMp4(path)) {
            try {
                Movie movie = MovieCreator.build(path);
                Track track = movie.getTracks().get(0);
                addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION,
                        String.valueOf(track.getDuration() * 1000 / track.getTrackMetaData().getTimescale()));
                ByteBuffer sample = track.getSamples().get(0).asByteBuffer();
                byte[] frame = new byte[sample.remaining()];
                sample.get(frame);
                addFrame(path, 0, BitmapFactory.decodeByteArray(frame, 0, frame.length));
            } catch (Exception e) {
                // not a video it can read: nothing is known of it
            }
        }
        super.setDataSource(path);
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
