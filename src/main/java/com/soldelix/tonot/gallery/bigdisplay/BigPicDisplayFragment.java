/*
 * Full-screen pager over the MediaItem list passed in the arguments, opened at the given position
 * with the album name as title. While started, it listens to the media manager's events 1 and 2
 * and moves each event to the main thread. There it updates or drops the matching page from the
 * current database row, and it finishes when no page is left. Every such change sets "is need
 * refetch" in the bundle given to setResult, which initViews sets to false. Back finishes, a tap
 * on an image toggles the title bar, and share or play hand the item's downloaded file to other
 * screens or apps.
 */
package com.soldelix.tonot.gallery.bigdisplay;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.soldelix.tonot.R;
import com.soldelix.tonot.gallery.model.GalleryItem.MediaItem;
import com.soldelix.tonot.gallery.ui.GalleryShareFragment;
import com.soldelix.tonot.sdk.core.GlassCore;
import com.soldelix.tonot.sdk.media.EntityCache;
import com.soldelix.tonot.sdk.media.GlassMediaItem;
import com.soldelix.tonot.uibase.frags.FullScreenFragment;
import com.veldafen.olog.OLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shows the gallery's items one page each, from the tapped one. Items that change or go while
 * shown are updated here, and the grid is told to refetch. Share opens the share page with the
 * shown item.
 */
public class BigPicDisplayFragment extends FullScreenFragment implements
        MediaPagerAdapter.MediaActionListener, EntityCache.CacheListener {

    private static final String TAG = "BigPicDisplayFragment";

    private MediaPagerAdapter adapter;
    private View titleBar;
    private final Bundle result = new Bundle();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_big_pic_display;
    }

    @Override
    protected void initViews(View contentView, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // A missing list becomes an empty one, so the adapter always gets a list.
        List<MediaItem> items = args.getParcelableArrayList("media_item_parcel");
        if (items == null) {
            items = new ArrayList<>();
        }

        titleBar = contentView.findViewById(R.id.rl_title_bar);
        contentView.findViewById(R.id.iv_back).setOnClickListener(v -> finish());
        TextView titleView = contentView.findViewById(R.id.tv_title);
        titleView.setText(args.getString("media_album_name"));

        adapter = new MediaPagerAdapter(items, this);
        ViewPager pager = contentView.findViewById(R.id.vp_media_pager);
        pager.setAdapter(adapter);
        // false jumps straight to the tapped item with no scroll animation; a missing position
        // opens the first page.
        pager.setCurrentItem(args.getInt("media_item_position", 0), false);
        contentView.findViewById(R.id.tv_share).setOnClickListener(
                v -> onShare(adapter.getItems().get(pager.getCurrentItem())));

        result.putBoolean("is need refetch", false);
        // The result is set at once, so leaving without any change reports no refetch.
        setResult(RESULT_OK, result);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so no event runs while the fragment is
        // stopped; changes made in that time are not seen here.
        GlassCore.getMediaManager().addListener(1, this);
        GlassCore.getMediaManager().addListener(2, this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GlassCore.getMediaManager().removeListener(1, this);
        GlassCore.getMediaManager().removeListener(2, this);
    }

    @Override
    public void onVideoPlay(MediaItem mediaItem) {
        String rawPath = mediaItem.getRawPath();
        if (TextUtils.isEmpty(rawPath)) {
            OLog.info(TAG, "video %d is not on the phone", mediaItem.id);
            return;
        }
        // A content URI through the app's FileProvider, with a read grant, lets the chosen player
        // open the file.
        Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider",
                new File(rawPath));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "video/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    /**
     * Opens the share page with the shown item, once it is on the phone.
     */
    private void onShare(MediaItem mediaItem) {
        String rawPath = mediaItem.getRawPath();
        if (TextUtils.isEmpty(rawPath)) {
            OLog.info(TAG, "media %d is not on the phone", mediaItem.id);
            return;
        }
        Bundle params = new Bundle();
        // The key tells the share page whether the single path is a video or a picture.
        params.putStringArrayList(mediaItem.isVideo() ? "share_video_paths" : "share_pic_paths",
                new ArrayList<>(Collections.singletonList(rawPath)));
        Fragment fragment = new GalleryShareFragment();
        fragment.setArguments(params);
        startFragment(fragment);
    }

    @Override
    public void onImageClick(MediaItem mediaItem) {
        titleBar.setVisibility(titleBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /**
     * Called on the thread that changed the row (what: 1 delete, 2 update).
     */
    @Override
    public void onChanged(int what, long itemId, int dirtyFlags) {
        // Posting to the main looper lets onMediaChanged touch the adapter and views, whatever
        // thread reported the change.
        mainHandler.post(() -> onMediaChanged(itemId));
    }

    private void onMediaChanged(long itemId) {
        MediaItem shown = null;
        // Events for items not in this pager are ignored.
        for (MediaItem item : adapter.getItems()) {
            if (item.id == itemId) {
                shown = item;
                break;
            }
        }
        if (shown == null) {
            return;
        }

        GlassMediaItem row = GlassCore.getMediaManager().findById(itemId);
        // No row any more means the item was deleted, so its page is removed; otherwise the page
        // is rebuilt from the row's current values.
        if (row == null) {
            adapter.removeItem(shown);
        } else {
            adapter.replaceItem(MediaItem.create(row.getMediaType(), row.getId(), row.getRawPath(),
                    row.getThumbPath(), row.getCreationTime(), row.getMediaDuration(), row.getNewLabel(),
                    row.getLoadState()));
        }
        result.putBoolean("is need refetch", true);
        // Example: deleting the only remaining page leaves a count of 0 and closes the screen.
        if (adapter.getCount() == 0) {
            finish();
        }
    }
}
