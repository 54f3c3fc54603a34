/*
 * Connects to and binds the glasses. initData starts the wave animation and SyncManager.connect,
 * and the outcome arrives later as a BluetoothConnectEvent on the EventBus. A connected state
 * finishes with RESULT_OK. An idle state flagged -2 before binding has started opens a dialog
 * asking whether to continue. onFragmentFinish turns that answer, and the results of child screens
 * (password binding, user confirmation, help page, failure page), into the final result. EventBus
 * and Bluetooth-off receiver registration follow the fragment's visibility. bindStarted and
 * bindSucceedPending carry the binding stage between these callbacks.
 */
package com.soldelix.tonot.app.glassmanage;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.soldelix.tonot.R;
import com.soldelix.tonot.app.glassbind.BindWithPasswordFragment;
import com.soldelix.tonot.app.glassbind.NeedUserConfirmFragment;
import com.soldelix.tonot.app.glassbind.OperatingResultFragment;
import com.soldelix.tonot.common.app.AppProperties;
import com.soldelix.tonot.common.app.AppUtil;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.events.RefreshEvent;
import com.soldelix.tonot.common.events.connection.BluetoothConnectEvent;
import com.soldelix.tonot.sdk.bluetooth.GattSyncManager;
import com.soldelix.tonot.sdk.framework.SyncManager;
import com.soldelix.tonot.sdk.log.Logger;
import com.soldelix.tonot.uibase.confirm.ConfirmRequest;
import com.soldelix.tonot.uibase.frags.AppFragment;
import com.soldelix.tonot.uibase.frags.FullScreenFragment;
import com.soldelix.tonot.uibase.webview.WebViewFragment;
import com.soldelix.tonot.uibase.widget.WaveView;
import com.veldafen.olog.OLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConnectGlassFragment extends FullScreenFragment {

    private static final String TAG = "ConnectGlassFragment";

    private WaveView waveView;
    /**
     * Becomes true in startBinding. After that, every idle event means failure rather than the
     * already-bonded case.
     */
    private boolean bindStarted = false;
    /**
     * Set only when the already-bonded dialog opens. showBindSucceed shows its toast only while
     * this is true and then clears it, so a direct connection finishes without a toast.
     */
    private boolean bindSucceedPending = false;
    /**
     * Non-null exactly while registered, which lets register and unregister be called repeatedly
     * without double work.
     */
    private BroadcastReceiver bluetoothReceiver;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_bind_glass;
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        waveView = rootView.findViewById(R.id.layout_waveview);
        rootView.findViewById(R.id.tv_connect_tips).setOnClickListener(this::openInterruptHelp);
        rootView.findViewById(R.id.btn_cancel).setOnClickListener(this::cancelConnect);
    }

    @Override
    protected void initData() {
        super.initData();
        waveView.setInitialRadius(AppUtil.dpToPx(80.0F));
        waveView.setMaxRadius(AppUtil.dpToPx(150.0F));
        waveView.setDuration(1500L);
        waveView.setStyle(Paint.Style.STROKE);
        waveView.setStrokeWidth(AppUtil.dpToPx(3.0F));
        waveView.start();
        // The connect result is not returned here; it arrives as a BluetoothConnectEvent once this
        // fragment is visible and subscribed.
        SyncManager.getInstance().connect();
    }

    @Override
    protected void onFragmentVisible() {
        super.onFragmentVisible();
        // EventBus throws if a subscriber registers twice, and onFragmentVisible can run repeatedly.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        registerBluetoothReceiver();
    }

    @Override
    protected void onFragmentInvisible(AppFragment prev) {
        super.onFragmentInvisible(prev);
        EventBus.getDefault().unregister(this);
        unregisterBluetoothReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();

        // When the app goes to the background with no child screen on top, the attempt is
        // abandoned and the connection dropped. While a child such as the confirm dialog or
        // password screen is showing, the attempt is kept.
        if (!DataCenter.getInstance().isForeground() && !hasChildFragment()) {
            cancelConnect(null);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGattStateChanged(BluetoothConnectEvent event) {
        // Reaching the connected state ends the flow successfully whether or not the bonded dialog
        // was used.
        if (event.target == GattSyncManager.GattState.STATE_CONNECTED) {
            showBindSucceed();
            setResult(Activity.RESULT_OK);
            finish();
        } else if (event.target == GattSyncManager.GattState.STATE_IDLE) {
            // Example: before startBinding, an idle event with flags -2 opens the dialog, and its
            // payload is unboxed as the has-password flag. The same event after binding started,
            // or an idle event with any other flag, opens the failure page.
            if (!bindStarted && event.flags == -2) {
                bindSucceedPending = true;
                showAlreadyBondedDialog((Boolean) event.payload);
            } else {
                showBindFailed();
            }
        }
    }

    /**
     * The has_password flag rides in the request params, and onFragmentFinish reads it back from
     * data when the user continues.
     */
    private void showAlreadyBondedDialog(boolean hasPassword) {
        ConfirmRequest request = new ConfirmRequest();
        request.setTitle(getString(R.string.str_already_bond_title));
        request.setPositiveButton(getString(R.string.str_continue), R.style.first_choice_no_shadow);
        request.setNegativeButton(getString(R.string.str_cancel), R.style.another_choice_no_shadow);
        Bundle params = request.getParams();
        params.putBoolean("has_password", hasPassword);
        startFragmentForResult(R.id.request_code_bond_to_new_device, request);
    }

    private void openInterruptHelp(View view) {
        Bundle params = new Bundle();
        params.putString("web_url", getString(R.string.glass_connect_interrupt));
        AppFragment frag = new WebViewFragment();
        frag.setArguments(params);
        startFragment(frag);
    }

    /**
     * view is null when called from the back key or onStop. Cancelling always disconnects before
     * finishing.
     */
    private void cancelConnect(View view) {
        OLog.info(TAG, "onClickCancel");
        SyncManager.getInstance().disconnect();
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is consumed so leaving this screen always goes through the disconnect in
            // cancelConnect.
            case KeyEvent.KEYCODE_BACK:
                cancelConnect(null);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onFragmentFinish(int requestCode, int resultCode, Bundle data, Bundle params) {
        // Continuing in the bonded dialog starts binding; any other answer ends the flow
        // cancelled.
        if (requestCode == R.id.request_code_bond_to_new_device) {
            if (resultCode == Activity.RESULT_OK) {
                startBinding(data.getBoolean("has_password"));
            } else {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        } else if (requestCode == R.id.request_code_rebind_with_password) {
            // The params flags take precedence over resultCode. Otherwise 273 opens the failure
            // page without finishing this fragment, RESULT_OK adds the success toast, and any
            // other code is passed on unchanged as this fragment's result.
            if (params != null && params.getBoolean("need_show_user_confirm")) {
                startFragmentForResult(R.id.request_code_need_user_confirm, NeedUserConfirmFragment.class, null);
            } else if (params != null && params.getBoolean("need_show_binding_help")) {
                showPasswordHelp();
            } else {
                if (resultCode == 273) {
                    showBindFailed();
                    return;
                }
                if (resultCode == Activity.RESULT_OK) {
                    showBindSucceed();
                }
                setResult(resultCode);
                finish();
            }
        } else if (requestCode == R.id.request_code_binding_help) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else if (requestCode == R.id.request_code_binding_failed) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else if (requestCode == R.id.request_code_need_user_confirm) {
            // A declined or failed confirmation opens the failure page, whose close then finishes
            // this fragment.
            if (resultCode == Activity.RESULT_OK) {
                showBindSucceed();
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                showBindFailed();
            }
        }
        super.onFragmentFinish(requestCode, resultCode, data, params);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNeedUserConfirm(RefreshEvent event) {
        if (getActivity() == null) {
            return;
        }

        //显示用户确认fragment
        startFragmentForResult(R.id.request_code_need_user_confirm, NeedUserConfirmFragment.class, null);
    }

    /**
     * bindStarted is set first so that later idle events count as failures. Without a password the
     * address goes straight to SyncManager and the outcome returns as a GATT event; a
     * RemoteException is only logged and no result screen opens. With a password,
     * BindWithPasswordFragment takes over and reports through request_code_rebind_with_password.
     */
    private void startBinding(boolean hasPassword) {
        bindStarted = true;
        String address = SyncManager.getInstance().getBondAddress();
        if (!hasPassword) {
            try {
                SyncManager.getInstance().sendAddress(address);
            } catch (RemoteException e) {
                Logger.error(TAG, "bind failed");
            }
        } else {
            Bundle params = new Bundle();
            params.putString("device_address", address);
            startFragmentForResult(R.id.request_code_rebind_with_password, BindWithPasswordFragment.class, params);
        }
    }

    private void showBindFailed() {
        Bundle params = new Bundle();
        // The failure screen's result returns under request_code_binding_failed, which finishes
        // this fragment as cancelled.
        params.putInt("state flag", 1);
        startFragmentForResult(R.id.request_code_binding_failed, OperatingResultFragment.class, params);
    }

    private void showPasswordHelp() {
        Bundle params = new Bundle();
        params.putString("web_url", getString(R.string.glass_password_error));
        startFragmentForResult(R.id.request_code_binding_help, WebViewFragment.class, params);
    }

    private void showBindSucceed() {
        if (!bindSucceedPending) {
            return;
        }

        bindSucceedPending = false;
        // The application context is used because the fragment usually finishes right after this
        // call.
        Toast.makeText(AppProperties.getInstance().getAppContext(), R.string.str_bind_succeed_title,
                Toast.LENGTH_SHORT).show();
    }

    private void registerBluetoothReceiver() {
        if (bluetoothReceiver != null) {
            return;
        }
        bluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Missing extras default to STATE_ON.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON);
                final int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_ON);

                OLog.info(TAG, "previewState: %d, currentState: %d", previousState, state);

                // Only a change from on or turning-off to off counts. The receiver unregisters
                // itself first, so a repeated broadcast cannot open a second failure page.
                if (previousState == BluetoothAdapter.STATE_ON || previousState == BluetoothAdapter.STATE_TURNING_OFF) {
                    if (state == BluetoothAdapter.STATE_OFF) {
                        unregisterBluetoothReceiver();
                        showBindFailed();
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        getContext().registerReceiver(bluetoothReceiver, filter);
    }

    private void unregisterBluetoothReceiver() {
        // Does nothing when not registered, so both onFragmentInvisible and the receiver can call
        // it safely.
        if (bluetoothReceiver == null) {
            return;
        }

        getContext().unregisterReceiver(bluetoothReceiver);
        bluetoothReceiver = null;
    }
}
