/*
 * Runs one import from the glass as a state machine held in LiveData. prepareImport or a hotspot
 * callback moves it to PREPARE, and startListing asks SyncTask for the glass's file list.
 * onListLoaded then starts the thumbnail fetch and the download of the ids the media manager still
 * reports unloaded, and SyncTask's callbacks feed loadIndex and loadProgress until onAllFinished.
 * Every ending (cancel, failure, Wi-Fi change or completion) goes through finishSync, which stops
 * SyncTask and records a SyncResult. onListLoaded and onAllFinished re-post to the main looper
 * because they call setValue, which LiveData allows only there, while the per-file callbacks use
 * postValue.
 */
package com.soldelix.tonot.app.gallery;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.soldelix.tonot.common.events.media.MediaFlag;
import com.soldelix.tonot.common.events.media.MediaTag;
import com.soldelix.tonot.common.paths.StoragePaths;
import com.soldelix.tonot.sdk.core.GlassCore;
import com.soldelix.tonot.sdk.framework.SyncManager;
import com.soldelix.tonot.sdk.log.HotspotContract;
import com.soldelix.tonot.sdk.media.GlassMediaItem;
import com.soldelix.tonot.sdk.sync.http.ListFilesScene;
import com.soldelix.tonot.sdk.sync.http.SyncTask;
import com.soldelix.tonot.sdk.sync.http.ThumbnailsFetchManager;
import com.veldafen.olog.OLog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Drives the import from the glass: once a hotspot links phone and glass, the glass's files are
 * listed into the media database and the pending ones downloaded by SyncTask. State changes run on
 * the main thread.
 */
public class GalleryViewModel extends ViewModel implements SyncTask.Listener, ListFilesScene.ListCallback {

    private static final String TAG = "GalleryViewModel";

    /**
     * STATE_FINISH keeps a result on show, and STATE_SWITCH marks an import stopped while the link
     * moves to the phone's hotspot.
     */
    public enum SyncState {
        STATE_DEFAULT,
        STATE_PREPARE,
        STATE_SYNC,
        STATE_FINISH,
        STATE_SWITCH
    }

    /**
     * Set only by finishSync and read through getSyncResult, so it means something only once the
     * state is STATE_FINISH.
     */
    public enum SyncResult {
        NORMAL,
        INTERRUPT,
        GET_FILE_LIST_FAILED,
        ALL_FILE_LIST_DUPLICATE,
        CANCEL,
        WIFI_CHANGED
    }

    /**
     * Called by finishSync at the end of every import, whatever its result.
     */
    public interface ApConnectListener {
        void clearSelection();
    }

    private MutableLiveData<SyncState> syncState = new MutableLiveData<>();
    private MutableLiveData<Integer> loadIndex = new MutableLiveData<>();
    private MutableLiveData<Integer> loadProgress = new MutableLiveData<>();
    /**
     * prepareImport does not reset it, so it keeps the previous import's result until the next
     * finishSync.
     */
    private SyncResult syncResult = SyncResult.NORMAL;
    /**
     * Replaced with a new list, never cleared in place, by prepareImport and onListLoadedOnMain.
     */
    private List<Long> needImportMedias = new ArrayList<>();
    private ApConnectListener listener;
    private boolean galleryActive;
    /**
     * Only one fetcher runs at a time; a new listing stops the previous one, and onCleared stops
     * the last.
     */
    private ThumbnailsFetchManager thumbnailsFetcher;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public GalleryViewModel() {
        // Stays registered for the model's lifetime; onCleared unregisters it.
        EventBus.getDefault().register(this);
        syncState.setValue(SyncState.STATE_DEFAULT);
        loadIndex.setValue(0);
        loadProgress.setValue(0);
    }

    public LiveData<SyncState> getSyncState() {
        return syncState;
    }

    public LiveData<Integer> getLoadIndex() {
        return loadIndex;
    }

    /**
     * Progress of the current file, 0 to 100.
     */
    public LiveData<Integer> getLoadProgress() {
        return loadProgress;
    }

    public SyncResult getSyncResult() {
        return syncResult;
    }

    public boolean isState(SyncState state) {
        return syncState.getValue() == state;
    }

    public List<Long> getNeedImportMedias() {
        return needImportMedias;
    }

