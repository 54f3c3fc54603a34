/*
 * Shows the gallery page: a tab bar that filters the media query, a child ThumbPreviewFragment
 * that lists and selects thumbnails, a child GlassApConnectFragment for the glass hotspot, and an
 * import-tips panel that tracks the sync with the glasses. onCreateView builds the query and views
 * and observes GalleryViewModel's sync state, load index and load progress. onStart attaches the
 * child fragments, and the observers redraw the panel on each change. The import, retry and
 * switch-link actions end in switchSyncMode, which either starts the glass hotspot connection or
 * opens MobileApConnectFragment, whose result returns through onFragmentFinish. The fragment is
 * registered with EventBus from onAttach until onDestroy.
 */
package com.soldelix.tonot.app.gallery;

import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.soldelix.tonot.R;
import com.soldelix.tonot.app.connect.GlassApConnectFragment;
import com.soldelix.tonot.app.connect.MobileApConnectFragment;
import com.soldelix.tonot.app.main.BasePageFragment;
import com.soldelix.tonot.app.main.MainFragment;
import com.soldelix.tonot.app.main.MainViewModel;
import com.soldelix.tonot.common.events.ToggleEvent;
import com.soldelix.tonot.common.events.connection.DeviceInfoEvent;
import com.soldelix.tonot.common.events.connection.ProgressEvent;
import com.soldelix.tonot.common.events.media.WifiApConnectFragVisibilityRequest;
import com.soldelix.tonot.common.events.state.ContextHolder;
import com.soldelix.tonot.common.events.state.FlagHolder;
import com.soldelix.tonot.common.screen.CommonTypes;
import com.soldelix.tonot.gallery.bitmap.GalleryQuery;
import com.soldelix.tonot.gallery.model.GalleryContextHolder;
import com.soldelix.tonot.gallery.model.GalleryEnvironment;
import com.soldelix.tonot.gallery.model.GalleryItem;
import com.soldelix.tonot.gallery.model.GalleryLoader;
import com.soldelix.tonot.gallery.ui.GalleryCallback;
import com.soldelix.tonot.gallery.ui.ThumbPreviewFragment;
import com.soldelix.tonot.sdk.core.GlassCore;
import com.soldelix.tonot.sdk.framework.SyncManager;
import com.soldelix.tonot.sdk.log.GlassUtils;
import com.soldelix.tonot.sdk.log.HotspotContract;
import com.soldelix.tonot.sdk.log.IOUtils;
import com.soldelix.tonot.sdk.sync.status.SupportedFeature;
import com.soldelix.tonot.sdk.event.LocalServiceManager;
import com.soldelix.tonot.common.app.AppProperties;
import com.soldelix.tonot.common.app.NetUtils;
import com.soldelix.tonot.common.analytics.AnalyticsReporter;
import com.soldelix.tonot.uibase.confirm.ConfirmRequest;
import com.soldelix.tonot.uibase.frags.LoadingFragment;
import com.soldelix.tonot.uibase.widget.StaticCircleProgressBar;
import com.veldafen.olog.OLog;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Subscription;
import rx.functions.Action0;

