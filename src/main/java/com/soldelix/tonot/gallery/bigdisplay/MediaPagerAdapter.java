/*
 * Shows a list of media items as swipeable pages, one inflated layout per page, with an image that
 * loads in the background and overlays for video play, a preview mask and a progress spinner.
 * ViewPager calls instantiateItem and destroyItem as pages come and go. Each page is a
 * MediaViewHolder, which is returned as the page key and, once destroyed, parked in a pool for
 * reuse. replaceItem and removeItem change the list and raise a dirty flag only while
 * notifyDataSetChanged runs, so getItemPosition checks live pages against the list just then. Taps
 * and play presses go out through MediaActionListener.
 */
package com.soldelix.tonot.gallery.bigdisplay;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.soldelix.app.res.R;
import com.soldelix.tonot.circularprogressbar.CircularProgressDrawable;
import com.soldelix.tonot.common.app.AppUtil;
import com.soldelix.tonot.common.screen.CollectionUtil;
import com.soldelix.tonot.gallery.model.GalleryEnvironment;
import com.soldelix.tonot.gallery.model.GalleryItem.MediaItem;
import com.soldelix.tonot.gallery.ui.GalleryZoomSafeImageView;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * adapter for displaying media in big display activity
 */

public class MediaPagerAdapter extends PagerAdapter {

    /**
     * The adapter's own list, filled by copying the constructor argument, so later changes to the
     * caller's list are not seen here; getItems hands out this list itself.
     */
    private List<MediaItem> items = new ArrayList<>();
    /**
     * Holders of destroyed pages, pushed and popped at the head, so the most recently destroyed
     * holder is reused first.
     */
    private LinkedList<MediaViewHolder> viewPool;
    /**
     * True only between the list change and the end of notifyDataSetChanged in replaceItem and
     * removeItem; at any other time getItemPosition reports every page as unchanged.
     */
    private boolean mDirty;
    private MediaActionListener listener;

    public MediaPagerAdapter(List<MediaItem> items, MediaActionListener listener) {
        this.items.addAll(items);
        this.listener = listener;
        viewPool = new LinkedList<>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == ((MediaViewHolder) object).itemView;
    }

    /**
     * Builds or reuses a page. The holder is rebound to the item and position before its views and
     * image source are set. Its view is then added to the container, and the holder itself is
     * returned as the key that isViewFromObject and destroyItem receive.
     */
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        if (position < items.size() && items.get(position) != null) {
            MediaViewHolder viewHolder;
            View item;
            if (viewPool.size() > 0) {
                viewHolder = viewPool.pop();
                item = viewHolder.itemView;
            } else {
                item = LayoutInflater.from(container.getContext())
                        .inflate(R.layout.media_pager_item, container, false);
                viewHolder = new MediaViewHolder(item);
            }
            viewHolder.mediaItem = items.get(position);
            viewHolder.position = position;
            viewHolder.bindViewState();
            viewHolder.updateProgressVisibility();

            // Hands over an Observable rather than a bitmap; the lookup and decode behind it run
            // only once it is subscribed.
            viewHolder.cropImageView.setSource(loadBitmap(viewHolder.mediaItem));

            container.addView(item);
            return viewHolder;
        }

