/*
 * Shows an album's media as a three-column thumbnail grid with an empty-state panel, a long-press
 * selection mode and deletion. Queries run asynchronously through the shared query service, and
 * their results come back on the main thread in updateMediaList. That method also replays
 * media-change ids that arrived while a query was in flight. Change notifications from the media
 * manager, registered in onStart and removed in onStop, are posted to the main handler and merged
 * into the adapter one item at a time. Deletion goes through a confirm dialog, removes items
 * locally, hands them to the parent's callback and refetches when that callback reports back.
 */
package com.soldelix.tonot.gallery.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;
import android.widget.Toast;

import com.soldelix.app.res.R;
import com.soldelix.tonot.common.events.LogoutEvent;
import com.soldelix.tonot.common.events.media.MediaTag;
import com.soldelix.tonot.common.screen.CommonTypes;
import com.soldelix.tonot.common.screen.MiscUtils;
import com.soldelix.tonot.gallery.bigdisplay.BigPicDisplayFragment;
import com.soldelix.tonot.gallery.bitmap.GalleryQuery;
import com.soldelix.tonot.gallery.model.GalleryEnvironment;
import com.soldelix.tonot.gallery.model.GalleryItem;
import com.soldelix.tonot.sdk.core.GlassCore;
import com.soldelix.tonot.sdk.media.EntityCache;
import com.soldelix.tonot.sdk.media.GlassMediaItem;
import com.soldelix.tonot.sdk.sync.status.SupportedFeature;
import com.soldelix.tonot.uibase.confirm.ConfirmRequest;
import com.soldelix.tonot.uibase.frags.AppChildFragment;
import com.veldafen.olog.OLog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class ThumbPreviewFragment extends AppChildFragment implements EntityCache.CacheListener{
    private static final String TAG = "ThumbPreviewFragment";

    private static final int GRID_SPAN_COUNT = 3;

    /**
     * When false, neither a long press nor setSelectMode(true) can enter select mode.
     */
    private boolean mSelectable = true;

    private String albumName;
    private View emptyContainer;
    private TextView emptyTipsView;
    private GalleryAdapter adapter;

    /**
     * Only the first completed query records its album name into albumName; later results leave it
     * as it is.
     */
    private boolean firstQuery = true;
    private int mediaType;
    /**
     * Non-null while a query is in flight; addMediaById checks it to decide whether to queue a
     * change or apply it at once.
     */
    private Subscription querySubscription;
    /**
     * True from showing the delete dialog until onFragmentFinish receives its result.
     */
    private boolean deleteConfirmShowing = false;
    private GalleryCallback parentCallback;
    private SelectConfirmFragment selectionBar;
    private boolean selectMode;

    /**
     * onChanged posts through this handler so that adapter updates always run on the main looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    @NonNull
    private List<Long> pendingMediaIds = new ArrayList<>();
    /**
     * Set between handing items to the parent for deletion and the parent's callback; while it is
     * set, query results are dropped.
     */
    private volatile boolean deleting = false;

    /**
     * The quick-start tip in the empty view posts a LogoutEvent on the default EventBus.
     */
    private static void onQuickStartClick(View view){
        EventBus.getDefault().post(new LogoutEvent());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The parent fragment must implement GalleryCallback or the cast fails; with no parent,
        // the selection bar and deletion callbacks are skipped.
        Fragment parent = getParentFragment();
        if (parent != null) {
            parentCallback = (GalleryCallback) parent;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.media_folder_preview, container, false);
        RecyclerView thumbList = view.findViewById(R.id.thumb_preview_list_view);
        adapter = new GalleryAdapter(getActivity(), adapterListener);
        adapter.setItemClickListener(itemClickListener);

        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), GRID_SPAN_COUNT);
        thumbList.setLayoutManager(layoutManager);
        thumbList.setAdapter(adapter);
        // Adds 2dp gaps between the grid cells.
        int spacing = MiscUtils.dpToPx(view.getContext(), 2.0F);
        thumbList.addItemDecoration(new GridSpacingDecoration(GRID_SPAN_COUNT, spacing));

        thumbList.setItemAnimator(new DefaultItemAnimator());
        thumbList.getItemAnimator().setAddDuration(500L);
        thumbList.getItemAnimator().setRemoveDuration(500L);

        // configure empty view
        emptyContainer = view.findViewById(R.id.no_thumb_photo_container);
        // The layout may hold a ViewStub here; inflating it swaps in the real panel so the lookups
        // below find its children.
        if (emptyContainer instanceof ViewStub) {
            emptyContainer = ((ViewStub) emptyContainer).inflate();
        }
        emptyTipsView = emptyContainer.findViewById(R.id.tv_empty_tips);
        TextView startTextView = emptyContainer.findViewById(R.id.tv_quick_start_tips);
        startTextView.setOnClickListener(emptyClickListener);
        emptyContainer.setVisibility(View.GONE);

        // Created once and attached to the parent only while select mode is on.
        selectionBar = new SelectConfirmFragment();
        selectionBar.setListener(selectionListener);

        // Receives the arguments bundle, so the query it restores is the one the fragment was
        // created with.
        initMedias(getArguments());
        return view;
    }

    /**
     * Cancels any running query first, so only the latest request reaches updateMediaList, on the
     * main thread.
     */
    public void fetchMedia(String albumName) {
        OLog.info(TAG, "start fetch media data");
        cancelQuery();
        querySubscription = GalleryEnvironment.getQueryService()
                .queryMediaAsync(albumName, mediaType)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> onQueryResult(albumName, list));
    }

    private void onQueryResult(String albumName, List<GalleryItem.MediaItem> items){
        updateMediaList(albumName, items);
    }

    private void cancelQuery(){
        if (querySubscription != null) {
            querySubscription.unsubscribe();
            querySubscription = null;
        }
    }

    private void updateMediaList(String albumName, List<GalleryItem.MediaItem> items) {
        // Clearing the in-flight marker lets addMediaById apply changes directly instead of
        // queueing them again.
        querySubscription = null;

        if (!pendingMediaIds.isEmpty()) {
            OLog.debug(TAG, "dirty id count during quering: %d", pendingMediaIds.size());
            for (Long id : pendingMediaIds) {
                // Each id is re-posted to the main handler and runs after this method returns, so
                // the change lands on top of the freshly set list.
                onChanged(2, id, -1);
            }
            pendingMediaIds.clear();
        }

        // During a delete the result is ignored so removed items don't reappear early;
        // showDeleteResult refetches once the parent is done.
        if (deleting) {
            return;
        }

        OLog.debug(TAG, "query finish, count: %s ", items == null ? 0 : items.size() );
        if (firstQuery) {
            firstQuery = false;
            this.albumName = albumName;
        }

        // Shows the empty panel when the adapter holds no items or does not exist yet.
        if (adapter != null) {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();

            int count = adapter.getItemCount();
            emptyContainer.setVisibility(count > 0 ? View.GONE : View.VISIBLE);
        }
        else {
            emptyContainer.setVisibility(View.VISIBLE);
        }
    }

    private void initMedias(Bundle savedInstanceState) {
        OLog.verbose(TAG, "initMedias");

        if (savedInstanceState != null) {
            OLog.info(TAG, "savedInstanceState not null");
            GalleryQuery query = GalleryQuery.fromBundle(savedInstanceState);
            GalleryEnvironment.getQueryService().setQueryInfo(query);
        }

        // Runs after any restore, so the arguments win; here both read the same bundle.
        applyQueryInfo(getArguments());
        fetchMedia(null);
    }

    /**
     * Stores the query in the shared service and caches its media type, which fetchMedia and the
     * addMediaById filter rely on.
     */
    void applyQueryInfo(Bundle bundle) {
        GalleryQuery argQuery = GalleryQuery.fromBundle(bundle);
        OLog.info(TAG, "query info: %s", argQuery);
        GalleryEnvironment.getQueryService().setQueryInfo(argQuery);
        mediaType = argQuery.mediaType;
    }

    @Override
    public void onDestroy() {
        OLog.info(TAG, "onDestroy");
        cancelQuery();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the service's current query, which may differ from the arguments after
        // setMediaQuery.
        GalleryQuery query = GalleryEnvironment.getQueryService().getQueryInfo();
        GalleryQuery.writeToBundle(query, outState);
    }

    /**
     * A null query is ignored. Types 1, 2 and 3 pick the empty-tip text, and other types keep the
     * old text but are still applied and refetched. Needs the views from onCreateView.
     */
    public void setMediaQuery(GalleryQuery query){
        if (query == null) {
            return;
        }

        switch (query.mediaType) {
            case 1:
                emptyTipsView.setText(R.string.str_no_picture);
                break;

            case 2:
                emptyTipsView.setText(R.string.str_no_video);
                break;

            case 3:
                emptyTipsView.setText(R.string.str_no_medias);
                break;

            default:
                break;
        }

        mediaType = query.mediaType;
        GalleryEnvironment.getQueryService().setQueryInfo(query);
        fetchMedia(null);
    }

    public void notifyChildAdded(Fragment child){
        if (parentCallback != null){
            parentCallback.attachFragment(child);
        }
    }

    public void notifyChildRemoved(Fragment child){
        if (parentCallback != null){
            parentCallback.detachFragment(child);
        }
    }

    /**
     * Turning select mode on needs a selectable fragment that is not already in select mode.
     * Turning it off always runs, even when select mode is already off.
     */
    public void setSelectMode(boolean selectMode) {
        if (adapter == null) {
            return;
        }

        if (selectMode) {
            if (isSelectable() && !isSelectMode()) {
                applySelectMode(true);
            }
        } else {
            applySelectMode(false);
        }
    }

    /**
     * The count is pushed before the bar is attached. Leaving select mode also unchecks select-all
     * so the bar starts clean next time.
     */
    private void applySelectMode(boolean mode){
        if (mode) {
            selectionBar.setSelectedCount(adapter.getSelectedCount());
            notifyChildAdded(selectionBar);
        }
        else {
            selectionBar.setSelectAll(false);
            notifyChildRemoved(selectionBar);
        }
        adapter.setSelectMode(mode);
        selectMode = mode;
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    /**
     * Keeps the bar in step with the adapter: select-all is checked only when every item is
     * selected, for example 5 of 5, and unchecked at 4 of 5.
     */
    GalleryAdapter.SelectionListener adapterListener = new GalleryAdapter.SelectionListener() {
        @Override
        public void onSelectionChanged(int selectedCount, int position, int selectState) {
            if (selectedCount == adapter.getItemCount()) {
                selectionBar.setSelectAll(true);
            }
            else {
                selectionBar.setSelectAll(false);
            }
            selectionBar.setSelectedCount(selectedCount);
        }

        @Override
        public void onAllSelected() {
            selectionBar.setSelectedCount(adapter.getSelectedCount());
        }

        @Override
        public void onSelectionCleared() {
            selectionBar.setSelectedCount(adapter.getSelectedCount());
        }
    };

    /**
     * Handles the selection bar's delete button and its select-all toggle.
     */
    SelectConfirmFragment.SelectConfirmListener selectionListener = new SelectConfirmFragment.SelectConfirmListener() {
        @Override
        public void onDeleteClicked() {
            showDeleteConfirm();
        }

        @Override
        public void onSelectAllChanged(boolean isSelectAll) {
            if (isSelectAll) {
                adapter.selectAll();
            } else {
                adapter.clearSelection();
            }
        }
    };

    private View.OnClickListener emptyClickListener = ThumbPreviewFragment::onQuickStartClick;

    GalleryAdapter.ItemClickListener itemClickListener = new GalleryAdapter.ItemClickListener() {
        @Override
        public void onItemClick(int position, View view) {
            // In select mode a tap toggles the item's selection instead of opening it.
            if (isSelectMode() && adapter != null) {
                adapter.toggleItem(position, view);
                return;
            }

            if (position >= adapter.getItemCount()) {
                // index out of range
                return;
            }

            GalleryItem.MediaItem item = adapter.getItem(position);
            if (item == null) {
                return;
            }

            // without this feature only type 2 items can be opened
            if (!GlassCore.getInstance().isSyncFlagEnabled(SupportedFeature.SUPPORT_BOA_RANGE) && item.mediaType != 2) {
                return;
            }

            Bundle bundle = new Bundle();
            // Passes the full list, the album and the tapped position, and onFragmentFinish
            // refetches if the viewer asks for it.
            bundle.putParcelableArrayList("media_item_parcel", adapter.getItems());
            bundle.putString("media_album_name", albumName);
            bundle.putInt("media_item_position", position);

            startFragmentForResult(ThumbPreviewFragment.this, R.id.req_code_show_big_pic, BigPicDisplayFragment.class, bundle);
        }

        @Override
        public void onItemLongClick(int position, View view) {
            // A long press enters select mode if needed and selects the pressed item.
            if(adapter != null && isSelectable()) {
                if (!isSelectMode()) {
                    applySelectMode(true);
                }
                adapter.selectItem(position, view);
            }
        }
    };

    /**
     * Counts type-2 items to pick the strings: none gives the device wording, all gives the phone
     * wording, and a mix gives the combined wording. For example, 3 items with 1 video use the
     * mixed title. Multi-item strings get the item count as a format argument.
     */
    private void showDeleteConfirm(){
        if (adapter == null) {
            return;
        }

        List<GalleryItem.MediaItem> list = adapter.getSelectedItems();
        if (list == null || list.isEmpty()) {
            return;
        }

        int videoCount = 0;
        for (GalleryItem.MediaItem item : list) {
            if (item.mediaType == 2) {
                videoCount++;
            }
        }

        int titleRes;
        int tipsRes;
        boolean single = (list.size() == 1);
        if (videoCount == 0) { // only photo, device delete
            titleRes = single ? R.string.str_delete_one_from_glass : R.string.str_delete_multi_from_glass;
            tipsRes = R.string.str_delete_from_glass_subtitle;
        } else if (videoCount == list.size()) { // only video, phone delete
            titleRes = single ? R.string.str_delete_one_from_phone : R.string.str_delete_multi_from_phone;
            tipsRes = R.string.str_delete_from_phone_subtitle;
        } else { // phone and device delete
            titleRes = R.string.str_delete_from_phone_or_glass;
            tipsRes = R.string.str_delete_from_phone_or_glass_subtitle;
        }

        String title;
        String tips;
        if (single) {
            title = getString(titleRes);
            tips = getString(tipsRes);
        } else {
            title = getString(titleRes, list.size());
            tips = getString(tipsRes, list.size());
        }

        // Set before the dialog starts and cleared in onFragmentFinish whatever the answer.
        deleteConfirmShowing = true;

        ConfirmRequest request = new ConfirmRequest();
        request.setTitle(title);
        request.setContent(tips);
        request.setPositiveButton(getString(R.string.str_confirm), R.style.first_choice_no_shadow);
        request.setNegativeButton(getString(R.string.str_cancel), R.style.another_choice_no_shadow);

        startFragmentForResult(this, R.id.req_code_delete_media, request);
    }

    /**
     * Items are removed from the adapter before the parent deletes them. The parent fills
     * failCount.value with the failure count, then runs the callback.
     */
    private void deleteSelectedMedia() {
        // Nothing is deleted without an adapter or a parent to carry out the deletion.
        if (adapter == null || parentCallback == null) {
            return;
        }

        List<GalleryItem.MediaItem> list = adapter.getSelectedItems();
        // Removes the items locally first, updates the count and leaves select mode, which
        // detaches the bar, then shows the empty panel if nothing is left.
        adapter.removeItems(list);
        selectionBar.setSelectedCount(adapter.getSelectedCount());
        applySelectMode(false);
        int count = adapter.getItemCount();
        emptyContainer.setVisibility(count > 0 ? View.GONE : View.VISIBLE);

        // Set just before the hand-off so that query results arriving meanwhile are dropped.
        deleting = true;
        CommonTypes.IntHolder failCount = new CommonTypes.IntHolder(0);
        parentCallback.onDeleteItems(list, failCount, () -> showDeleteResult(failCount));
    }

    /**
     * A failCount.value of 1 gives the singular message, and more than 1 the plural one with the count.
     * A value of 0 or less shows nothing. The refetch then reloads the list, so items whose
     * deletion failed come back.
     */
    private void showDeleteResult(CommonTypes.IntHolder failCount) {
        // Runs as the parent's completion callback and clears deleting before refetching.
        String tips = null;
        if (failCount.value == 1) {
            tips = getString(R.string.str_one_media_delete_failed);
        } else if (failCount.value > 0) {
            tips = getString(R.string.str_many_medias_delete_failed, failCount.value);
        }
        if (tips != null) {
            Toast.makeText(getContext(), tips, Toast.LENGTH_LONG).show();
        }
        deleting = false;
        fetchMedia(null);
    }

    /**
     * Registers for type-2 media changes and EventBus events on every start, and refetches. onStop
     * undoes both, so the two calls must stay paired.
     */
    @Override
    public void onStart() {
        super.onStart();
        GlassCore.getMediaManager().addListener(2, this);
        EventBus.getDefault().register(this);
        fetchMedia(null);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        GlassCore.getMediaManager().removeListener(2, this);
        EventBus.getDefault().unregister(this);
    }

    public boolean isSelectable() {
        return mSelectable;
    }

    public void setSelectable(boolean selectable) {
        mSelectable = selectable;
    }

    public boolean isDeleteConfirmShowing(){
        return  deleteConfirmShowing;
    }

    private void onMediaChangedOnMain(long id) {
        addMediaById(id);
    }

    /**
     * Only what 2 (update) changes are handled; the work is moved to the main thread.
     */
    @Override
    public void onChanged(int what, final long id, int dirtyFlags) {
        if (what != 2) {
            return;
        }

        mainHandler.post(() -> onMediaChangedOnMain(id));
    }

    /**
     * Looks the item up in the media manager and ignores ids that are no longer found. It builds a
     * MediaItem and updates the adapter only if the item fits the current type: 3 takes all items,
     * 1 takes only non-video items, and 2 takes only video items.
     */
    private void addMediaById(long id) {
        // a query is running; apply the change once it finishes
        if (querySubscription != null) {
            pendingMediaIds.add(id);
            return;
        }

        GlassMediaItem item = GlassCore.getMediaManager().queryById(id, true);
        if (item == null) {
            return;
        }

        GalleryItem.MediaItem mediaItem = GalleryItem.MediaItem.create(item.getMediaType(), item.getId(), item.getRawPath(),
                item.getThumbPath(), item.getCreationTime() , item.getMediaDuration(),item.getNewLabel(), item.getLoadState());

        switch (mediaType) {
            case 3:
                adapter.updateItem(mediaItem);
                break;

            case 1:
                if (!mediaItem.isVideo()) {
                    adapter.updateItem(mediaItem);
                }
                break;

            case 2:
                if (mediaItem.isVideo()) {
                    adapter.updateItem(mediaItem);
                }
                break;

            default:
                break;
        }
    }
    /**
     * A MediaTag event refetches the album recorded by the first query.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMediaListLoaded(MediaTag event) {
        fetchMedia(albumName);
    }

    @Override
    public void onFragmentFinish(int requestCode, int resultCode, Bundle extras, Bundle result) {
        if (requestCode == R.id.req_code_delete_media) {
            if (resultCode == Activity.RESULT_OK) {
                deleteSelectedMedia();
            }
            deleteConfirmShowing = false;
        } else if (requestCode == R.id.req_code_show_big_pic) {
            if (result != null && result.getBoolean("is need refetch")) {
                fetchMedia(null);
            }
        }

        super.onFragmentFinish(requestCode, resultCode, extras, result);
    }
}
