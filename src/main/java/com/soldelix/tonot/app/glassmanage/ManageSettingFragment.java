/*
 * Shows the glasses' settings as preferences and sends each change to the device. Each change runs
 * a device command (a Callable) on the RxJava io scheduler, shows loading on the preference, and
 * updates it on the main thread, with a toast when the change fails. onResume reads the device
 * info and fills every preference from it. Feature flags from GlassCore hide the options the
 * device does not support. The parent fragment must implement Preference.OnPreferenceClickListener
 * and GlassManageCallback; it receives every preference click and the auto-upload switch-on.
 * registerBusAndRefresh and unregisterBus subscribe to connection events and refresh the firmware
 * summary.
 */
package com.soldelix.tonot.app.glassmanage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.text.Html;
import android.text.TextUtils;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.beltefen.iot_libs.bean.NewVersionInfo;
import com.soldelix.tonot.R;
import com.soldelix.tonot.ble.exception.BleException;
import com.soldelix.tonot.common.app.AppUtil;
import com.soldelix.tonot.common.events.connection.BluetoothConnectEvent;
import com.soldelix.tonot.sdk.bluetooth.GattSyncManager;
import com.soldelix.tonot.sdk.core.GlassCore;
import com.soldelix.tonot.sdk.framework.SyncManager;
import com.soldelix.tonot.sdk.sync.command.SetVideoQualityScene;
import com.soldelix.tonot.sdk.sync.command.ShootModeScene;
import com.soldelix.tonot.sdk.sync.update.CurrentVersionScene;
import com.soldelix.tonot.sdk.sync.update.UpdateModule;
import com.soldelix.tonot.sdk.sync.update.VersionChecker;
import com.soldelix.tonot.sdk.sync.status.AdvanceDeviceInfo;
import com.soldelix.tonot.sdk.sync.status.AdvanceDeviceInfoScene;
import com.soldelix.tonot.sdk.sync.status.SetAutoUploadingScene;
import com.soldelix.tonot.sdk.sync.status.SetCameraIndicatorCallable;
import com.soldelix.tonot.sdk.sync.status.SetSystemVolumeScene;
import com.soldelix.tonot.sdk.sync.status.SupportedFeature;
import com.soldelix.tonot.uibase.frags.AppFragment;
import com.soldelix.tonot.uibase.preference.MultiOptionsPreference;
import com.soldelix.tonot.uibase.preference.SwitchPreference;
import com.soldelix.tonot.uibase.preference.TextPreference;
import com.soldelix.tonot.uibase.webview.WebViewFragment;
import com.veldafen.olog.OLog;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Actions;
import rx.schedulers.Schedulers;