        // Reached for a position at or past the end, or one holding a null item; a negative
        // position fails inside items.get instead.
        throw new InvalidParameterException(String.format("invalid position(%d) from instantiateItem, count: %d",
                    position, items.size()));
    }

    /**
     * Ignores keys that are not holders. The image is cleared before the view leaves the
     * container, and the holder goes to the pool still pointing at its old item until
     * instantiateItem rebinds it.
     */
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        if (! (object instanceof MediaViewHolder)) {
            return;
        }

        MediaViewHolder viewHolder = (MediaViewHolder) object;
        viewHolder.cropImageView.clearImage();
        container.removeView(viewHolder.itemView);
        viewPool.push(viewHolder);
    }

    public List<MediaItem> getItems() {
        return items;
    }

    /**
     * ViewPager calls this for each live page during notifyDataSetChanged. POSITION_NONE makes the
     * pager destroy and rebuild that page; this happens when the item is gone or its state differs
     * from the list's copy. A different index moves the page. Example: items A, B, C with C's page
     * at 2; after removeItem(B), C is found at 1, which differs from 2, so 1 is returned.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        if (!mDirty) {
            return POSITION_UNCHANGED;
        }

        if (!(object instanceof MediaViewHolder)) {
            return POSITION_UNCHANGED;
        }

        MediaViewHolder viewHolder = (MediaViewHolder) object;
        MediaItem mediaItem = viewHolder.mediaItem;
        if (mediaItem == null) {
            return POSITION_NONE;
        }
        // Items are matched by id with a comparator that gives 0 only for equal ids; -1 back from
        // indexOf means no listed item has this id.
        int position = CollectionUtil.indexOf(mediaItem, items,
                (left, right) -> idMatchOrLess(left, right));
        if (position == -1) {
            // means items does not contain this mediaItem
            return POSITION_NONE;
        }
        if (mediaItem.state != items.get(position).state) {
            // mediaItem state is changed, need to reload
            return POSITION_NONE;
        }

        return position != viewHolder.position ? position : POSITION_UNCHANGED;
    }

    private static int idMatchOrLess(MediaItem lhs, MediaItem rhs) {
        return (lhs.id == rhs.id)? 0: -1;
    }

    private static int idMatchOrGreater(MediaItem lhs, MediaItem rhs) {
        return (lhs.id == rhs.id)? 0: 1;
    }

    /**
     * Swaps in the list entry whose id equals the given item's id; if no entry has that id,
     * nothing changes and nothing is notified. The dirty flag brackets the notify so
     * getItemPosition can rebuild the page whose state changed.
     */
    public void replaceItem(MediaItem mediaItem) {
        final int pos = CollectionUtil.indexOf(mediaItem, items, (a, b) -> idMatchOrGreater(a, b));
        if (pos != -1) {
            mDirty = true;
            items.set(pos, mediaItem);
            notifyDataSetChanged();
            mDirty = false;
        }
    }

    /**
     * Removes by equals on MediaItem, then lets getItemPosition drop the removed page and shift
     * the pages after it.
     */
    public void removeItem(MediaItem mediaItem) {
        mDirty = true;
        items.remove(mediaItem);
        notifyDataSetChanged();
        mDirty = false;
    }

    /**
     * Wraps the cache service's full-image load so that, whoever subscribes, the memory lookup and
     * any decode start on an io thread.
     */
    private Observable<Bitmap> loadBitmap(MediaItem item) {
        return Observable.just(item)
                .flatMap(mi -> requestBitmap(mi))
                .subscribeOn(Schedulers.io());
    }

    private static Observable requestBitmap(MediaItem mediaItem) {
        return GalleryEnvironment.getCacheService().loadBitmap(mediaItem);
    }

    private void notifyImageClick(MediaItem mediaItem) {
        if (listener != null) {
            listener.onImageClick(mediaItem);
        }
    }

    private void notifyVideoPlay(MediaItem mediaItem) {
        if (listener != null) {
            listener.onVideoPlay(mediaItem);
        }
    }

    /**
     * get media item at designated position
     * @param position position of item required
     * @return MediaItem object of MediaItem at designated position, or null if position is invalid
     */
    public MediaItem getItemAt(int position) {
        if (items == null || position < 0 || position >= items.size()) {
            return null;
        }

        return items.get(position);
    }

    /**
     * Per-page state: the inflated view, its child views looked up once, and the item and position
     * it is currently bound to. As an inner class it reports clicks through the adapter's
     * listener.
     */
    private class MediaViewHolder {
        private int position;
        private GalleryZoomSafeImageView cropImageView;
        private ImageView playButton;
        private ImageView maskView;
        private ProgressBar progressBar;
        private MediaItem mediaItem;
        private View itemView;

        public MediaViewHolder(View itemView) {
            this.itemView = itemView;
            cropImageView = itemView.findViewById(R.id.civ_crop_image_view);
            playButton = itemView.findViewById(R.id.iv_video_play_btn);
            maskView = itemView.findViewById(R.id.iv_thumb_mask);
            progressBar = itemView.findViewById(R.id.circular_progress);
            progressBar.setIndeterminateDrawable(new CircularProgressDrawable.Builder(itemView.getContext())
                    .colorRes(R.color.app_progress_bar_color)
                    .speed(1.0f)
                    .strokeWidth(AppUtil.dpToPx(1.0f))
                    .style(1)
                    .build());
        }

        /**
         * Both overlays are hidden at the start of every bind because holders come back from the
         * pool with the last item's visibility. The play button shows only for items whose type is
         * 2, and then only if full quality is on or the item's state is 2. Otherwise, with full
         * quality off, the mask covers the image on the preview background instead of black.
         */
        private void bindViewState() {
            playButton.setVisibility(View.GONE);
            maskView.setVisibility(View.GONE);
            cropImageView.setOnClickListener(v -> onCropImageClick(v));

            if (mediaItem.getType() == 2) {
                playButton.setOnClickListener(v -> onPlayButtonClick(v));
            }
            if (GalleryEnvironment.isFullQualityEnabled()) {
                if (mediaItem.getType() == 2) {
                    playButton.setVisibility(View.VISIBLE);
                } else {
                    playButton.setVisibility(View.GONE);
                }
                maskView.setVisibility(View.GONE);
                cropImageView.setBackgroundResource(R.color.black);
            } else {
                if (mediaItem.state == 2) {
                    if (mediaItem.getType() == 2) {
                        playButton.setVisibility(View.VISIBLE);
                    } else {
                        playButton.setVisibility(View.GONE);
                    }
                    maskView.setVisibility(View.GONE);
                    cropImageView.setBackgroundResource(R.color.black);
                } else {
                    maskView.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.GONE);
                    cropImageView.setBackgroundResource(R.color.preview_background);
                }
            }
        }

        private void onCropImageClick(View view) {
            notifyImageClick(mediaItem);
        }

        private void onPlayButtonClick(View view) {
            notifyVideoPlay(mediaItem);
        }

        /**
         * The spinner shows only when full quality is on and a non-remote item has state 1; with
         * full quality off it is always hidden.
         */
        private void updateProgressVisibility() {
            if (GalleryEnvironment.isFullQualityEnabled()) {
                if (!mediaItem.isRemote() && mediaItem.state == 1) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Receives taps on a page's image and its play button; both callbacks are skipped when no
     * listener was given.
     */
    public interface MediaActionListener {
        void onVideoPlay(MediaItem mediaItem);
        void onImageClick(MediaItem mediaItem);
    }
}
