/*
 * Hands the phone hotspot's SSID and password to the linked device and waits for it to join,
 * running WifiConnectTask on an io thread and delivering its result on the main thread.
 * updateUiState is the single place that derives buttons, tip and enablement from three inputs:
 * the device link, whether the hotspot is on, and the connecting flag; broadcasts, GATT events,
 * text edits and onStart all lead into it. A hotspot-state receiver, an EventBus subscription and
 * a local service are set up in onAttach and removed in onDetach. Two tips layers, open-hotspot
 * and close-Wi-Fi, take the input area's place and close through Back or their own buttons.
 */
package com.soldelix.tonot.app.connect;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.ColorRes;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldelix.tonot.R;
import com.soldelix.tonot.common.app.AppProperties;
import com.soldelix.tonot.common.app.AppUtil;
import com.soldelix.tonot.common.app.NetUtils;
import com.soldelix.tonot.common.events.ToggleEvent;
import com.soldelix.tonot.common.events.connection.BluetoothConnectEvent;
import com.soldelix.tonot.common.events.media.WifiApConnectFragVisibilityRequest;
import com.soldelix.tonot.sdk.bluetooth.GattSyncManager;
import com.soldelix.tonot.sdk.event.GlassWifiConnectStateEvent;
import com.soldelix.tonot.sdk.event.LocalServiceManager;
import com.soldelix.tonot.sdk.event.Request;
import com.soldelix.tonot.sdk.event.RequestListener;
import com.soldelix.tonot.sdk.framework.SyncManager;
import com.soldelix.tonot.sdk.sync.wifi.WifiConnectTask;
import com.soldelix.tonot.uibase.frags.AppFragment;
import com.soldelix.tonot.uibase.frags.FullScreenFragment;
import com.veldafen.olog.OLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Overlay screen that asks for the phone hotspot's SSID and password and has the connected device
 * join it. It finishes with RESULT_OK and the ssid, password, ip_address and tcp_channel_port
 * extras, or with RESULT_CANCELED. While `connecting` is true, input and the negative button stay
 * locked.
 */
public class MobileApConnectFragment extends FullScreenFragment implements TextWatcher {
    private static final String TAG = "MobileApConnectFragment";
    /**
     * Set true in startConnect and cleared by a result or by resetConnectingState; onTextChanged
     * and onNegativeClicked return early while it is true.
     */
    private boolean connecting = false;
    /**
     * True until the first finish call starts the fade-out.
     */
    private boolean shouldAnimate = true;
    /**
     * Only one state broadcast is ever dropped, because nothing sets this back to true.
     */
    private boolean ignoreNextApState = true;  // 第一次进入app时开启mobileAp监听不执行
    /**
     * Starting visibility only; the live state is kept in the password input's is_password_showed
     * tag.
     */
    private boolean passwordShown = false;
    /**
     * Tracks whether the open-hotspot tips layer replaces the input area; toggleOpenApTips flips
     * it and onKeyDown reads it.
     */
    private boolean openApTipsShown = false;
    /**
     * Same role for the close-Wi-Fi tips layer.
     */
    private boolean closeWifiTipsShown = false;
    private LinearLayout inputArea;
    private LinearLayout openApTips;
    private LinearLayout closeWifiTips;
    private TextView titleText;
    private TextView tipsText;
    private Button positiveButton;
    private Button negativeButton;
    private EditText ssidInput;
    private EditText passwordInput;
    private ImageView passwordVisibilitySwitcher;
    /**
     * Null whenever no receiver is registered, so it doubles as the registration marker.
     */
    private BroadcastReceiver apStateReceiver;
    /**
     * The last connect subscription; it stays set after unsubscribe, which resetConnectingState
     * relies on to know a connect was started.
     */
    private Subscription subscription;

    /**
     * Set in initViews; refreshSsidFromWifi and onPositiveClicked read it, so they need initViews
     * to have run.
     */
    private WifiManager wifiManager;

