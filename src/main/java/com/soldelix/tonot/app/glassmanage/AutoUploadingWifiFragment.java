/*
 * Collects a Wi-Fi SSID and password and asks the connected glasses to join that network by
 * running a WifiConnectTask on an IO thread. The credentials go back to the caller only when the
 * reply carries a non-empty IP address. onConfirm locks the inputs and sets mProcessing before
 * connectHotspot subscribes. onConnectResult acts only while mProcessing is still true and the
 * fragment is attached, so a result that arrives after onDestroyView is dropped. On any failure,
 * including an error routed through onConnectError as a null event, the form is unlocked and a tip
 * for that failure is shown.
 */
package com.soldelix.tonot.app.glassmanage;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.soldelix.tonot.R;
import com.soldelix.tonot.app.main.BaseWifiPasswordFragment;
import com.soldelix.tonot.common.app.AppUtil;
import com.soldelix.tonot.sdk.event.GlassWifiConnectStateEvent;
import com.soldelix.tonot.sdk.framework.SyncManager;
import com.soldelix.tonot.sdk.sync.wifi.WifiConnectTask;
import com.veldafen.olog.OLog;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AutoUploadingWifiFragment extends BaseWifiPasswordFragment {

    private static final String TAG = "AutoUploadingWifiFragment";

    private Subscription hotspotSubscription;

    @Override
    protected void initLayout(FrameLayout rootView) {
        super.initLayout(rootView);
        setConfirmButton(getString(R.string.str_connect), R.style.first_choice_no_shadow);
    }

    @Override
    protected void onConfirm() {
        AppUtil.hideSoftInput(getContext(), getView());

        // Without a device link no task is started: confirm is disabled and a warning tip replaces
        // the normal state.
        if (!SyncManager.getInstance().isDeviceConnected()) {
            setConfirmEnabled(false);
            setTipText(getString(R.string.str_bluetooth_disconnect_tips), R.color.color_warning);
            return;
        }
        // mProcessing must be true before the task starts, because onConnectResult discards
        // results that arrive while it is false.
        mProcessing = true;
        mSsidEditText.setEnabled(false);
        mPasswordEditText.setEnabled(false);
        setConfirmEnabled(false);
        setTipText(null, R.color.app_color);
        setConfirmButton(getString(R.string.tips_network_connecting), R.style.first_choice_no_shadow);
        connectHotspot(mSsidEditText.getText().toString(), mPasswordEditText.getText().toString());
    }

    @Override
    protected void onCancel() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unsubscribing stops a late result from reaching a destroyed view, and clearing
        // mProcessing makes onConnectResult ignore anything already queued on the main thread.
        if (hotspotSubscription != null) {
            hotspotSubscription.unsubscribe();
            mProcessing = false;
        }
    }

    @Override
    protected boolean shouldReadWifiInfo() {
        return false;
    }

    private void connectHotspot(String ssid, String password) {
        OLog.info(TAG, "start connect mobile hotspot");

        // subscribeOn runs the blocking callable on an IO thread, and observeOn delivers its event
        // on the main thread so the handlers can touch views. The subscription is kept so
        // onDestroyView can cancel it.
        hotspotSubscription = Observable.fromCallable(new WifiConnectTask(ssid, password))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(glassWifiConnectStateEvent -> onConnectResult(glassWifiConnectStateEvent),
                        throwable -> onConnectError(throwable));
    }

    private void onConnectError(Throwable throwable) {
        OLog.e(TAG, "glass connect mobile hotspot throws exception. ", throwable);

        // A thrown error takes the same path as a null event, which shows the generic
        // connect-failed tip and focuses the password field.
        onConnectResult(null);
    }

    private void onConnectResult(GlassWifiConnectStateEvent event) {
        // getActivity() is null once the fragment is detached, and then no views or results are
        // touched.
        if (getActivity() != null && mProcessing) {
            mProcessing = false;

            // An event with an empty ipAddress counts as a failure and falls through to the reason
            // checks below.
            if (event != null && !TextUtils.isEmpty(event.ipAddress)) {
                OLog.info(TAG, "connect mobile hotspot succeed");
                Bundle params = new Bundle();
                params.putString("ssid", mSsidEditText.getText().toString());
                params.putString("password", mPasswordEditText.getText().toString());
                setResult(Activity.RESULT_OK, params);
                finish();
            } else {
                if (event == null) {
                    setTipText(getString(R.string.str_ap_connect_failed), R.color.color_warning);
                    mPasswordEditText.requestFocus(mPasswordEditText.getText().length());
                } else {
                    // Reason 2 points the user at the SSID field and reason 1 at the password. Any
                    // other reason gets the generic failure tip.
                    if (event.reason == 2) {
                        setTipText(getString(R.string.str_ap_no_found), R.color.color_warning);
                        mSsidEditText.requestFocus(mSsidEditText.getText().length());
                    } else if (event.reason == 1) {
                        setTipText(getString(R.string.str_upgrade_wifi_wrong_password), R.color.color_warning);
                        mPasswordEditText.requestFocus(mPasswordEditText.getText().length());
                    } else {
                        setTipText(getString(R.string.str_ap_connect_failed), R.color.color_warning);
                        mPasswordEditText.requestFocus(mPasswordEditText.getText().length());
                    }
                }
                // A null event is logged with reason -1.
                OLog.info(TAG, "connect mobile hotspot failed with reason: %s",
                        event != null ? event.reason : -1);
                // Re-enable both fields and confirm so the user can correct the input and retry.
                // The button label changes to the network-connect text.
                mSsidEditText.setEnabled(true);
                mPasswordEditText.setEnabled(true);
                setConfirmEnabled(true);
                setConfirmButton(getString(R.string.str_network_connect), R.style.first_choice_no_shadow);
            }
        }
    }
}
