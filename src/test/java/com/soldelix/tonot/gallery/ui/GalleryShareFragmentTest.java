/*
 * Drives the gallery's share page end to end on a bound phone. media() writes seeded random bytes
 * into the glass media folder and registers the file in the media database. open() backs out to
 * the gallery, opens the first item of a tab in the viewer and then its share page. share()
 * presses share, accepts the mobile-data prompt if one shows, and waits. Assertions compare what
 * QzoneServer received against the bytes on disk, read the progress bar and tips, and inspect the
 * intents recorded in phone.outside. Each test creates media before open, and calls open before
 * every share, because share acts on whatever page is on top.
 */
package com.soldelix.tonot.gallery.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.soldelix.tonot.R;
import com.soldelix.tonot.app.glassbind.GlassBindJobsTest;
import com.soldelix.tonot.common.paths.StoragePaths;
import com.soldelix.tonot.host.AppProcessRunner;
import com.soldelix.tonot.host.Phone;
import com.soldelix.tonot.host.QzoneServer;
import com.soldelix.tonot.host.glass.Glass;
import com.soldelix.tonot.sdk.core.GlassCore;
import com.soldelix.tonot.sdk.log.IOUtils;
import com.soldelix.tonot.sdk.media.GlassMediaItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Random;

/**
 * The gallery's share page against the Qzone upload stand-in, opened from the viewer's Share with
 * the gallery's files (put in the media database and folder through the app's MediaStorage).
 */
@RunWith(AppProcessRunner.class)
public class GalleryShareFragmentTest {

