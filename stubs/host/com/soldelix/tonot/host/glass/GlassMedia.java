package com.soldelix.tonot.host.glass;

/*
 * Stand-in for the glass's media folder: photos/, videos/ and .thumbnails/ of small real files,
 * named as the glass names them (IMG_/VID_yyyyMMdd_HHmmss_N). Photos are JPEGs; videos are MP4s
 * with one Motion-JPEG track whose creation time is the shot's time; each has a JPEG thumbnail
 * (a video's under its name with .jpg). It starts with a few photos and videos.
 */

import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.SampleImpl;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.imageio.ImageIO;

public class GlassMedia {
    private static final int FRAMES = 12;
    private static final long FRAME_MS = 250;

    private final File dir;
    private int shots;

    /** A glass that has taken 3 photos and 2 videos in the last hour. */
    public GlassMedia(File dir) throws IOException {
        this.dir = dir;
        for (String type : new String[]{"photos", "videos", ".thumbnails"}) {
            new File(dir, type).mkdirs();
        }
        long now = System.currentTimeMillis();
        for (int i = 0; i < 5; i++) {
            shoot(i % 2 == 1, new Date(now - (50 - i * 10) * 60_000L));
        }
    }

    public synchronized List<String> photos() {
        return names("photos");
    }

    public synchronized List<String> videos() {
        return names("videos");
    }

    public synchronized String takePhoto() throws IOException {
        return shoot(false, new Date());
    }

    public synchronized String recordVideo() throws IOException {
        return shoot(true, new Date());
    }

    /** type is photos or videos; the file and its thumbnail go. */
    public synchronized boolean delete(String type, String name) {
        File file = file(type, name);
        new File(dir, ".thumbnails/" + thumbName(name)).delete();
        return file.isFile() && file.delete();
    }

    /** type is photos, videos or .thumbnails. */
    public File file(String type, String name) {
        return new File(new File(dir, type), name);
    }

    private List<String> names(String type) {
        String[] names = new File(dir, type).list();
        List<String> list = names == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(names));
        Collections.sort(list);
        return list;
    }

    private String shoot(boolean video, Date time) throws IOException {
        int n = ++shots;
        String name = (video ? "VID_" : "IMG_") + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(time)
                + "_" + n + (video ? ".mp4" : ".jpg");
        float hue = (n * 0.17f) % 1f;
        if (video) {
            writeVideo(file("videos", name), time, hue, n);
        } else {
            Files.write(file("photos", name).toPath(), jpeg(1280, 720, hue, 0, n));
        }
        Files.write(file(".thumbnails", thumbName(name)).toPath(), jpeg(160, 90, hue, 0, n));
        return name;
    }

    private static String thumbName(String name) {
        return name.replace(".mp4", ".jpg");
    }

    /** A landscape in the shot's colour, its sun moved along by frame, over a grainy field. */
    private static byte[] jpeg(int w, int h, float hue, int frame, int seed) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setPaint(new GradientPaint(0, 0, Color.getHSBColor(hue, 0.6f, 0.95f), 0, h * 0.6f, Color.getHSBColor(hue, 0.2f, 1f)));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.getHSBColor(0.13f, 0.8f, 1f));
        g.fillOval(w / 10 + frame * w / 20, h / 8, w / 8, w / 8);
        g.dispose();
        Random random = new Random(seed);
        int ground = Color.getHSBColor((hue + 0.3f) % 1f, 0.6f, 0.5f).getRGB();
        for (int y = h * 3 / 5; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, ground + random.nextInt(24) * 0x010101);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static void writeVideo(File file, Date time, float hue, int seed) throws IOException {
        final List<Sample> samples = new ArrayList<>();
        for (int i = 0; i < FRAMES; i++) {
            samples.add(new SampleImpl(ByteBuffer.wrap(jpeg(640, 360, hue, i, seed))));
        }
        final TrackMetaData meta = new TrackMetaData();
        meta.setCreationTime(time);
        meta.setModificationTime(time);
        meta.setTimescale(1000);
        meta.setWidth(640);
        meta.setHeight(360);
        meta.setLanguage("eng");
        VisualSampleEntry entry = new VisualSampleEntry("jpeg");
        entry.setWidth(640);
        entry.setHeight(360);
        entry.setHorizresolution(72);
        entry.setVertresolution(72);
        entry.setFrameCount(1);
        entry.setDepth(24);
        entry.setCompressorname("Photo - JPEG");
        final SampleDescriptionBox stsd = new SampleDescriptionBox();
        stsd.addBox(entry);
        Movie movie = new Movie();
        movie.addTrack(new AbstractTrack("video") {
            @Override
            public SampleDescriptionBox getSampleDescriptionBox() {
                return stsd;
            }

            @Override
            public long[] getSampleDurations() {
                long[] durations = new long[FRAMES];
                Arrays.fill(durations, FRAME_MS);
                return durations;
            }

            @Override
            public TrackMetaData getTrackMetaData() {
                return meta;
            }

            @Override
            public String getHandler() {
                return "vide";
            }

            @Override
            public List<Sample> getSamples() {
                return samples;
            }

            @Override
            public void close() {
            }
        });
        try (FileOutputStream out = new FileOutputStream(file)) {
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        }
    }
}
