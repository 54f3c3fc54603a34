/*
 * Drives the app end to end. Each test binds a glass through the bind screens, then plays scripted
 * steps on the phone and checks the screen dump, the files in the phone's media folder, the media
 * manager's rows, and the glass's own photo and video lists. Helpers build the common starting
 * points (bound, imported, or cancelled part-way) and wait for screen text within a time limit.
 * The glass starts with five items, three photos and two videos, and the counts below rely on
 * this.
 */
package com.soldelix.tonot.app.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.soldelix.tonot.app.glassbind.GlassBindJobsTest;
import com.soldelix.tonot.common.paths.StoragePaths;
import com.soldelix.tonot.common.screen.ImageUtil;
import com.soldelix.tonot.gallery.ui.GalleryZoomImageView;
import com.soldelix.tonot.host.AppProcessRunner;
import com.soldelix.tonot.host.Phone;
import com.soldelix.tonot.host.glass.Glass;
import com.soldelix.tonot.sdk.core.GlassCore;
import com.soldelix.tonot.sdk.log.HotspotContract;
import com.soldelix.tonot.sdk.media.GlassMediaItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;

/** The gallery's jobs through the app's screens, the glass stand-in and the phone's Wi-Fi. */
@RunWith(AppProcessRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryJobsTest {

    private static void play(Phone phone, String steps) throws Exception {
        // Steps are separated by semicolons and played in order; for example, "tap:a;wait:2"
        // becomes two play calls.
        for (String step : steps.split(";")) {
            phone.play(step);
        }
    }

    /** Lets time pass until the screen shows this text (at most the given seconds). */
    private static void until(Phone phone, String text, double seconds) throws Exception {
        // Waits in half-second steps, so a 10-second limit means at most 20 waits. The check runs
        // before each wait, so text that is already shown costs no waiting.
        for (double waited = 0; waited < seconds && !phone.screen().contains(text); waited += 0.5) {
            phone.waitFor(0.5);
        }
        // The whole screen dump is the assertion message, to show what was there instead.
        assertTrue(phone.screen(), phone.screen().contains(text));
    }

    /** Binds the glass, after which the app shows the gallery with the glass's new files to import. */
    private static Phone bound() throws Exception {
        Phone phone = GlassBindJobsTest.launch();
        // The glass itself must confirm the bind before the gallery offers Import now.
        play(phone, "tap:btn_add_glass;wait:2;tap:textview_title;wait:2;glass:confirm");
        // Quoting the text matches a whole label, because the dump puts each text in quotes.
        until(phone, "\"Import now\"", 10);
        return phone;
    }

    private static Phone imported(Phone phone) throws Exception {
        phone.play("tap:tv_operation");
        // The message counts all five items, so a partial import times out here.
        until(phone, "\"Import complete: 5 items imported.\"", 15);
        return phone;
    }

    /** Starts the import over the glass's hotspot and, once it runs, taps its switch link. */
    private static void switchPartWay(Phone phone) throws Exception {
        phone.play("tap:tv_operation");
        // Unquoted, this matches as part of a longer text, and the Switch link is tapped only once
        // that text appears.
        until(phone, "Import too slow?", 5);
        phone.play("link:Switch");
    }

    private static String[] phoneFiles() {
        // Only names starting with TONOT_ count, and names ending in .tmp are left out.
        return new File(StoragePaths.glassMediaDir).list((dir, name) -> name.startsWith("TONOT_") && !name.endsWith(".tmp"));
    }

    /** The items in the grid. */
    private static int shown(Phone phone) {
        // Counts the grid adapter's items rather than the visible views, so off-screen items are
        // included.
        return ((RecyclerView) phone.find("thumb_preview_list_view")).getAdapter().getItemCount();
    }

    @Test
    public void theNewMediaCountShowsTheBadgeAndTheGalleryTip() throws Exception {
        Phone phone = bound();
        // The badge and the tip appear right after binding, before any import.
        assertTrue(phone.find("iv_new_media_remind").isShown());
        assertTrue(phone.screen(), phone.screen().contains("\"TONOT-5A3C has new photos and videos\""));
    }

    @Test
    public void importOverTheGlassHotspotBringsEachFileWithItsThumbnailToThePhone() throws Exception {
        Phone phone = bound();
        Glass glass = Glass.get();
        // The first video's size is read before the import, because the glass no longer has the
        // file afterwards.
        long videoSize = glass.media.file("videos", glass.media.videos().get(0)).length();
        imported(phone);
        // The import moves files, so the glass ends with no photos or videos.
        assertEquals(0, glass.media.photos().size() + glass.media.videos().size());
        assertEquals(java.util.Arrays.toString(phoneFiles()), 5, phoneFiles().length);
        List<GlassMediaItem> rows = GlassCore.getMediaManager().listAll();
        assertEquals(rows.toString(), 5, rows.size());
        for (GlassMediaItem row : rows) {
            // Every row must reach load state 2, with both its thumbnail and its raw file present.
            assertEquals(2, row.getLoadState());
            assertTrue(new File(row.getThumbPath()).isFile());
            assertTrue(new File(row.getRawPath()).isFile());
        }
        // The size recorded earlier must match the second entry of the manager's video list byte
        // for byte.
        assertEquals(videoSize, new File(GlassCore.getMediaManager().listVideos().get(1).getRawPath()).length());
        assertEquals(5, shown(phone));
    }

    /** An import over a slow link, cancelled once it runs. */
    private static Phone cancelledPartWay() throws Exception {
        Phone phone = bound();
        // 40 × 1024 = 40960 bytes per second keeps the import running long enough to cancel it
        // part-way.
        Glass.get().web.setRate(40 * 1024);
        switchPartWay(phone);
        // One second after Cancel is the state every caller of this helper starts from.
        play(phone, "tap:Cancel;wait:1");
        return phone;
    }

    @Test
    public void cancellingPartWayStopsTheImport() throws Exception {
        Phone phone = cancelledPartWay();
        // With only one second allowed, Import now must come back right after the cancel.
        until(phone, "\"Import now\"", 1);
        int left = GlassCore.getMediaManager().listUnloadedIds().size();
        // At least three of the five items must still be unloaded; for example, left = 4 means one
        // file reached the phone.
        assertTrue(left >= 3);
        // Three more seconds with no change show that nothing keeps importing in the background.
        phone.waitFor(3);
        assertEquals(left, GlassCore.getMediaManager().listUnloadedIds().size());
        assertEquals(5 - left, phoneFiles().length);
        // Items not imported stay on the glass, so the phone and the glass together still hold
        // five.
        assertEquals(left, Glass.get().media.photos().size() + Glass.get().media.videos().size());
    }

    /** The glass goes off part-way: the gallery tells why the import stopped and reports it to analytics. */
    @Test
    public void anImportCutByTheGlassShowsItsTipAndIsReported() throws Exception {
        Phone phone = bound();
        // The link is throttled so the glass can be switched off while the import is still
        // running.
        Glass.get().web.setRate(40 * 1024);
        phone.play("tap:tv_operation");
        until(phone, "Import too slow?", 5);
        phone.play("glass:off");
        until(phone, "\"The glasses were disconnected. The import has stopped.\"", 10);
        // The interruption must be logged under the analytics log tag as an Importing_Interrupt
        // event with the bluetoothDisconnect type.
        assertTrue(ShadowLog.getLogsForTag("MobclickAgent").stream().anyMatch(log -> log.msg.startsWith("onEvent Importing_Interrupt")
                && log.msg.contains("Sync_Interrupt_Type=bluetoothDisconnect")));
    }

    @Test
    public void switchingToThePhoneHotspotHasTheGlassJoinItAndTheImportGoesOn() throws Exception {
        Phone phone = bound();
        switchPartWay(phone);
        // A wrong password is typed first, so the error can be checked before the right one is
        // entered.
        play(phone, "hotspot:on;type:second_input_edittext=wrong-pass;tap:btn_positive;wait:1");
        // The hotspot name is already filled into the first field, and the wrong password shows
        // its error without closing the dialog.
        assertTrue(phone.screen(), phone.screen().contains("#first_input_edittext \"AndroidAP_7F3A\""));
        assertTrue(phone.screen(), phone.screen().contains("Wrong hotspot password"));
        play(phone, "type:second_input_edittext=tonot2020;tap:btn_positive");
        // Only the end of the message is matched, so any count passes here; the file count below
        // checks that all five arrived.
        until(phone, "items imported.\"", 15);
        assertEquals(HotspotContract.HotspotMode.MODE_MOBILE_HOTSPOT, GlassCore.getSyncTask().getHotspotMode());
        assertEquals(5, phoneFiles().length);
        assertEquals(0, Glass.get().media.photos().size() + Glass.get().media.videos().size());
    }

    @Test
    public void theTabsFilterTheGridAndAnEmptyOneShowsItsTips() throws Exception {
        Phone phone = imported(bound());
        play(phone, "tap:Photos");
        // Three photos plus two videos make the five items shown under All.
        assertEquals(3, shown(phone));
        play(phone, "tap:Videos");
        assertEquals(2, shown(phone));
        play(phone, "tap:All");
        assertEquals(5, shown(phone));

        // Deletes everything from the All tab; the Videos tab must then show its empty tip.
        play(phone, "tap:Done;tap:iv_multi_choice;tap:cbx_all_select;tap:iv_delete;tap:Confirm;wait:1;tap:Videos");
        assertTrue(phone.screen(), phone.screen().contains("\"No videos yet\""));
    }

    @Test
    public void selectedItemsLeaveThePhoneAndTheGlassAndARefusalIsCounted() throws Exception {
        Phone phone = cancelledPartWay();
        // Counts the items still on the glass after the cancelled import; the imported ones are
        // only on the phone.
        int onGlass = Glass.get().media.photos().size() + Glass.get().media.videos().size();

        // While the glass refuses, each item still on it counts as a failed delete and keeps its
        // row, but the files on the phone are all removed.
        play(phone, "glass:refuse-deletes;tap:iv_multi_choice;tap:cbx_all_select;tap:iv_delete;tap:Confirm;wait:2");
        assertTrue(phone.screen(), phone.screen().contains("toast: " + onGlass + " items could not be deleted."));
        assertEquals(onGlass, GlassCore.getMediaManager().listAll().size());
        assertEquals(0, phoneFiles().length);

        // Once the glass accepts deletes, the same steps clear the rows, the glass and the grid.
        play(phone, "glass:accept-deletes;tap:iv_multi_choice;tap:cbx_all_select;tap:iv_delete;tap:Confirm;wait:2");
        assertTrue(phone.screen(), phone.screen().contains("\"No photos or videos yet\""));
        assertEquals(0, GlassCore.getMediaManager().listAll().size());
        assertEquals(0, Glass.get().media.photos().size() + Glass.get().media.videos().size());
    }

    /** Files the glass no longer has: it answers their deletes with a failure result, so they are counted and kept. */
    @Test
    public void deletesTheGlassAnswersWithAFailureResultAreCounted() throws Exception {
        Phone phone = cancelledPartWay();
        Glass glass = Glass.get();
        int onGlass = glass.media.photos().size() + glass.media.videos().size();
        // The files are removed straight from the glass's storage, so the phone still lists them.
        glass.media.photos().forEach(name -> glass.media.delete("photos", name));
        glass.media.videos().forEach(name -> glass.media.delete("videos", name));

        play(phone, "tap:iv_multi_choice;tap:cbx_all_select;tap:iv_delete;tap:Confirm;wait:2");
        assertTrue(phone.screen(), phone.screen().contains("toast: " + onGlass + " items could not be deleted."));
        assertEquals(onGlass, GlassCore.getMediaManager().listAll().size());
    }

    @Test
    public void theViewerPagesZoomsAPhotoAndPlaysAVideo() throws Exception {
        Phone phone = imported(bound());
        // Opens the first thumbnail in the pager and swipes to the next page, which must show the
        // video play button tapped below.
        play(phone, "wait:1;tap:media_thumb;wait:1;swipe-left:vp_media_pager;wait:1");
        phone.tap("iv_video_play_btn");
        // Idling the main looper runs the work the tap posted, so the activity start is recorded
        // before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        Intent play = shadowOf(phone.top()).peekNextStartedActivity();
        assertNotNull(play);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());

        play(phone, "swipe-left:vp_media_pager;wait:1");
        GalleryZoomImageView photo = (GalleryZoomImageView) phone.find("civ_crop_image_view");
        // This is the scale before zooming, while the photo fits the pager.
        float fit = photo.getScale();
        play(phone, "double-tap:civ_crop_image_view;wait:1");
        // The double tap must zoom past 1.5 times the fit scale.
        assertTrue(fit + " -> " + photo.getScale(), photo.getScale() > fit * 1.5f);

        phone.play("back");
        // Back leaves the viewer, and the grid still lists all five items.
        assertEquals(5, shown(phone));
    }

    /** A photo far smaller than the screen: zoomed in by a double tap, a slight pinch inward zooms out slightly. */
    @Test
    public void aSmallPhotoZoomedInPinchesOutByALittle() throws Exception {
        Phone phone = imported(bound());
        for (String name : phoneFiles()) {
            if (name.endsWith(".jpg")) {
                // Every .jpg on the phone is overwritten with a blank 60 × 60 bitmap, far smaller
                // than the screen.
                ImageUtil.saveBitmap(Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888), new File(StoragePaths.glassMediaDir, name));
            }
        }
        play(phone, "tap:Photos;tap:media_thumb;wait:1;double-tap:civ_crop_image_view;wait:1");
        GalleryZoomImageView photo = (GalleryZoomImageView) phone.find("civ_crop_image_view");
        float zoomed = photo.getScale();
        // The fingers move from 340 px apart to 240 px apart, a ratio of about 0.71.
        pinch(photo, 340, 240);
        // The scale must drop, but by less than half.
        assertTrue(zoomed + " -> " + photo.getScale(), photo.getScale() > zoomed / 2 && photo.getScale() < zoomed);
    }

    /** Two fingers put down about the view's centre, span pixels apart, and drawn to toSpan in ten moves. */
    private static void pinch(View view, float span, float toSpan) {
        int[] at = new int[2];
        // Window coordinates are used because the events are dispatched from the root view.
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // The second pointer gets id 1, and the first keeps the default id 0.
        ids[1].id = 1;
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i <= 12; i++) {
            // This is half the finger spacing. Events 0 and 1 use span, events 2 to 11 each move a
            // tenth of the way toward toSpan, and event 12 stays at toSpan. For example, going
            // from 340 to 240 gives 330 at event 2 and 290 at event 6.
            float half = (span + (toSpan - span) * Math.min(Math.max(i - 1, 0), 10) / 10) / 2;
            MotionEvent.PointerCoords[] fingers = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            fingers[0].x = x - half;
            fingers[1].x = x + half;
            fingers[0].y = fingers[1].y = y;
            // Event 0 puts down the first finger and event 1 the second, with pointer index 1
            // encoded in the action. Events 2 to 11 are moves, and event 12 lifts the second
            // finger.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 1 ? MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT
                    : i == 12 ? MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT : MotionEvent.ACTION_MOVE;
            // The events are 20 ms apart and share one down time; only the first has a single
            // pointer.
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * i, action, i == 0 ? 1 : 2, ids, fingers, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // The last finger is lifted 20 ms after the second one, ending the gesture.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 260, MotionEvent.ACTION_UP, x - span / 2, y, 0));
    }
}
