/*
 * Lists a glass's media over its web server through the sync task, then checks the listed names in
 * shot order, the error code, which files stay on the glass and which rows the media store holds.
 * Setup binds the glass to the phone, makes it the current device, sets where media and thumbnails
 * are saved, and starts its web server on the glass's IP. Listing is asynchronous, so list() waits
 * on a latch for the callback.
 */
package com.soldelix.tonot.sdk.sync.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.soldelix.tonot.R;
import com.soldelix.tonot.common.app.AppProperties;
import com.soldelix.tonot.common.paths.StoragePaths;
import com.soldelix.tonot.host.AppProcessRunner;
import com.soldelix.tonot.host.glass.Glass;
import com.soldelix.tonot.sdk.core.GlassCore;
import com.soldelix.tonot.sdk.framework.SyncManager;
import com.soldelix.tonot.sdk.media.GlassMediaItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Listing the glass's files over its web server: what is parsed, stored, and deleted on the glass as a duplicate. */
@RunWith(AppProcessRunner.class)
public class MediaListSyncerTest {
    private Glass glass;
    /**
     * Written by the listing callback and overwritten by each list() call.
     */
    private List<GlassMediaItem> listed;
    private int errCode;

    @Before
    public void setUp() throws Exception {
        glass = boundGlassOnWifi();
    }

    /** The glass bound to this phone and on its Wi-Fi, as before an import. */
    public static Glass boundGlassOnWifi() throws Exception {
        Glass glass = Glass.start();
        glass.token = "bond-token";
        GlassCore.getDataStore().setCurrentDevice(glass.address);
        SyncManager.getInstance().saveBondInfo(glass.name, glass.serial, glass.address, glass.token,
                AppProperties.getInstance().getAppContext().getString(R.string.str_ingenic_fake_ssl_cert));
        GlassCore.getInstance().setMediaSavePath(StoragePaths.glassMediaDir, StoragePaths.thumbnailDir);
        glass.web.start(glass.ip);
        return glass;
    }

    /**
     * Fails at once if startListing refuses the request, and fails if the callback does not come
     * within ten seconds; listed and errCode then hold its answer.
     */
    private void list() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        assertTrue(GlassCore.getSyncTask().startListing(glass.ip, (list, code) -> {
            listed = list;
            errCode = code;
            done.countDown();
        }));
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private static GlassMediaItem row(String name, int type, int state) {
        GlassMediaItem item = new GlassMediaItem();
        item.setRemoteName(name);
        item.setMediaType(type);
        item.setLoadState(state);
        // Only loaded rows (state 2) get a raw path: the glass media folder plus TONOT_ and the
        // remote name. Other states leave it null.
        item.setRawPath(state == 2 ? StoragePaths.glassMediaDir + "/TONOT_" + name : null);
        return item;
    }

    private static List<String> names(List<GlassMediaItem> items) {
        List<String> names = new ArrayList<>();
        for (GlassMediaItem item : items) {
            names.add(item.getRemoteName());
        }
        return names;
    }

    @Test
    public void aFileThePhoneHasIsDeletedOnTheGlassAndTheOthersAreListedOldestFirst() throws Exception {
        List<String> photos = glass.media.photos();
        List<String> videos = glass.media.videos();
        String loaded = photos.get(0);
        String pending = photos.get(1);
        // Both rows are photos (type 1): the first is already loaded and the second is still
        // pending.
        GlassCore.getMediaManager().insertAll(Arrays.asList(row(loaded, 1, 2), row(pending, 1, 0)), true);

        list();
        assertEquals(1, errCode);
        // the names carry the shot's time: oldest first, photos and videos merged
        assertEquals(Arrays.asList(videos.get(0), pending, videos.get(1), photos.get(2)), names(listed));
        // The loaded photo, which the phone already has, is gone from the glass and absent from
        // the list. The pending one is kept and listed.
        assertFalse(glass.media.photos().contains(loaded));
        assertTrue(glass.media.photos().contains(pending));
        // Five rows: the two inserted ones plus the two videos and the third photo, with the
        // pending photo not added twice. Four of them, all but the loaded one, are unloaded.
        assertEquals(5, GlassCore.getMediaManager().listAll().size());
        assertEquals(4, GlassCore.getMediaManager().listUnloadedIds().size());
    }

    @Test
    public void anEmptyGlassListsNothingAndAnUnreachableOneNoList() throws Exception {
        for (String photo : glass.media.photos()) {
            glass.media.delete("photos", photo);
        }
        for (String video : glass.media.videos()) {
            glass.media.delete("videos", video);
        }
        list();
        assertEquals(0, listed.size());
        assertEquals(0, errCode);

        // With the server stopped the callback still comes, or the latch assert would fail, but
        // its list is null.
        glass.web.stop();
        list();
        assertNull(listed);
    }
}