    /**
     * QzoneServer.received() is in arrival order. The photo is entry 0, the video entry 1, and the
     * video's cover image entry 2.
     */
    @Test
    public void sharesAPhotoAndThenAVideoToQzone() throws Exception {
        Phone phone = start();
        // 40000 bytes seeded by the size, so the expected upload is whatever the file holds on
        // disk.
        String photo = media("IMG_20240101_120000_1.jpg", 40000);
        open(phone, "Photos");
        ProgressBar bar = phone.top().findViewById(R.id.pb_share_progress);
        TextView tips = phone.top().findViewById(R.id.tv_share_tips);
        phone.play("tap:tv_share_qzone");
        share(phone, 2);
        // Progress at 100 and the completion tip show that the page reached its end state.
        assertEquals(100, bar.getProgress());
        assertEquals("Upload complete", tips.getText().toString());
        assertTrue(phone.screen(), phone.screen().contains("toast: Shared"));
        assertArrayEquals(bytes(photo), QzoneServer.received().get(0).data.toByteArray());

        // one of the glass's videos, which the phone's video reader reads for its thumbnail
        String video = media("VID_20240101_120100_2.mp4", 0);
        Files.copy(Glass.get().media.file("videos", Glass.get().media.videos().get(0)).toPath(), new File(video).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        open(phone, "Videos");
        phone.play("tap:tv_share_qzone");
        // The typed text must reach the service as sPicDesc in the video upload's biz_req control
        // data.
        phone.play("type:et_share_desc=At the lake");
        share(phone, 3);
        assertTrue(phone.screen(), phone.screen().contains("toast: Shared"));
        QzoneServer.Upload movie = QzoneServer.received().get(1);
        QzoneServer.Upload cover = QzoneServer.received().get(2);
        assertArrayEquals(bytes(video), movie.data.toByteArray());
        assertEquals("At the lake", movie.control.getJSONObject("biz_req").getString("sPicDesc"));
        Bitmap thumbnail = BitmapFactory.decodeByteArray(cover.data.toByteArray(), 0, cover.data.size());
        // The cover sent with the video must decode as an image of exactly 512x288.
        assertEquals("512x288", thumbnail.getWidth() + "x" + thumbnail.getHeight());
        // The cover's vid parameter ties it to the video's upload: "vid_" followed by the movie's
        // session.
        assertEquals("vid_" + movie.session, cover.control.getJSONObject("biz_req")
                .getJSONObject("stExtendInfo").getJSONObject("mapParams").getString("vid"));
    }

    /** Back stops an upload part-way; the next share goes on from the service's offset and the file arrives whole. */
    @Test
    public void aShareCutShortGoesOnFromTheOffsetTheServiceHas() throws Exception {
        Phone phone = start();
        // Twenty slices long, so the upload cannot finish in the short pause before Back.
        String photo = media("IMG_20240101_120000_1.jpg", 20 * QzoneServer.SLICE_SIZE);
        open(phone, "Photos");
        phone.play("tap:tv_share_qzone");
        // A wait of 0 returns right after the upload starts. The 50 ms sleep lets some slices go
        // out before Back stops it.
        share(phone, 0);
        Thread.sleep(50);
        phone.back();
        phone.waitFor(1);
        // unfinished() finds the partial upload by the file's MD5. Its size must lie strictly
        // between zero and the full length, which shows the cut came part-way through the file.
        int cut = QzoneServer.unfinished(IOUtils.getFileMd5(photo)).data.size();
        assertTrue(cut > 0 && cut < bytes(photo).length);

        open(phone, "Photos");
        phone.play("tap:tv_share_qzone");
        share(phone, 3);
        assertTrue(phone.screen(), phone.screen().contains("toast: Shared"));
        // The first completed upload must equal the whole file, so the resumed slices joined the
        // ones already held.
        assertArrayEquals(bytes(photo), QzoneServer.received().get(0).data.toByteArray());
    }

    /** A photo changed while it uploads fails the service's checksum: the page shows the failure. */
    @Test
    public void aRefusedUploadShowsTheFailure() throws Exception {
        Phone phone = start();
        String photo = media("IMG_20240101_120000_1.jpg", 20 * QzoneServer.SLICE_SIZE);
        open(phone, "Photos");
        TextView tips = phone.top().findViewById(R.id.tv_share_tips);
        phone.play("tap:tv_share_qzone");
        share(phone, 0);
        // Random seeded with size + 1 writes different bytes and one byte more under the same
        // name, so the file changes while it is being sent.
        media("IMG_20240101_120000_1.jpg", 20 * QzoneServer.SLICE_SIZE + 1);
        phone.waitFor(3);
        assertEquals("Sharing failed. Please try again.", tips.getText().toString());
        // A refused upload must leave received() empty, so nothing partial counts as delivered.
        assertTrue(QzoneServer.received().isEmpty());
    }

    /**
     * The last intent sent out must carry an ACTION_SEND under EXTRA_INTENT. Its stream is a
     * content URI from the app's provider, built from the file's place in the gallery folder.
     */
    @Test
    public void moreOpensTheSystemShareSheetAndWeiShiOpensItsApp() throws Exception {
        Phone phone = start();
        media("IMG_20240101_120000_1.jpg", 1000);
        open(phone, "Photos");
        phone.play("tap:tv_share_more");
        Intent send = phone.outside.get(phone.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.soldelix.tonot.provider/external/GlassApp/glass_medias/IMG_20240101_120000_1.jpg",
                uri.toString());

        // The phone has WeiShi.
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(
                new android.content.ComponentName("com.tencent.weishi", "com.tencent.oscar.module.splash.SplashActivity"));
        // Taps the second app's entry and then its open button. The last outgoing intent must
        // target the package registered just above.
        phone.play("tap:tv_share_weishi");
        phone.play("tap:btn_open_weishi");
        assertEquals("com.tencent.weishi", phone.outside.get(phone.outside.size() - 1).getComponent().getPackageName());
        // After the other app is opened, the share page with its Qzone entry is still on screen.
        assertTrue(phone.screen(), phone.screen().contains("#tv_share_qzone"));
    }

    /** A bound glass: its features let the grid open photos in the viewer. */
    private static Phone start() throws Exception {
        // The phone is launched first and then bound, since bind works on the launched phone.
        Phone phone = GlassBindJobsTest.launch();
        GlassBindJobsTest.bind(phone);
        return phone;
    }

    /** A file of the gallery: in its folder and in the media database. */
    private static String media(String name, int size) throws Exception {
        File file = new File(StoragePaths.glassMediaDir, name);
        file.getParentFile().mkdirs();
        // The seed equals the size, so a given size always gives the same content, and size 0
        // gives an empty file.
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        GlassMediaItem item = new GlassMediaItem();
        item.setRemoteName(name);
        item.setRawPath(file.getAbsolutePath());
        // The media type comes from the extension alone: 2 for .mp4 names, 1 for anything else.
        item.setMediaType(name.endsWith(".mp4") ? 2 : 1);
        item.setLoadState(2);
        GlassCore.getMediaManager().insertAll(Collections.singletonList(item), true);
        return file.getAbsolutePath();
    }

    private static byte[] bytes(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }

    /** Back to the gallery; opens the first item of its tab in the viewer, and its share page. */
    private static void open(Phone phone, String tab) throws Exception {
        // Backs out of any open viewer, pausing half a second each time, so every open starts from
        // the gallery whatever page the last step left.
        while (phone.find("vp_media_pager") != null) {
            phone.play("back");
            phone.waitFor(0.5);
        }
        phone.play("tap:tab_gallery");
        phone.play("tap:" + tab);
        phone.waitFor(1);
        phone.play("tap:media_thumb");
        phone.waitFor(1);
        phone.play("tap:tv_share");
        phone.waitFor(0.5);
        // The description field is not yet shown. The tests only type into it after tapping the
        // Qzone target.
        assertNull(phone.screen(), phone.find("et_share_desc"));
    }

    /** Shares, going on over mobile data when the phone asks, then lets the upload run. */
    private static void share(Phone phone, double seconds) throws Exception {
        phone.play("tap:btn_share");
        // The confirm dialog may or may not appear, so its positive button is tapped only when
        // present.
        if (phone.find("btn_positive") != null) {
            phone.play("tap:btn_positive");
        }
        phone.waitFor(seconds);
    }
}