    /**
     * The files of this import that are now on the phone.
     */
    public int getSyncSuccessCount() {
        // Counts against the media manager's current state, so an id whose item is gone (null) is
        // not counted.
        int count = 0;
        for (Long id : needImportMedias) {
            GlassMediaItem item = GlassCore.getMediaManager().findById(id);
            if (item != null && item.getLoadState() == 2) {
                count++;
            }
        }
        return count;
    }

    public void setListener(ApConnectListener listener) {
        this.listener = listener;
    }

    /**
     * A finished import's result stays shown until the gallery is left.
     */
    public void setGalleryActive(boolean active) {
        galleryActive = active;
        // Leaving during PREPARE, SYNC or SWITCH changes nothing; only a shown result is
        // dismissed.
        if (!galleryActive && isState(SyncState.STATE_FINISH)) {
            syncState.setValue(SyncState.STATE_DEFAULT);
        }
    }

    public void prepareImport() {
        // A fresh list, so a list handed out earlier by getNeedImportMedias is not emptied under
        // its holder.
        needImportMedias = new ArrayList<>();
        loadIndex.setValue(0);
        loadProgress.setValue(0);
        syncState.setValue(SyncState.STATE_PREPARE);
    }

    /**
     * The phone has joined the glass hotspot and reaches the glass at ipAddress.
     */
    public void onApReady(String ssid, String ipAddress, int port) {
        OLog.info(TAG, "glass ap %s ready, ip: %s, port: %d", ssid, ipAddress, port);
        startListing(ipAddress, port);
    }

    /**
     * The glass has joined the phone's hotspot with ipAddress.
     */
    public void onMobileApReady(HotspotContract.HotspotMode mode, String ssid, String ipAddress, int port) {
        OLog.info(TAG, "mobile ap %s ready, ip: %s, port: %d", ssid, ipAddress, port);
        // Only this path sets a hotspot mode; onApReady leaves SyncTask's current mode as it is.
        GlassCore.getSyncTask().setHotspotMode(mode);
        startListing(ipAddress, port);
    }

    public void onMobileApCanceled() {
        finishSync(SyncResult.CANCEL);
    }

    /**
     * Stops the running import until the other hotspot is ready.
     */
    public void onSwitchToMobileAp() {
        // Uses stopSync rather than finishSync, so no result is recorded and the selection is
        // kept; the next ready callback starts a fresh listing.
        stopSync();
        syncState.setValue(SyncState.STATE_SWITCH);
    }

    /**
     * Only logged; the state is unchanged.
     */
    public void onWifiEnabled(boolean isUserOperation) {
        OLog.info(TAG, "wifi enabled, by user: %b", isUserOperation);
    }

    public void onGlassApConnected() {
        OLog.i(TAG, "mobile connected to glass ap");
    }

    public void onSyncCancelledByGlass() {
        finishSync(SyncResult.INTERRUPT);
    }

    public void onSyncCancelled() {
        finishSync(SyncResult.CANCEL);
    }

    public void onSsidChanged(String newSsid) {
        OLog.info(TAG, "wifi changed to %s", newSsid);
        onWifiChanged();
    }

    /**
     * The phone's own hotspot was turned on, which takes it off the glass hotspot.
     */
    public void onWifiApEnabled() {
        onWifiChanged();
    }

    private void onWifiChanged() {
        // Outside PREPARE and SYNC a network change is ignored, so a shown result or STATE_SWITCH
        // survives it.
        if (isImporting()) {
            finishSync(SyncResult.WIFI_CHANGED);
        }
    }

    private boolean isImporting() {
        return isState(SyncState.STATE_PREPARE) || isState(SyncState.STATE_SYNC);
    }

