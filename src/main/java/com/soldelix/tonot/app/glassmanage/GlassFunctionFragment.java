/*
 * Shows a paired glasses device's status page (name, battery, free storage, recording time) and
 * offers photo, video and live-stream actions. requestGlassStatus runs a SystemStatusScene on an
 * io thread, and a 5-second poller repeats it while the page is visible. onReceiveSystemStatus
 * passes each GlassSystemStatusEvent to the power, storage and recording updaters. A start or stop
 * video request sets videoBusy, which is cleared by SyncEvent, ResetEvent or a status that flips
 * the recording state. Several checks infer "recording" from the video button text and spinner
 * visibility, so the methods that set that text must stay consistent. Live starts go through
 * startLive, which may detour through confirm dialogs whose answers return in onFragmentFinish.
 */
package com.soldelix.tonot.app.glassmanage;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beltefen.iot_libs.bean.NewVersionInfo;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.soldelix.tonot.R;
import com.soldelix.tonot.app.livepreview.LiveDisplayBaseFragment;
import com.soldelix.tonot.app.livepreview.LiveDisplayFragment;
import com.soldelix.tonot.app.livepreview.QZoneLiveFragment;
import com.soldelix.tonot.app.livepreview.YouTubeLiveFragment;
import com.soldelix.tonot.app.main.BasePageFragment;
import com.soldelix.tonot.app.upgrade.CheckVersionFragment;
import com.soldelix.tonot.ble.exception.BleException;
import com.soldelix.tonot.circularprogressbar.CircularProgressBar;
import com.soldelix.tonot.common.app.AppProperties;
import com.soldelix.tonot.common.app.AppUtil;
import com.soldelix.tonot.common.events.LogoutEvent;
import com.soldelix.tonot.common.events.account.LoginCallback;
import com.soldelix.tonot.common.events.account.LoginRequestEvent;
import com.soldelix.tonot.common.events.connection.BluetoothConnectEvent;
import com.soldelix.tonot.common.events.connection.DisconnectEvent;
import com.soldelix.tonot.common.events.connection.ResetEvent;
import com.soldelix.tonot.common.events.connection.SyncEvent;
import com.soldelix.tonot.common.events.media.MediaFlag;
import com.soldelix.tonot.common.screen.CommonTypes;
import com.soldelix.tonot.sdk.bluetooth.GattSyncManager;
import com.soldelix.tonot.sdk.core.GlassCore;
import com.soldelix.tonot.sdk.event.GlassSystemStatusEvent;
import com.soldelix.tonot.sdk.framework.SyncManager;
import com.soldelix.tonot.sdk.sync.command.PhotoSyncModule;
import com.soldelix.tonot.sdk.sync.update.CurrentVersionScene;
import com.soldelix.tonot.sdk.sync.update.UpdateModule;
import com.soldelix.tonot.sdk.sync.update.VersionChecker;
import com.soldelix.tonot.sdk.sync.status.SupportedFeature;
import com.soldelix.tonot.sdk.sync.status.SystemStatusScene;
import com.soldelix.tonot.share.ShareCore;
import com.soldelix.tonot.uibase.confirm.ConfirmRequest;
import com.veldafen.olog.OLog;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Actions;
import rx.schedulers.Schedulers;

/**
 * Views are bound in onCreateView, but EventBus registration and both timers follow
 * onBecomeVisible and onBecomeInvisible, so handlers can run whenever the page is shown.
 */
public class GlassFunctionFragment extends BasePageFragment {

    private Button btnTakePhoto;
    private Button btnTakeVideo;
    private LinearLayout btnGroup;
    private FrameLayout powerIndication;
    private LinearLayout powerSegments;
    private TextView uploadingStateText;
    private TextView powerText;
    private TextView storageText;
    private ImageView newVersionLabel;
    private View liveArrow;
    private LinearLayout liveContainer;
    private CircularProgressBar videoProgress;
    private LinearLayout glassManageContainer;
    private TextView liveButton;
    /**
     * Colors are resolved in onAttach so they are ready before bindViews, which already uses
     * colorTextHint and colorText.
     */
    private int colorText;
    private int colorTextHint;
    private int colorWarning;
    private int colorCharging;
    private Drawable iconCharging;
    private Drawable iconWarning;
    /**
     * Number of battery bar segments, computed once from the screen width in createPowerSegments;
     * zero makes updatePowerSegments do nothing.
     */
    private int segmentCount;
    private int segmentWidth;
    /**
     * Pixel margin on each side of a segment; createPowerSegments may widen it to spread leftover
     * width.
     */
    private int segmentMargin;
    /**
     * Last applied recording duration in milliseconds: zero or less means idle, above zero means
     * recording for that long.
     */
    private long recordingState;
    /**
     * elapsedRealtime base derived from the last duration, so the ticker can count on its own
     * between status updates.
     */
    private long recordingStartMillis = 0L;
    private TextView glassNameText;
    /**
     * Non-null only while the 500 ms recording ticker runs; stopRecordingTimer resets it so a
     * later recording can start a new one.
     */
    private Subscription recordingTicker = null;
    private Subscription statusPoller = null;
    /**
     * Set by updateStorageStatus and read by updateRecordingState so that ending a recording does
     * not re-enable photos when storage is low.
     */
    private boolean storageLow;
    /**
     * True from showVideoProgress until a start or stop is confirmed; it blocks photo taps, stale
     * status updates and ticker text, and keeps the EventBus registration alive while hidden.
     */
    private boolean videoBusy;
    private View rootView;