    /**
     * The SSID and password last submitted or received as arguments; a successful result reports
     * these, not the live input text.
     */
    private String savedSsid;
    private String savedPassword;

    /**
     * The tag holds a Boolean, and initData stores it before this listener is attached. Without
     * it, the unboxing cast would throw on a null tag.
     */
    private View.OnClickListener passwordToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Example: the tag holds false, so showed becomes true and the password turns visible.
            boolean showed = !(boolean) passwordInput.getTag(R.id.is_password_showed);
            setPasswordVisible(showed);
            passwordInput.setTag(R.id.is_password_showed, showed);
            // Changing the input type can move the cursor, so it is put back at the end of the
            // text.
            passwordInput.setSelection(passwordInput.getText().toString().length());
        }
    };

    /**
     * Kept in a field so onDetach can unregister the same listener instance it registered.
     */
    private RequestListener visibilityRequestListener = request -> apVisibilityHandler(request);

    /**
     * Clickable part of a failure tip; linkifyCommaTip attaches it after the full-width comma.
     */
    private class TetherSettingsSpan extends ClickableSpan {

        @Override
        public void onClick(View widget) {
            // Passing true opens the settings without touching the open-hotspot tips layer.
            openTetherSettings(true);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // super is not called, so the default link colour and underline are not applied; the
            // link shows only in app_color.
            ds.setColor(AppProperties.getInstance().getColor(R.color.app_color));
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_ap_connect_fragment;
    }

    @Override
    protected boolean isOverlay() {
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // State may have changed while the screen was stopped; before the views are bound,
        // updateUiState returns at once.
        updateUiState();
    }

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        super.initViews(view, savedInstanceState);
        // Views are bound here, before initData runs, which needs all of them.
        titleText = view.findViewById(R.id.tv_title);
        inputArea = view.findViewById(R.id.ll_input_area);
        openApTips = view.findViewById(R.id.ll_open_ap_tips);
        closeWifiTips = view.findViewById(R.id.ll_close_wifi_tips);
        tipsText = view.findViewById(R.id.tv_tips);
        positiveButton = view.findViewById(R.id.btn_positive);
        negativeButton = view.findViewById(R.id.btn_negative);
        ssidInput = view.findViewById(R.id.first_input_edittext);
        passwordInput = view.findViewById(R.id.second_input_edittext);
        passwordVisibilitySwitcher = view.findViewById(R.id.password_visibility_switcher);

        // Buttons get their listeners here. The tips' own buttons are looked up once, since they
        // are not stored in fields.
        positiveButton.setOnClickListener(v -> onPositiveClicked(v));
        negativeButton.setOnClickListener(v -> onNegativeClicked(v));
        view.findViewById(R.id.tv_cancel).setOnClickListener(v -> onCancelClicked(v));
        view.findViewById(R.id.btn_open_ap_setting).setOnClickListener(v -> onOpenApSettingClicked(v));
        view.findViewById(R.id.btn_open_wifi_setting).setOnClickListener(v -> onOpenWifiSettingsClicked(v));
        view.findViewById(R.id.btn_cancel_close_wifi).setOnClickListener(v -> onCancelCloseWifiClicked(v));
        // This stays false once finish() has started the fade-out, so a rebuilt view does not fade
        // in again.
        if (shouldAnimate) {
            // The fade-in runs only while shouldAnimate is still true.
            mContentView.startAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.fast_faded_in));
        }

        // Taken from the application context, so the manager does not hold the Activity.
        wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private void onOpenApSettingClicked(View v) {
        // false also hides the open-hotspot tips, since this button lives on that layer.
        openTetherSettings(false);
    }

    /**
     * The tag must be set before the toggle listener is attached. initInputs runs last because it
     * may start a connection at once.
     */
    @Override
    protected void initData() {
        // The title and button state are set first, so the screen is correct before the inputs are
        // filled.
        initTitle();
        updateUiState();
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordInput.setTag(R.id.is_password_showed, passwordShown);
        passwordVisibilitySwitcher.setOnClickListener(passwordToggleListener);
        setPasswordVisible(passwordShown);
        setupEditorActions();
        ssidInput.addTextChangedListener(this);
        passwordInput.addTextChangedListener(this);
        // Filling the inputs fires the text watchers attached just above, which refresh the
        // positive button.
        initInputs();
    }

    private void initTitle() {
        // getArguments() is used without a null check, so this screen needs an arguments Bundle; a
        // missing or empty "title" hides the title view.
        String title = getArguments().getString("title");
        if (!TextUtils.isEmpty(title)) {
            titleText.setText(title);
            titleText.setVisibility(View.VISIBLE);
        } else {
            titleText.setVisibility(View.GONE);
        }
    }

    private void initInputs() {
        WifiManager wifiManager = (WifiManager) getContext()
                .getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        savedSsid = NetUtils.getWifiApSsid(wifiManager);
        Bundle args = getArguments();
        // The SSID and password come from the "ssid" and "password" arguments; either may be
        // missing.
        savedSsid = args.getString("ssid");
        savedPassword = args.getString("password");
        if (!TextUtils.isEmpty(savedSsid)) {
            ssidInput.setText(savedSsid);
        }
        if (!TextUtils.isEmpty(savedPassword)) {
            passwordInput.setText(savedPassword);
        }
        // Focus is set after filling, so it lands on the first empty field.
        focusEmptyInput();

        // 如果在一开始就得到了ssid和密码，则执行连接并处理连接结果，否则显示键盘
        if (!TextUtils.isEmpty(savedSsid) && !TextUtils.isEmpty(savedPassword)) {
            // The view argument is never read in onPositiveClicked, so null is passed.
            onPositiveClicked(null);
        } else {
            // Opens the keyboard when something still has to be typed.
            AppUtil.toggleSoftInput(getActivity(), ssidInput);
        }
    }

    private void setupEditorActions() {
        // Next moves to the password field and Done may start a connection.
        ssidInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        ssidInput.setOnEditorActionListener((v, actionId, event) -> onSsidEditorAction(v, actionId, event));
        passwordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwordInput.setOnEditorActionListener((v, actionId, event) -> onPasswordEditorAction(v, actionId, event));
    }

    private boolean onSsidEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            passwordInput.requestFocus(passwordInput.getText().length());
            // Returning true consumes the action, so the IME does not also run its default
            // behaviour.
            return true;
        }
        return false;
    }

    private boolean onPasswordEditorAction(TextView v, int actionId, KeyEvent event) {
        // The Done key only connects when the positive button is enabled, so invalid input never
        // starts a connection.
        if (actionId == EditorInfo.IME_ACTION_DONE && positiveButton.isEnabled()) {
            onPositiveClicked(null);
            return true;
        }
        return false;
    }

    private void setPasswordVisible(boolean visible) {
        if (visible) {
            // The PASSWORD variation bits are a subset of VISIBLE_PASSWORD, so this OR gives the
            // visible-password variant.
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordVisibilitySwitcher.setImageResource(R.drawable.show_password);
        } else {
            // Reverts to the masked variant and the hidden-password icon.
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordVisibilitySwitcher.setImageResource(R.drawable.hide_password);
        }
    }

    // 根据当前连接状态更新ui
    private void updateUiState() {
        // This can run from onStart or a broadcast before the views are bound, so it does nothing
        // until they exist.
        if (positiveButton == null || negativeButton == null) {
            return;
        }
        // Checks go in priority order: device link first, then hotspot, then the connecting state.
        // Only the last branch can enable the positive button.
        if (!SyncManager.getInstance().isDeviceConnected()) {
            // Losing the device link cancels any running connection and unlocks the inputs.
            resetConnectingState();
            positiveButton.setEnabled(false);
            negativeButton.setVisibility(View.VISIBLE);
            setPositiveButtonText(getString(R.string.str_network_connect));
            setTipsMessage(getString(R.string.str_bluetooth_disconnect_tips), R.color.color_warning);
        } else if (!NetUtils.isWifiApEnabled(getContext())) {
            resetConnectingState();
            positiveButton.setEnabled(false);
            negativeButton.setVisibility(View.VISIBLE);
            // In this state the negative button opens the tethering settings, as onNegativeClicked
            // checks the same hotspot state.
            negativeButton.setText(R.string.str_open_ap_setting);
            setPositiveButtonText(getString(R.string.str_network_connect));
            setTipsMessage(getString(R.string.str_ap_close_tips), R.color.color_warning);
        } else {
            if (connecting) {
                positiveButton.setEnabled(false);
                // The negative button is hidden while connecting, so nothing can open a tips layer
                // mid-task.
                negativeButton.setVisibility(View.GONE);
            } else {
                negativeButton.setVisibility(View.VISIBLE);
                // With the hotspot on, the negative button shows or hides the open-hotspot tips.
                negativeButton.setText(R.string.str_check_ap_info);
                positiveButton.setEnabled(isInputValid());
            }
            // A null message hides the tip.
            setTipsMessage(null, R.color.app_text);
        }
    }

    private void setTipsMessage(String msg, @ColorRes int colorResId) {
        // Before initViews the tip view is null, so the call does nothing.
        if (tipsText == null) {
            return;
        }
        // An empty message only hides the tip and keeps the old text and color.
        if (!TextUtils.isEmpty(msg)) {
            tipsText.setText(msg);
            tipsText.setTextColor(getResources().getColor(colorResId));
        }
        tipsText.setVisibility(TextUtils.isEmpty(msg) ? View.GONE : View.VISIBLE);
    }

    private void setPositiveButtonText(String msg) {
        if (positiveButton == null) {
            return;
        }
        if (!TextUtils.isEmpty(msg)) {
            // Empty text leaves the current label unchanged.
            positiveButton.setText(msg);
        }
    }

    /**
     * An empty SSID from the hotspot leaves the current input and savedSsid unchanged.
     */
    private void refreshSsidFromWifi() {
        if (!TextUtils.isEmpty(NetUtils.getWifiApSsid(wifiManager))) {
            MobileApConnectFragment.this.savedSsid = NetUtils.getWifiApSsid(wifiManager);
            // setText fires the text watchers, so the positive button is re-evaluated.
            ssidInput.setText(savedSsid);
        }
    }

    // 将光标定位到Ssid或者Password的EditText的结尾
    private void focusEmptyInput() {
        if (ssidInput == null || passwordInput == null) {
            return;
        }
        // Both fields are read as text, so an empty field gives length 0 here.
        String ssid = ssidInput.getText().toString();
        String password = passwordInput.getText().toString();
        // Focus goes to the SSID field whenever it is empty, whatever the password holds.
        // Otherwise it goes to the password field.
        if (TextUtils.isEmpty(ssid) && TextUtils.isEmpty(password)) {
            ssidInput.requestFocus(ssid.length());
        } else if (TextUtils.isEmpty(ssid) && !TextUtils.isEmpty(password)) {
            ssidInput.requestFocus(ssid.length());
        } else {
            // Reached only when the SSID has text.
            passwordInput.requestFocus(password.length());
        }
    }

    // 注册通知，监听开启和关闭mobile hotspot
    private void registerApStateReceiver() {
        // Registering twice would deliver every broadcast twice, so a receiver that already exists
        // is reused.
        if (apStateReceiver != null) {
            return;
        }
        apStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra yields 0, which is neither 11 nor 13, so the broadcast is
                // ignored.
                int wifiApState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                // 11：热点已关闭，13：热点已开启
                if (wifiApState == 11 || wifiApState == 13) {
                    if (ignoreNextApState) {
                        ignoreNextApState = false;
                        return;
                    }
                    // The SSID is refreshed first so that focusEmptyInput and updateUiState see
                    // the new text.
                    refreshSsidFromWifi();
                    focusEmptyInput();
                    updateUiState();
                    // Other screens are told the new hotspot on/off state after this screen has
                    // refreshed itself.
                    EventBus.getDefault().post(new ToggleEvent(NetUtils.isWifiApEnabled(getContext())));
                }
            }
        };
        // Listens for the hotspot state broadcast by its action string.
        IntentFilter filter = new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED");
        getContext().registerReceiver(apStateReceiver, filter);
    }

    /**
     * This pairs with the registration in onAttach.
     */
    private void unregisterApStateReceiver() {
        if (apStateReceiver == null) {
            return;
        }
        getContext().unregisterReceiver(apStateReceiver);
        // Clearing the field lets a later onAttach register again.
        apStateReceiver = null;
    }

    // 切换开启Ap的Tips和主界面
    private void toggleOpenApTips() {
        if (openApTips == null || inputArea == null) {
            return;
        }
        // The flag is flipped after the views are swapped. onKeyDown reads it to decide whether
        // Back only closes this layer.
        if (openApTipsShown) {
            // Back to the input area.
            inputArea.setVisibility(View.VISIBLE);
            openApTips.setVisibility(View.GONE);
        } else {
            // The tips layer covers the input area.
            inputArea.setVisibility(View.GONE);
            openApTips.setVisibility(View.VISIBLE);
        }
        openApTipsShown = !openApTipsShown;
    }

    // 切换关闭wifi的Tips和主界面
    private void toggleCloseWifiTips() {
        if (closeWifiTips == null || inputArea == null) {
            return;
        }
        // Same swap as toggleOpenApTips, for the close-Wi-Fi layer.
        if (closeWifiTipsShown) {
            inputArea.setVisibility(View.VISIBLE);
            closeWifiTips.setVisibility(View.GONE);
        } else {
            inputArea.setVisibility(View.GONE);
            closeWifiTips.setVisibility(View.VISIBLE);
        }
        closeWifiTipsShown = !closeWifiTipsShown;
    }

    /**
     * Inputs are captured before anything else so the success result reports exactly what was
     * submitted.
     */
    private void onPositiveClicked(View view) {
        // Values are taken as they stand; this path does not run isInputValid, so the auto-connect
        // from initInputs passes them on unchecked.
        savedSsid = ssidInput.getText().toString();
        savedPassword = passwordInput.getText().toString();
        // Refreshes the buttons with the current link and hotspot state before the checks below.
        updateUiState();
        // On the device family matched here, if the phone's own Wi-Fi is joined to a network whose
        // SSID starts with the prefix below, the user is first asked to close Wi-Fi and no
        // connection starts.
        if (AppUtil.isXiaomiDevice() && NetUtils.isWifiConnected(getContext())) {
            // The phone's connected SSID is compared with the glasses' name prefix.
            String connectedSsid = NetUtils.getConnectedSsid(wifiManager);
            if (connectedSsid != null && connectedSsid.startsWith("TONOT")) {
                OLog.info(TAG, "mobile wifi is available，request close first!");
                toggleCloseWifiTips();
                return;
            }
        }
        // Starts with the captured values, not the fields' later contents.
        startConnect(savedSsid, savedPassword);
    }

    private void onNegativeClicked(View view) {
        // While a connection runs, this button is hidden and clicks are ignored.
        if (connecting) {
            return;
        }
        if (!NetUtils.isWifiApEnabled(getContext())) {
            // Hotspot off: opening the settings leaves the tips layers as they are.
            openTetherSettings(true);
        } else {
            // Hotspot on: the tips layer is shown or hidden and the keyboard is closed so it does
            // not cover the tips.
            toggleOpenApTips();
            AppUtil.hideSoftInput(getContext(), getView());
        }
    }

    private void onCancelClicked(View view) {
        // Any running connect is stopped before the canceled result is set.
        resetConnectingState();
        setResult(Activity.RESULT_CANCELED);
        // finish here goes through the fade-out in finish(boolean).
        finish();
    }

    private void onCancelCloseWifiClicked(View view) {
        if (closeWifiTipsShown) {
            // Only closes an open layer; it never opens one.
            toggleCloseWifiTips();
        }
    }

    // 打开热点设置页面
    private void openTetherSettings(boolean runEnableCheck) {
        // This opens the system tethering screen by explicit component. When called with false
        // (from the tips' own button), it also hides the open-hotspot tips.
        Intent intent = new Intent("/");
        // Explicit component of the system Settings app's tethering screen.
        ComponentName componentName = new ComponentName("com.android.settings", "com.android.settings.TetherSettings");
        intent.setComponent(componentName);
        // This action replaces the "/" passed to the constructor.
        intent.setAction("android.intent.action.VIEW");
        startActivity(intent);
        if (!runEnableCheck) {
            toggleOpenApTips();
        }
    }

    private void onOpenWifiSettingsClicked(View view) {
        // Opens Wi-Fi settings and flips the close-Wi-Fi layer, which is open when its button is
        // tapped.
        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        toggleCloseWifiTips();
    }

    private void startConnect(String ssid, String password) {
        // The keyboard is hidden even when no connect starts.
        AppUtil.hideSoftInput(getContext(), getView());
        // If the hotspot is off, this returns silently after hiding the keyboard. The UI was
        // already updated by updateUiState.
        if (!NetUtils.isWifiApEnabled(getContext())) {
            return;
        }
        if (!SyncManager.getInstance().isDeviceConnected()) {
            // Device link lost: the button is disabled and the warning shown, and no task starts.
            positiveButton.setEnabled(false);
            setTipsMessage(getString(R.string.str_bluetooth_disconnect_tips), R.color.color_warning);
            return;
        }
        // All inputs are locked before the task starts so the submitted values cannot change while
        // connecting.
        connecting = true;
        ssidInput.setEnabled(false);
        passwordInput.setEnabled(false);
        positiveButton.setEnabled(false);
        negativeButton.setVisibility(View.GONE);
        setTipsMessage(null, R.color.app_text);
        // The button label shows progress while the task runs.
        setPositiveButtonText(getString(R.string.tips_network_connecting));
        connectHotspot(ssid, password);
    }

    private void connectHotspot(String ssid, String password) {
        // The subscription is kept so resetConnectingState can stop it.
        OLog.info(TAG, "start connect mobile hotspot");
        // subscribeOn applies upstream wherever it is placed, so WifiConnectTask runs on the io
        // scheduler and its result arrives on the main thread.
        subscription = Observable.fromCallable(new WifiConnectTask(ssid, password))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::onConnectResult, this::onConnectError);
    }

    /**
     * A thrown error goes through the same path as an empty result, so the user sees the generic
     * failure tip.
     */
    private void onConnectError(Throwable throwable) {
        OLog.e(TAG, "glass connect mobile hotspot throws exception. ", throwable);
        // A null event takes the generic failure branch.
        onConnectResult(null);
    }

    private void resetConnectingState() {
        if (subscription != null) {
            // Unsubscribing stops delivery of a pending result; connecting is cleared only when a
            // connect was started.
            subscription.unsubscribe();
            connecting = false;
        }
        if (ssidInput != null && passwordInput != null) {
            // Inputs are re-enabled even when no task ever ran.
            ssidInput.setEnabled(true);
            passwordInput.setEnabled(true);
        }
    }

    private void onConnectResult(GlassWifiConnectStateEvent event) {
        // Late results are dropped after detach, or after a cancel has cleared `connecting`.
        if (getActivity() == null) {
            return;
        }
        if (!connecting) {
            return;
        }
        // Cleared before branching, so both outcomes leave the screen idle.
        connecting = false;
        // Only a non-empty IP address counts as success. An event without one falls into the
        // failure branches by its reason code.
        if (event != null && !TextUtils.isEmpty(event.ipAddress)) {
            OLog.info(TAG, "connect mobile hotspot succeed");
            Bundle args = new Bundle();
            // The success result carries the captured values plus the address and port from the
            // event.
            args.putString("ssid", savedSsid);
            args.putString("password", savedPassword);
            args.putString("ip_address", event.ipAddress);
            args.putInt("tcp_channel_port", event.tcpChannelPort);
            // The result is set before finish starts the fade-out.
            setResult(Activity.RESULT_OK, args);
            finish();
        } else {
            if (event == null) {
                setTipsMessage(getString(R.string.str_ap_connect_failed), R.color.color_warning);
                passwordInput.requestFocus(passwordInput.getText().length());
            } else if (event.reason == 2) {
                // Reason 2 shows the not-found tip and moves focus to the SSID field.
                setTipsMessage(getString(R.string.str_ap_no_found), R.color.color_warning);
                // Runs after setTipsMessage, because it reads the tip text that was just set.
                linkifyCommaTip();
                ssidInput.requestFocus(ssidInput.getText().length());
            } else if (event.reason == 1) {
                // Reason 1 shows the password tip and moves focus to the password field.
                setTipsMessage(getString(R.string.tips_ap_password_error), R.color.color_warning);
                linkifyCommaTip();
                passwordInput.requestFocus(passwordInput.getText().length());
            } else {
                // Any other reason, like a null event, shows the generic failure tip.
                setTipsMessage(getString(R.string.str_ap_connect_failed), R.color.color_warning);
                passwordInput.requestFocus(passwordInput.getText().length());
            }
            // A null event is logged as reason -1.
            OLog.debug(TAG, "connect mobile hotspot failed with reason: %s",
                    event == null ? -1 : event.reason);
            // Restores the idle controls so the user can edit the values and try again.
            ssidInput.setEnabled(true);
            passwordInput.setEnabled(true);
            positiveButton.setEnabled(true);
            negativeButton.setVisibility(View.VISIBLE);
            setPositiveButtonText(getString(R.string.str_network_connect));
        }
    }

    /**
     * Makes the text after the first full-width comma open the tethering settings. For "A，B", only
     * "B" becomes clickable. Text without that comma is left unchanged.
     */
    private void linkifyCommaTip() {
        if (tipsText == null) {
            return;
        }
        String wholeTip = tipsText.getText().toString();
        if (!wholeTip.contains("，")) {
            return;
        }
        SpannableStringBuilder style = new SpannableStringBuilder(wholeTip);
        // The span starts one character after the first full-width comma and runs to the end of
        // the text.
        style.setSpan(new TetherSettingsSpan(),
                wholeTip.indexOf("，") + 1,
                wholeTip.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // A ClickableSpan gets no taps unless the TextView has LinkMovementMethod.
        tipsText.setMovementMethod(LinkMovementMethod.getInstance());
        tipsText.setText(style);
    }

    /**
     * The SSID must not be empty. The password must be empty or 8 to 63 characters long, which is
     * the WPA passphrase length range. For example, lengths 0, 8 and 63 pass, while 7 and 64 fail.
     */
    private boolean isInputValid() {
        // An SSID of only spaces counts as non-empty.
        if (TextUtils.isEmpty(ssidInput.getText())) {
            return false;
        }
        int pwdLen = passwordInput.getText().toString().length();
        // Example: an 8-character password with a non-empty SSID returns true.
        return (pwdLen >= 8 && pwdLen <= 63)
                || pwdLen == 0;
    }

    // GATT连接状态发生改变时，更新UI
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGattStateChanged(BluetoothConnectEvent event) {
        // Only the change from connected to idle refreshes the screen. Other transitions are
        // ignored.
        if (event.source == GattSyncManager.GattState.STATE_CONNECTED && event.target == GattSyncManager.GattState.STATE_IDLE) {
            // After the link drops, updateUiState takes its not-connected branch and cancels any
            // running connect.
            updateUiState();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Edits are ignored while connecting, though the inputs are also disabled then.
        if (connecting) {
            return;
        }
        // If the hotspot is off, a full refresh keeps the button disabled and shows the warning.
        // Otherwise only the input check is needed.
        if (!NetUtils.isWifiApEnabled(getContext())) {
            updateUiState();
        } else {
            // Hotspot on: only the input check decides the button.
            positiveButton.setEnabled(isInputValid());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The receiver is registered once per attach and paired with unregisterApStateReceiver in
        // onDetach.
        registerApStateReceiver();
        // EventBus throws when an already registered subscriber registers again, so each attach
        // has to be matched by the unregister in onDetach.
        EventBus.getDefault().register(this);
        // Answers visibility queries under the key "WifiApConnectFragVisibilityRequest" while
        // attached.
        LocalServiceManager.getInstance().registerService("WifiApConnectFragVisibilityRequest",
                visibilityRequestListener);
    }

    @Override
    protected void onFragmentVisible() {
        super.onFragmentVisible();
        // The hotspot may have changed while the screen was hidden, so the SSID and focus are
        // refreshed.
        refreshSsidFromWifi();
        focusEmptyInput();
    }

    @Override
    protected void onFragmentInvisible(AppFragment fragment) {
        super.onFragmentInvisible(fragment);
        // The keyboard is closed so it does not stay over the next screen.
        AppUtil.hideSoftInput(getContext(), getView());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops a running connect so its result cannot reach views that no longer exist.
        resetConnectingState();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Uses the same listener instance and key as the registration in onAttach.
        LocalServiceManager.getInstance().unregisterService("WifiApConnectFragVisibilityRequest",
                visibilityRequestListener);
        // Done after the other cleanup calls, mirroring onAttach in reverse.
        unregisterApStateReceiver();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Back is always consumed. It closes an open tips layer first, and only otherwise cancels the
     * screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Layers close first: open-hotspot before close-Wi-Fi.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (openApTipsShown) {
                toggleOpenApTips();
                return true;
            } else if (closeWifiTipsShown) {
                toggleCloseWifiTips();
                return true;
            } else {
                onCancelClicked(null);
                return true;
            }
        }
        // Keys other than Back go to the base class.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The first call starts the fade-out and calls finish again after the animation's duration.
     * That second call sees shouldAnimate false and really finishes.
     */
    @Override
    public void finish(boolean removeTask) {
        // The flag is cleared before the delayed call, so the delayed call takes the else branch.
        if (shouldAnimate) {
            shouldAnimate = false;
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.fast_faded_out);
            mContentView.startAnimation(animation);
            // Posted on mainHandler for the animation's duration, so the real finish happens when
            // the fade-out ends.
            mainHandler.postDelayed(() -> {
                finishAfterAnimation(removeTask);
            }, animation.getDuration());
            return;
        } else {
            super.finish(removeTask);
        }
    }

    private void finishAfterAnimation(boolean removeTask) {
        // Goes back into finish, which now skips the animation.
        finish(removeTask);
    }

    /**
     * Answers a visibility query by marking this screen as visible. It is registered only between
     * onAttach and onDetach.
     */
    private static boolean apVisibilityHandler(Request request) {
        // Only WifiApConnectFragVisibilityRequest is expected here; any other request type would
        // throw ClassCastException.
        WifiApConnectFragVisibilityRequest fragVisibilityRequest = (WifiApConnectFragVisibilityRequest) request;
        // Sets the request's visible flag to true and returns false.
        fragVisibilityRequest.visible = true;
        return false;
    }
}
