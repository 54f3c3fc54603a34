/*
 * Shows a grid of picture and video items in a RecyclerView and lets the user pick items in a
 * select mode. The adapter keeps its own list of items and a separate list of selected items.
 * Selection calls report counts to a SelectionListener and redraw the touched row through the
 * holder stored in the row view's tag. Binding stores a copy of the item in the holder and starts
 * a thumbnail load, and the load's callback hides the placeholder. Attach and detach resume and
 * cancel that load, and rows are matched to items by id.
 */
package com.soldelix.tonot.gallery.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldelix.resources.gallery.ResourceIds;
import com.soldelix.tonot.circularprogressbar.CircularProgressBar;
import com.soldelix.tonot.circularprogressbar.CircularProgressDrawable;
import com.soldelix.tonot.common.app.AppUtil;
import com.soldelix.tonot.common.screen.CollectionUtil;
import com.soldelix.tonot.common.screen.MiscUtils;
import com.soldelix.tonot.gallery.bitmap.TimeFormatter;
import com.soldelix.tonot.gallery.model.GalleryEnvironment;
import com.soldelix.tonot.gallery.model.GalleryItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 画廊适配器
 */
public class GalleryAdapter extends RecyclerView.Adapter {
    /**
     * Used only to inflate row layouts in createMediaViewHolder.
     */
    private Context mContext;
    /**
     * The adapter's own copy of the shown items; setItems refills it and removeItems edits it in
     * place.
     */
    @NonNull
    private final ArrayList<GalleryItem.MediaItem> items = new ArrayList<>();
    /**
     * Holds references taken from items; contains and remove rely on MediaItem.equals, while
     * removeItems and indexOf match by id.
     */
    @NonNull
    private final ArrayList<GalleryItem.MediaItem> selectedItems = new ArrayList<>();
    /**
     * Decides whether row checkboxes are shown; changing it clears the selection.
     */
    private boolean selectMode;
    private ItemClickListener itemClickListener;
    private SelectionListener selectionListener;

    /**
     * 事件点击监听
     */
    public interface ItemClickListener {
        void onItemClick(int position, View view);

        void onItemLongClick(int position, View view);
    }

    public interface SelectionListener {
        void onAllSelected();

        void onSelectionCleared();

        /**
         * selectItem passes 0 as selectState and deselectItem passes 1; selectedCount is the size
         * after the change.
         */
        void onSelectionChanged(int selectedCount, int position, int selectState);
    }

    GalleryAdapter(Context context, SelectionListener selectionListener) {
        this.mContext = context;
        this.selectionListener = selectionListener;
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * 所有图片或视频
     */
    public void setItems(List<GalleryItem.MediaItem> items) {
        // Passing the list from getItems would otherwise be cleared before addAll and end up
        // empty. Nothing is notified here, so the caller must refresh the view.
        if (items == this.items) {
            return;
        }
        this.items.clear();
        // A null list leaves the adapter empty.
        if (items != null) {
            this.items.addAll(items);
        }
    }

    public List<GalleryItem.MediaItem> getSelectedItems() {
        // Returns a copy, so callers cannot change the selection through it.
        return new ArrayList<GalleryItem.MediaItem>(this.selectedItems);
    }

    /**
     * Out-of-range positions and null entries are ignored; otherwise the current membership picks
     * select or deselect.
     */
    public void toggleItem(int position, View itemView) {
        if (position < 0 || position >= getItemCount()) {
            return;
        }
        GalleryItem.MediaItem mediaItem = items.get(position);
        if (mediaItem != null) {
            if (selectedItems.contains(mediaItem)) {
                deselectItem(position, itemView);
            } else {
                selectItem(position, itemView);
            }
        }
    }

    public void selectItem(int position, View itemView) {
        // Runs before the range check, so even an invalid position turns select mode on. Turning
        // it on from off clears any earlier selection and refreshes every row.
        setSelectMode(true);
        if (position < 0 || position >= items.size() || selectedItems.contains(items.get(position))) {
            return;
        }
        GalleryItem.MediaItem mediaItem = items.get(position);
        selectedItems.add(mediaItem);
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(getSelectedCount(), position, 0);
            // For example, the fifth pick in a list of five fires onSelectionChanged(5, pos, 0)
            // and then onAllSelected.
            if (getSelectedCount() == items.size()) {
                selectionListener.onAllSelected();
            }
        }
        // The row view's tag holds its MediaViewHolder, set in the holder constructor, so the
        // checkbox and mask update at once without a rebind. A null view skips this step.
        if (itemView != null && itemView.getTag() instanceof MediaViewHolder) {
            MediaViewHolder holder = (MediaViewHolder) itemView.getTag();
            holder.setSelected(true, mediaItem);
        }
    }