public class ManageSettingFragment extends PreferenceFragmentCompat {
    /**
     * Set only when the parent is a GlassManageFragment; otherwise it stays null and the
     * shooting-mode tip click does nothing.
     */
    private AppFragment parentHost;
    private TextPreference firmwarePreference;
    private TextPreference remarkPreference;
    private MultiOptionsPreference shootingModePreference;
    private MultiOptionsPreference volumePreference;
    private MultiOptionsPreference resolutionPreference;
    private MultiOptionsPreference segmentDurationPreference;
    private SwitchPreference cameraIndicatorPreference;
    private SwitchPreference autoUploadPreference;
    private Preference.OnPreferenceClickListener clickListener;
    private GlassManageCallback callback;
    /**
     * Read once in onCreatePreferences. When false, segmentDurationPreference is never assigned
     * and stays null.
     */
    private boolean supportsVideoSegment;
    /**
     * Sends one of the volume values built in initVolumeOptions: 0, 50, 70 or 100.
     */
    private MultiOptionsPreference.OptionListener volumeListener = new MultiOptionsPreference.OptionListener(){

        @Override
        @SuppressLint(value={"CheckResult"})
        public void onOptionSelected(int volume) {
            ManageSettingFragment.this.applyOption(ManageSettingFragment.this.volumePreference, new SetSystemVolumeScene(volume), volume, null);
        }
    };
    private MultiOptionsPreference.OptionListener shootingModeListener = new MultiOptionsPreference.OptionListener(){

        @Override
        public void onTipClicked() {
            if (ManageSettingFragment.this.parentHost == null) return;
            Bundle bundle = new Bundle();
            // The URL is taken from a string resource and passed to WebViewFragment under the
            // "web_url" key.
            bundle.putString("web_url", ManageSettingFragment.this.getString(R.string.glass_shooting_mode_explain));
            AppFragment appFragment = new WebViewFragment();
            appFragment.setArguments(bundle);
            ManageSettingFragment.this.parentHost.startFragment(appFragment);
        }

        @Override
        @SuppressLint(value={"CheckResult"})
        public void onOptionSelected(int shootingMode) {
            // ShootModeScene always carries both a mode and a duration, so 0 is sent as the
            // duration when segments are unsupported.
            int segmentDuration = ManageSettingFragment.this.segmentDurationPreference != null ? ManageSettingFragment.this.segmentDurationPreference.getValue() : 0;
            // The callback runs after success or failure, so the segment row's visibility follows
            // whatever mode the preference shows afterwards.
            ManageSettingFragment.this.applyOption(ManageSettingFragment.this.shootingModePreference, new ShootModeScene(shootingMode, segmentDuration), shootingMode, () -> this.refreshSegments());
        }

        private void refreshSegments() {
            ManageSettingFragment.this.updateSegmentVisibility();
        }
    };
    private MultiOptionsPreference.OptionListener segmentListener = new MultiOptionsPreference.OptionListener(){

        @Override
        public void onOptionSelected(int segmentDuration) {
            // Changing the duration resends the current shooting mode with it, because the same
            // command sets both.
            int shootingMode = ManageSettingFragment.this.shootingModePreference.getValue();
            ManageSettingFragment.this.applyOption(ManageSettingFragment.this.segmentDurationPreference, new ShootModeScene(shootingMode, segmentDuration), segmentDuration, null);
        }
    };
    private MultiOptionsPreference.OptionListener resolutionListener = new MultiOptionsPreference.OptionListener(){

        @Override
        public void onOptionSelected(int quality) {
            ManageSettingFragment.this.applyOption(ManageSettingFragment.this.resolutionPreference, new SetVideoQualityScene(quality), quality, null);
        }
    };
    private VersionChecker.VersionCheckCallback firmwareListener = new VersionChecker.VersionCheckCallback(){

        @Override
        public void onVersionAvailable(String version) {
            ManageSettingFragment.this.onVersionReceived(version);
        }

        @Override
        public void onCheckSuccess(NewVersionInfo result) {
            // Both outcomes unregister the callback, so each registration in startFirmwareSync
            // serves a single check.
            UpdateModule.getInstance().unregisterVersionCallback(this);
            ManageSettingFragment.this.updateFirmwareSummary();
        }

        @Override
        public void onCheckFailed(@Nullable BleException bleException) {
            UpdateModule.getInstance().unregisterVersionCallback(this);
        }
    };
    /**
     * Holds the last non-empty simplified firmware version; empty reports leave the earlier value
     * in place.
     */
    private String latestVersion;

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        this.addPreferencesFromResource(R.xml.preference_manage_setting);
        // Feature flags are read only here, so the choice of options and visibility is fixed for
        // this fragment's lifetime.
        this.supportsVideoSegment = GlassCore.getInstance().isSyncFlagEnabled(SupportedFeature.SUPPORT_VIDEO_SEGMENT);
        this.remarkPreference = (TextPreference)this.findPreference(this.getString(R.string.key_glass_remark));
        this.firmwarePreference = (TextPreference)this.findPreference(this.getString(R.string.key_firmware_update));
        this.initVolumeOptions();
        this.initShootingModeOptions();
        this.initResolutionOptions();
        this.cameraIndicatorPreference = (SwitchPreference)this.findPreference(this.getString(R.string.key_camera_indicator));
        this.cameraIndicatorPreference.setOnCheckedChangeListener((compoundButton, checked) -> this.onCameraIndicatorChanged(compoundButton, checked));
        // An unsupported indicator is only hidden; its change listener is still attached.
        if (!GlassCore.getInstance().isSyncFlagEnabled(SupportedFeature.SUPPORT_DISABLE_FRONT_LIGHT)) {
            this.cameraIndicatorPreference.setVisible(false);
        }
        this.autoUploadPreference = (SwitchPreference)this.findPreference(this.getString(R.string.key_auto_uploading));
        this.autoUploadPreference.setOnCheckedChangeListener((compoundButton, checked) -> this.onAutoUploadChanged(compoundButton, checked));
        if (!GlassCore.getInstance().isSyncFlagEnabled(SupportedFeature.SUPPORT_AUTO_UPLOADING)) {
            this.autoUploadPreference.setVisible(false);
        }
    }

    public void resetAutoUploadSwitch() {
        this.autoUploadPreference.setChecked(false);
    }

    /**
     * An empty SSID turns auto upload off (see onAutoUploadChanged).
     */
    public void applyUploadConfig(String ssid, String password) {
        this.autoUploadPreference.showLoading();
        // subscribeOn places the callable on io whatever its position in the chain, while
        // observeOn delivers the result on the main thread. For example, applyUploadConfig("home",
        // "pw") turns the switch on once it succeeds.
        Observable.fromCallable(new SetAutoUploadingScene(ssid, password)).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(result -> this.onUploadConfigApplied(ssid, result), throwable -> this.onUploadConfigError(throwable));
    }

    // The switch is on whenever a non-empty SSID was sent
    private void onUploadConfigApplied(String ssid, Void result) {
        this.autoUploadPreference.setChecked(!TextUtils.isEmpty(ssid));
    }

    private void onUploadConfigError(Throwable throwable) {
        // Inverts whatever the switch shows now; after a user toggle, that puts it back to its
        // earlier state.
        this.autoUploadPreference.setChecked(!this.autoUploadPreference.isChecked());
        this.showSyncFailedToast();
    }

    private void initVolumeOptions() {
        ArrayList<MultiOptionsPreference.Option> options = new ArrayList<MultiOptionsPreference.Option>();
        options.add(new MultiOptionsPreference.Option(0, this.getString(R.string.str_volume_mute)));
        options.add(new MultiOptionsPreference.Option(50, this.getString(R.string.str_volume_low)));
        options.add(new MultiOptionsPreference.Option(70, this.getString(R.string.str_volume_middle)));
        options.add(new MultiOptionsPreference.Option(100, this.getString(R.string.str_volume_high)));
        this.volumePreference = (MultiOptionsPreference)this.findPreference(this.getString(R.string.key_voice_volume));
        this.volumePreference.setOptions(options);
        this.volumePreference.hideTip();
        this.volumePreference.setOptionListener(this.volumeListener);
    }

    private void initShootingModeOptions() {
        ArrayList<MultiOptionsPreference.Option> options = new ArrayList<MultiOptionsPreference.Option>();
        options.add(new MultiOptionsPreference.Option(0, this.getString(R.string.str_short_video)));
        // Value 1 is used in both cases, so device mode 1 reads as segmented when segments are
        // supported and as long video otherwise.
        if (this.supportsVideoSegment) {
            options.add(new MultiOptionsPreference.Option(1, this.getString(R.string.str_segmention_mode)));
        } else {
            options.add(new MultiOptionsPreference.Option(1, this.getString(R.string.str_long_video)));
        }
        this.shootingModePreference = (MultiOptionsPreference)this.findPreference(this.getString(R.string.key_shooting_mode));
        this.shootingModePreference.setOptions(options);
        this.shootingModePreference.setOptionListener(this.shootingModeListener);
        MultiOptionsPreference multiOptionsPreference = (MultiOptionsPreference)this.findPreference(this.getString(R.string.key_video_segment_duration));
        if (this.supportsVideoSegment) {
            options = new ArrayList<MultiOptionsPreference.Option>();
            options.add(new MultiOptionsPreference.Option(60, this.getString(R.string.str_video_segment_one_minute)));
            options.add(new MultiOptionsPreference.Option(120, this.getString(R.string.str_video_segment_two_minutes)));
            options.add(new MultiOptionsPreference.Option(300, this.getString(R.string.str_video_segment_five_minutes)));
            options.add(new MultiOptionsPreference.Option(1800, this.getString(R.string.str_video_segment_thirty_minutes)));
            this.segmentDurationPreference = multiOptionsPreference;
            this.segmentDurationPreference.hideTip();
            this.segmentDurationPreference.setOptions(options);
            // 30 is not among 60, 120, 300 and 1800, so this first selection depends on how
            // selectClosestValue resolves it; applySettings later replaces it with the device's
            // value.
            this.segmentDurationPreference.selectClosestValue(30);
            this.segmentDurationPreference.setOptionListener(this.segmentListener);
        } else {
            // When hidden, the field stays null; every use of it either null-checks it or is
            // reached only when supportsVideoSegment is true.
            multiOptionsPreference.setVisible(false);
        }
    }

    private void initResolutionOptions() {
        ArrayList<MultiOptionsPreference.Option> options = new ArrayList<MultiOptionsPreference.Option>();
        // Values 0 and 1 match the index that applyResolution derives from the device's quality
        // string.
        options.add(new MultiOptionsPreference.Option(0, this.getString(R.string.str_video_resolution_720P)));
        options.add(new MultiOptionsPreference.Option(1, this.getString(R.string.str_video_resolution_1080P)));
        this.resolutionPreference = (MultiOptionsPreference)this.findPreference(this.getString(R.string.key_video_resolution));
        this.resolutionPreference.setOptions(options);
        this.resolutionPreference.hideTip();
        this.resolutionPreference.setOptionListener(this.resolutionListener);
    }

    /**
     * The callable runs on the io scheduler. The preference shows loading until the result is back
     * on the main thread; an error counts as a failed change.
     */
    private void applyOption(MultiOptionsPreference multiOptionsPreference, Callable<Boolean> callable, int value, @Nullable Action0 onDone) {
        multiOptionsPreference.setLoading(true);
        // An error is reported to onOptionApplied as false, so it is handled like a command that
        // returned failure.
        Observable.fromCallable(callable).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(success -> this.onOptionApplied(multiOptionsPreference, value, onDone, success), throwable -> this.onOptionApplied(multiOptionsPreference, value, onDone, false));
    }

    private void onOptionApplied(MultiOptionsPreference multiOptionsPreference, int value, @Nullable Action0 onDone, Boolean success) {
        multiOptionsPreference.setLoading(false);
        // Only a success moves the selection to the sent value; a failure keeps the previous
        // selection.
        if (success.booleanValue()) {
            multiOptionsPreference.selectClosestValue(value);
        } else {
            // Failures raise no toast once the device has disconnected.
            if (!SyncManager.getInstance().isDeviceConnected()) return;
            this.showSyncFailedToast();
        }
        // The callback runs on both success and failure.
        if (onDone == null) return;
        onDone.call();
    }

    private void applyResolution(String quality) {
        // Only the exact string "1080p" maps to index 1; any other value, including "1080P",
        // selects 0.
        int index = quality.equals("1080p") ? 1 : 0;
        this.resolutionPreference.selectClosestValue(index);
    }

    private void updateSegmentVisibility() {
        if (!this.supportsVideoSegment) return;
        // Mode 1 shows the duration row, and mode 0 hides it.
        boolean segmented = this.shootingModePreference.getValue() == 1;
        this.segmentDurationPreference.setVisible(segmented);
    }

    /**
     * The remark preference is left out and stays visible, as does the duration row on devices
     * without segment support.
     */
    private void hideAllSettings() {
        this.firmwarePreference.setVisible(false);
        this.shootingModePreference.setVisible(false);
        this.volumePreference.setVisible(false);
        this.resolutionPreference.setVisible(false);
        if (this.segmentDurationPreference != null) {
            this.segmentDurationPreference.setVisible(false);
        }
        // The password row has no field, so it is looked up by its key.
        this.findPreference(this.getString(R.string.key_set_glass_password)).setVisible(false);
        this.autoUploadPreference.setVisible(false);
        this.cameraIndicatorPreference.setVisible(false);
    }

    private void onCameraIndicatorChanged(CompoundButton compoundButton, boolean checked) {
        this.cameraIndicatorPreference.showLoading();
        // The requested state is applied only after the device accepts it; an error flips the
        // switch back in onCameraIndicatorError.
        Observable.fromCallable(new SetCameraIndicatorCallable(checked)).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(result -> this.onCameraIndicatorApplied(checked, result), throwable -> this.onCameraIndicatorError(throwable));
    }

    private void onCameraIndicatorApplied(boolean checked, Void result) {
        this.cameraIndicatorPreference.setChecked(checked);
    }

    private void onCameraIndicatorError(Throwable throwable) {
        this.cameraIndicatorPreference.setChecked(!this.cameraIndicatorPreference.isChecked());
        this.showSyncFailedToast();
    }

    /**
     * Switching on only hands over to the parent, and nothing is sent here. Switching off sends an
     * empty SSID and password.
     */
    private void onAutoUploadChanged(CompoundButton compoundButton, boolean checked) {
        if (checked) {
            this.callback.onAutoUploadEnabled();
        } else {
            this.applyUploadConfig("", "");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Fragment fragment = this.getParentFragment();
        if (fragment instanceof GlassManageFragment) {
            this.parentHost = (GlassManageFragment)fragment;
        }
        this.clickListener = (Preference.OnPreferenceClickListener)fragment;
        this.callback = (GlassManageCallback)fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Removes dividers and list padding on every start, after super has set up the list.
        this.setDivider(null);
        this.getListView().setPadding(0, 0, 0, 0);
    }

    @SuppressLint(value={"CheckResult"})
    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the device on each resume. Errors are ignored through Actions.empty(), so the
        // preferences keep their current values.
        Observable.fromCallable(new AdvanceDeviceInfoScene()).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(deviceInfo -> this.applySettings(deviceInfo), Actions.empty());
    }

    private void applySettings(AdvanceDeviceInfo deviceInfo) {
        this.shootingModePreference.selectClosestValue(deviceInfo.videoMode);
        this.volumePreference.selectClosestValue(deviceInfo.systemVolume);
        this.applyResolution(deviceInfo.videoQuality);
        this.cameraIndicatorPreference.setChecked(deviceInfo.cameraIndicatorOn);
        if (this.segmentDurationPreference != null) {
            this.segmentDurationPreference.selectClosestValue(deviceInfo.videoSegmentDuration);
        }
        // Runs after the shooting mode is set, so the duration row matches the mode the device
        // reported.
        this.updateSegmentVisibility();
        this.autoUploadPreference.setChecked(deviceInfo.autoUploadEnabled);
    }

    protected void registerBusAndRefresh() {
        // The guard avoids EventBus throwing when it is already registered, which lets this method
        // be called repeatedly.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // When disconnected, the settings are hidden and no firmware work starts; the remark
        // summary is still refreshed below.
        if (!SyncManager.getInstance().isDeviceConnected()) {
            this.hideAllSettings();
        } else {
            this.updateFirmwareSummary();
            // When a check is due, firmwareListener is registered on an io thread; otherwise the
            // current version is read from the device directly.
            if (VersionChecker.isCheckDue()) {
                Observable.just("check").observeOn(Schedulers.io()).subscribe(trigger -> this.startFirmwareSync(trigger));
            } else {
                this.fetchFirmwareVersion();
            }
        }
        this.remarkPreference.setSummary(SyncManager.getInstance().getBondName());
    }

    private void startFirmwareSync(String trigger) {
        UpdateModule.getInstance().registerVersionCallback(this.firmwareListener);
    }

    protected void unregisterBus() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGattStateChanged(BluetoothConnectEvent bluetoothConnectEvent) {
        // Only a change from CONNECTED to IDLE hides the settings; nothing in this class shows
        // them again.
        if (bluetoothConnectEvent.source != GattSyncManager.GattState.STATE_CONNECTED) return;
        if (bluetoothConnectEvent.target != GattSyncManager.GattState.STATE_IDLE) return;
        this.hideAllSettings();
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Every preference click goes to the parent's listener, and its return value tells the
        // framework whether the click was handled.
        return this.clickListener.onPreferenceClick(preference);
    }

    @SuppressLint(value={"CheckResult"})
    private void fetchFirmwareVersion() {
        // Errors are dropped through Actions.empty(), leaving the summary as it is.
        Observable.fromCallable(new CurrentVersionScene()).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(version -> this.onVersionReceived(version), Actions.empty());
    }

    private void onVersionReceived(String version) {
        OLog.debug("ManageSettingFragment", "receive version succeed: %s", version);
        // An empty simplified version keeps latestVersion, but the summary is still refreshed.
        version = AppUtil.simplifyVersion(version);
        if (!TextUtils.isEmpty(version)) {
            this.latestVersion = version;
        }
        this.updateFirmwareSummary();
    }

    private void updateFirmwareSummary() {
        // Skips the update when detached or before onCreatePreferences has found the preference.
        if (this.getActivity() == null || this.firmwarePreference == null) return;
        // The new-ROM flag is stored as a string. Boolean.parseBoolean treats null and anything
        // but a case-insensitive "true" as false.
        if (Boolean.parseBoolean(SyncManager.getInstance().getUpdateHasNewRom())) {
            this.firmwarePreference.setSummary(Html.fromHtml(this.getString(R.string.str_rom_version_has_new)));
        } else {
            // With no version known yet and no new ROM, the existing summary is left untouched.
            if (TextUtils.isEmpty(this.latestVersion)) return;
            this.firmwarePreference.setSummary(this.getString(R.string.str_rom_version_code, this.latestVersion));
        }
    }

    private void showSyncFailedToast() {
        // The toast is skipped once the fragment is detached, because async results can arrive
        // after that.
        if (this.getContext() == null) {
            return;
        }
        Toast.makeText(this.getContext(), R.string.str_bluetooth_sync_failed_tips, Toast.LENGTH_LONG).show();
    }

}
