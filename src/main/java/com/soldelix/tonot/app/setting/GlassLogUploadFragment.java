/*
 * Gathers the app's log files into a zip and hands it to the system share sheet, optionally adding
 * a log downloaded from the connected glasses. When a device is connected, it first starts
 * MobileApConnectFragment for result. An OK result carries an IP address, and the glasses log is
 * downloaded over HTTP from that address into the volatile cache. Download callbacks only post to
 * mainHandler, where they change UploadState and redraw the tips, progress bar, retry link and
 * action button through updateState. The action button zips the local logs on an io thread and
 * shares the result, adding the downloaded log only in STATE_SYNC_SUCCEED.
 */
package com.soldelix.tonot.app.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.AppCompatSeekBar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.soldelix.tonot.R;
import com.soldelix.tonot.app.connect.MobileApConnectFragment;
import com.soldelix.tonot.circularprogressbar.CircularProgressBar;
import com.soldelix.tonot.common.app.AppProperties;
import com.soldelix.tonot.common.events.StatusEvent;
import com.soldelix.tonot.common.events.connection.BluetoothConnectEvent;
import com.soldelix.tonot.common.paths.StoragePaths;
import com.soldelix.tonot.sdk.bluetooth.GattSyncManager;
import com.soldelix.tonot.sdk.download.DownloadListener;
import com.soldelix.tonot.sdk.download.FileDownloader;
import com.soldelix.tonot.sdk.framework.SyncManager;
import com.soldelix.tonot.sdk.log.GlassUtils;
import com.soldelix.tonot.sdk.log.IOUtils;
import com.soldelix.tonot.uibase.confirm.ConfirmRequest;
import com.soldelix.tonot.uibase.frags.AppFragment;
import com.soldelix.tonot.uibase.frags.FullScreenFragment;

