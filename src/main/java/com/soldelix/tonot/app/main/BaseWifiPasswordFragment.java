/*
 * Shows a password prompt for a Wi-Fi network, naming the network from the device's current Wi-Fi
 * connection or, failing that, from its own hotspot, and asks for a network name only when neither
 * gives one. initLayout reads both SSIDs when shouldReadWifiInfo allows it, picks one of three
 * layouts from them, and then registers the fragment as the text watcher of both fields.
 * onTextChanged re-decides on every edit whether confirm is enabled, from the live Wi-Fi and
 * hotspot state and the password length.
 */
package com.soldelix.tonot.app.main;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.FrameLayout;

import com.soldelix.tonot.R;
import com.soldelix.tonot.common.app.NetUtils;
import com.soldelix.tonot.uibase.input.TwoInputFragment;

/**
 * 确认或输入密码
 */
public class BaseWifiPasswordFragment extends TwoInputFragment implements TextWatcher {

    /**
     * Filled from the Wi-Fi service in initLayout when shouldReadWifiInfo is true. A detected SSID
     * takes precedence over hotspotSsid.
     */
    protected String detectedSsid;
    /**
     * SSID of the device's own access point, shown in the tips only when detectedSsid is empty.
     */
    protected String hotspotSsid;

    @Override
    protected void initLayout(FrameLayout mAppContentView) {
        super.initLayout(mAppContentView);

        mPasswordEditText.setHint(R.string.tips_input_wifi_password);
        // The password variation masks the typed characters.
        mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        setConfirmButton(getString(R.string.str_confirm), R.style.first_choice_no_shadow);
        setCancelButton(getString(R.string.str_cancel), R.style.another_choice_no_shadow);

        // When shouldReadWifiInfo returns false the two fields are not overwritten, so whatever
        // they already hold decides the layout below.
        if (shouldReadWifiInfo()) {
            WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            detectedSsid = NetUtils.getConnectedSsid(wifiManager);
            hotspotSsid = NetUtils.getWifiApSsid(wifiManager);
        }

        // With a known network the name field is hidden and confirm starts enabled, since an empty
        // password also passes the length check in onTextChanged.
        if (!TextUtils.isEmpty(detectedSsid)) {
            mSsidEditText.setVisibility(View.GONE);
            String ssidTips = getString(R.string.str_wifi_password_import_tips, detectedSsid);
            setTips(getString(R.string.tips_input_wifi_info), ssidTips);
            setConfirmEnabled(true);
        } else if (!TextUtils.isEmpty(hotspotSsid)) {
            mSsidEditText.setVisibility(View.GONE);
            String ssidTips = getString(R.string.str_wifi_password_import_tips, hotspotSsid);
            setTips(getString(R.string.tips_input_wifi_info), ssidTips);
            setConfirmEnabled(true);
        } else {
            // With no SSID from either source the user must type a name, so confirm starts
            // disabled.
            mSsidEditText.setHint(R.string.tips_input_wifi_ssid);
            setTips(getString(R.string.tips_input_empty_wifi), "");
            mSsidEditText.setVisibility(View.VISIBLE);
            setConfirmEnabled(false);
        }
        // Both fields share this fragment as watcher, so an edit in either one re-runs the check
        // in onTextChanged.
        mSsidEditText.addTextChangedListener(this);
        mPasswordEditText.addTextChangedListener(this);
    }

    @Override
    protected boolean shouldShowTitle() {
        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // With Wi-Fi connected the check uses detectedSsid, and with the hotspot enabled it uses
        // hotspotSsid. With neither active, only the password length below decides.
        if (NetUtils.isWifiConnected(getContext())) {
            // While mProcessing is set, edits leave the confirm state as it is.
            if (mProcessing) {
                return;
            }
            if (TextUtils.isEmpty(detectedSsid) && TextUtils.isEmpty(mSsidEditText.getText())) {
                setConfirmEnabled(false);
                return;
            }
        } else if (NetUtils.isWifiApEnabled(getContext())) {
            if (mProcessing) {
                return;
            }
            if (TextUtils.isEmpty(hotspotSsid) && TextUtils.isEmpty(mSsidEditText.getText())) {
                setConfirmEnabled(false);
                return;
            }
        }
        // 验证密码
        String pwd = mPasswordEditText.getText().toString();
        int len = pwd.length();
        // Accepts an empty password or 8 to 63 characters: 7 characters disable confirm, 8 enable
        // it, 64 disable it again.
        if ((len >= 8 && len <= 63) || len == 0) {
            setConfirmEnabled(true);
        } else {
            setConfirmEnabled(false);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Defaults to reading the Wi-Fi service, and subclasses can override it to skip that.
     */
    protected boolean shouldReadWifiInfo() {
        return true;
    }

}
