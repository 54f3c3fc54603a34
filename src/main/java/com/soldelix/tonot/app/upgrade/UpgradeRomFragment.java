/*
 * Runs the phone side of a glass ROM upgrade as a small state machine held in the state field,
 * with updateViews rendering whichever state is current. The button either starts a download
 * through the parent CheckVersionFragment or, once the ROM is present, asks the glass for its
 * battery and free space over Bluetooth before the parent connects and startTransfer uploads the
 * file with RomUploader. MD5 checks and the status query run on an IO thread and report back on
 * the main thread. Every outcome code passes through applyUpgradeState, which opens
 * UpgradeFinishedFragment; its result either closes the parent or redraws this screen.
 */
package com.soldelix.tonot.app.upgrade;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.soldelix.tonot.R;
import com.soldelix.tonot.app.main.WifiHotspotHandler;
import com.soldelix.tonot.ble.common.BleError;
import com.soldelix.tonot.ble.exception.BleException;
import com.soldelix.tonot.common.app.AppUtil;
import com.soldelix.tonot.common.app.NetUtils;
import com.soldelix.tonot.common.events.connection.BluetoothConnectEvent;
import com.soldelix.tonot.common.paths.StoragePaths;
import com.soldelix.tonot.sdk.bluetooth.GattSyncManager;
import com.soldelix.tonot.sdk.download.DownloadListener;
import com.soldelix.tonot.sdk.event.GlassSystemStatusEvent;
import com.soldelix.tonot.sdk.framework.SyncManager;
import com.soldelix.tonot.sdk.log.GlassUtils;
import com.soldelix.tonot.sdk.sync.update.UpdateModule;
import com.soldelix.tonot.sdk.sync.status.SystemStatusScene;
import com.soldelix.tonot.uibase.confirm.ConfirmRequest;
import com.soldelix.tonot.uibase.frags.AppChildFragment;
import com.veldafen.olog.OLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Acts as listener for the uploader, the downloader and the update module; the two onSuccess and
 * two onProgress methods are told apart only by their parameter lists.
 */
public class UpgradeRomFragment extends AppChildFragment implements RomUploader.UploadListener, DownloadListener, UpdateModule.UpdateCallback {
    private static final String TAG = "UpgradeRomFragment";