import com.veldafen.olog.OLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class GlassLogUploadFragment extends FullScreenFragment implements DownloadListener {
    private static final String TAG = "GlassLogUploadFragment";

    /**
     * Base name for two files: the downloaded glasses log inside volatileCacheDir, and the zip
     * written to the app cache directory as this name plus ".zip".
     */
    private static final String DEFAULT_FILE_NAME = "Lq_rom_log";

    /**
     * updateState redraws the screen for every value except STATE_DEFAULT, which leaves the layout
     * as inflated.
     */
    public enum UploadState {
        STATE_DEFAULT,
        STATE_DISCONNECT,
        STATE_UNDER_SYNC,
        STATE_SYNC_SUCCEED,
        STATE_SYNC_FAILED,
        STATE_AP_CONNECT_FAILED
    }

    /**
     * The current state decides whether the glasses log goes into the zip and whether a disconnect
     * may reset the screen.
     */
    private UploadState state = UploadState.STATE_DEFAULT;

    private TextView titleView;
    private TextView mainTipsView;
    private TextView subTipsView;
    private TextView retryView;
    private AppCompatSeekBar syncProgressBar;
    private Button actionButton;
    private CircularProgressBar progressCircle;

    /**
     * True from the start of a download until it succeeds, fails or is cancelled. It blocks a
     * second download and makes finish() ask for confirmation.
     */
    private boolean isDownloading;
    /**
     * Keeps onFragmentVisible from switching to the disconnected screen while a zip is being
     * built.
     */
    private boolean isCompressing;
    private String romLogUrl;
    /**
     * Writes into StoragePaths.volatileCacheDir, the same directory LogCompressTask reads the
     * glasses log from.
     */
    private FileDownloader downloader = new FileDownloader(StoragePaths.volatileCacheDir);

    @Override
    protected int getLayoutId() {
        return R.layout.layout_log_upload_fragment;
    }

    @Override
    protected void initViews(View root, Bundle savedInstanceState) {
        super.initViews(root, savedInstanceState);

        titleView = root.findViewById(R.id.tv_title);
        mainTipsView = root.findViewById(R.id.tv_sync_main_tips);
        subTipsView = root.findViewById(R.id.tv_sync_sub_tips);
        retryView = root.findViewById(R.id.tv_retry);
        syncProgressBar = root.findViewById(R.id.sb_download);
        actionButton = root.findViewById(R.id.btn_upload);
        progressCircle = root.findViewById(R.id.circularProgress);

        retryView.setOnClickListener(this::onRetryClick);
        actionButton.setOnClickListener(this::onUploadClick);
        root.findViewById(R.id.iv_back).setOnClickListener(this::onBackClick);
    }

    private void onRetryClick(View view) {
        restartConnect();
    }

    private void onUploadClick(View view) {
        // Only a completed sync adds the glasses log. In the disconnected and failed states the
        // button uploads app logs only, matching its str_log_upload_only_app label.
        compressLogs(state == UploadState.STATE_SYNC_SUCCEED);
    }

    private void onBackClick(View view) {
        finish();
    }

    @Override
    protected void initData() {
        super.initData();

        titleView.setText(R.string.str_log_upload);

        // With no connected device, the page skips the AP step and offers app-only upload.
        if (!SyncManager.getInstance().isDeviceConnected()) {
            updateState(UploadState.STATE_DISCONNECT);
        } else {
            startMobileApConnect();
        }
    }

    /**
     * Each case sets the visibility of all four views, so no view keeps what the previous state
     * showed. STATE_UNDER_SYNC also resets the bar to 0.
     */
    private void updateState(UploadState newState) {
        state = newState;

        switch (state) {
            case STATE_DISCONNECT:
                subTipsView.setVisibility(View.VISIBLE);
                retryView.setVisibility(View.GONE);
                actionButton.setVisibility(View.VISIBLE);
                syncProgressBar.setVisibility(View.GONE);

                mainTipsView.setText(R.string.str_log_upload_glass_disconnected_title);
                subTipsView.setText(R.string.str_log_upload_glass_disconnected_tips);
                actionButton.setText(R.string.str_log_upload_only_app);
                break;
            case STATE_UNDER_SYNC:
                subTipsView.setVisibility(View.GONE);
                retryView.setVisibility(View.GONE);
                actionButton.setVisibility(View.GONE);
                syncProgressBar.setVisibility(View.VISIBLE);
                syncProgressBar.setProgress(0);

                mainTipsView.setText(R.string.str_log_under_sync_tips);
                break;
            case STATE_SYNC_SUCCEED:
                subTipsView.setVisibility(View.VISIBLE);
                retryView.setVisibility(View.GONE);
                actionButton.setVisibility(View.VISIBLE);
                syncProgressBar.setVisibility(View.GONE);

                mainTipsView.setText(R.string.str_log_sync_finish_title);
                subTipsView.setText(R.string.str_log_sync_finish_tips);
                actionButton.setText(R.string.str_log_upload);
                break;
            case STATE_SYNC_FAILED:
                subTipsView.setVisibility(View.GONE);
                retryView.setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.VISIBLE);
                syncProgressBar.setVisibility(View.GONE);

                mainTipsView.setText(R.string.str_log_sync_failed_title);
                retryView.setText(R.string.str_log_upload_retry_sync);
                actionButton.setText(R.string.str_log_upload_only_app);
                break;
            case STATE_AP_CONNECT_FAILED:
                subTipsView.setVisibility(View.GONE);
                retryView.setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.VISIBLE);
                syncProgressBar.setVisibility(View.GONE);

                mainTipsView.setText(R.string.str_glass_no_network_tips);
                retryView.setText(R.string.str_log_upload_retry_connect);
                actionButton.setText(R.string.str_log_upload_only_app);
                break;
            default:
                break;
        }
    }

    private void startMobileApConnect() {
        // Checked again because retry can be tapped after the connection drops; in that case
        // nothing is started.
        if (!SyncManager.getInstance().isDeviceConnected()) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("title", getString(R.string.str_log_upload_by_mobile_ap));
        bundle.putBoolean("fragment_disable_default_transit_anim", true);
        startFragmentForResult(R.id.request_code_connect_mobile_ap, MobileApConnectFragment.class, bundle);
    }

    private void onDownloadAddressReceived(Bundle resultBundle) {
        // While a download runs, a second address is ignored. A missing or empty "ip_address"
        // leaves the state unchanged.
        if (resultBundle != null && !isDownloading) {
            String ipAddress = resultBundle.getString("ip_address");
            if (!TextUtils.isEmpty(ipAddress)) {
                OLog.info(TAG, "start download file");
                isDownloading = true;
                updateState(UploadState.STATE_UNDER_SYNC);
                romLogUrl = String.format(Locale.ENGLISH, "http://%s/readlogs.cgi", ipAddress);
                downloader.download(romLogUrl, DEFAULT_FILE_NAME, this);
            }
        }
    }

    @SuppressLint("CheckResult")
    private void compressLogs(final boolean withRomLog) {
        // The label is saved because setUploadButton blanks it and disables the button while the
        // spinner shows. Both completion paths restore it.
        final String oldButtonText = actionButton.getText().toString();
        setUploadButton("", false);
        OLog.info(TAG, "start compress logs");
        isCompressing = true;
        final String zipPath = getContext().getCacheDir() + "/" + DEFAULT_FILE_NAME + ".zip";
        // The callable runs on the io scheduler, and its result or error is delivered on the main
        // thread. The returned Subscription is not stored.
        Observable.fromCallable(new LogCompressTask(zipPath, withRomLog))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(succeed -> onCompressDone(oldButtonText, zipPath, succeed),
                error -> onCompressError(oldButtonText, error));
    }

    private void onCompressDone(String buttonText, String zipPath, Boolean succeed) {
        isCompressing = false;
        setUploadButton(buttonText, true);
        // succeed is the Boolean from IOUtils.zipFiles; false gives the same toast as an
        // exception.
        if (!succeed) {
            OLog.info(TAG, "logs compress failed");
            showUploadFailedToast();
        } else {
            OLog.info(TAG, "logs compress succeed");
            shareZip(zipPath);
        }
    }

    private void onCompressError(String buttonText, Throwable e) {
        OLog.e(TAG, "logs compress failed", e);
        isCompressing = false;
        setUploadButton(buttonText, true);
        showUploadFailedToast();
    }

    private void setUploadButton(String buttonText, boolean enable) {
        // Returns without change if either view was never bound.
        if (actionButton == null || progressCircle == null) {
            return;
        }

        actionButton.setText(buttonText);
        actionButton.setEnabled(enable);
        // The spinner is visible exactly while the button is disabled.
        progressCircle.setVisibility(enable ? View.GONE : View.VISIBLE);
    }

    private void shareZip(String filePath) {
        // Sharing is skipped if the fragment is detached or the zip file does not exist.
        if (getActivity() == null) {
            return;
        }

        File file = new File(filePath);
        if (!file.exists()) {
            return;
        }

        // The authority is the package name plus ".provider". It must match a FileProvider
        // declared for the app that exposes the cache directory, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", file);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType("application/zip");
        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.str_log_upload)));
    }

    private void showUploadFailedToast() {
        // The application context is used, so the toast does not depend on the fragment still
        // being attached.
        Toast.makeText(AppProperties.getInstance().getAppContext(), R.string.str_log_upload_failed, Toast.LENGTH_SHORT).show();
    }

    private void confirmCancelSync() {
        // Confirmation is asked only while a download runs and the fragment is attached.
        if (!isDownloading || getActivity() == null) {
            return;
        }

        ConfirmRequest request = new ConfirmRequest();
        request.setTitle(getString(R.string.str_log_sync_cancel_confirm));
        request.setPositiveButton(getString(R.string.str_confirm), R.style.first_choice_no_shadow);
        request.setNegativeButton(getString(R.string.str_cancel), R.style.another_choice_no_shadow);
        startFragmentForResult(R.id.request_code_cancel_sync_glass_log, request);
    }

    private void cancelDownload() {
        if (isDownloading) {
            OLog.info(TAG, "cancel download rom log");
            isDownloading = false;
            // isDownloading is cleared first, so later progress reports are dropped; onCancel does
            // nothing further.
            downloader.cancel(romLogUrl, this);
        }
    }

    private void restartConnect() {
        startMobileApConnect();
    }

    @Override
    public void onSuccess(String url, String path) {
        OLog.debug(TAG, "download [%s] to [%s] succeed", url, GlassUtils.joinPath(StoragePaths.volatileCacheDir, path));
        // All view and flag changes from download callbacks happen in runnables posted to
        // mainHandler.
        mainHandler.post(this::onDownloadSucceeded);
    }

    private void onDownloadSucceeded() {
        isDownloading = false;
        updateState(UploadState.STATE_SYNC_SUCCEED);
    }

    @Override
    public void onProgress(float progress) {
        // Checked before posting, so progress reported after a cancel or finish does not reach the
        // bar.
        if (syncProgressBar != null && isDownloading) {
            mainHandler.post(() -> updateProgress(progress));
        }
    }

    private void updateProgress(float progress) {
        // progress is a fraction. For example, 0.985 gives 98 and is shown as 98, while 0.991
        // gives 99 and is shown as 100, so the bar fills even if the last report falls just short.
        int percent = (int) (progress * 100);
        syncProgressBar.setProgress(percent >= 99 ? 100 : percent);
    }

    @Override
    public void onFailure(String url) {
        OLog.error(TAG, "download rom log failed");
        mainHandler.post(this::onDownloadFailed);
    }

    private void onDownloadFailed() {
        isDownloading = false;
        updateState(UploadState.STATE_SYNC_FAILED);
    }

    @Override
    public void onCancel(String url) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGattStateChanged(BluetoothConnectEvent event) {
        //当前glass断开时应中断
        if (event.source == GattSyncManager.GattState.STATE_CONNECTED &&
                event.target == GattSyncManager.GattState.STATE_IDLE) {
            // Only a change from connected to idle is treated as a disconnect.
            OLog.info(TAG, "glass disconnected");
            //若此时正在下载或者上传log 则不做状态变更和事件发布
            if (state != UploadState.STATE_UNDER_SYNC && state != UploadState.STATE_SYNC_SUCCEED) {
                // A StatusEvent with -2 is posted together with the disconnected screen. During a
                // sync or after a successful one neither happens, so a downloaded log can still be
                // uploaded.
                updateState(UploadState.STATE_DISCONNECT);
                EventBus.getDefault().post(new StatusEvent(-2));
            }
        }
    }

    @Override
    public void finish() {
        // Back presses and the cancel confirmation both go through here. While downloading it asks
        // first; an OK answer cancels the download and calls finish again, which then closes.
        if (isDownloading) {
            confirmCancelSync();
        } else {
            super.finish();
        }
    }

    @Override
    protected void onFragmentVisible() {
        super.onFragmentVisible();

        // Registration follows visibility and is undone in onFragmentInvisible, so disconnect
        // events are handled only while the page is shown.
        EventBus.getDefault().register(this);
        // Uses the same rule as onGattStateChanged, with isCompressing added. The disconnected
        // screen replaces another only when no sync result or zip is pending and the device is
        // gone.
        if ((state != UploadState.STATE_UNDER_SYNC && state != UploadState.STATE_SYNC_SUCCEED) &&
                !isCompressing && !SyncManager.getInstance().isDeviceConnected()) {
            updateState(UploadState.STATE_DISCONNECT);
        }
    }

    @Override
    protected void onFragmentInvisible(AppFragment toFragment) {
        super.onFragmentInvisible(toFragment);

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onFragmentFinish(int requestCode, int resultCode, Bundle requestBundle, Bundle resultBundle) {
        super.onFragmentFinish(requestCode, resultCode, requestBundle, resultBundle);

        if (requestCode == R.id.request_code_cancel_sync_glass_log && resultCode == Activity.RESULT_OK) {
            cancelDownload();
            finish();
        } else if (requestCode == R.id.request_code_connect_mobile_ap) {
            // An OK result leads to the download. Any other result shows the AP failure with a
            // retry link, unless the device has disconnected meanwhile, in which case the state is
            // left as it is.
            if (resultCode == Activity.RESULT_OK) {
                onDownloadAddressReceived(resultBundle);
            } else {
                if (!SyncManager.getInstance().isDeviceConnected()) {
                    return;
                }
                updateState(UploadState.STATE_AP_CONNECT_FAILED);
            }
        }
    }

    /**
     * Collects every entry directly under logDir, plus the downloaded glasses log when
     * containRomLog is set, and zips them to outputPath.
     */
    private class LogCompressTask implements Callable<Boolean> {
        private String outputPath;
        private boolean containRomLog;

        private LogCompressTask(String outputPath, boolean containRomLog) {
            this.outputPath = outputPath;
            this.containRomLog = containRomLog;
        }

        @Override
        public Boolean call() throws Exception {
            List<String> paths = new ArrayList<>();
            try {
                File[] files = new File(StoragePaths.logDir).listFiles();
                // listFiles returns null when the directory is missing or unreadable. Then only
                // the glasses log, if requested, is zipped, or an empty list is passed.
                if (files != null) {
                    for (File file : files) {
                        paths.add(file.getAbsolutePath());
                    }
                }
                if (containRomLog) {
                    // The path is added without checking that the download left a file there.
                    paths.add(GlassUtils.joinPath(StoragePaths.volatileCacheDir, DEFAULT_FILE_NAME));
                }
                return IOUtils.zipFiles(paths.toArray(new String[0]), outputPath);
            } catch (Exception e) {
                // Any failure, including one from zipFiles, is rethrown as an IOException and
                // reaches onCompressError.
                throw new IOException(e);
            }
        }
    }
}