public final class GalleryPageFragment extends BasePageFragment implements
        GlassApConnectFragment.ApConnectCallback,
        GalleryViewModel.ApConnectListener,
        GalleryCallback {

    private static final String TAG = "GalleryPageFragment";

    /**
     * Request codes are distinct resource ids, so each result in onFragmentFinish can be matched
     * to the screen that produced it.
     */
    private static final int REQUEST_CODE_SWITCH_SYNC_MODE = R.id.request_code_switch_sync_mode;
    private static final int REQUEST_CODE_WIFI_CHANGED_CONFIRM = R.id.request_code_wifi_changed_confirm;
    private static final int REQUEST_CODE_CONNECT_MOBILE_AP = R.id.request_code_connect_mobile_ap;
    private static final int REQUEST_CODE_DELETE_MEDIAS = R.id.req_code_delete_medias;

    /**
     * These two fields are shared by onDeleteItems, deleteMediasNow, onFragmentFinish and
     * onDestroy, so a deletion in progress or waiting to start can be cancelled.
     */
    private Subscription deleteSubscription;
    private Runnable pendingDelete;

    private ViewGroup rootView;

    private TabLayout folderTabLayout;

    private TextView editorView;
    private ImageView multiChoiceButton;
    private TextView cancelView;

    private FrameLayout multiChoiceLayout;

    private ThumbPreviewFragment galleryRootFragment;
    private GlassApConnectFragment apConnectFragment;

    private View importTipsView;

    private ImageView remindImageView;
    private TextView mainTipsView;
    private TextView subTipsView;
    private TextView operationView;
    private TextView syncCountView;
    private StaticCircleProgressBar syncProgressBar;

    private GalleryViewModel galleryViewModel;
    private MainViewModel mainViewModel;

    /**
     * Bound to the main looper; it holds the delayed delete start and the deferred progress
     * updates.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The index equals the tab position, and the array length bounds the loop in initFolderTabs;
     * the tabs themselves come from the layout, not from this array.
     */
    private int[] tabTitleResIds = {
            R.string.str_all_medias,
            R.string.str_media_type_picture,
            R.string.str_media_type_video
    };

    private GalleryCallback parentCallback;

    /**
     * Set in initQueryInfo and then changed in place by tab selection before being handed to
     * galleryRootFragment again.
     */
    private GalleryQuery queryInfo;

    /**
     * Updates the custom tab look and changes the query's media type only when the filter value
     * really changes.
     */
    private TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            updateTabState(tab, true);

            // Position 1 maps to 1, position 2 maps to 2, and position 0 or any other maps to 3.
            // For example, selecting position 2 while mediaType is 3 sets it to 2 and reloads;
            // selecting position 1 while it is already 1 changes only the tab styling.
            int currentFilterType = queryInfo.mediaType;
            int newFilterType;
            switch (tab.getPosition()) {
                case 1: {
                    newFilterType = 1;
                    break;
                }
                case 2: {
                    newFilterType = 2;
                    break;
                }
                default: {
                    newFilterType = 3;
                    break;
                }
            }
            if (newFilterType != currentFilterType) {
                queryInfo.mediaType = newFilterType;
                galleryRootFragment.setMediaQuery(queryInfo);
                // A new filter leaves multi-choice mode, so any selection made under the old
                // filter is dropped.
                setMultiChoiceMode(false);
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            updateTabState(tab, false);
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    private View.OnClickListener multiChoiceClickListener = v -> onMultiChoiceClick(v);
    private View.OnClickListener cancelClickListener = v -> onCancelClick(v);

    public GalleryPageFragment() {
    }

    /**
     * Posts a ContextHolder carrying this fragment's context on the default EventBus. The clicked
     * view is not read.
     */
    private void postOpenEvent(View view) {
        ContextHolder holder = new ContextHolder();
        holder.context = getContext();
        EventBus.getDefault().post(holder);
    }

    /**
     * on multi choice click
     *
     * @param view view
     */
    private void onMultiChoiceClick(View view) {
        setMultiChoiceMode(true);
    }

    /**
     * on cancel click
     *
     * @param view view
     */
    private void onCancelClick(View view) {
        setMultiChoiceMode(false);
    }

    /**
     * set multi-choice mode
     *
     * @param isMultiChoice multi-choice mode
     */
    private void setMultiChoiceMode(boolean isMultiChoice) {
        if (galleryRootFragment != null) {
            multiChoiceButton.setVisibility(isMultiChoice ? View.INVISIBLE : View.VISIBLE);
            cancelView.setVisibility(isMultiChoice ? View.VISIBLE : View.INVISIBLE);
            galleryRootFragment.setSelectMode(isMultiChoice);
        }
        setEditorVisible(!isMultiChoice);
    }

    /**
     * show/hide editor
     *
     * @param visible visible
     */
    private void setEditorVisible(boolean visible) {
        if (editorView != null) {
            editorView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * update tab state
     *
     * @param tab tab
     * @param check check or not
     */
    private void updateTabState(TabLayout.Tab tab, boolean check) {
        if (tab == null) {
            return;
        }
        View customView = tab.getCustomView();
        if (customView != null) {
            final View indicator = customView.findViewById(R.id.v_indicator);
            final TextView titleView = customView.findViewById(R.id.tv_title);

            indicator.setVisibility(check ? View.VISIBLE : View.INVISIBLE);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, check ? 22 : 14);
            titleView.getPaint().setFakeBoldText(check);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        EventBus.getDefault().register(this);
        Fragment fragment = getParentFragment();
        if (fragment instanceof MainFragment) {
            parentCallback = (GalleryCallback) fragment;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_gallery_page, container, false);
        // The gallery context and environment must be initialised before initQueryInfo, which
        // reads GalleryEnvironment's query service. initViews must come before the observers
        // below, because they write to the views it looks up.
        GalleryContextHolder.initContext(getContext());
        GalleryEnvironment.initialize();
        initQueryInfo();
        initViews();
        // Reconnects to the bonded device only when Bluetooth is on, a bond address is stored and
        // no device is connected yet.
        if (GlassUtils.isBluetoothEnabled() &&
                !TextUtils.isEmpty(SyncManager.getInstance().getBondAddress()) &&
                !SyncManager.getInstance().isDeviceConnected()) {
            SyncManager.getInstance().connect();
        }
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // Both ViewModels are scoped to the parent fragment, so getParentFragment must be
        // non-null, and their state is shared with the parent and outlives this view.
        galleryViewModel = ViewModelProviders.of(getParentFragment()).get(GalleryViewModel.class);
        mainViewModel = ViewModelProviders.of(getParentFragment()).get(MainViewModel.class);

        // LiveData delivers to these observers only while this fragment is at least started, so
        // the first delivery comes after onStart has looked up the child fragments.
        galleryViewModel.getSyncState().observe(this, (state) -> GalleryPageFragment.this.onSyncStateChanged(state));
        galleryViewModel.getLoadIndex().observe(this, (current) -> GalleryPageFragment.this.updateSyncProgress(current));
        galleryViewModel.getLoadProgress().observe(this, (progress) -> GalleryPageFragment.this.onLoadProgressChanged(progress));

        galleryViewModel.setListener(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Detaches the listener because the parent-scoped ViewModel keeps living after this view
        // is gone.
        galleryViewModel.setListener(null);
        super.onDestroyView();
    }

    @Override
    public void onSwitchToMobileAp() {
        galleryViewModel.onSwitchToMobileAp();
        switchSyncMode(HotspotContract.HotspotMode.MODE_MOBILE_HOTSPOT);
    }

    @Override
    public void onWifiEnabled(boolean isUserOperation) {
        galleryViewModel.onWifiEnabled(isUserOperation);
    }

    @Override
    public void onGlassApConnected() {
        galleryViewModel.onGlassApConnected();
    }

    @Override
    public void onApReady(String ssid, String ipAddress, int port) {
        galleryViewModel.onApReady(ssid, ipAddress, port);
    }

    @Override
    public void onSyncCancelledByGlass() {
        galleryViewModel.onSyncCancelledByGlass();
    }

    @Override
    public void onSyncCancelled() {
        galleryViewModel.onSyncCancelled();
    }

    @Override
    public void onSsidChanged(String newSsid) {
        galleryViewModel.onSsidChanged(newSsid);
    }

    /**
     * Handles WiFi AP state changes; only acts when syncing through the glass hotspot.
     *
     * @param ev WiFi AP state event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWifiApStateChanged(ToggleEvent ev) {
        // Runs on the main thread through EventBus. Events are ignored unless the sync task uses
        // the glass hotspot, and only "enabled" events are forwarded; "disabled" events are
        // dropped.
        if (GlassCore.getSyncTask().getHotspotMode() != HotspotContract.HotspotMode.MODE_GLASS_HOTSPOT) {
            return;
        }
        if (ev.enabled) {
            galleryViewModel.onWifiApEnabled();
        }
    }

    @Override
    public void clearSelection() {
        galleryRootFragment.fetchMedia(null);
    }

    /**
     * update sync progress
     *
     * @param current current load index
     */
    private void updateSyncProgress(Integer current) {
        if (current == null) {
            return;
        }
        int progress = galleryViewModel.getLoadProgress().getValue();
        syncProgressBar.setProgress(progress);
        OLog.debug(TAG, "current load index: %d, progress: %d", current, progress);
        syncCountView.setText(String.valueOf(current + 1));
    }

    /**
     * on load progress changed
     *
     * @param progress progress of the current file
     */
    private void onLoadProgressChanged(Integer progress) {
        if (progress == null) {
            return;
        }
        if (syncProgressBar != null && syncProgressBar.getVisibility() == View.VISIBLE) {
            mainHandler.post(() -> setProgressValue(progress));
        }
    }

    /**
     * set progress
     *
     * @param progress progress of the current file
     */
    private void setProgressValue(Integer progress) {
        syncProgressBar.setProgress(progress);
    }

    /**
     * on sync state changed
     *
     * @param state      sync state
     */
    private void onSyncStateChanged(@Nullable GalleryViewModel.SyncState state) {
        OLog.debug(TAG, "onSyncStateChanged: %s", state);
        if (state == null) {
            return;
        }
        switch (state) {
            case STATE_PREPARE:
                showPreparing();
                break;
            case STATE_SYNC:
                showSyncing();
                break;
            case STATE_FINISH:
                handleSyncResult();
                break;
            case STATE_SWITCH:
                showSwitchMode();
                break;
            case STATE_DEFAULT:
                // 处于 STATE_DEFAULT 时，如果还有待传输的媒体，需要展示相应的提示信息
                int mediaCount = mainViewModel.getMediaCountLiveData().getValue();
                if (mediaCount > 0) {
                    showNewMediaTips(mediaCount);
                } else {
                    dismissImportTips();
                }
                break;
            default:
                break;
        }
    }

    /**
     * handle sync result
     */
    private void handleSyncResult() {
        GalleryViewModel.SyncResult result = galleryViewModel.getSyncResult();
        multiChoiceLayout.setVisibility(View.VISIBLE);
        galleryRootFragment.setSelectable(true);
        switch (result) {
            case NORMAL:
                showSyncFinished();
                break;
            case INTERRUPT:
                showSyncInterrupt();
                break;
            case GET_FILE_LIST_FAILED:
                showSyncFailure(GalleryViewModel.SyncResult.GET_FILE_LIST_FAILED);
                break;
            case ALL_FILE_LIST_DUPLICATE:
                showSyncFailure(GalleryViewModel.SyncResult.ALL_FILE_LIST_DUPLICATE);
                break;
            case CANCEL:
                onSyncCancel();
                break;
            case WIFI_CHANGED:
                // The wifi-changed dialog appears only if the progress bar was still shown, that
                // is, while a transfer was on screen. The interrupt tips are set in both cases.
                if (syncProgressBar.getVisibility() == View.VISIBLE) {
                    showWifiChangedDialog();
                }
                showSyncInterrupt();
                break;
            default:
                break;
        }
    }

    /**
     * Looks up every view used by the panel methods. The tips children are searched inside
     * importTipsView, so they must be looked up after the stub is inflated.
     */
    private void initViews() {
        folderTabLayout = rootView.findViewById(R.id.tl_folder_container);
        folderTabLayout.addOnTabSelectedListener(tabSelectedListener);

        initFolderTabs();

        multiChoiceButton = rootView.findViewById(R.id.iv_multi_choice);
        multiChoiceButton.setOnClickListener(multiChoiceClickListener);

        // The holder is read right after post, so enabled is true only if a subscriber sets it
        // during delivery. When it stays false, editorView remains null; that is why
        // setEditorVisible checks for null.
        FlagHolder flagHolder = new FlagHolder();
        EventBus.getDefault().post(flagHolder);
        if (flagHolder.enabled) {
            editorView = rootView.findViewById(R.id.iv_weishi_editor);
            editorView.setOnClickListener((v) -> GalleryPageFragment.this.postOpenEvent(v));
            editorView.setVisibility(View.VISIBLE);
        }

        cancelView = rootView.findViewById(R.id.tv_cancel);
        cancelView.setOnClickListener(cancelClickListener);


        // The id may resolve either to a ViewStub, which is inflated and replaced by its layout,
        // or to an already inflated view. Both end with the panel hidden.
        importTipsView = rootView.findViewById(R.id.vs_import_tips);
        if (importTipsView instanceof ViewStub) {
            importTipsView = ((ViewStub) importTipsView).inflate();
        }
        importTipsView.setVisibility(View.GONE);

        multiChoiceLayout = rootView.findViewById(R.id.fl_multi_choice);

        remindImageView = importTipsView.findViewById(R.id.iv_remind);
        mainTipsView = importTipsView.findViewById(R.id.tv_main_tips);
        subTipsView = importTipsView.findViewById(R.id.tv_sub_tips);
        operationView = importTipsView.findViewById(R.id.tv_operation);
        syncCountView = importTipsView.findViewById(R.id.tv_sync_count);
        syncProgressBar = importTipsView.findViewById(R.id.circularProgress);
    }

    /**
     * Attaches the custom tab layout to each of the first three tabs and skips positions that have
     * no tab. Only position 0 gets the selected styling, because it starts selected.
     */
    private void initFolderTabs() {
        if (folderTabLayout == null) {
            return;
        }
        int count = tabTitleResIds.length;
        for (int i = 0; i < count; i++) {
            TabLayout.Tab tab = folderTabLayout.getTabAt(i);
            if (tab == null) {
                continue;
            }
            tab.setCustomView(R.layout.layout_folder_tab_item);
            View customView = tab.getCustomView();
            if (customView != null) {
                TextView titleView = customView.findViewById(R.id.tv_title);
                View indicatorView = customView.findViewById(R.id.v_indicator);

                titleView.setText(tabTitleResIds[i]);
                if (i == 0) {
                    indicatorView.setVisibility(View.VISIBLE);
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
                    titleView.getPaint().setFakeBoldText(true);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Looks up existing children by container id first, so a recreated page reuses them
        // instead of adding duplicates.
        galleryRootFragment = (ThumbPreviewFragment) getChildFragmentManager().findFragmentById(R.id.rl_gallery_root_container);
        apConnectFragment = (GlassApConnectFragment) getChildFragmentManager().findFragmentById(R.id.fl_glass_ap_connect_container);
        // A new thumbnail fragment is created only when none exists and arguments were given. It
        // receives the current query plus "query_biz_type" (default 0) and, when present,
        // "crop_save_folder".
        if (galleryRootFragment == null && getArguments() != null) {
            Bundle argument = getArguments();
            Bundle bundle = new Bundle();
            GalleryQuery.writeToBundle(queryInfo, bundle);
            bundle.putInt("query_biz_type", argument.getInt("query_biz_type", 0));
            if (argument.containsKey("crop_save_folder")) {
                bundle.putString("crop_save_folder", argument.getString("crop_save_folder"));
            }
            galleryRootFragment = new ThumbPreviewFragment();
            galleryRootFragment.setArguments(bundle);
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.rl_gallery_root_container, galleryRootFragment);
            transaction.commit();
        }
        // The hotspot fragment is always ensured, because dismissImportTips, showSyncInterrupt and
        // requestSwitchSyncMode call it without a null check.
        if (apConnectFragment == null) {
            apConnectFragment = new GlassApConnectFragment();
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.fl_glass_ap_connect_container, apConnectFragment);
            transaction.commit();
        }
    }

    @Override
    public void onStop() {
        // If the sync is still preparing when the page stops, the tips are hidden. That also
        // clears keep-screen-on and stops the SSID watch.
        if (galleryViewModel.isState(GalleryViewModel.SyncState.STATE_PREPARE)) {
            dismissImportTips();
        }
        super.onStop();
    }

    /**
     * The receiver of the request fills in visible before dispatchRequest returns; the result is read
     * straight afterwards.
     */
    private boolean isWifiApConnectShowing() {
        WifiApConnectFragVisibilityRequest request = new WifiApConnectFragVisibilityRequest();
        LocalServiceManager.getInstance().dispatchRequest(request);
        return request.visible;
    }

    @Override
    public void onBecomeVisible() {
        super.onBecomeVisible();
        updateSyncProgress(galleryViewModel.getLoadIndex().getValue());
        if (galleryRootFragment != null) {
            galleryRootFragment.fetchMedia(null);
        }
        onSyncStateChanged(galleryViewModel.getSyncState().getValue());
    }

    @Override
    public void onBecomeInvisible() {
        super.onBecomeInvisible();
        if (galleryRootFragment != null) {
            if (!galleryRootFragment.isDeleteConfirmShowing()) {  //删除操作弹出层取消后退出预览页时需要保持GalleryPageFragment页面选择模式不变
                setMultiChoiceMode(false);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed (true is returned) only to leave selection mode; otherwise the key goes
        // to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (galleryRootFragment != null &&
                    galleryRootFragment.isSelectMode()) {
                setMultiChoiceMode(false);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveMediaCount(@Nullable ProgressEvent event) {
        int newMediaCount = 0;
        if (event != null) {
            newMediaCount = event.current + event.total;
        }
        OLog.debug(TAG, "glass has %d new medias", newMediaCount);
        if (newMediaCount > 0) {
            showNewMediaTips(newMediaCount);
        } else {
            if (importTipsView != null &&
                    importTipsView.getVisibility() == View.VISIBLE) {
                if (galleryViewModel.isState(GalleryViewModel.SyncState.STATE_DEFAULT)) {
                    dismissImportTips();
                }
            }
        }
    }

    private void showNewMediaTips(final int newMediaCount) {
        // New-media tips appear only in STATE_DEFAULT and outside selection mode, so they never
        // replace a sync panel or cover a selection.
        if (!galleryViewModel.isState(GalleryViewModel.SyncState.STATE_DEFAULT) ||
                (galleryRootFragment != null && galleryRootFragment.isSelectMode())) {
            return;
        }

        String bondDeviceName = SyncManager.getInstance().getBondName();

        syncCountView.setVisibility(View.GONE);
        syncProgressBar.setVisibility(View.GONE);
        // Without external storage, only the storage error message is shown, with no action button
        // and no sub-tip.
        if (!IOUtils.isExternalStorageAvailable()) {
            remindImageView.setImageResource(R.drawable.tips_new_meids_error);
            mainTipsView.setText(R.string.str_mobile_storage_empty_tips);
            operationView.setVisibility(View.GONE);
            subTipsView.setVisibility(View.GONE);
        } else {
            remindImageView.setImageResource(R.drawable.tips_new_medias);
            mainTipsView.setText(getString(R.string.str_medias_need_import, bondDeviceName));

            // The event is filled in by its subscriber during post. The network sub-tip appears
            // only when both name and address are non-empty, and it shows the address.
            DeviceInfoEvent deviceInfo = new DeviceInfoEvent();
            EventBus.getDefault().post(deviceInfo);
            if (!TextUtils.isEmpty(deviceInfo.deviceName) &&
                    !TextUtils.isEmpty(deviceInfo.deviceAddress)) {
                subTipsView.setVisibility(View.VISIBLE);
                subTipsView.setText(getString(R.string.str_current_network_tips, deviceInfo.deviceAddress));
            } else {
                subTipsView.setVisibility(View.GONE);
            }

            operationView.setVisibility(View.VISIBLE);
            operationView.setText(R.string.str_import_immediately);
            operationView.setOnClickListener(v -> GalleryPageFragment.this.startImport(v));
        }
        // Both callers in this class pass a positive count, so from them the panel becomes
        // visible.
        importTipsView.setVisibility(newMediaCount > 0 ? View.VISIBLE : View.GONE);
    }

    private void showPreparing() {
        // Keeps the screen on for the whole import; dismissImportTips and showSyncInterrupt clear
        // it. Unless the sync flag SUPPORT_BOA_RANGE is on, selection is disabled until
        // handleSyncResult turns it back on.
        setKeepScreenOn(true);
        mainTipsView.setText(R.string.str_import_prepare);
        if (!GlassCore.getInstance().isSyncFlagEnabled(SupportedFeature.SUPPORT_BOA_RANGE)) {
            multiChoiceLayout.setVisibility(View.GONE);
            galleryRootFragment.setSelectable(false);
        }
        operationView.setVisibility(View.GONE);
        importTipsView.setVisibility(View.VISIBLE);
    }

    /**
     * Needs a connected device, otherwise only a toast appears. The import is prepared in the
     * ViewModel before the hotspot flow starts, and it uses whatever hotspot mode the sync task
     * already holds.
     */
    private void startImport(View v) {
        if (!SyncManager.getInstance().isDeviceConnected()) {
            Toast.makeText(getContext(), getString(R.string.str_is_not_connected), Toast.LENGTH_SHORT).show();
            return;
        }
        HotspotContract.HotspotMode mode = GlassCore.getSyncTask().getHotspotMode();
        OLog.debug(TAG, "start import. mode: %s", mode);
        galleryViewModel.prepareImport();
        switchSyncMode(mode);
    }

    /**
     * Hides the panel, releases keep-screen-on and stops the SSID watch. apConnectFragment must
     * already be set by onStart.
     */
    private void dismissImportTips() {
        OLog.i(TAG, "dismissImportMediaTips");
        importTipsView.setVisibility(View.GONE);
        setKeepScreenOn(false);
        //取消同步时，停止apConnectFragment的ssid监听。
        apConnectFragment.stopWatchingSsid();
    }

    /**
     * Does nothing when the fragment is not attached to an activity. Otherwise it adds or clears
     * the window flag.
     */
    private void setKeepScreenOn(boolean on) {
        if (getActivity() == null) {
            return;
        }
        if (on) {
            OLog.i(TAG, "set keep screen on");
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            OLog.i(TAG, "cancel keep screen on");
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * show sync interrupt tips
     */
    private void showSyncInterrupt() {
        OLog.i(TAG, "deal with sync interrupt");
        int syncSuccessCount = galleryViewModel.getSyncSuccessCount();
        // 如果当前提示 Wifi AP 已打开 (意味着 apConnectFragment 已弹出)
        // 且同步方式为 glass 热点, 且手机没有处于 wifi 网络
        // 表示 WiFiApConnect 那边还在处理中
        // 这里就是不处理 中断同步的提示转而让 apConnectFragment 处理后续转态。
        if (isWifiApConnectShowing() &&
                GlassCore.getSyncTask().getHotspotMode() == HotspotContract.HotspotMode.MODE_GLASS_HOTSPOT &&
                !NetUtils.isWifiEnabled(AppProperties.getInstance().getAppContext())) {
            OLog.i(TAG, "WifiApConnectFragment is show, ignore sync interrupt");
            return;
        }
        // The message tells a lost device connection apart from a network problem, and each case
        // is reported to analytics with its own interrupt type.
        setKeepScreenOn(false);
        remindImageView.setImageResource(R.drawable.tips_new_meids_error);
        if (!SyncManager.getInstance().isDeviceConnected()) {
            mainTipsView.setText(getString(R.string.str_sync_disconnect_tips));
            AnalyticsReporter.getInstance().reportImportInterrupt(
                    AnalyticsReporter.InterruptType.BLUETOOTH_DISCONNECTED);
        } else {
            mainTipsView.setText(getString(R.string.str_sync_interrupt_tips));
            AnalyticsReporter.getInstance().reportImportInterrupt(
                    AnalyticsReporter.InterruptType.NETWORK_ERROR);
        }
        subTipsView.setVisibility(View.VISIBLE);
        // The sub-tip shows how many files were already imported. For example, 4 successes read as
        // four imported items.
        subTipsView.setText(getString(R.string.str_medias_import_already, syncSuccessCount));

        syncProgressBar.setVisibility(View.GONE);
        syncCountView.setVisibility(View.GONE);
        // Retry is offered only while the device is connected. The SSID watch is stopped first,
        // and retry follows the same path as the first import.
        if (SyncManager.getInstance().isDeviceConnected()) {
            apConnectFragment.stopWatchingSsid();
            operationView.setVisibility(View.VISIBLE);
            operationView.setText(getString(R.string.str_retry));
            operationView.setOnClickListener(v -> GalleryPageFragment.this.startImport(v));
        }
    }

    /**
     * show sync failure
     *
     * @param syncResult failure reason
     */
    private void showSyncFailure(GalleryViewModel.SyncResult syncResult) {
        // Only ALL_FILE_LIST_DUPLICATE gets the "all repeated" message; any other result gets the
        // file-list failure message. The confirm button just dismisses the panel.
        int messageResId = syncResult == GalleryViewModel.SyncResult.ALL_FILE_LIST_DUPLICATE ?
                R.string.str_filter_repeat_all_tips : R.string.str_get_file_failed_tips;
        remindImageView.setImageResource(R.drawable.tips_new_meids_error);
        mainTipsView.setText(getString(messageResId));
        operationView.setText(R.string.str_operate_confirm);
        operationView.setVisibility(View.VISIBLE);
        operationView.setOnClickListener(v -> GalleryPageFragment.this.onDismissClick(v));
    }

    /**
     * on dismiss click
     *
     * @param view view
     */
    private void onDismissClick(View view) {
        dismissImportTips();
    }

    /**
     * Shows the current progress and one-based index at once, rather than waiting for the next
     * LiveData change. The headline shows the number of medias to import, taken from the
     * ViewModel's list.
     */
    private void showSyncing() {
        syncCountView.setVisibility(View.VISIBLE);
        syncProgressBar.setVisibility(View.VISIBLE);
        operationView.setVisibility(View.GONE);
        // show current value when showing
        syncProgressBar.setProgress(galleryViewModel.getLoadProgress().getValue());
        syncCountView.setText(String.valueOf(galleryViewModel.getLoadIndex().getValue() + 1));

        setupSwitchModeText();

        int totalCount = galleryViewModel.getNeedImportMedias().size();
        mainTipsView.setText(getString(R.string.str_medias_count_need_import, totalCount));
        importTipsView.setVisibility(View.VISIBLE);
    }

    /**
     * The span covers the text after the last space. For example, in "Tap to switch" lastIndexOf('
     * ') is 6, so characters 7 to 13 ("switch") are clickable. Text with no space gives -1 + 1 =
     * 0, making the whole string clickable. LinkMovementMethod is what lets a ClickableSpan
     * receive taps.
     */
    private void setupSwitchModeText() {
        if (subTipsView == null) {
            return;
        }
        subTipsView.setVisibility(View.VISIBLE);
        String importTips = getString(R.string.str_import_method_switch_tips);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(importTips);
        // the last word of the tips is the clickable switch link
        spannableStringBuilder.setSpan(new SwitchModeSpan(),
                importTips.lastIndexOf(' ') + 1, importTips.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        subTipsView.setMovementMethod(LinkMovementMethod.getInstance());
        subTipsView.setText(spannableStringBuilder);
    }

    /**
     * Swaps the mode: glass hotspot becomes mobile hotspot, and any other mode becomes glass
     * hotspot. The SSID watch is stopped and the ViewModel's onSwitchToMobileAp is called
     * whichever direction is chosen.
     */
    private void requestSwitchSyncMode() {
        if (!SyncManager.getInstance().isDeviceConnected()) {
            Toast.makeText(getContext(), getString(R.string.str_is_not_connected), Toast.LENGTH_SHORT).show();
            return;
        }
        OLog.debug(TAG, "request switch sync mode, current state is %s", galleryViewModel.getSyncState());

        HotspotContract.HotspotMode switchMode =
                GlassCore.getSyncTask().getHotspotMode() ==
                        HotspotContract.HotspotMode.MODE_GLASS_HOTSPOT ?
                        HotspotContract.HotspotMode.MODE_MOBILE_HOTSPOT
                        : HotspotContract.HotspotMode.MODE_GLASS_HOTSPOT;

        apConnectFragment.stopWatchingSsid();
        galleryViewModel.onSwitchToMobileAp();
        switchSyncMode(switchMode);
    }

    /**
     * For the glass hotspot, the mode is stored on the sync task before the connection starts. For
     * the mobile hotspot, the mode is not changed here; the mode in effect is saved under
     * "sync_mode_if_canceled" so onFragmentFinish can restore it if the screen is cancelled. Any
     * other mode does nothing.
     */
    private void switchSyncMode(HotspotContract.HotspotMode mode) {
        if (mode == HotspotContract.HotspotMode.MODE_GLASS_HOTSPOT) {
            // using glass hotspot
            OLog.i(TAG, "current sync mode: sync by glass hotspot");
            GlassCore.getSyncTask().setHotspotMode(HotspotContract.HotspotMode.MODE_GLASS_HOTSPOT);
            if (apConnectFragment != null) {
                apConnectFragment.startConnect();
            }
        } else if (mode == HotspotContract.HotspotMode.MODE_MOBILE_HOTSPOT) {
            OLog.i(TAG, "current sync mode: sync by mobile hotspot");
            Bundle bundle = new Bundle();
            bundle.putString("title", getString(R.string.str_use_mobile_ap_title));
            bundle.putBoolean("fragment_disable_default_transit_anim", true);
            bundle.putSerializable("sync_mode_if_canceled",
                    GlassCore.getSyncTask().getHotspotMode());
            startFragmentForResult(GalleryPageFragment.this,
                    REQUEST_CODE_CONNECT_MOBILE_AP,
                    MobileApConnectFragment.class,
                    bundle);
        }
    }

    /**
     * switch sync mode dialog
     */
    private void showSwitchSyncModeDialog() {
        // Nothing is shown without an activity. Continue returns RESULT_OK under
        // REQUEST_CODE_SWITCH_SYNC_MODE, which leads onFragmentFinish to requestSwitchSyncMode.
        if (getActivity() == null) {
            return;
        }
        ConfirmRequest request = new ConfirmRequest();
        request.setTitle(getString(R.string.str_switch_sync_mode_tips));
        request.setPositiveButton(getString(R.string.str_continue), R.style.first_choice_no_shadow);
        request.setNegativeButton(getString(R.string.str_cancel), R.style.another_choice_no_shadow);
        startFragmentForResult(GalleryPageFragment.this, REQUEST_CODE_SWITCH_SYNC_MODE, request);
    }

    /**
     * wifi changed confirm dialog
     */
    private void showWifiChangedDialog() {
        OLog.i(TAG, "show wifi changed dialog.");
        // This dialog has only a confirm button, and onFragmentFinish takes no action of its own
        // for this request code.
        ConfirmRequest request = new ConfirmRequest();
        request.setTitle(getString(R.string.str_sync_wifi_changed));
        request.setPositiveButton(getString(R.string.str_operate_confirm), R.style.first_choice_no_shadow);
        startFragmentForResult(GalleryPageFragment.this, REQUEST_CODE_WIFI_CHANGED_CONFIRM, request);
    }

    /**
     * on sync finished
     */
    private void showSyncFinished() {
        OLog.i(TAG, "deal with sync finished");
        int resultCount = galleryViewModel.getSyncSuccessCount();
        boolean isAllSuccess = isAllSyncSuccess();
        OLog.debug(TAG, "syncSuccessCount: %d, isAllSyncSuccess: %b", resultCount, isAllSuccess);

        // 与 showSyncInterrupt 相同，确保从 wifi 热点切换到 glass ap 之前的正确处理情况
        if (isWifiApConnectShowing() &&
                galleryViewModel.isState(GalleryViewModel.SyncState.STATE_SWITCH) &&
                !isAllSuccess &&
                GlassCore.getSyncTask().getHotspotMode() == HotspotContract.HotspotMode.MODE_GLASS_HOTSPOT &&
                !NetUtils.isWifiEnabled(AppProperties.getInstance().getAppContext())) {
            OLog.i(TAG, "WifiApConnectFragment is show, transform to switch state");
            return;
        }

        // The media count is reset only when no unloaded ids remain, so a partial import keeps the
        // "needs import" count.
        if (isAllSuccess) {
            mainViewModel.resetMediaCount();
        }
        syncProgressBar.setVisibility(View.GONE);
        syncCountView.setVisibility(View.GONE);
        subTipsView.setVisibility(View.GONE);

        operationView.setVisibility(View.VISIBLE);
        syncCountView.setText("");

        remindImageView.setImageResource(R.drawable.tips_new_medias);
        mainTipsView.setText(getString(R.string.str_medias_import_complete, resultCount));
        operationView.setText(R.string.str_complete);
        operationView.setOnClickListener(view -> GalleryPageFragment.this.onSyncFinishClick(view));
    }

    /**
     * whether all medias sync success
     *
     * @return true if all sync success
     */
    private boolean isAllSyncSuccess() {
        // True exactly when the media manager lists no unloaded ids.
        return GlassCore.getMediaManager().listUnloadedIds().isEmpty();
    }

    /**
     * on click sync finish
     *
     * @param view view
     */
    private void onSyncFinishClick(View view) {
        dismissImportTips();
    }

    /**
     * switch mode
     */
    private void showSwitchMode() {
        syncProgressBar.setVisibility(View.GONE);
        syncCountView.setVisibility(View.GONE);
        subTipsView.setVisibility(View.GONE);
        operationView.setVisibility(View.GONE);

        remindImageView.setImageResource(R.drawable.tips_new_medias);
        mainTipsView.setText(R.string.str_under_switch_mode);
    }

    /**
     * on sync cancel
     */
    private void onSyncCancel() {
        // A cancel only resets the media count; the panel is updated when a later state change
        // arrives.
        mainViewModel.resetMediaCount();
    }

    @Override
    public void onFragmentFinish(int requestCode, int resultCode, Bundle args, Bundle data) {
        // On RESULT_OK, the SSID, IP address and TCP channel port from the result data go to the
        // ViewModel as a mobile-hotspot setup. Otherwise the saved mode, if any, is put back on
        // the sync task before the ViewModel is told about the cancel.
        if (requestCode == REQUEST_CODE_CONNECT_MOBILE_AP) {
            if (resultCode == Activity.RESULT_OK) {
                galleryViewModel.onMobileApReady(HotspotContract.HotspotMode.MODE_MOBILE_HOTSPOT,
                        data.getString("ssid"),
                        data.getString("ip_address"),
                        data.getInt("tcp_channel_port"));
            } else {
                HotspotContract.HotspotMode mode = (HotspotContract.HotspotMode)
                        args.getSerializable("sync_mode_if_canceled");
                if (mode != null) {
                    GlassCore.getSyncTask().setHotspotMode(mode);
                }
                galleryViewModel.onMobileApCanceled();
            }
        } else if (requestCode == REQUEST_CODE_SWITCH_SYNC_MODE) {
            // Only an explicit continue proceeds; any other result leaves the sync mode unchanged.
            if (resultCode == Activity.RESULT_OK) {
                requestSwitchSyncMode();
            }
        } else if (requestCode == REQUEST_CODE_DELETE_MEDIAS) {
            // Any result from the loading page cancels the deletion, whether or not it has
            // started.
            mainHandler.removeCallbacks(pendingDelete);
            if (deleteSubscription != null) {
                deleteSubscription.unsubscribe();
                deleteSubscription = null;
            }
        }
        super.onFragmentFinish(requestCode, resultCode, args, data);
    }

    /**
     * 初始化gallery查询信息
     */
    private void initQueryInfo() {
        // first check query info from extra task
        GalleryQuery extraQuery = GalleryEnvironment.getQueryService().getQueryInfo();
        // A query from the shared query service takes priority. It is passed through a Bundle and
        // read back, and in that case the service's query is left as it was.
        if (extraQuery != null) {
            Bundle bundle = new Bundle();
            GalleryQuery.writeToBundle(extraQuery, bundle);
            queryInfo = GalleryQuery.fromBundle(bundle);
            return;
        }

        // Otherwise the query comes from the arguments and is stored in the query service for
        // later readers.
        queryInfo = GalleryQuery.fromBundle(getArguments());
        OLog.debug(TAG, "query info: %s", queryInfo);
        GalleryEnvironment.getQueryService().setQueryInfo(queryInfo);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mainHandler.removeCallbacks(pendingDelete);
        GalleryEnvironment.releaseReference(false);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void attachFragment(Fragment fragment) {
        if (parentCallback != null) {
            parentCallback.attachFragment(fragment);
            multiChoiceButton.setVisibility(View.INVISIBLE);
            cancelView.setVisibility(View.VISIBLE);
        }
        setEditorVisible(false);
    }

    @Override
    public void detachFragment(Fragment fragment) {
        if (parentCallback != null) {
            parentCallback.detachFragment(fragment);
            multiChoiceButton.setVisibility(View.VISIBLE);
            cancelView.setVisibility(View.INVISIBLE);
        }
        setEditorVisible(true);
    }

    @Override
    public void onDeleteItems(final List<GalleryItem.MediaItem> mediaItems,
                                final CommonTypes.IntHolder container,
                                final Action0 action) {
        // 根据传入的 MediaItems 判断是否显示加载对话框
        boolean isThumbLoaded = true;
        for (GalleryItem.MediaItem item : mediaItems) {
            // Any item whose state is not 2 makes showLoading true; an empty list keeps it false
            // and deletes at once.
            if (item.state != 2) {
                isThumbLoaded = false;
                break;
            }
        }
        final boolean showLoading = !isThumbLoaded;

        // Finishing the child page before running the action closes the loading page opened below.
        GalleryLoader.FinishedCallback finishedCallback = () ->
                GalleryPageFragment.this.finishChildAndRun(action);
        if (showLoading) {
            // While a loading page is shown under REQUEST_CODE_DELETE_MEDIAS, deletion starts 500
            // ms later. If that page finishes first, onFragmentFinish drops the pending start or
            // unsubscribes deleteSubscription, which ends the deletion.
            startFragmentForResult(this, REQUEST_CODE_DELETE_MEDIAS,
                    LoadingFragment.class, LoadingFragment.createArguments());
            pendingDelete = () ->
                    GalleryPageFragment.this.deleteMediasNow(mediaItems, container, finishedCallback);
            mainHandler.postDelayed(pendingDelete, 500);
        } else {
            // Without a loading page the deletion starts at once, and its subscription is kept so
            // onFragmentFinish can end it.
            deleteSubscription = GalleryEnvironment.getQueryService().deleteMedias(mediaItems, container, finishedCallback);
        }
    }

    /**
     * Order matters: the child fragment is finished first, then the caller's action runs.
     */
    private void finishChildAndRun(Action0 action) {
        finishChildFragment();
        action.call();
    }

    /**
     * Runs from the delayed runnable and stores the subscription so a later finish of the loading
     * page can unsubscribe it.
     */
    private void deleteMediasNow(List mediaItems, CommonTypes.IntHolder container, GalleryLoader.FinishedCallback finishedCallback) {
        deleteSubscription = GalleryEnvironment.getQueryService().deleteMedias(mediaItems, container, finishedCallback);
    }

    /**
     * Click target for the last word of the switch-mode sub-tip set up in setupSwitchModeText.
     */
    private class SwitchModeSpan extends ClickableSpan {

        @Override
        public void onClick(@NonNull View widget) {
            if (!galleryViewModel.isState(GalleryViewModel.SyncState.STATE_SYNC)) {
                return;
            }
            if (GlassCore.getSyncTask().getHotspotMode() ==
                    HotspotContract.HotspotMode.MODE_MOBILE_HOTSPOT) {
                showSwitchSyncModeDialog();
            } else {
                requestSwitchSyncMode();
            }
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            ds.setColor(AppProperties.getInstance().getColor(R.color.app_color));
        }
    }
}
