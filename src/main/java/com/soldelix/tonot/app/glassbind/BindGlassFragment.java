/*
 * Drives the first bind attempt with a scanned glass device and routes every outcome to a
 * follow-up screen. initData starts a wave animation and hands the device to SyncManager. The
 * result comes back as a DisconnectEvent, delivered on the main thread through EventBus while the
 * fragment is visible. A failure with reason -4 opens the password screen, any other failure opens
 * the failure screen, and a success finishes with RESULT_OK. Child screens report back through
 * onFragmentFinish, which either chains to the next screen or finishes with their result. A
 * Bluetooth state receiver turns a radio switch-off into the failure screen.
 */
package com.soldelix.tonot.app.glassbind;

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

import com.soldelix.tonot.R;
import com.soldelix.tonot.ble.model.BluetoothLeDevice;
import com.soldelix.tonot.common.app.AppUtil;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.events.RefreshEvent;
import com.soldelix.tonot.common.events.connection.DisconnectEvent;
import com.soldelix.tonot.sdk.framework.SyncManager;
import com.soldelix.tonot.sdk.log.GlassUtils;
import com.soldelix.tonot.sdk.log.Logger;
import com.soldelix.tonot.uibase.frags.AppFragment;
import com.soldelix.tonot.uibase.frags.FullScreenFragment;
import com.soldelix.tonot.uibase.webview.WebViewFragment;
import com.soldelix.tonot.uibase.widget.WaveView;
import com.veldafen.olog.OLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BindGlassFragment extends FullScreenFragment {

    /**
     * Set in initData from the "device_parcel" argument; showRebindWithPassword reads its address
     * again for the password screen.
     */
    private BluetoothLeDevice device;
    private WaveView waveView;

    /**
     * Non-null only while registered; both register and unregister check this field, so repeated
     * calls to either do nothing.
     */
    private BroadcastReceiver bluetoothStateReceiver;

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        waveView = view.findViewById(R.id.layout_waveview);
        view.findViewById(R.id.tv_connect_tips).setOnClickListener(this::onConnectTipsClick);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this::onCancelClick);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_bind_glass;
    }

    @Override
    protected void initData() {
        super.initData();

        Bundle args = getArguments();
        device = args.getParcelable("device_parcel");
        // Without a device nothing is animated or sent, and the screen only waits for events or a
        // cancel.
        if (device != null) {
            waveView.setInitialRadius(AppUtil.dpToPx(80));
            waveView.setMaxRadius(AppUtil.dpToPx(150));
            waveView.setDuration(1500);
            waveView.setStyle(Paint.Style.STROKE);
            waveView.setStrokeWidth(AppUtil.dpToPx(3));
            waveView.start();

            bindDevice(device);
        }
    }

    /**
     * A RemoteException from the sync service becomes a failed DisconnectEvent with reason -1,
     * passed straight to onBindFinished. Because -1 is not -4, that path ends on the failure
     * screen with RESULT_CANCELED.
     */
    private void bindDevice(BluetoothLeDevice device) {
        try {
            SyncManager.getInstance().sendDevice(device);
        } catch (RemoteException e) {
            Logger.error("BindGlassFragment", "bind failed", e);
            onBindFinished(new DisconnectEvent(false, -1, false));
        }
    }

    private void onConnectTipsClick(View v) {
        Bundle bundle = new Bundle();
        bundle.putString("web_url", getString(R.string.glass_connect_interrupt));
        AppFragment fragment = new WebViewFragment();
        fragment.setArguments(bundle);
        startFragment(fragment);
    }

    /**
     * Cancelling always disconnects before finishing; the back key and backgrounding in onStop
     * reuse this path.
     */
    private void onCancelClick(View v) {
        OLog.info("BindGlassFragment", "onClickCancel");

        SyncManager.getInstance().disconnect();
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here so it takes the same disconnect-and-finish path instead of the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onCancelClick(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onFragmentVisible() {
        super.onFragmentVisible();

        // EventBus rejects a second registration of the same subscriber, and this fragment can
        // become visible more than once.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        registerBluetoothStateReceiver();
    }

    @Override
    protected void onFragmentInvisible(AppFragment currentCover) {
        super.onFragmentInvisible(currentCover);

        // While a child screen covers this one, bind events go to the child only; the Bluetooth
        // receiver is not dropped here but by the show methods and onStop.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // When the app has gone to the background and no child screen is on top, the bind is
        // abandoned through the cancel path; an open child screen keeps the flow alive.
        if (!DataCenter.getInstance().isForeground() && !hasChildFragment()) {
            onCancelClick(null);
        }

        unregisterBluetoothStateReceiver();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBindFinished(DisconnectEvent ev) {
        // Main-thread events can arrive after the fragment has detached, and without an activity
        // no result screen can be started.
        if (getActivity() == null) {
            return;
        }

        Logger.infoFormatted("BindGlassFragment", "bind result: %b, reason: %d", ev.connected, ev.reason);
        if (!ev.connected) {
            // Only -4 leads to the password prompt; every other failure code leads to the generic
            // failure screen.
            if (ev.reason == -4) {
                showRebindWithPassword();
            } else {
                showOperatingResult(false);
            }
        } else {
            // The value for 277 is stored only when the connection is not an auto-reconnect.
            if (!ev.autoReconnect) {
                DataCenter.getOperator().setInt(277, 1);
            }

            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void onFragmentFinish(int requestCode, int resultCode, Bundle extras,
            Bundle params) {
        // Results from the password screen are routed here. Its params ask for the confirm screen
        // or the help page, and 273 means the radio went off there. Any other outcome is passed up
        // as this screen's own result code.
        if (requestCode == R.id.request_code_rebind_with_password) {
            if (params != null && params.getBoolean("need_show_user_confirm")) {
                startFragmentForResult(R.id.request_code_need_user_confirm,
                        NeedUserConfirmFragment.class, null);
            } else if (params != null && params.getBoolean("need_show_binding_help")) {
                showBindingHelp();
            } else if (resultCode == 273) {
                // Bring up the warning view that indicates there's nothing we can do since
                // the bluetooth radio has been turned off.
                showOperatingResult(true);
                // This early return skips the super call at the end for this one branch.
                return;
            } else {
                setResult(resultCode);
                finish();
            }
        } else if (requestCode == R.id.request_code_binding_help) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else if (requestCode == R.id.request_code_binding_failed) {
            finish();
        } else if (requestCode == R.id.request_code_need_user_confirm) {
            // The confirm screen returns RESULT_OK, RESULT_CANCELED or 272 for a failed bind. The
            // last goes to the failure screen, marked radio-off when Bluetooth is disabled by
            // then.
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK);
                finish();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            } else {
                showOperatingResult(!GlassUtils.isBluetoothEnabled());
            }
        }
        super.onFragmentFinish(requestCode, resultCode, extras, params);
    }

    /**
     * A RefreshEvent opens the confirm screen and drops the radio receiver; that screen then
     * reports the bind outcome through onFragmentFinish.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNeedUserConfirm(RefreshEvent ev) {
        if (getActivity() == null) {
            return;
        }

        startFragmentForResult(R.id.request_code_need_user_confirm, NeedUserConfirmFragment.class, null);
        unregisterBluetoothStateReceiver();
    }

    private void showRebindWithPassword() {
        Bundle extras = new Bundle();
        // The password screen reads this address back from its arguments to send the pair info.
        extras.putString("device_address", device.getAddress());
        startFragmentForResult(R.id.request_code_rebind_with_password, BindWithPasswordFragment.class,
                extras);
        unregisterBluetoothStateReceiver();
    }

    private void showOperatingResult(boolean bluetoothRadioIsOff) {
        // The result defaults to RESULT_CANCELED and becomes 3 when the radio is off, and the
        // later finish on request_code_binding_failed returns whichever was set. State flag 1
        // makes OperatingResultFragment show the bind-failed page.
        setResult(Activity.RESULT_CANCELED);
        if (bluetoothRadioIsOff) {
            setResult(3);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("state flag", 1);
        startFragmentForResult(R.id.request_code_binding_failed, OperatingResultFragment.class,
                bundle);
        // Dropping the receiver keeps a later radio switch-off from stacking a second failure
        // screen on top of this one.
        unregisterBluetoothStateReceiver();
    }

    private void showBindingHelp() {
        Bundle args = new Bundle();
        args.putString("web_url", getString(R.string.glass_password_error));
        startFragmentForResult(R.id.request_code_binding_help, WebViewFragment.class, args);
        unregisterBluetoothStateReceiver();
    }

    private void registerBluetoothStateReceiver() {
        if (bluetoothStateReceiver != null) {
            return;
        }

        bluetoothStateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing current state defaults to STATE_ON and so never triggers; a missing
                // previous state counts as STATE_ON.
                final int currentState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.STATE_ON);
                final int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE,
                        BluetoothAdapter.STATE_ON);
                OLog.info("BindGlassFragment", "previewState: %d, currentState: %d", previousState, currentState);

                // Only a move from STATE_ON or STATE_TURNING_OFF into STATE_OFF counts, so
                // TURNING_ON to OFF is ignored. The receiver unregisters itself first so one
                // switch-off fires it only once.
                if ((previousState == BluetoothAdapter.STATE_ON
                        || previousState == BluetoothAdapter.STATE_TURNING_OFF)
                        && currentState == BluetoothAdapter.STATE_OFF) {
                    unregisterBluetoothStateReceiver();
                    showOperatingResult(true);
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter(
                BluetoothAdapter.ACTION_STATE_CHANGED);
        getContext().registerReceiver(bluetoothStateReceiver, intentFilter);
    }

    private void unregisterBluetoothStateReceiver() {
        if (bluetoothStateReceiver == null) {
            return;
        }
        getContext().unregisterReceiver(bluetoothStateReceiver);
        bluetoothStateReceiver = null;
    }
}