    /**
     * Posted when the user agrees to stop a running import.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCancelSyncRequested(MediaFlag flag) {
        // The same guard as a Wi-Fi change; the MediaFlag's contents are not read.
        if (isImporting()) {
            finishSync(SyncResult.CANCEL);
        }
    }

    private void startListing(String ipAddress, int port) {
        // Set first, because onListLoadedOnMain drops any list that arrives in another state.
        syncState.setValue(SyncState.STATE_PREPARE);
        // The glass's data channel runs over the same network as the downloads.
        try {
            SyncManager.getInstance().connectSocket(ipAddress, port);
        } catch (RemoteException e) {
            // A failed data channel is only logged, and listing still goes ahead.
            OLog.e(TAG, "connect data channel failed", e);
        }
        // A false return ends the import at once as a list failure.
        if (!GlassCore.getSyncTask().startListing(ipAddress, this)) {
            finishSync(SyncResult.GET_FILE_LIST_FAILED);
        }
    }

    @Override
    public void onListLoaded(List<GlassMediaItem> list, int duplicateCount) {
        mainHandler.post(() -> onListLoadedOnMain(list, duplicateCount));
    }

    /**
     * duplicateCount is the count of files deleted on the glass because the phone already has them.
     */
    private void onListLoadedOnMain(List<GlassMediaItem> list, int duplicateCount) {
        // A list that arrives after a cancel, a switch or a finish is dropped.
        if (!isState(SyncState.STATE_PREPARE)) {
            return;
        }
        // Only null means failure; an empty list goes on to the duplicate check below.
        if (list == null) {
            finishSync(SyncResult.GET_FILE_LIST_FAILED);
            return;
        }
        EventBus.getDefault().post(new MediaTag());
        // The listed files' thumbnails come in alongside the downloads.
        if (thumbnailsFetcher != null) {
            thumbnailsFetcher.stop();
        }
        thumbnailsFetcher = new ThumbnailsFetchManager(GlassCore.getSyncTask().getHost(), StoragePaths.thumbnailDir, null);
        thumbnailsFetcher.start();
        // The ids come from the media manager, not from list, so their count can differ from
        // list.size().
        needImportMedias = GlassCore.getMediaManager().listUnloadedIds();
        OLog.info(TAG, "listed %d new medias, %d to import", list.size(), needImportMedias.size());
        if (needImportMedias.isEmpty()) {
            // Example: an empty list with duplicateCount 3 gives ALL_FILE_LIST_DUPLICATE, while an
            // empty list with 0 duplicates, or a list whose files are all already loaded, gives
            // NORMAL.
            finishSync(list.isEmpty() && duplicateCount > 0 ? SyncResult.ALL_FILE_LIST_DUPLICATE : SyncResult.NORMAL);
            return;
        }
        loadIndex.setValue(0);
        loadProgress.setValue(0);
        syncState.setValue(SyncState.STATE_SYNC);
        // The listener is added only here and removed by stopSync, so per-file callbacks update
        // this model only during an active download.
        GlassCore.getSyncTask().addListener(this);
        GlassCore.getSyncTask().startSync();
    }

    @Override
    public void onProgress(long mediaId, float progress) {
        // progress is a fraction: 0.5 posts 50, and the cast truncates, so 0.999 posts 99.
        loadProgress.postValue((int) (progress * 100));
    }

    @Override
    public void onTaskStarted(int fileIndex) {
        // The new file's index is shown and its progress restarts at 0.
        loadIndex.postValue(fileIndex);
        loadProgress.postValue(0);
    }

    @Override
    public void onAllFinished() {
        mainHandler.post(() -> onAllFinishedOnMain());
    }

    /**
     * Files left unloaded (their downloads failed, as when the glass goes) make it an interrupt.
     */
    private void onAllFinishedOnMain() {
        // A finish that arrives after the import was ended or switched is ignored.
        if (isState(SyncState.STATE_SYNC)) {
            // Checks every unloaded id in the media manager, not only needImportMedias, so any
            // file still unloaded gives INTERRUPT.
            finishSync(GlassCore.getMediaManager().listUnloadedIds().isEmpty() ? SyncResult.NORMAL : SyncResult.INTERRUPT);
        }
    }

    private void stopSync() {
        // Removed first, so SyncTask's later progress or finish calls no longer reach this model.
        GlassCore.getSyncTask().removeListener(this);
        GlassCore.getSyncTask().stopSync();
    }

    /**
     * A cancel goes back to the default state at once; other results stay shown.
     */
    private void finishSync(SyncResult result) {
        OLog.info(TAG, "sync finished: %s", result);
        stopSync();
        syncResult = result;
        // setValue notifies active observers synchronously, so even a cancel shows them FINISH
        // before DEFAULT.
        syncState.setValue(SyncState.STATE_FINISH);
        if (listener != null) {
            listener.clearSelection();
        }
        if (result == SyncResult.CANCEL) {
            syncState.setValue(SyncState.STATE_DEFAULT);
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Downloads and the thumbnail fetch must not outlive the model.
        stopSync();
        if (thumbnailsFetcher != null) {
            thumbnailsFetcher.stop();
        }
        EventBus.getDefault().unregister(this);
    }
}