    private void deselectItem(int position, View itemView) {
        if (position < 0 || position >= items.size()) {
            return;
        }
        GalleryItem.MediaItem mediaItem = items.get(position);
        // Membership is not checked first, so deselecting an unselected item still notifies the
        // listener with state 1 and an unchanged count.
        selectedItems.remove(mediaItem);
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(getSelectedCount(), position, 1);
        }
        if (itemView != null && itemView.getTag() instanceof MediaViewHolder) {
            MediaViewHolder holder = (MediaViewHolder) itemView.getTag();
            holder.setSelected(false, mediaItem);
        }
    }

    /**
     * Returns the live internal list, not a copy.
     */
    public ArrayList<GalleryItem.MediaItem> getItems() {
        return this.items;
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    public void updateItem(GalleryItem.MediaItem newItem) {
        int index = -1;
        // Searches from the end and stops at the last item with the same id. If no id matches,
        // nothing changes.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (newItem.id == items.get(i).id) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            items.set(index, newItem);
            notifyItemChanged(index);
        }
    }

    class MediaViewHolder extends RecyclerView.ViewHolder {
        private ImageView placeholder;
        private ImageView thumb;
        private ImageView newLabel;
        private TextView durationText;
        private CheckBox checkBox;
        private ImageView mask;
        /**
         * A copy of the bound item. Click handling uses it to find the current position, and the
         * thumbnail callback uses it to check that the row still shows the same item.
         */
        private GalleryItem.MediaItem mediaItem;
        private CircularProgressBar progressBar;

        private MediaViewHolder(View itemView) {
            super(itemView);
            itemView.setTag(this);
            placeholder = itemView.findViewById(ResourceIds.id.media_placeholder);
            thumb = itemView.findViewById(ResourceIds.id.media_thumb);
            newLabel = itemView.findViewById(ResourceIds.id.iv_new_media_label);
            durationText = itemView.findViewById(ResourceIds.id.tv_video_duration);
            checkBox = itemView.findViewById(ResourceIds.id.media_cbx);
            mask = itemView.findViewById(ResourceIds.id.media_mask);
            progressBar = itemView.findViewById(ResourceIds.id.circularProgress);
            // The indeterminate spinner drawable is built once per holder and reused across binds.
            progressBar.setIndeterminateDrawable(new CircularProgressDrawable.Builder(itemView.getContext())
                    .colorRes(ResourceIds.color.app_progress_bar_color)
                    .speed(1.0f)
                    .strokeWidth(AppUtil.dpToPx(1.0f))
                    .style(1)
                    .build());
            setupListeners();
        }

        /**
         * 设置事件点击监听
         */
        private void setupListeners() {
            itemView.setOnLongClickListener(v -> onLongClick(v));
            itemView.setOnClickListener(v -> onClick(v));
        }

        private boolean onLongClick(View view) {
            if (itemClickListener != null) {
                // The position comes from an id lookup in items, not from the adapter position, so
                // it is -1 if the item has been removed.
                itemClickListener.onItemLongClick(indexOf(items, mediaItem), itemView);
            }
            // Returning true consumes the long press, so the plain click listener does not also
            // fire.
            return true;
        }

        private void onClick(View view) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(indexOf(items, mediaItem), itemView);
            }
        }

        /**
         * The checkbox shows only in select mode. The mask shows the selected look when checked.
         * When full quality is enabled and the item's state is not 2, it shows the video or
         * picture mask. Otherwise it is hidden.
         */
        private void setSelected(boolean selected, GalleryItem.MediaItem mediaItem) {
            if (!GalleryAdapter.this.selectMode) {
                this.checkBox.setVisibility(View.GONE);
            } else {
                this.checkBox.setVisibility(View.VISIBLE);
            }
            this.checkBox.setChecked(selected);
            if (selected) {
                mask.setBackgroundResource(ResourceIds.drawable.pic_thumb_mask_selected);
                mask.setVisibility(View.VISIBLE);
                return;
            }
            if (GalleryEnvironment.isFullQualityEnabled() && mediaItem.state != 2) {
                if (mediaItem.isVideo()) {
                    mask.setBackgroundResource(ResourceIds.drawable.pic_thumb_mask_unload_video);
                } else {
                    mask.setBackgroundResource(ResourceIds.drawable.pic_thumb_mask_unload_pic);
                }
                mask.setVisibility(View.VISIBLE);
                return;
            }
            mask.setVisibility(View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Every row uses the same layout, whatever viewType is.
        return createMediaViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder mediaViewHolder, int position) {
        bindViewHolder((MediaViewHolder) mediaViewHolder, position);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        attachViewHolder((MediaViewHolder) holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        detachViewHolder((MediaViewHolder) holder);
    }


    public MediaViewHolder createMediaViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(mContext)
                .inflate(ResourceIds.layout.media_folder_preview_item, parent, false);
        return new MediaViewHolder(itemView);
    }

    public void bindViewHolder(MediaViewHolder holder, int position) {
        if (position >= items.size() || position < 0) {
            return;
        }
        GalleryItem.MediaItem item = items.get(position);
        holder.mediaItem = item.copy();
        // The placeholder is shown on every bind and hidden only by the thumbnail load callback.
        holder.placeholder.setVisibility(View.VISIBLE);
        // State 1 shows the spinning progress bar and hides the duration and new label.
        if (item.state == 1) {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setIndeterminate(true);
            holder.durationText.setVisibility(View.GONE);
            holder.newLabel.setVisibility(View.GONE);
        } else {
            holder.progressBar.setVisibility(View.INVISIBLE);
            // Only type 2 items with a positive duration show the formatted duration text.
            if (item.getType() == 2) {
                if (item.duration > 0) {
                    holder.durationText.setText(TimeFormatter.formatDuration(item.duration));
                    holder.durationText.setVisibility(View.VISIBLE);
                } else {
                    holder.durationText.setVisibility(View.GONE);
                }
            } else {
                holder.durationText.setVisibility(View.GONE);
            }
            holder.newLabel.setVisibility(item.isNew() ? View.VISIBLE : View.GONE);
        }


        String path = item.getThumbPath();
        String highestQualityRawPath = item.getRawPath();

        // With no thumbnail or raw path, the image is cleared and any pending load is cancelled,
        // so a recycled row shows no stale picture. The placeholder stays visible.
        if (MiscUtils.isEmptyString(path) && MiscUtils.isEmptyString(highestQualityRawPath)) {
            holder.newLabel.setVisibility(View.GONE);
            holder.thumb.setImageDrawable(null);
            ThumbDrawable.cancelLoad(holder.thumb);
        } else {
            final ImageView placeholder = holder.placeholder;
            ThumbDrawable.setMedia(holder.thumb, item.getType(),
                    path, highestQualityRawPath, item.id, -1, () -> {
                        hidePlaceholderIfMatch(placeholder, holder, item);
                    });
        }
        // Selection is applied last, so the mask and checkbox reflect selectedItems for this
        // position.
        holder.setSelected(selectedItems.contains(item), item);
    }

    private static void hidePlaceholderIfMatch(ImageView placeholder, MediaViewHolder holder, GalleryItem.MediaItem newItem) {
        // Hides the placeholder only when the holder's current copy equals the item the load was
        // started for.
        if (placeholder != null && holder.mediaItem != null && holder.mediaItem.equals(newItem)) {
            placeholder.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public GalleryItem.MediaItem getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public void setSelectMode(boolean selectMode) {
        boolean oldMode = this.selectMode;
        this.selectMode = selectMode;
        // Setting the same mode again keeps the selection and skips the full refresh.
        if (oldMode == selectMode) {
            return;
        }
        selectedItems.clear();
        notifyDataSetChanged();
    }


    public void selectAll() {
        // Every item becomes selected, and onAllSelected fires even when the list is empty.
        selectedItems.clear();
        selectedItems.addAll(items);
        if (selectionListener != null) {
            selectionListener.onAllSelected();
        }
        notifyDataSetChanged();
    }

    public void clearSelection() {
        selectedItems.clear();
        if (selectionListener != null) {
            selectionListener.onSelectionCleared();
        }
        notifyDataSetChanged();
    }

    public void removeItems(List<GalleryItem.MediaItem> removeItems) {
        for (GalleryItem.MediaItem item : removeItems) {
            // Each index is found by id after earlier removals, so every notifyItemRemoved call
            // gets the index that is current at that moment.
            int idx = indexOf(items, item);
            if (idx >= 0) {
                items.remove(idx);
                notifyItemRemoved(idx);
            }
        }
        // Selected entries are dropped by equals, not by id.
        selectedItems.removeAll(removeItems);
    }

    public void detachViewHolder(MediaViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Cancels the thumbnail load while the row is off screen; attachViewHolder resumes it.
        ThumbDrawable.cancelLoad(holder.thumb);
        if (holder.itemView != null) {
            holder.itemView.clearAnimation();
        }
    }

    public void attachViewHolder(MediaViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        ThumbDrawable.resumeLoad(holder.thumb);
    }


    public static int indexOf(List<GalleryItem.MediaItem> list, GalleryItem.MediaItem itemToFind) {
        // Delegates to CollectionUtil with a comparator that treats equal ids as a match.
        return CollectionUtil.indexOf(itemToFind, list, (item1, item2) -> {
            return compareById(item1, item2);
        });
    }

    /**
     * Only equality matters here; any id mismatch returns -1, so this is not an ordering.
     */
    private static int compareById(GalleryItem.MediaItem item1, GalleryItem.MediaItem item2) {
        if (item1.id == item2.id) {
            return 0;
        }
        return -1;
    }
}
