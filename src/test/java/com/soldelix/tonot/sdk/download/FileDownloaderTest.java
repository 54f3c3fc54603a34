/*
 * Runs FileDownloader against the glass's web server. One shared listener records the outcome as
 * text and releases a latch on success, failure or cancel. The server is slowed so the test can
 * catch a download part-way: the data is in name.tmp and the final name does not exist yet. After
 * the latch, it checks the rename and the length. A second test covers a missing file and a
 * cancel, both ending with an empty directory.
 */
package com.soldelix.tonot.sdk.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soldelix.tonot.host.AppProcessRunner;
import com.soldelix.tonot.host.glass.Glass;
import com.soldelix.tonot.sdk.sync.http.MediaListSyncerTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A download from the glass's web server is written to a temp file, which is renamed only when whole. */
@RunWith(AppProcessRunner.class)
public class FileDownloaderTest {
    private Glass glass;
    private File dir;
    /**
     * Released once by whichever of success, failure or cancel comes. Each test waits on it with a
     * timeout.
     */
    private final CountDownLatch ended = new CountDownLatch(1);
    private final StringBuilder outcome = new StringBuilder();
    private final DownloadListener listener = new NoOpDownloadListener() {
        @Override
        public void onSuccess(String url, String path) {
            outcome.append("saved ").append(path);
            ended.countDown();
        }

        @Override
        public void onFailure(String url) {
            outcome.append("failed");
            ended.countDown();
        }

        @Override
        public void onCancel(String url) {
            outcome.append("cancelled");
            ended.countDown();
        }
    };

    @Before
    public void setUp() throws Exception {
        // A bound glass whose ip serves the GlassData photo paths that url() builds.
        glass = MediaListSyncerTest.boundGlassOnWifi();
        dir = Files.createTempDirectory("downloads").toFile();
    }

    private String url(String photo) {
        return "http://" + glass.ip + "/GlassData/photos/" + photo;
    }

    @Test
    public void aDownloadGrowsInATempFileThatIsRenamedWhenWhole() throws Exception {
        String photo = glass.media.photos().get(0);
        // 30 KB per second keeps the download running long enough to see the temp file.
        glass.web.setRate(30 * 1024);
        new FileDownloader(dir.getPath()).download(url(photo), "photo.jpg", listener);

        File temp = new File(dir, "photo.jpg.tmp");
        File whole = new File(dir, "photo.jpg");
        // Polls up to 50 times, 20 ms apart, for the first bytes in the temp file.
        for (int i = 0; i < 50 && temp.length() == 0; i++) {
            Thread.sleep(20);
        }
        assertTrue(temp.length() > 0);
        assertFalse(whole.exists());

        assertTrue(ended.await(10, TimeUnit.SECONDS));
        assertEquals("saved photo.jpg", outcome.toString());
        assertFalse(temp.exists());
        // The renamed file's length matches the photo as the glass holds it.
        assertEquals(glass.media.file("photos", photo).length(), whole.length());
    }

    @Test
    public void aMissingOrCancelledDownloadLeavesNoFile() throws Exception {
        // A photo name the glass does not have must end in onFailure.
        new FileDownloader(dir.getPath()).download(url("IMG_20200101_000000_9.jpg"), "missing.jpg", listener);
        assertTrue(ended.await(10, TimeUnit.SECONDS));
        assertEquals("failed", outcome.toString());

        CountDownLatch cancelled = new CountDownLatch(1);
        // A slower 10 KB per second, with its own latch and listener, so the cancel lands
        // mid-download.
        glass.web.setRate(10 * 1024);
        FileDownloader downloader = new FileDownloader(dir.getPath());
        String url = url(glass.media.photos().get(0));
        NoOpDownloadListener slow = new NoOpDownloadListener() {
            @Override
            public void onCancel(String url) {
                cancelled.countDown();
            }
        };
        downloader.download(url, "photo.jpg", slow);
        for (int i = 0; i < 50 && !new File(dir, "photo.jpg.tmp").exists(); i++) {
            Thread.sleep(20);
        }
        // Cancel is given the same url and listener that the download used.
        downloader.cancel(url, slow);
        assertTrue(cancelled.await(5, TimeUnit.SECONDS));
        // Waits for the temp file to go, then the directory must hold nothing from either
        // download.
        for (int i = 0; i < 50 && new File(dir, "photo.jpg.tmp").exists(); i++) {
            Thread.sleep(20);
        }
        assertEquals(0, dir.list().length);
    }
}
