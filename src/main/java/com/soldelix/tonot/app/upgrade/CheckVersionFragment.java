/*
 * Runs the device firmware upgrade screen. initData registers this fragment, on an io thread, as
 * the version-check callback and embeds the access-point connection fragment. A check result
 * either reports that the firmware is current or stores the offered version, hides the check panel
 * and hashes the local upgrade file on an io thread. The hash result sets how the single
 * UpgradeRomFragment child is created. Connection callbacks (access point ready, cancellations,
 * network change) are passed on to that child, and the public methods let it download, reconnect,
 * request the device upgrade and close the screen.
 */
package com.soldelix.tonot.app.upgrade;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltefen.iot_libs.bean.NewVersionInfo;
import com.soldelix.tonot.R;
import com.soldelix.tonot.app.connect.GlassApConnectFragment;
import com.soldelix.tonot.ble.common.BleError;
import com.soldelix.tonot.ble.exception.BleException;
import com.soldelix.tonot.common.app.AppUtil;
import com.soldelix.tonot.common.paths.StoragePaths;
import com.soldelix.tonot.sdk.download.DownloadListener;
import com.soldelix.tonot.sdk.download.FileDownloader;
import com.soldelix.tonot.sdk.download.NoOpDownloadListener;
import com.soldelix.tonot.sdk.log.GlassUtils;
import com.soldelix.tonot.sdk.sync.update.UpdateModule;
import com.soldelix.tonot.sdk.sync.update.VersionChecker;
import com.soldelix.tonot.uibase.confirm.ConfirmRequest;
import com.soldelix.tonot.uibase.frags.FullScreenFragment;
import com.veldafen.olog.OLog;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CheckVersionFragment extends FullScreenFragment implements GlassApConnectFragment.ApConnectCallback, VersionChecker.VersionCheckCallback {

    /**
     * Built from the same cache directory and file name that are given to the downloader. The MD5
     * check reads this path.
     */
    public final static String ROM_UPGRADE_DIR = GlassUtils.joinPath(StoragePaths.volatileCacheDir, "Lq_rom_upgrade");

    private RelativeLayout checkVersionLayout;
    private TextView titleText;
    private TextView checkStateText;
    private TextView romVersionText;

    private UpgradeRomFragment transferFragment;
    private GlassApConnectFragment connectFragment;

    /**
     * Set in onStop and cleared in onStart. The connection re-check therefore runs only when the
     * screen comes back after being stopped, never on its first start.
     */
    private boolean wasStopped;
    /**
     * The version offered by the last successful check that found an update. It stays null until
     * then, and startDownload, startDownloadWithoutCheck and transferRom return early while it is
     * null.
     */
    private NewVersionInfo romInfo;

    /**
     * Owned by this fragment; onDestroy cancels its downloads and shuts it down.
     */
    private final FileDownloader downloader = new FileDownloader(StoragePaths.volatileCacheDir);

    @Override
    protected int getLayoutId() {
        return R.layout.layout_check_version;
    }


    @Override
    protected void initViews(View root, Bundle bundle) {
        super.initViews(root, bundle);
        titleText = root.findViewById(R.id.tv_title);
        checkStateText = root.findViewById(R.id.tv_check_state);
        romVersionText = root.findViewById(R.id.tv_rom_version);
        checkVersionLayout = root.findViewById(R.id.rl_check_version);
        root.findViewById(R.id.iv_back).setOnClickListener(v -> onBackClick(v));
    }

    private void onBackClick(View view) {
        finish();
    }

    @Override
    protected void initData() {
        super.initData();
        titleText.setText(getString(R.string.str_upgrade_title));
        romVersionText.setText(getString(R.string.str_rom_version_title));

        // Results arrive through the VersionCheckCallback methods. Each of them returns early once
        // the activity is gone.
        checkVersion();

        // The guard keeps a repeated initData on the same instance from replacing an existing
        // connection child.
        if (connectFragment == null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("need_switch", false);
            connectFragment = new GlassApConnectFragment();
            connectFragment.setArguments(bundle);

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.fl_glass_ap_connect_container, connectFragment);
            transaction.commit();
        }
    }

    /**
     * Only the registration moves onto an io thread. What follows registration is up to
     * UpdateModule.
     */
    private void checkVersion() {
        Observable.just("check")
                .observeOn(Schedulers.io())
                .subscribe(this::registerRomListener);
    }

    private void registerRomListener(String action) {
        UpdateModule.getInstance().registerVersionCallback(this);
    }

    /**
     * Does nothing until onCheckSuccess has stored romInfo with a non-empty deltaUrl.
     */
    public void startDownload(DownloadListener listener) {
        if (romInfo == null ||
                TextUtils.isEmpty(romInfo.deltaUrl)) {
            return;
        }
        OLog.info("CheckVersionFragment", "start download upgrade");

        // The caller's listener goes to the downloader together with the same file name that
        // ROM_UPGRADE_DIR is built from.
        downloader.download(romInfo.deltaUrl,
                "Lq_rom_upgrade", listener);
    }

    /**
     * Uses the same guard and download as startDownload, but without the log line and with a
     * NoOpDownloadListener in place of a caller's listener.
     */
    public void startDownloadWithoutCheck() {
        if (romInfo == null ||
                TextUtils.isEmpty(romInfo.deltaUrl)) {
            return;
        }
        downloader.download(romInfo.deltaUrl, "Lq_rom_upgrade", new NoOpDownloadListener());
    }

    /**
     * Asks the embedded connection fragment to connect again. Before initData has created it, this
     * does nothing.
     */
    public void refreshConnectState() {
        if (connectFragment == null) {
            return;
        }
        connectFragment.startConnect();
    }

    /**
     * Passes the stored version to UpdateModule, and the given callback gets the outcome. Nothing
     * happens until a check has stored romInfo.
     */
    public void transferRom(UpdateModule.UpdateCallback callback) {
        if (romInfo == null) {
            return;
        }

        UpdateModule.getInstance().requestDeviceUpgrade(romInfo, callback);
    }

    /**
     * Reports result code 3 to whoever started this fragment. It is called when the disconnect
     * dialog closes.
     */
    public void finishWithResult() {
        setResult(3);
        finish();
    }

    @Override
    public void onVersionAvailable(String version) {
        // Drops results that arrive after the fragment has lost its activity or before initViews
        // has bound the text view.
        if (getActivity() == null ||
                romVersionText == null) {
            return;
        }

        String romVersion = AppUtil.simplifyVersion(version);
        romVersionText.setText(getString(R.string.str_rom_version, romVersion));
    }

    @Override
    public void onCheckSuccess(NewVersionInfo devUpgradeInfo) {
        if (getActivity() == null ||
                checkStateText == null ||
                checkVersionLayout == null) {
            return;
        }

        // A null info means no update is offered. Otherwise the version is stored, the panel is
        // hidden and verifyRomFile goes on to create the transfer child.
        if (devUpgradeInfo == null) {
            checkStateText.setText(getString(R.string.str_is_latest_version));
        } else {
            romInfo = devUpgradeInfo;
            checkVersionLayout.setVisibility(View.GONE);
            verifyRomFile(devUpgradeInfo);
        }
    }

    @Override
    public void onCheckFailed(@Nullable BleException ex) {
        if (getActivity() == null) {
            return;
        }

        // Only a connection error ends the screen, through a dialog whose closing calls
        // finishWithResult. Any other failure, or a null exception, only shows the failed text.
        if (ex != null && ex.getError() == BleError.CONNECT_ERR) {
            OLog.e("CheckVersionFragment", "check version failed. ", ex);
            showDisconnectDialog(ex.getDescription());
            return;
        }

        if (checkStateText != null) {
            checkStateText.setText(getString(R.string.str_check_failed));
        }
    }

    /**
     * Hashes on an io thread and delivers on the main thread. Both a result and an error lead to
     * showTransferFragment, an error counting as a mismatch, so the transfer child is created
     * either way as long as the activity is present.
     */
    @SuppressLint("CheckResult")
    private void verifyRomFile(NewVersionInfo devUpgradeInfo) {
        if (devUpgradeInfo == null) {
            return;
        }
        Md5CheckCallable callable = new Md5CheckCallable(ROM_UPGRADE_DIR, devUpgradeInfo.md5sum);
        Observable.fromCallable(callable)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(md5Matched -> onVerifyResult(devUpgradeInfo, md5Matched),
                        throwable -> onVerifyError(devUpgradeInfo, throwable));
    }

    /**
     * The boolean becomes the rom_file_exist argument. True means the file at ROM_UPGRADE_DIR
     * exists and its MD5 equals the expected one.
     */
    private void onVerifyResult(NewVersionInfo upgradeInfo, final Boolean checkResult) {
        showTransferFragment(upgradeInfo, checkResult);
        if (!checkResult) {
            OLog.info("CheckVersionFragment", "the file md5 does not matched");
        } else {
            OLog.info("CheckVersionFragment", "the file md5 matched, can transfer to glass directly");
        }
    }

    private void onVerifyError(final NewVersionInfo upgradeInfo, Throwable ex) {
        OLog.e("CheckVersionFragment", "check file md5 failed: ", ex);
        showTransferFragment(upgradeInfo, false);
    }

    private void showDisconnectDialog(String message) {
        ConfirmRequest request = new ConfirmRequest();
        request.setTitle(message);
        request.setPositiveButton(getString(R.string.str_operate_confirm), R.style.first_choice_no_shadow);
        startFragmentForResult(R.id.request_code_disconnect_glass_confirm, request);
    }

    private void showWifiChangedDialog() {
        ConfirmRequest request = new ConfirmRequest();
        request.setTitle(getString(R.string.str_rom_transfer_wifi_changed));
        request.setPositiveButton(getString(R.string.str_operate_confirm), R.style.first_choice_no_shadow);
        startFragmentForResult(R.id.request_code_wifi_changed_confirm, request);
    }

    private void showTransferFragment(final NewVersionInfo upgradeInfo, final boolean verifyResult) {
        // The transfer fragment is created only once, so later verification results are ignored,
        // and so is a result that arrives after the screen was left.
        if (transferFragment != null || getActivity() == null) {
            return;
        }
        Bundle args = new Bundle();
        args.putString("new_version", upgradeInfo.versionName);
        args.putString("rom_MD5_sum", upgradeInfo.md5sum);
        args.putLong("rom_size", upgradeInfo.fileSize);
        args.putBoolean("rom_file_exist", verifyResult);
        transferFragment = new UpgradeRomFragment();
        transferFragment.setArguments(args);

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.rl_container, transferFragment);
        // The verification result arrives asynchronously. commitAllowingStateLoss lets the child
        // be added even if the host's state has already been saved, where commit would throw.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onFragmentFinish(int requestCode, int resultCode, Bundle args, Bundle result) {
        // Only the disconnect dialog closes the screen. The Wi-Fi-changed dialog just goes away.
        if (requestCode == R.id.request_code_disconnect_glass_confirm) {
            finishWithResult();
        }
        super.onFragmentFinish(requestCode, resultCode, args, result);
    }

    @Override
    public void onApReady(String ssid, String assignedIp, int port) {
        if (transferFragment != null) {
            transferFragment.startTransfer(ssid, assignedIp);
        }
    }

    @Override
    public void onSyncCancelledByGlass() {
        if (transferFragment != null) {
            transferFragment.resetToTransferPre();
        }
    }

    @Override
    public void onSyncCancelled() {
        if (transferFragment != null) {
            transferFragment.resetToTransferPre();
        }
    }

    @Override
    public void onSsidChanged(String newSsid) {
        OLog.debug("CheckVersionFragment", "wifi changed, upload interrupt. new ssid is %s", newSsid);
        showWifiChangedDialog();
        if (transferFragment != null) {
            transferFragment.cancelTransfer();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Skipped on the first start. After a stop, the transfer child is asked to re-check the
        // device connection.
        if (wasStopped) {
            wasStopped = false;
            if (transferFragment != null) {
                transferFragment.checkGlassConnection();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        wasStopped = true;
    }

    @Override
    public void onDestroy() {
        // Unregistering first stops version results from reaching a destroyed fragment. After
        // that, connection work and downloads are cancelled and the downloader is shut down.
        super.onDestroy();
        UpdateModule.getInstance().unregisterVersionCallback(this);
        connectFragment.cancelAll();
        downloader.cancelAll();
        downloader.shutdown();
    }
}