    // control the video button enable state
    private Subscription videoEnableTimer = null;
    /**
     * True for three seconds after a photo request, so storage updates in that window do not
     * re-enable the video button.
     */
    private boolean videoButtonLocked;

    /**
     * Selects which live fragment launchLive opens and which dialog texts and request codes
     * startLive uses.
     */
    private enum LiveType {
        Preview,
        QZone,
        YouTube
    }

    /**
     * Registered only when a version check is due; it unregisters itself on success or failure, so
     * each registration reports at most one check result.
     */
    private VersionChecker.VersionCheckCallback romListener = new VersionChecker.VersionCheckCallback() {
        @Override
        public void onVersionAvailable(String version) {
            onVersionFetched(version);
        }

        @Override
        public void onCheckSuccess(NewVersionInfo cmd) {
            UpdateModule.getInstance().unregisterVersionCallback(this);
            refreshNewVersionLabel();
        }

        @Override
        public void onCheckFailed(@Nullable BleException e) {
            UpdateModule.getInstance().unregisterVersionCallback(this);
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Resources res=getContext().getResources();
        colorText = res.getColor(R.color.app_text);
        colorTextHint = res.getColor(R.color.app_text_hint);
        colorWarning = res.getColor(R.color.color_warning);
        colorCharging = res.getColor(R.color.color_status_charging);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_glass_function, container, false);

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (rootView.getHeight() == 0) {
                    return;
                }
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                adjustGlassViewSize(rootView);
            }
        });

        bindViews(rootView);

        return rootView;
    }

    private void adjustGlassViewSize(View rootView) {
        //调整披戴的view
        View glassView = rootView.findViewById(R.id.iv_glass_view);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)glassView.getLayoutParams();
        layoutParams.width = rootView.getWidth();
        layoutParams.height = layoutParams.width * 800 / 1500;  //图的原始长宽为800*1500
        glassView.setLayoutParams(layoutParams);

        //算上上下距离glassView的Margin，passtime下端到glass_manage的顶端距离
        double spareHeight = (glassManageContainer.getTop() -
                AppUtil.dpToPx(120.0F) - layoutParams.height -
                getViewHeightWithMargins(rootView, R.id.ll_glass_name) -
                getViewHeightWithMargins(rootView, R.id.tv_storage_status) -
                getViewHeightWithMargins(rootView, R.id.tv_power_status) -
                getViewHeightWithMargins(rootView, R.id.fl_power_indication) -
                getViewHeightWithMargins(rootView, R.id.ll_btn_group)
        );

        // A quarter of the leftover height goes below the button group and another quarter below
        // the glass image. If the content is taller than the space, spareHeight is negative and
        // both margins shrink.
        int margin = (int)(spareHeight * 0.25);
        // Example: if ll_glass_manage starts at 1600 px and the subtracted heights total 1200 px,
        // spareHeight is 400 and each margin grows by 100 px.
        addBottomMargin(rootView, R.id.ll_btn_group, margin);
        addBottomMargin(rootView, R.id.iv_glass_view, margin);
    }

    /**
     * Measured height plus top and bottom margins. It is only valid after a measure pass, which
     * the global layout callback guarantees, and it casts to RelativeLayout params, so the view
     * must sit in a RelativeLayout.
     */
    private int getViewHeightWithMargins(View rootView , int id) {
        View view = rootView.findViewById(id);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        return view.getMeasuredHeight() + layoutParams.bottomMargin + layoutParams.topMargin;
    }

    /**
     * Adds to the current bottom margin instead of replacing it, so a second call with the same
     * value doubles the extra space.
     */
    private void addBottomMargin(View rootView , int id, int marginBottom) {
        View view = rootView.findViewById(id);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        layoutParams.bottomMargin += marginBottom;
        view.setLayoutParams(layoutParams);
    }

    @Override
    public void onBecomeVisible() {
        super.onBecomeVisible();

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        showGlassInfo();
        requestGlassStatus();

        startStatusPolling();
        refreshNewVersionLabel();
        if (SyncManager.getInstance().isDeviceConnected()) {
            if (VersionChecker.isCheckDue()) {
                Observable.just("check").observeOn(Schedulers.io()).subscribe(value -> registerRomListener(value));
                return;
            } else {
                fetchLatestVersion();
            }
        }

        updateLiveButtons();
    }

    private void registerRomListener(String value) {
        UpdateModule.getInstance().registerVersionCallback(romListener);
    }

    @Override
    public void onBecomeInvisible() {
        super.onBecomeInvisible();

        stopRecordingTimer();
        stopStatusPolling();
        if (!videoBusy) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * The event is not read, so a null event works the same. If the device is still connected a
     * fresh status is requested; otherwise only the stored name and base views are shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void requestSystemStatus(@Nullable DisconnectEvent event) {
        updateLiveButtons();

        if (SyncManager.getInstance().isDeviceConnected()) {
            requestGlassStatus();
        } else {
            showGlassInfo();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGattStateChanged(BluetoothConnectEvent event) {
        if (GattSyncManager.GattState.STATE_CONNECTED == event.target) {
            updateLiveButtons();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecordingStarted(SyncEvent event) {
        videoBusy = false;
        updateRecordingState(100L);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecordingStopped(ResetEvent event) {
        videoBusy = false;
        updateRecordingState(-1L);
    }

    /**
     * Sets the initial state before any status arrives: loading texts, and photo and video
     * disabled until the first storage report enables them.
     */
    private void bindViews(View root) {
        btnTakePhoto =root.findViewById(R.id.btn_take_photo);
        btnTakeVideo =root.findViewById(R.id.btn_take_video);
        btnGroup = root.findViewById(R.id.ll_btn_group);
        powerIndication = root.findViewById(R.id.fl_power_indication);
        powerSegments = root.findViewById(R.id.ll_power_indication);
        uploadingStateText = root.findViewById(R.id.tv_auto_uploading_state);
        powerText = root.findViewById(R.id.tv_power_status);
        storageText =root.findViewById(R.id.tv_storage_status);
        glassNameText =root.findViewById(R.id.tv_glass_name);
        newVersionLabel =root.findViewById(R.id.iv_version_new_label);
        liveArrow =root.findViewById(R.id.iv_arrow);
        liveContainer =root.findViewById(R.id.live_container);
        videoProgress = root.findViewById(R.id.circularProgress);
        glassManageContainer =root.findViewById(R.id.ll_glass_manage);
        liveButton =root.findViewById(R.id.rtmp_live);
        iconCharging = getResources().getDrawable(R.drawable.icon_charging);
        iconWarning = getResources().getDrawable(R.drawable.icon_warning);

        root.findViewById(R.id.iv_quick_start_enter).setOnClickListener(v -> onQuickStartClicked(v));
        root.findViewById(R.id.text_glass_manage).setOnClickListener(v -> onGlassManageClicked(v));
        root.findViewById(R.id.rtmp_preview).setOnClickListener(v -> onPreviewClicked(v));
        liveButton.setOnClickListener(v -> onRtmpLiveClicked(v));
        btnTakePhoto.setOnClickListener(v -> onTakePhotoClicked(v));
        btnTakeVideo.setOnClickListener(v -> onTakeVideoClicked(v));

        // Segment sizes must be set before createPowerSegments, which divides the screen width by
        // them.
        segmentWidth = AppUtil.dpToPx(6);
        segmentMargin = AppUtil.dpToPx(7);
        createPowerSegments();

        storageText.setTextColor(colorTextHint);
        storageText.setText(getText(R.string.str_glass_storage_loading_tips));

        btnTakePhoto.setEnabled(false);
        btnTakeVideo.setEnabled(false);

        powerText.setTextColor(colorText);
        powerText.setCompoundDrawablePadding(0);
        powerText.setCompoundDrawables(null, null, null, null);
        powerText.setText(getText(R.string.str_glass_power_loading_tips));

        refreshNewVersionLabel();

        // When this string resource is "false", the live button shows the YouTube label, and
        // onRtmpLiveClicked chooses the live type by comparing against that label.
        if ("false".equals(getString(R.string.show_china_social_app))) {
            //only for the partner flavor
            if ("standard".equals("partner")) {
                liveButton.setVisibility(View.GONE);
                root.findViewById(R.id.rtmp_live_split).setVisibility(View.GONE);
            }
            liveButton.setText(R.string.str_start_youtube_live);
        }
    }

    private void onPreviewClicked(View v) {
        startLive(LiveType.Preview);
    }

    /**
     * newVersionLabel is null until bindViews runs, and romListener can call this at any time.
     * Boolean.parseBoolean treats null or any text other than "true" (in any case) as false, so
     * the label only shows for a stored "true".
     */
    private void refreshNewVersionLabel() {
        if (newVersionLabel == null) {
            return;
        }

        if (Boolean.parseBoolean(SyncManager.getInstance().getUpdateHasNewRom())) {
            newVersionLabel.setVisibility(View.VISIBLE);
        } else {
            newVersionLabel.setVisibility(View.GONE);
        }
    }

    @SuppressLint("CheckResult")
    private void fetchLatestVersion() {
        Observable.fromCallable(new CurrentVersionScene())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(version -> onVersionFetched(version), Actions.empty());
    }

    /**
     * Clears the stored new-firmware flag once the device reports the version last installed
     * through an update. Example: stored "1.2" and reported "1.2" stores "false" and hides the
     * label; reported "1.1" changes nothing. An empty version or a detached fragment is ignored.
     */
    private void onVersionFetched(String version) {
        if (getActivity() == null || TextUtils.isEmpty(version)) {
            return;
        }

        String lastUpdatedVersion = SyncManager.getInstance().getUpdateRomVersion();
        OLog.info("GlassFunctionFragment", "last update version: %s, current version: %s", lastUpdatedVersion, version);
        if (version.equals(lastUpdatedVersion)) {
            GlassCore.getDataStore().putDeviceValue("update_has_new_rom", Boolean.toString(false), true);
            refreshNewVersionLabel();
        }
    }

    @SuppressLint("CheckResult")
    private void requestGlassStatus() {
        Observable.fromCallable(new SystemStatusScene())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(Actions.empty(), Actions.empty());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveSystemStatus(GlassSystemStatusEvent event) {
        if (rootView == null) {
            return;
        }

        showGlassInfo();

        // init the power percent and status
        updatePowerStatus(event.batteryLevel, event.charging);
        // INVISIBLE, not GONE, keeps the battery bar's space so the layout does not shift while
        // the upload text replaces it.
        if (event.autoUploadEnabled) {
            // now the power status invisible and the update view shows instead
            powerIndication.setVisibility(View.INVISIBLE);
            uploadingStateText.setVisibility(View.VISIBLE);
            uploadingStateText.setText(event.autoUploadStatus);
        } else {
            uploadingStateText.setVisibility(View.GONE);
            powerIndication.setVisibility(View.VISIBLE);
            updatePowerSegments(event.batteryLevel);
        }

        updateStorageStatus(event.freeSpace);
        updateRecordingState(event.recordingDuration);
    }

    /**
     * Only makes the status rows visible and refreshes the bonded name; the values themselves come
     * from status events.
     */
    private void showGlassInfo() {
        if (rootView == null) {
            return;
        }

        btnGroup.setVisibility(View.VISIBLE);
        powerText.setVisibility(View.VISIBLE);
        storageText.setVisibility(View.VISIBLE);

        glassNameText.setText(SyncManager.getInstance().getBondName());
    }

    private void startStatusPolling() {
        // The null check prevents a second poller when the page becomes visible again without
        // having been hidden.
        if (statusPoller != null) {
            return;
        }

        // interval emits for the first time after one period, so the first poll comes five seconds
        // after start; the immediate request happens in onBecomeVisible.
        statusPoller = Observable.interval(5000L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(t -> onStatusPollTick(t));
    }

    private void onStatusPollTick(Long t) {
        // A disconnected device skips the request, but the poller keeps running, so polling
        // resumes on its own after a reconnect.
        if (SyncManager.getInstance().isDeviceConnected()) {
            OLog.info("GlassFunctionFragment", "request system status");
            requestGlassStatus();
        }
    }

    private void stopStatusPolling() {
        if (statusPoller != null) {
            statusPoller.unsubscribe();
            statusPoller = null;
        }
    }

    /**
     * Emptying the button text makes the text-based recording checks in startLive and
     * updateLiveButtons report recording, so live controls are dimmed at once.
     */
    private void showVideoProgress() {
        if (btnTakeVideo == null || videoProgress == null) {
            return;
        }
        videoBusy = true;
        btnTakeVideo.setText("");
        videoProgress.setVisibility(View.VISIBLE);
        updateLiveButtons();
    }

    /**
     * Undoes showVideoProgress after a failed request and restores the label the recording checks
     * compare against.
     */
    private void hideVideoProgress() {
        if (btnTakeVideo == null || videoProgress == null) {
            return;
        }
        videoBusy = false;
        btnTakeVideo.setText(R.string.str_take_video);
        videoProgress.setVisibility(View.GONE);
        updateLiveButtons();
    }

    @SuppressLint("StringFormatMatches")
    private void updateRecordingState(long state) {
        if (videoBusy) {
            // While a start or stop request is pending, a status update that reports the same
            // recording state is dropped, so a stale poll cannot undo the spinner. Only a flip
            // between idle and recording (a stored 0 and a new 4000, or the reverse) clears the
            // pending flag and is applied.
            if (recordingState <= 0L && state > 0) {
                videoBusy = false;
            } else if (recordingState > 0L && state <= 0) {
                videoBusy = false;
            } else {
                // videoBusy -> true
                return;
            }
        }
        recordingState = state;
        videoProgress.setVisibility(View.GONE);

        // Ending a recording re-enables photos only when storage is not low; the video button's
        // enabled state is left to updateStorageStatus.
        if (state <= 0L) {
            stopRecordingTimer();
            btnTakeVideo.setText(R.string.str_take_video);
            if (!storageLow) {
                btnTakePhoto.setEnabled(true);
            } else {
                btnTakePhoto.setEnabled(false);
            }
            updateLiveButtons();
        } else {
            btnTakePhoto.setEnabled(false);
            recordingStartMillis = SystemClock.elapsedRealtime() - state;

            long seconds = state / 1000L;
            long minutes = seconds / 60L;
            seconds %= 60L;
            btnTakeVideo.setText(getString(R.string.str_recording, minutes, seconds));
            updateLiveButtons();

            // Only one ticker is created; later positive updates just move recordingStartMillis,
            // and the ticker picks up the new base on its next tick.
            if (recordingTicker == null) {
                recordingTicker = Observable.interval(500L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(t -> onRecordingTick(t));
            }
        }
    }

    /**
     * Recomputes elapsed time from the base every 500 ms. Example: 61500 ms gives 61 seconds, then
     * 1 minute and 1 second. While a request is pending it leaves the button text alone so the
     * spinner's empty label stays; a detached fragment is skipped because getString needs a
     * context.
     */
    private void onRecordingTick(Long t) {
        if (getActivity() == null) {
            return;
        }

        long current = SystemClock.elapsedRealtime() - recordingStartMillis;
        current /= 1000L;
        long minutes = current / 60L;
        long seconds = current % 60L;
        if (!videoBusy) {
            btnTakeVideo.setText(getString(R.string.str_recording, minutes, seconds));
        }
    }

    private void stopRecordingTimer() {
        if (recordingTicker != null) {
            recordingTicker.unsubscribe();
            recordingTicker = null;
        }
    }

    /**
     * remain is in bytes, and the threshold is 50 * 1024 * 1024 = 52428800. The text shows GiB:
     * 2147483648 bytes is shown as 2.0. The low branch disables both buttons regardless of the
     * video lock.
     */
    private void updateStorageStatus(float remain) {
        if (remain > 50.0f * 1024.0f * 1024.0f) {
            storageLow = false;
            storageText.setTextColor(colorTextHint);
            storageText.setText(getString(R.string.str_glass_storage, remain / 1024.0f / 1024.0f / 1024.0f));

            btnTakePhoto.setEnabled(true);

            // record video need 50MB at meast
            if (!videoButtonLocked) {
                btnTakeVideo.setEnabled(true);
            }
        } else {
            storageLow = true;
            storageText.setTextColor(colorWarning);
            storageText.setText(getText(R.string.str_glass_storage_empty));

            btnTakePhoto.setEnabled(false);
            btnTakeVideo.setEnabled(false);
        }
    }

    private void updatePowerStatus(int percent, boolean charging) {
        // iconCharging doubles as the bound-views check, since both are set in bindViews. Charging
        // takes priority over the under-30 warning. Bounds are set explicitly because
        // setCompoundDrawables draws with the drawable's own bounds.
        if (powerText == null || iconCharging == null) {
            return;
        }
        if (charging) {
            powerText.setTextColor(colorCharging);
            powerText.setCompoundDrawablePadding(AppUtil.dpToPx(8));
            iconCharging.setBounds(0, 0, AppUtil.dpToPx(18), AppUtil.dpToPx(18));
            powerText.setCompoundDrawables(iconCharging, null, null, null);
            powerText.setText(getString(R.string.str_glass_charging, String.valueOf(percent)));
        } else {
            if (percent < 30) {
                powerText.setTextColor(colorWarning);
                powerText.setCompoundDrawablePadding(AppUtil.dpToPx(8));
                iconWarning.setBounds(0, 0, AppUtil.dpToPx(18), AppUtil.dpToPx(18));
                powerText.setCompoundDrawables(iconWarning, null, null, null);
                powerText.setText(getString(R.string.str_glass_power, String.valueOf(percent)));
            } else {
                powerText.setTextColor(colorText);
                powerText.setCompoundDrawablePadding(0);
                powerText.setCompoundDrawables(null, null, null, null);
                powerText.setText(getString(R.string.str_glass_power, String.valueOf(percent)));
            }
        }
    }

    private void updatePowerSegments(int percent) {
        if (powerSegments == null) {
            return;
        }
        if (segmentCount == 0) {
            return;
        }
        // full and warning only choose gradient drawables. At 100 percent every lit segment uses
        // the same drawable; under 30 the low-power set is used.
        boolean full = percent == 100;
        boolean warning = percent < 30;

        // Rounds up so any nonzero level lights at least one segment. Example: 20 segments at 47
        // percent gives 47 * 20 = 940, then 9.4, then 10 lit.
        int segments = (int)Math.ceil(percent * segmentCount / 100.0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(segmentWidth, AppUtil.dpToPx(18));
        lp.setMargins(segmentMargin, 0, segmentMargin, 0);

        for (int i = 0; i < segmentCount; ++i) {
            View segment = powerSegments.getChildAt(i);
            setSegmentBackground(segment, segments, i, warning, full);
        }
    }

    /**
     * Segments at or past the lit count get the empty background. The last three lit segments,
     * counted back from the edge, get gradient steps 2, 3 and 4, and the ones before them step 1.
     * Example with 10 lit: i=7 is step 2, i=8 step 3, i=9 step 4.
     */
    private void setSegmentBackground(View segment, int segments, int i, boolean warning, boolean full) {
        int resId;
        if (i >= segments) {
            resId = R.drawable.power_bg;
        } else {
            int remain = segments - i;
            if (remain == 3) {
                resId = warning ? R.drawable.power_low_gradient_bg_2 : full ? R.drawable.power_normal_gradient_bg_1 : R.drawable.power_normal_gradient_bg_2;
            } else if (remain == 2) {
                resId = warning ? R.drawable.power_low_gradient_bg_3 : full ? R.drawable.power_normal_gradient_bg_1 : R.drawable.power_normal_gradient_bg_3;
            } else if (remain == 1) {
                resId = warning ? R.drawable.power_low_gradient_bg_4 : full ? R.drawable.power_normal_gradient_bg_1 : R.drawable.power_normal_gradient_bg_4;
            } else {
                resId = warning ? R.drawable.power_low_gradient_bg_1 : R.drawable.power_normal_gradient_bg_1;
            }
        }
        segment.setBackground(getContext().getResources().getDrawable(resId));
    }

    private void createPowerSegments() {
        // The usable width is the screen width minus 36 dp on each side, divided by one slot
        // (segment plus both margins). The remainder is shared out as extra margin, but the
        // integer cast drops any share under one pixel: a 30 px remainder over 25 segments gives
        // 0.6, so the margin stays the same.
        CommonTypes.Size size = this.getScreenSize();
        segmentCount = (size.width - AppUtil.dpToPx(36) * 2) / (segmentWidth + segmentMargin * 2);
        float segmentMod = (size.width - AppUtil.dpToPx(36) * 2) % (segmentWidth + segmentMargin * 2);
        if (segmentMod != 0.0) {
            segmentMargin += (int)(segmentMod / segmentCount / 2f);
        }
        // All segments share one LayoutParams instance, so every segment has the same size and
        // margins.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(segmentWidth, AppUtil.dpToPx(18));
        lp.setMargins(segmentMargin, 0, segmentMargin, 0);

        for (int i = 0; i < segmentCount; ++i) {
            View segment = new View(getContext());
            segment.setLayoutParams(lp);
            powerSegments.addView(segment, i);
        }
    }

    /**
     * Uses the application context's default display, so the width is the full screen width in
     * pixels, not this fragment's width.
     */
    private CommonTypes.Size getScreenSize() {
        Context context = AppProperties.getInstance().getAppContext();
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(dm);
        return new CommonTypes.Size(dm.widthPixels, dm.heightPixels);
    }

    private void onQuickStartClicked(View v) {
        EventBus.getDefault().post(new LogoutEvent());
    }

    private void onGlassManageClicked(View v) {
        startFragment(this, new GlassManageFragment());
    }

    /**
     * Chooses the live type by comparing the button's current label; any other label does nothing.
     */
    private void onRtmpLiveClicked(View v) {
        CharSequence text = liveButton.getText();
        if (TextUtils.equals(text, getString(R.string.str_start_qzone_live))) {
            startLive(LiveType.QZone);
        } else if (TextUtils.equals(text, getString(R.string.str_start_youtube_live))) {
            startLive(LiveType.YouTube);
        }
    }

    private void startLive(LiveType type) {
        // Three checks run in order: a missing live-preview flag asks the user to upgrade the
        // firmware, a running sync asks for confirmation with a request code per type, and an
        // active recording asks the user to stop it. updateLiveButtons treats a missing flag as
        // supported, so the controls can be shown and still lead to this upgrade prompt.
        if (-1 == GlassCore.getSyncFlags().indexOfKey(SupportedFeature.SUPPORT_LIVE_PREVIEW.getType())) {
            ConfirmRequest confirmRequest = new ConfirmRequest();
            confirmRequest.setTitle(getString(R.string.str_rtmp_recommend_upgrade_rom));
            confirmRequest.setPositiveButton(getString(R.string.str_rtmp_upgrade_rom_ok), R.style.first_choice_no_shadow);
            confirmRequest.setNegativeButton(getString(R.string.str_rtmp_upgrade_rom_cancel), R.style.another_choice_no_shadow);
            startFragmentForResult(this, R.id.request_code_rtmp_recommend_upgrade_rom, confirmRequest);
            return;
        }

        int tipId = R.string.str_rtmp_sync_cancel_tips;
        int requestId = R.id.request_code_rtmp_cancel_sync;
        int recordingTipId = R.string.str_rtmp_start_when_recording;
        if (LiveType.QZone == type) {
            tipId =R.string.str_qzone_live_sync_cancel_tips;
            requestId = R.id.request_code_qzone_live_cancel_sync;
            recordingTipId = R.string.str_qzone_live_start_when_recording;
        } else if (LiveType.YouTube == type) {
            tipId = R.string.str_youtube_live_sync_cancel_tips;
            requestId = R.id.request_code_youtube_live_cancel_sync;
            recordingTipId = R.string.str_youtube_live_start_when_recording;
        }
        if (GlassCore.getInstance().isSyncRunning()) {
            ConfirmRequest confirmRequest = new ConfirmRequest();
            confirmRequest.setTitle(getString(tipId));
            confirmRequest.setPositiveButton(getString(R.string.str_continue), R.style.first_choice_no_shadow);
            confirmRequest.setNegativeButton(getString(R.string.str_cancel), R.style.another_choice_no_shadow);
            startFragmentForResult(this, requestId, confirmRequest);
            return;
        }

        String videoButtonText = btnTakeVideo.getText().toString();
        // Same recording test as updateLiveButtons: the spinner is showing, or the button text is
        // no longer the take-video label.
        boolean isRecording = (videoProgress.getVisibility() == View.VISIBLE) || !getString(R.string.str_take_video).equals(videoButtonText);
        if (!isRecording) {
            launchLive(type);
            return;
        }

        ConfirmRequest confirmRequest = new ConfirmRequest();
        confirmRequest.setTitle(getString(recordingTipId));
        confirmRequest.setContent(getString(R.string.str_rtmp_stop_recording));
        confirmRequest.setPositiveButton(getString(R.string.str_rtmp_stop_recording_ok), R.style.first_choice_no_shadow);
        startFragmentForResult(this, R.id.request_code_rtmp_forbid_recording, confirmRequest);
    }

    /**
     * Taps are ignored while a video request is pending, so a photo cannot interleave with a start
     * or stop.
     */
    private void onTakePhotoClicked(View v) {
        if (!SyncManager.getInstance().isDeviceConnected()) {
            showToast(R.string.str_glass_isnot_bonded);
            return;
        }

        if (videoBusy) {
            return;
        }

        takePhoto();
    }

    private void onTakeVideoClicked(View v) {
        if (!SyncManager.getInstance().isDeviceConnected()) {
            showToast(R.string.str_glass_isnot_bonded);
            return;
        }

        takeVideo();
    }

    /**
     * QZone needs a valid session; otherwise a login request is posted and its callback opens the
     * QZone page, with nothing launched now. YouTube needs Play Services and GET_ACCOUNTS; the
     * permission request uses code 1, which onRequestPermissionsResult handles and then retries.
     */
    private void launchLive(LiveType type) {
        LiveDisplayBaseFragment launchFragment = null;
        if (LiveType.QZone == type) {
            boolean isSessionValid = ShareCore.getQqLogin().isSessionValid();
            if (!isSessionValid) {
                if (ShareCore.getQqLogin().isQQInstalled()) {
                    LoginRequestEvent event = new LoginRequestEvent(getActivity(), true, new LoginCallback() {
                        @Override
                        public void onResult(String token, String openId) {
                            startFragment(GlassFunctionFragment.this, new QZoneLiveFragment());
                        }
                    });
                    EventBus.getDefault().post(event);
                } else {
                    Toast.makeText(getContext(), R.string.str_qq_uninstalled_tips, Toast.LENGTH_SHORT).show();
                }
                return;
            }
            launchFragment = new QZoneLiveFragment();
        } else if (LiveType.YouTube == type) {
            if (!checkGooglePlayServices()) {
                return;
            }

            if (ContextCompat.checkSelfPermission(AppProperties.getInstance().getAppContext(), Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = new String[1];
                permissions[0] = Manifest.permission.GET_ACCOUNTS;
                requestPermissions(permissions, 1);
                return;
            }

            launchFragment = new YouTubeLiveFragment();
        } else {
            launchFragment = new LiveDisplayFragment();
        }
        startFragment(GlassFunctionFragment.this, launchFragment);
    }

    /**
     * Resolvable errors open the library's dialog with request code 2; others only show a toast.
     * Any result other than SUCCESS stops the launch.
     */
    private boolean checkGooglePlayServices() {
        Context context= AppProperties.getInstance().getAppContext();
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(getActivity(), result, 2).show();
            } else {
                showToast(R.string.str_start_youtube_live_google_service_unavailable);
            }
            return false;
        }
        return true;
    }

    private void showToast(@StringRes int stringId) {
        Context context = AppProperties.getInstance().getAppContext();
        Toast.makeText(context, stringId, Toast.LENGTH_SHORT).show();
    }

    @SuppressLint("CheckResult")
    private void takePhoto() {
        btnTakeVideo.setEnabled(false);
        cancelVideoEnableTimer();
        startVideoEnableTimer();

        Observable.fromCallable(new TakePhotoCallable())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(success -> onTakePhotoResult(success));
    }

    /**
     * Success does nothing here; the timer re-enables video later. A failure unlocks video at
     * once.
     */
    private void onTakePhotoResult(Boolean success) {
        if (!success) {
            if (btnTakePhoto == null) {
                return;
            }
            videoButtonLocked = false;
            btnTakeVideo.setEnabled(true);
            showToast(R.string.str_bluetooth_sync_failed_tips);
        }
    }

    @SuppressLint("CheckResult")
    private void takeVideo() {
        showVideoProgress();

        Observable.fromCallable(new TakeVideoCallable())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(success -> onTakeVideoResult(success));
    }

    private void onTakeVideoResult(Boolean success) {
        if (!success) {
            if (btnTakeVideo == null) {
                return;
            }
            // If the spinner is already hidden, a status or event has already applied a state, and
            // this failure no longer resets it.
            if (videoProgress.getVisibility() == View.GONE) {
                return;
            }
            hideVideoProgress();
            showToast(R.string.str_bluetooth_sync_failed_tips);
        }
    }

    /**
     * The guard keeps a second timer from replacing a running one; takePhoto clears the old one
     * first to restart the lock.
     */
    private void startVideoEnableTimer() {
        if (videoEnableTimer != null) {
            return;
        }

        videoButtonLocked = true;
        videoEnableTimer = Observable.timer(3, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(t -> onVideoEnableTimeout(t));
    }

    private void onVideoEnableTimeout(Long t) {
        videoButtonLocked = false;
        if (btnTakeVideo != null) {
            btnTakeVideo.setEnabled(true);
        }
    }

    private void cancelVideoEnableTimer() {
        if (videoEnableTimer != null) {
            if (!videoEnableTimer.isUnsubscribed()) {
                videoEnableTimer.unsubscribe();
            }
            // a finished timer must be cleared too, so the next one can start
            videoEnableTimer = null;
        }
    }

    /**
     * Runs on an io thread; a BleException becomes false so the main-thread handler can show the
     * failure toast.
     */
    private class TakePhotoCallable implements Callable<Boolean> {
        @Override
        public Boolean call() {
            try {
                PhotoSyncModule.getInstance().requestPhotoSync();
            } catch (BleException e) {
                OLog.e("GlassFunctionFragment", "take photo failed. ", e);
                return false;
            }
            return true;
        }
    }

    /**
     * Same pattern as TakePhotoCallable, for the video request.
     */
    private class TakeVideoCallable implements Callable<Boolean> {
        @Override
        public Boolean call() {
            try {
                PhotoSyncModule.getInstance().requestVideoSync();
            } catch (BleException e) {
                OLog.e("GlassFunctionFragment", "take video failed. ", e);
                return false;
            }
            return true;
        }
    }

    private void updateLiveButtons() {
        SparseBooleanArray flags = GlassCore.getSyncFlags();
        // Treats live preview as supported when the flag is missing or true; only a flag that
        // exists and is false hides the live controls.
        boolean support = -1 == flags.indexOfKey(SupportedFeature.SUPPORT_LIVE_PREVIEW.getType()) || flags.get(SupportedFeature.SUPPORT_LIVE_PREVIEW.getType(), false);
        if (!support) {
            liveArrow.setVisibility(View.GONE);
            liveContainer.setVisibility(View.GONE);
            return;
        }

        String text = btnTakeVideo.getText().toString();
        boolean isRecording = (videoProgress.getVisibility() == View.VISIBLE) || !getString(R.string.str_take_video).equals(text);

        // update the alpha
        float alpha = isRecording ? 0.3f : 1.0f;
        liveContainer.setAlpha(alpha);

        // Only TextView children and the container are toggled, along with a 0.3 alpha, so live
        // entries cannot be used while recording.
        boolean enable = !isRecording;
        int childCount = liveContainer.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View child = liveContainer.getChildAt(i);
            if (child instanceof TextView) {
                child.setEnabled(enable);
            }
        }

        liveContainer.setEnabled(enable);

        liveArrow.setVisibility(View.VISIBLE);
        liveContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFragmentFinish(int requestCode, int resultCode, Bundle requestData, Bundle resultData) {
        if (requestCode == R.id.request_code_rtmp_recommend_upgrade_rom && Activity.RESULT_OK == resultCode) {
            startFragment(GlassFunctionFragment.this, new CheckVersionFragment());
        } else if (Activity.RESULT_OK == resultCode) {
            EventBus.getDefault().post(new MediaFlag());

            if (R.id.request_code_qzone_live_cancel_sync == requestCode) {
                launchLive(LiveType.QZone);
            } else if (R.id.request_code_youtube_live_cancel_sync == requestCode) {
                launchLive(LiveType.YouTube);
            } else if (R.id.request_code_no_permssion == requestCode) {
                // Opens the system app-management settings so the user can grant the missing
                // permission.
                startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
            } else {
                launchLive(LiveType.Preview);
            }
        }
        super.onFragmentFinish(requestCode, resultCode, requestData, resultData);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        if (1 == requestCode) {
            boolean granted = false;
            for (int i = 0; i < permissions.length; ++i) {
                if (TextUtils.equals(permissions[i], Manifest.permission.GET_ACCOUNTS) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                    break;
                }
            }

            if (!granted) {
                ConfirmRequest confirmRequest = new ConfirmRequest();
                confirmRequest.setTitle(getString(R.string.str_youtube_live_no_accounts_access_permission));
                confirmRequest.setPositiveButton(getString(R.string.str_ok), R.style.first_choice_no_shadow);
                startFragmentForResult(this, R.id.request_code_no_permssion, confirmRequest);
            } else {
                launchLive(LiveType.YouTube);
            }
        }
    }
}
