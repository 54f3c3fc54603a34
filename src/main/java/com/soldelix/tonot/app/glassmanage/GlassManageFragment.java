/*
 * Hosts the glasses management screen. initData embeds a ManageSettingFragment child and hands it
 * a copy of this fragment's arguments. The class implements the preference click listener and
 * GlassManageCallback interfaces. Preference clicks open remark editing, a remove confirmation, a
 * firmware version check or password setting, and their results come back through
 * onFragmentFinish. Visibility changes tell the child to register or drop its bus subscription,
 * and each time the screen becomes visible a SystemStatusScene runs on an IO thread with its
 * result and errors discarded. Enabling auto upload opens AutoUploadingWifiFragment, and its
 * credentials or its cancellation are passed back to the child.
 */
package com.soldelix.tonot.app.glassmanage;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.preference.Preference;
import android.view.View;
import android.widget.TextView;

import com.soldelix.tonot.R;
import com.soldelix.tonot.app.upgrade.CheckVersionFragment;
import com.soldelix.tonot.common.events.connection.ScanEvent;
import com.soldelix.tonot.sdk.framework.SyncManager;
import com.soldelix.tonot.sdk.sync.status.SystemStatusScene;
import com.soldelix.tonot.uibase.confirm.ConfirmRequest;
import com.soldelix.tonot.uibase.frags.AppFragment;
import com.soldelix.tonot.uibase.frags.FullScreenFragment;
import com.soldelix.tonot.uibase.preference.TextPreference;
import com.soldelix.tonot.uibase.webview.WebViewFragment;

import org.greenrobot.eventbus.EventBus;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Actions;
import rx.schedulers.Schedulers;

public class GlassManageFragment extends FullScreenFragment implements Preference.OnPreferenceClickListener,
        GlassManageCallback {

    private TextPreference remarkPreference;
    private TextView titleView;
    /**
     * Kept in a field so the visibility callbacks and upload results can reach the same child
     * instance.
     */
    private ManageSettingFragment settingsFragment;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_glass_manage;
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        super.initViews(rootView, savedInstanceState);
        titleView = rootView.findViewById(R.id.tv_title);
        rootView.findViewById(R.id.iv_back).setOnClickListener(this::onBackClick);
        rootView.findViewById(R.id.tv_use_tips).setOnClickListener(this::onUseTipsClick);
    }

    private void onBackClick(View view) {
        finish();
    }

    @Override
    protected void initData() {
        super.initData();
        titleView.setText(R.string.str_manage_glass);
        if (settingsFragment == null) {
            settingsFragment = new ManageSettingFragment();
        }
        if (getArguments() != null) {
            // Cloning gives the child its own Bundle, so changes it makes do not alter this
            // fragment's arguments.
            settingsFragment.setArguments((Bundle) getArguments().clone());
        }
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(R.id.rl_setting_fragment, settingsFragment);
        transaction.commit();
    }

    private void onUseTipsClick(View view) {
        Bundle params = new Bundle();
        params.putString("web_url", getString(R.string.url_help_center));
        AppFragment frag = new WebViewFragment();
        frag.setArguments(params);
        startFragment(frag);
    }

    private void showRemoveConfirm() {
        ConfirmRequest request = new ConfirmRequest();
        request.setTitle(getString(R.string.str_remove_device_confirm_title));
        request.setContent(getString(R.string.str_remove_device_confirm_content));
        request.setPositiveButton(getString(R.string.str_confirm), R.style.another_choice_no_shadow);
        request.setNegativeButton(getString(R.string.str_cancel), R.style.first_choice_no_shadow);
        startFragmentForResult(R.id.request_code_remove_glass, request);
    }

    private void startFirmwareUpgrade() {
        startFragmentForResult(R.id.request_code_manage_to_upgrade, CheckVersionFragment.class, new Bundle());
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        // The remark preference is remembered so its summary can be refreshed when editing
        // returns. This branch falls through and returns false, while the other handled keys
        // return true.
        if (key.equals(getString(R.string.key_glass_remark))) {
            remarkPreference = (TextPreference) preference;
            startRemarkEdit();
        } else if (key.equals(getString(R.string.key_remove_glass))) {
            showRemoveConfirm();
            return true;
        } else if (key.equals(getString(R.string.key_firmware_update))) {
            startFirmwareUpgrade();
            return true;
        } else if (key.equals(getString(R.string.key_set_glass_password))) {
            startFragment(new SetPasswordFragment());
            return true;
        }
        return false;
    }

    private void startRemarkEdit() {
        startFragmentForResult(R.id.request_code_remark_modify, ModifyGlassRemarkFragment.class,
                null);
    }

    @Override
    protected void onFragmentVisible() {
        super.onFragmentVisible();
        if (settingsFragment != null) {
            settingsFragment.registerBusAndRefresh();
        }
        // Errors are swallowed by Actions.empty, so a failing status query does not crash the
        // screen.
        Observable.fromCallable(new SystemStatusScene())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(Actions.empty(), Actions.empty());
    }

    @Override
    protected void onFragmentInvisible(AppFragment prev) {
        super.onFragmentInvisible(prev);
        if (settingsFragment != null) {
            settingsFragment.unregisterBus();
        }
    }

    @Override
    public void onFragmentFinish(int requestCode, int resultCode, Bundle data, Bundle params) {
        // Confirmed removal resets SyncManager, closes this screen and posts a ScanEvent.
        if (requestCode == R.id.request_code_remove_glass && resultCode == Activity.RESULT_OK) {
            SyncManager.getInstance().reset();
            finish();
            EventBus.getDefault().post(new ScanEvent());
        } else if (requestCode == R.id.request_code_remark_modify && resultCode == Activity.RESULT_OK) {
            if (remarkPreference != null) {
                // The summary is re-read from SyncManager's bond name rather than taken from the
                // edit result, which carries no text.
                remarkPreference.setSummary(SyncManager.getInstance().getBondName());
            }
        } else if (requestCode == R.id.request_code_manage_to_upgrade) {
            // Result code 3 from the upgrade flow closes this screen as well; other codes leave it
            // open.
            if (resultCode == 3) {
                finish();
            }
        } else if (requestCode == R.id.request_code_input_auto_uploading_info) {
            // Cancelling the Wi-Fi screen turns the child's switch back off. Any other result
            // reads the ssid and password keys that AutoUploadingWifiFragment puts into its result
            // bundle.
            if (resultCode == Activity.RESULT_CANCELED) {
                settingsFragment.resetAutoUploadSwitch();
            } else {
                settingsFragment.applyUploadConfig(params.getString("ssid"), params.getString("password"));
            }
        }
        super.onFragmentFinish(requestCode, resultCode, data, params);
    }

    @Override
    public void onAutoUploadEnabled() {
        startFragmentForResult(R.id.request_code_input_auto_uploading_info, AutoUploadingWifiFragment.class, null);
    }
}