    private TextView mainTips;
    private TextView subTips;
    private TextView romVersionTips;
    private Button operateButton;
    private SeekBar downloadSeekBar;
    private TextView progressDetail;
    private CheckVersionFragment checkVersionFragment;
    /**
     * Progress callbacks are posted through this main-looper handler before they touch any view.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    private String newVersion;
    /**
     * Divided by 1024 twice wherever it is shown, so 104857600 is displayed as 100.0.
     */
    private long romSize;
    private String romMd5Sum;
    /**
     * Drives both the screen and the reaction to every callback; updateViews only reads it.
     */
    private UpgradeState state;
    /**
     * One uploader per fragment; recycle is called on it only when it still has pending uploads.
     */
    private RomUploader transferTask = new RomUploader();
    /**
     * Set only in startTransfer and passed to WifiHotspotHandler.forget whenever a transfer is
     * abandoned or the upgrade starts.
     */
    private String apSsid;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // When the parent is another type the field stays null; handleSystemStatus is the only
        // caller that checks for that.
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof CheckVersionFragment) {
            checkVersionFragment = (CheckVersionFragment) parentFragment;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_upgrade_rom, container, false);
        romVersionTips = view.findViewById(R.id.tv_rom_version_tips);
        mainTips = view.findViewById(R.id.tv_main_tips);
        subTips = view.findViewById(R.id.tv_sub_tips);
        progressDetail = view.findViewById(R.id.tv_progress_detail);
        downloadSeekBar = view.findViewById(R.id.sb_download);
        operateButton = view.findViewById(R.id.btn_operate_quick);
        init();
        operateButton.setOnClickListener(this::onOperateClicked);
        return view;
    }

    /**
     * Needs arguments holding the ROM size, version and MD5; a missing rom_file_exist flag means a
     * download is offered first.
     */
    private void init() {
        Bundle bundle = getArguments();
        romSize = bundle.getLong("rom_size");
        newVersion = bundle.getString("new_version");
        romMd5Sum = bundle.getString("rom_MD5_sum");
        boolean romExist = bundle.getBoolean("rom_file_exist", false);
        romVersionTips.setText(getString(R.string.str_new_version_checked, AppUtil.simplifyVersion(newVersion)));
        subTips.setText(R.string.str_upgrade_tips);
        downloadSeekBar.setPadding(0, 0, 0, 0);
        if (romExist) {
            state = UpgradeState.STATE_TRANSFER_PRE;
        } else {
            state = UpgradeState.STATE_DOWNLOAD_PRE;
        }
        updateViews();
    }

    /**
     * The state is switched and drawn before delegating, so the seek bar is at 0 and visible
     * before the first progress callback arrives.
     */
    private void startDownload() {
        state = UpgradeState.STATE_DOWNLOADING;
        updateViews();
        checkVersionFragment.startDownload(UpgradeRomFragment.this);
    }

    /**
     * Keeps the SSID so a later cancel, disconnect or upgrade start can forget that hotspot on the
     * phone.
     */
    public void startTransfer(String apSsid, String deviceIp) {
        this.apSsid = apSsid;
        // transfer start, show uploading screen
        state = UpgradeState.STATE_IN_TRANSFER;
        updateViews();
        transferTask.startUpload(deviceIp, CheckVersionFragment.ROM_UPGRADE_DIR, UpgradeRomFragment.this);
    }

    public void resetToTransferPre() {
        state = UpgradeState.STATE_TRANSFER_PRE;
        updateViews();
    }

    /**
     * Does nothing when no upload is pending, so the screen is only reset if a transfer was
     * actually running.
     */
    public void cancelTransfer() {
        if (transferTask.hasPendingUploads()) {
            transferTask.recycle();
            // forget upgrade wifi from mobile phone
            WifiHotspotHandler.forget(apSsid);
            // reset ui state
            resetToTransferPre();
        }
    }

    private void updateViews() {
        // Callbacks can arrive before onCreateView has bound the views; the state is still kept
        // and drawn later.
        if (mainTips == null || downloadSeekBar == null || operateButton == null) {
            return;
        }
        if (state == UpgradeState.STATE_DOWNLOAD_PRE) {
            progressDetail.setText("");
            progressDetail.setVisibility(View.GONE);
            downloadSeekBar.setVisibility(View.GONE);
            operateButton.setVisibility(View.VISIBLE);
            operateButton.setEnabled(true);
            operateButton.setText(R.string.str_download_quick);
            // Both waiting states show the same size text and differ only in the button label.
            mainTips.setText(getString(R.string.str_rom_download_tips, romSize / 1024f / 1024f));
            subTips.setText(R.string.str_upgrade_tips);
        } else if (state == UpgradeState.STATE_TRANSFER_PRE) {
            progressDetail.setText("");
            progressDetail.setVisibility(View.GONE);
            downloadSeekBar.setVisibility(View.GONE);
            operateButton.setVisibility(View.VISIBLE);
            operateButton.setEnabled(true);
            operateButton.setText(R.string.str_install_quick);
            mainTips.setText(getString(R.string.str_rom_download_tips, romSize / 1024f / 1024f));
            subTips.setText(R.string.str_upgrade_tips);
        } else if (state == UpgradeState.STATE_IN_TRANSFER) {
            mainTips.setText(R.string.str_rom_in_transfer);
            subTips.setText(R.string.str_upgrading_tips);
            downloadSeekBar.setProgress(0);
            downloadSeekBar.setVisibility(View.VISIBLE);
            operateButton.setVisibility(View.INVISIBLE);
            progressDetail.setVisibility(View.VISIBLE);
        } else if (state == UpgradeState.STATE_DOWNLOADING) {
            mainTips.setText(R.string.str_rom_downloading);
            subTips.setText(R.string.str_upgrading_tips);
            downloadSeekBar.setProgress(0);
            downloadSeekBar.setVisibility(View.VISIBLE);
            operateButton.setVisibility(View.INVISIBLE);
            progressDetail.setVisibility(View.VISIBLE);
        } else {
            downloadSeekBar.setVisibility(View.GONE);
            operateButton.setVisibility(View.VISIBLE);
            progressDetail.setVisibility(View.GONE);
            operateButton.setEnabled(true);
        }
    }

    /**
     * Once the upgrade has started, a lost link is expected, so code 4 is reapplied instead of
     * reporting a disconnect; otherwise a connected glass leads to a fresh MD5 check of the stored
     * ROM.
     */
    public void checkGlassConnection() {
        if (state == UpgradeState.STATE_UPGRADE_START) {
            applyUpgradeState(4);
        } else if (!SyncManager.getInstance().isDeviceConnected()) {
            onGlassDisconnected();
        } else {
            checkRomFile();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // EventBus rejects a second registration of the same subscriber, so the check keeps
        // repeated resumes safe.
        if (!EventBus.getDefault().isRegistered(UpgradeRomFragment.this)) {
            EventBus.getDefault().register(UpgradeRomFragment.this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Bluetooth events are received only while the fragment is resumed.
        EventBus.getDefault().unregister(UpgradeRomFragment.this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        checkVersionFragment.startDownloadWithoutCheck();
        // A pending upload is stopped and its hotspot forgotten so nothing keeps running once the
        // view is gone.
        if (transferTask.hasPendingUploads()) {
            transferTask.recycle();
            // forget upgrade wifi from mobile phone
            WifiHotspotHandler.forget(apSsid);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGattStateChanged(BluetoothConnectEvent event) {
        // Only a drop from connected to idle counts as a disconnect; every other transition is
        // ignored.
        if (event.source == GattSyncManager.GattState.STATE_CONNECTED
                && event.target == GattSyncManager.GattState.STATE_IDLE) {
            onGlassDisconnected();
        }
    }

    public void onOperateClicked(View view) {
        // The two checks are separate ifs, but the first branch always leaves the state at
        // downloading or download-pre, so one click never runs both.
        if (state == UpgradeState.STATE_DOWNLOAD_PRE) {
            // check network
            if (NetUtils.isNetworkAvailable(getContext())) {
                if (!NetUtils.isWifiConnected(getContext())) {
                    showMobileDataDialog();
                } else {
                    startDownload();
                }
            } else {
                // no network
                OLog.info(TAG, "the mobile has no network");
                applyUpgradeState(3);
            }
        }
        // From here on the button is disabled; it becomes usable again only when a later step
        // resets the state to STATE_TRANSFER_PRE.
        if (state == UpgradeState.STATE_TRANSFER_PRE) {
            if (SyncManager.getInstance().isDeviceConnected()) {
                // This state is not drawn by updateViews, so the button is disabled and relabeled
                // by hand.
                state = UpgradeState.STATE_TRANSFER_PREPARE;
                operateButton.setEnabled(false);
                operateButton.setText(getText(R.string.str_upgrade_ap_connecting));
                requestSystemStatus();
            } else {
                applyUpgradeState(10);
            }
        }
    }

    private void showMobileDataDialog() {
        ConfirmRequest request = new ConfirmRequest();
        request.setTitle(getString(R.string.str_upgrade_using_mobile_data_title));
        request.setContent(getString(R.string.str_upgrade_using_modbile_data_quota, romSize / 1024f / 1024f));
        request.setPositiveButton(getString(R.string.str_continue), R.style.first_choice_no_shadow);
        request.setNegativeButton(getString(R.string.str_cancel), R.style.another_choice_no_shadow);
        // Only a RESULT_OK answer starts the download, handled in onFragmentFinish.
        startFragmentForResult(UpgradeRomFragment.this, R.id.request_code_using_mobile_data, request);
    }

    private void showUpgradeLimitDialog(boolean isPowerLimit) {
        ConfirmRequest request = new ConfirmRequest();
        if (isPowerLimit) {
            // glass power is not enough
            request.setTitle(getString(R.string.str_upgrade_power_shortage_tips));
        } else {
            // free space of glass is not enough
            request.setTitle(getString(R.string.str_upgrade_storage_shortage_tips));
        }
        request.setPositiveButton(getString(R.string.str_operate_confirm), R.style.first_choice_no_shadow);
        startFragmentForResult(UpgradeRomFragment.this, R.id.request_code_upgrade_limit_tips, request);
    }

    /**
     * Maps an outcome code to the next state, then always shows the finished screen with that
     * code. For example, 9 from a failed upload returns to STATE_TRANSFER_PRE so the install
     * button is offered again, while 10 leaves the state unchanged.
     */
    private void applyUpgradeState(int stateCode) {
        switch (stateCode) {
            case 3:
                this.state = UpgradeState.STATE_DOWNLOAD_PRE;
                break;
            case 4:
                this.state = UpgradeState.STATE_UPGRADE_START;
                // forget upgrade wifi from mobile phone
                WifiHotspotHandler.forget(apSsid);
                break;
            case 7:
            case 8:
            case 9:
                this.state = UpgradeState.STATE_TRANSFER_PRE;
                break;
            default:
                break;
        }
        showFinishedFragment(stateCode);
    }

    private void onGlassDisconnected() {
        // A download needs only the phone's network, so a lost glass is ignored while it runs.
        if (state == UpgradeState.STATE_DOWNLOADING) {
            OLog.info(TAG, "glass disconnected, rom is downloading, ignore");
        } else {
            OLog.info(TAG, "glass disconnected, show error fragment");
            applyUpgradeState(10);
            if (transferTask.hasPendingUploads()) {
                transferTask.recycle();
                // forget upgrade wifi from mobile phone
                WifiHotspotHandler.forget(apSsid);
            }
        }
    }

    @Override
    public void onFragmentFinish(int requestCode, int resultCode, Bundle args, Bundle result) {
        if (requestCode == R.id.request_code_upgrade_finished) {
            // A null result, as when the finished screen is left without one, leaves this screen
            // untouched and skips super.
            if (null == result) {
                return;
            }
            int stateCode = result.getInt("state");
            // Codes 10 and 4 end the whole flow by finishing the parent; any other code returns
            // here and redraws the current state.
            if (stateCode == 10 || stateCode == 4) {
                checkVersionFragment.finishWithResult();
                return;
            } else {
                updateViews();
            }
        } else if (requestCode == R.id.request_code_using_mobile_data) {
            if (resultCode == Activity.RESULT_OK) {
                startDownload();
            }
        }
        super.onFragmentFinish(requestCode, resultCode, args, result);
    }

    private void showFinishedFragment(int state) {
        Bundle bundle = new Bundle();
        bundle.putInt("state", state);
        startFragmentForResult(UpgradeRomFragment.this, R.id.request_code_upgrade_finished, UpgradeFinishedFragment.class, bundle);
    }

    @Override
    public void onSuccess(String url, String path) {
        OLog.debug(TAG, "download [%s] to [%s] succeed", url, GlassUtils.joinPath(StoragePaths.volatileCacheDir, path));
        // The state is not yet a transfer state; the MD5 check below decides whether the file can
        // be installed or must be downloaded again.
        state = UpgradeState.STATE_DOWNLOAD_SUCCESS;
        checkRomFile();
    }

    /**
     * Download progress is taken from onProgress(float) instead.
     */
    @Override
    public void onDownloadProgress(long currLen, long totalLen) {
    }

    @Override
    public void onProgress(float progress) {
        uiHandler.post(() -> updateDownloadProgress(progress));
    }

    private void updateDownloadProgress(float fraction) {
        if (null == downloadSeekBar || null == progressDetail) {
            return;
        }
        // fraction runs from 0 to 1. For example, 0.5 gives 50.
        int percent = (int)(fraction * 100);
        // check if the download has been completed
        percent = (percent >= 99) ? 100 : percent;
        downloadSeekBar.setProgress(percent);
        // With romSize 209715200 and fraction 0.25 this shows 50.0 of 200.0.
        progressDetail.setText(getString(R.string.str_rom_size_change, romSize * fraction / 1024f / 1024f, romSize / 1024f / 1024f));
    }

    @Override
    public void onFailure(String url) {
        OLog.error(TAG, "download rom file[%s] failed", url);
        applyUpgradeState(3);
    }

    @Override
    public void onCancel(String url) {
    }

    @SuppressLint("CheckResult")
    public void checkRomFile() {
        // Without an expected MD5 there is nothing to check, and the state stays as it was.
        if (TextUtils.isEmpty(romMd5Sum)) {
            return;
        }
        // The hash is computed on an IO thread and the result delivered on the main thread; the
        // subscription is not kept, so it cannot be cancelled.
        Observable.fromCallable(new Md5CheckCallable(CheckVersionFragment.ROM_UPGRADE_DIR, romMd5Sum))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(result -> onFileMd5Checked(result),
                        error -> onMd5CheckFailed(error));
    }

    private void onFileMd5Checked(Boolean result) {
        if (result) {
            OLog.info(TAG, "the file md5 matched, can transfer to glass");
            // if file is in transfer, do not response any more
            if (state == UpgradeState.STATE_TRANSFER_PREPARE
                    || state == UpgradeState.STATE_IN_TRANSFER) {
                // transfer is running, ignore matched md5
            } else {
                state = UpgradeState.STATE_TRANSFER_PRE;
                updateViews();
            }
        } else {
            OLog.info(TAG, "the file md5 does not matched");
            // if file is downloading, do not response any more
            if (state == UpgradeState.STATE_DOWNLOADING) {
                // download is running, ignore error md5
            } else {
                state = UpgradeState.STATE_DOWNLOAD_PRE;
                updateViews();
            }
        }
    }

    private void onMd5CheckFailed(Throwable e) {
        OLog.e(TAG, "check file md5 failed: ", e);
        // Errors while downloading are only logged; otherwise the ROM is treated as absent and a
        // download is offered.
        if (state == UpgradeState.STATE_DOWNLOADING) {
            // downloading, ignore error

        } else {
            state = UpgradeState.STATE_DOWNLOAD_PRE;
            updateViews();
        }
    }

    @SuppressLint("CheckResult")
    private void requestSystemStatus() {
        // The status query runs on an IO thread; both outcomes are handled on the main thread.
        Observable.fromCallable(new SystemStatusScene())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(result -> handleSystemStatus(result),
                        error -> onSystemStatusFailed(error));
    }

    private void handleSystemStatus(GlassSystemStatusEvent event) {
        // work in ui scene
        if (null == event) {
            state = UpgradeState.STATE_TRANSFER_PRE;
            updateViews();
            return;
        }
        // Below 30 the transfer is refused and the button re-enabled before the warning dialog
        // opens.
        if (event.batteryLevel < 30) {
            // glass power shortage
            state = UpgradeState.STATE_TRANSFER_PRE;
            updateViews();
            showUpgradeLimitDialog(true);
        } else if (event.freeSpace < 5.24288E07F) {
            // free space is under 50M
            state = UpgradeState.STATE_TRANSFER_PRE;
            updateViews();
            showUpgradeLimitDialog(false);
        } else {
            if (null != checkVersionFragment) {
                // Battery and space are fine, so the parent continues by reconnecting toward the
                // glass hotspot.
                checkVersionFragment.refreshConnectState();
            }
        }
    }

    private void onSystemStatusFailed(Throwable e) {
        // work in ui scene
        OLog.e(TAG, "get system status failed ", e);
        // Only Bluetooth errors reset the screen; any other error is only logged and leaves the
        // state and the disabled button as they are.
        if (e instanceof BleException) {
            handleConnectError((BleException) e);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // implementation for RomUploader.UploadListener
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void onSuccess() {
        OLog.info(TAG, "rom upload to glass success");
        // The parent takes over here with the uploaded ROM and later reports upgrade codes back
        // through onUpgradeState.
        checkVersionFragment.transferRom(this);
    }

    @Override
    public void onProgress(long current, long total) {
        uiHandler.post(() -> updateUploadProgress(current, total));
    }

    private void updateUploadProgress(long current, long total) {
        if (null == downloadSeekBar || null == progressDetail) {
            return;
        }
        // The multiplication by 100 happens in long arithmetic before dividing, so 30 of 40 bytes
        // gives 75 rather than 0.
        int percent = (int)(100 * current / total);
        percent = (percent >= 99) ? 100 : percent;
        downloadSeekBar.setProgress(percent);
        progressDetail.setText(getString(R.string.str_rom_size_change, current / 1024f / 1024f, total / 1024f / 1024f));
    }

    @Override
    public void onUploadFailed() {
        OLog.info(TAG, "rom upload to glass failed");
        // Code 9 returns to STATE_TRANSFER_PRE, so the user can retry the install.
        applyUpgradeState(9);
    }

    ///////////////////////////////////////////////////////////////////////////
    // implementation for UpgradeCallback
    ///////////////////////////////////////////////////////////////////////////
    public void onTransferNotice(String message) {
    }

    @Override
    public void onUpgradeState(int state) {
        OLog.debug(TAG, "receive upgrade state: %d", state);
        // Codes from the update module go through the same mapping as local outcomes; 4 marks the
        // upgrade as started and forgets the hotspot.
        applyUpgradeState(state);
    }

    private void handleConnectError(BleException exp) {
        // Always returns to STATE_TRANSFER_PRE first; BleError.CONNECT_ERR is then silent, while
        // any other error is shown as a short toast.
        state = UpgradeState.STATE_TRANSFER_PRE;
        updateViews();
        if (exp.getError() == BleError.CONNECT_ERR) {
            return;
        }
        // show error to activity
        Toast.makeText(getActivity(), exp.getDescription(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Listed in flow order: download, verify, check glass, upload, upgrade. STATE_DOWNLOAD_SUCCESS
     * lasts only until the MD5 check answers.
     */
    public enum UpgradeState {
        STATE_DOWNLOAD_PRE,
        STATE_DOWNLOADING,
        STATE_DOWNLOAD_SUCCESS,
        STATE_TRANSFER_PRE,
        STATE_TRANSFER_PREPARE,
        STATE_IN_TRANSFER,
        STATE_UPGRADE_START
    }
}
