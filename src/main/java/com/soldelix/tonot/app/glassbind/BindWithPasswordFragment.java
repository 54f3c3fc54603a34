/*
 * Asks for the device password after the first bind was rejected, and retries pairing until it
 * succeeds, the user gives up or the radio goes off. onConfirm hashes the typed text and sends it
 * with the device address. The answer comes back as a DisconnectEvent or RefreshEvent through
 * EventBus while the fragment is visible. Failures keep this screen open with a tip and are
 * counted in failedAttempts, and mProcessing blocks the length check while a request is out. Each
 * exit reports to BindGlassFragment through setResult, using RESULT_OK, RESULT_CANCELED, 273 or
 * the params flags it reads.
 */
package com.soldelix.tonot.app.glassbind;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.soldelix.tonot.R;
import com.soldelix.tonot.common.app.AppUtil;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.events.RefreshEvent;
import com.soldelix.tonot.common.events.connection.DisconnectEvent;
import com.soldelix.tonot.sdk.framework.SyncManager;
import com.soldelix.tonot.sdk.log.HexUtils;
import com.soldelix.tonot.sdk.log.Logger;
import com.soldelix.tonot.uibase.frags.AppFragment;
import com.soldelix.tonot.uibase.input.InputFragment;
import com.veldafen.olog.OLog;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BindWithPasswordFragment extends InputFragment {

    private BroadcastReceiver bluetoothStateReceiver;
    /**
     * Counts failures for the life of this fragment and is never reset, so once it reaches 5 each
     * later failure shows the too-many-times tip.
     */
    private int failedAttempts = 0;

    @Override
    protected void initLayout(FrameLayout container) {
        super.initLayout(container);

        setTitles(getString(R.string.str_rebind_password_title), null);
        setCheckBox(null, R.style.normal_checkbox);
        setTipText(getString(R.string.str_set_password_frag_input_tips),
                R.color.color_warning);
        setConfirmButton(getString(R.string.str_ok), R.style.first_choice_no_shadow);
        setCancelButton(getString(R.string.str_cancel), R.style.another_choice_no_shadow);
    }

    @Override
    protected void onConfirm() {
        // Filled in by BindGlassFragment.showRebindWithPassword. An empty or missing address makes
        // confirm do nothing, and the button stays enabled.
        String devAddress = getArguments().getString("device_address");
        if (TextUtils.isEmpty(devAddress)) {
            return;
        }

        AppUtil.hideSoftInput(getContext(), mEditText);
        setConfirmButton(getString(R.string.str_confirming), R.style.first_choice_no_shadow);
        setConfirmEnabled(false);
        // While mProcessing is set, afterTextChanged cannot re-enable the button; onBindFailed
        // clears it.
        mProcessing = true;
        // Clears the tip and replaces any help listener left by a fifth failure, so the next
        // outcome starts from a plain screen.
        setTipText(null, R.color.color_warning);
        setOnConfirmClickListener(null);

        // Only the MD5 hex digest of the typed text is sent, not the text itself.
        String password = HexUtils.md5Hex(getText());

        try {
            SyncManager.getInstance().sendPairInfo(devAddress, password);
        } catch (RemoteException e) {
            // A failed IPC counts as a bind failure with reason -1, so it shows the generic
            // failure tip and adds to the count.
            onBindFailed(-1);
        }
    }

    @Override
    protected void onCancel() {
        OLog.info("BindWithPasswordFragment", "onClkCancelBtn");

        // The disconnect also runs when onStop cancels for a backgrounded app with no child
        // screen.
        SyncManager.getInstance().disconnect();
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (!DataCenter.getInstance().isForeground() && !hasChildFragment()) {
            onCancel();
        }
    }

    @Override
    protected void onFragmentVisible() {
        super.onFragmentVisible();

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        registerBluetoothStateReceiver();
    }

    @Override
    protected void onFragmentInvisible(AppFragment currentCover) {
        super.onFragmentInvisible(currentCover);

        // Unlike BindGlassFragment, this screen also drops the receiver here, so covering it stops
        // radio tracking until it is visible again.
        EventBus.getDefault().unregister(this);
        unregisterBluetoothStateReceiver();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBindFinished(DisconnectEvent ev) {
        if (getActivity() == null) {
            return;
        }

        Logger.infoFormatted("BindWithPasswordFragment", "bind result: %b, reason: %d", ev.connected, ev.reason);
        // Success finishes with RESULT_OK; a failure keeps the screen open for another try.
        if (ev.connected) {
            if (!ev.autoReconnect) {
                DataCenter.getOperator().setInt(277, 1);
            }

            setResult(Activity.RESULT_OK);
            finish();
        } else {
            onBindFailed(ev.reason);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNeedUserConfirm(RefreshEvent ev) {
        if (getActivity() == null) {
            return;
        }

        // This flag makes BindGlassFragment open NeedUserConfirmFragment once this screen closes.
        Bundle args = new Bundle();
        args.putBoolean("need_show_user_confirm", true);
        setResult(Activity.RESULT_OK, args);
        finish();
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Edits are ignored while a pair request is pending, so the disabled button is not turned
        // back on mid-request.
        if (mProcessing) {
            return;
        }

        int len = s.toString().length();
        // Accepts 4 to 16 characters inclusive. For example, "abc" keeps confirm disabled with the
        // tip in warning color, while "abcd" enables it with the tip in hint color.
        boolean enabled = len >= 4 && len <= 16;

        setConfirmEnabled(enabled);
        if (enabled) {
            setTipText(getString(R.string.str_set_password_frag_input_tips),
                    R.color.app_text_hint);
        } else {
            setTipText(getString(R.string.str_set_password_frag_input_tips),
                    R.color.color_warning);
        }
        setOnConfirmClickListener(null);
    }

    /**
     * Becomes the confirm action after five failures. It closes with RESULT_CANCELED and
     * need_show_binding_help, which makes BindGlassFragment open the help page.
     */
    private View.OnClickListener bindingHelpClickListener = this::onBindingHelpClick;

    private void onBindingHelpClick(View v) {
        Bundle args = new Bundle();
        args.putBoolean("need_show_binding_help", true);
        setResult(Activity.RESULT_CANCELED, args);
        finish();
    }

    private void onBindFailed(int reason) {
        Logger.error("BindWithPasswordFragment", "bind failed");

        failedAttempts++;
        // The count is checked before the reason, so the fifth failure shows the limit tip even
        // for a wrong password. For example, four failures with reason -3 show the wrong-password
        // tip, and the fifth switches confirm to the help action.
        if (failedAttempts >= 5) {
            // Masking with 0xffffff keeps the red, green and blue bytes of each color int and
            // drops alpha before formatting.
            String formattedTips = String.format(Locale.ENGLISH,
                    getString(R.string.str_bind_too_many_times),
                    0xffffff & getContext().getResources().getColor(R.color.color_warning),
                    0xffffff & getContext().getResources().getColor(R.color.app_color));
            showTooManyTimesTips(formattedTips);
            setOnConfirmClickListener(bindingHelpClickListener);
        } else if (reason == -3) {
            setTipText(getString(R.string.str_rebind_password_wrong_password),
                    R.color.color_warning);
            setOnConfirmClickListener(null);
        } else {
            setTipText(getString(R.string.str_rebind_failed), R.color.color_warning);
            setOnConfirmClickListener(null);
        }
        // Restores the confirm label and enabled state changed in onConfirm, and clears
        // mProcessing so typing again runs the length check.
        setConfirmButton(getString(R.string.str_ok), R.style.first_choice_no_shadow);
        setConfirmEnabled(true);
        mProcessing = false;
    }

    private void onBluetoothOff() {
        // BindGlassFragment maps 273 to the failure screen with the radio-off result.
        setResult(273);
        finish();
    }

    private void registerBluetoothStateReceiver() {
        if (bluetoothStateReceiver != null) {
            return;
        }

        bluetoothStateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                final int currentState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.STATE_ON);
                final int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE,
                        BluetoothAdapter.STATE_ON);
                OLog.info("BindWithPasswordFragment", "previewState: %d, currentState: %d", previousState,
                        currentState);

                // Same switch-off test as in BindGlassFragment; the receiver unregisters itself
                // first so one switch-off closes the screen only once.
                if ((previousState == BluetoothAdapter.STATE_ON
                        || previousState == BluetoothAdapter.STATE_TURNING_OFF)
                        && currentState == BluetoothAdapter.STATE_OFF) {
                    unregisterBluetoothStateReceiver();
                    onBluetoothOff();
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        getContext().registerReceiver(bluetoothStateReceiver, intentFilter);
    }

    private void unregisterBluetoothStateReceiver() {
        if (bluetoothStateReceiver == null) {
            return;
        }
        getContext().unregisterReceiver(bluetoothStateReceiver);
        bluetoothStateReceiver = null;
    }

    @Override
    protected boolean isKeyboardAutoShow() {
        return true;
    }

    @Override
    protected int getInputLayoutResId() {
        return R.layout.layout_bind_with_password_fragment;
    }

    @Override
    protected boolean isPasswordInput() {
        return true;
    }
}
