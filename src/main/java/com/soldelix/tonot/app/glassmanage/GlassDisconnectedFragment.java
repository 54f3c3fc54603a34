/*
 * Shows the page used while the glasses are not connected and drives reconnection from it. The
 * connect button checks the current connection, then Bluetooth, then GPS; when a radio is off it
 * shows a confirm dialog and registers a broadcast receiver for that setting. Confirming a dialog
 * opens the matching system settings screen. Once the receiver sees the radio come on, it
 * unregisters itself and restarts MainActivity with the "start_connect_if_bl_opened" extra, which
 * onBecomeVisible consumes to open ConnectGlassFragment. The glass image and the spacing around it
 * are sized once, after the first layout pass that has a real height.
 */
package com.soldelix.tonot.app.glassmanage;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldelix.tonot.R;
import com.soldelix.tonot.app.main.BasePageFragment;
import com.soldelix.tonot.app.main.MainActivity;
import com.soldelix.tonot.common.app.AppProperties;
import com.soldelix.tonot.common.app.AppUtil;
import com.soldelix.tonot.common.events.LogoutEvent;
import com.soldelix.tonot.sdk.framework.SyncManager;
import com.soldelix.tonot.sdk.log.GlassUtils;
import com.soldelix.tonot.sdk.log.Logger;
import com.soldelix.tonot.uibase.confirm.ConfirmRequest;

import org.greenrobot.eventbus.EventBus;

public class GlassDisconnectedFragment extends BasePageFragment {
    private Button connectButton;
    private TextView glassNameView;
    private TextView disconnectedManagerView;
    // Set while each receiver below is registered, so onDestroy unregisters only what is.
    private boolean gpsReceiverRegistered;
    private boolean bluetoothReceiverRegistered;
    /**
     * Listens for location provider changes and ignores every broadcast while GPS is still off, so
     * it stays registered across unrelated provider changes until GPS is really enabled.
     */
    private BroadcastReceiver gpsReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!GlassUtils.isGpsEnabled(context)) {
                return;
            }
            // Unregistering and clearing the flag before relaunching keeps onDestroy from
            // unregistering this receiver a second time.
            context.unregisterReceiver(this);
            GlassDisconnectedFragment.this.gpsReceiverRegistered = false;
            GlassDisconnectedFragment.this.openMainAndConnect();
        }
    };
    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            // With no activity the broadcast is dropped, and the receiver stays registered for a
            // later state change.
            if (GlassDisconnectedFragment.this.getActivity() == null) {
                return;
            }
            // Missing extras default to STATE_OFF, which fails the check below.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF);
            Logger.debugFormatted("GlassDisconnectedFragment", "previewState: %d, currentState: %d", previousState, state);
            // Only react once the adapter went from off / turning on to on
            if ((previousState != BluetoothAdapter.STATE_OFF && previousState != BluetoothAdapter.STATE_TURNING_ON) || state != BluetoothAdapter.STATE_ON) {
                return;
            }
            context.unregisterReceiver(this);
            GlassDisconnectedFragment.this.bluetoothReceiverRegistered = false;
            GlassDisconnectedFragment.this.openMainAndConnect();
        }
    };

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_glass_disconnected, viewGroup, false);
        this.bindViews(view);
        // Views report zero height until they are measured, so sizing waits for a pass with a real
        // height. The listener then removes itself, because the margins are added to, not set, and
        // would grow on every later pass.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){

            @Override
            public void onGlobalLayout() {
                if (view.getHeight() == 0) {
                    return;
                }
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                GlassDisconnectedFragment.this.layoutGlassImage(view);
            }
        });
        // Fills in the bonded glass name at creation; onBecomeVisible refreshes it each time the
        // page is shown.
        this.glassNameView.setText(SyncManager.getInstance().getBondName());
        return view;
    }

    private void bindViews(View view) {
        this.connectButton = view.findViewById(R.id.btn_connect_quick);
        this.glassNameView = view.findViewById(R.id.tv_glass_name);
        this.disconnectedManagerView = view.findViewById(R.id.tv_go_disconnected_manager);
        // Each click handler receives the clicked view, and none of the handlers shown uses it.
        this.connectButton.setOnClickListener(clicked -> this.onConnectClicked(clicked));
        this.disconnectedManagerView.setOnClickListener(clicked -> this.onDisconnectedManagerClicked(clicked));
        view.findViewById(R.id.iv_quick_start_enter).setOnClickListener(clicked -> this.onQuickStartClicked(clicked));
    }

    // Sizes the glass image to the full width at a 1500:800 ratio and spreads a quarter of the spare height into bottom margins
    private void layoutGlassImage(View view) {
        View glassView = view.findViewById(R.id.iv_glass_view);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)glassView.getLayoutParams();
        layoutParams.width = view.getWidth();
        // Integer math: a width of 1080 px gives 1080 * 800 / 1500 = 576 px of height.
        layoutParams.height = layoutParams.width * 800 / 1500;
        glassView.setLayoutParams(layoutParams);
        // Spare height is the room above the manager link after a fixed 160 dp, the image, and the
        // tip text and button with their margins. A negative result makes the added margins
        // negative, so they shrink.
        double spareHeight = this.disconnectedManagerView.getTop() - AppUtil.dpToPx(160.0f) - layoutParams.height - this.getViewHeightWithMargins(view, R.id.tv_connect_tips) - this.getViewHeightWithMargins(view, R.id.btn_connect_quick);
        // The cast truncates toward zero: 401 px of spare gives 100.25, so 100 px is added to each
        // of the two bottom margins.
        int extraMargin = (int)(spareHeight * 0.25);
        this.addBottomMargin(view, R.id.btn_connect_quick, extraMargin);
        this.addBottomMargin(view, R.id.iv_glass_view, extraMargin);
    }

    private int getViewHeightWithMargins(View view, int viewId) {
        View child = view.findViewById(viewId);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)child.getLayoutParams();
        // The cast requires the child to sit in a RelativeLayout; any other parent's layout params
        // throw ClassCastException.
        return child.getHeight() + layoutParams.bottomMargin + layoutParams.topMargin;
    }

    private void addBottomMargin(View view, int viewId, int extra) {
        view = view.findViewById(viewId);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)view.getLayoutParams();
        // The extra is added to the current margin, so each call stacks on the last; a negative
        // extra reduces it.
        layoutParams.bottomMargin = layoutParams.bottomMargin + extra;
        view.setLayoutParams(layoutParams);
    }

    @Override
    public void onBecomeVisible() {
        super.onBecomeVisible();
        if (this.connectButton != null) {
            this.connectButton.setEnabled(true);
        }
        if (this.glassNameView != null) {
            this.glassNameView.setText(SyncManager.getInstance().getBondName());
        }
        if (GlassUtils.isBluetoothEnabled() && !SyncManager.getInstance().isDeviceConnected()) {
            SyncManager.getInstance().connect();
        }
        // The extra comes from openMainAndConnect. It is reset before the fragment starts, so the
        // connect screen opens only once per relaunch, and only if Bluetooth is actually on.
        if (this.getActivity().getIntent().getBooleanExtra("start_connect_if_bl_opened", false) && GlassUtils.isBluetoothEnabled()) {
            this.getActivity().getIntent().putExtra("start_connect_if_bl_opened", false);
            this.startFragmentForResult(this, R.id.request_code_connect_class, ConnectGlassFragment.class, null);
        }
    }

    private void onQuickStartClicked(View view) {
        // Quick start only posts a LogoutEvent; whatever happens next is up to the event's
        // subscribers.
        EventBus.getDefault().post(new LogoutEvent());
    }

    /**
     * Checks run in a fixed order: already connected does nothing; Bluetooth off, and then GPS
     * off, each show a dialog and stop. Only when both are on is the button disabled and the
     * connect screen started.
     */
    private void onConnectClicked(View view) {
        if (SyncManager.getInstance().isDeviceConnected()) {
            return;
        }
        if (!GlassUtils.isBluetoothEnabled()) {
            this.showBluetoothConfirm();
            return;
        }
        if (!GlassUtils.isGpsEnabled(this.getContext())) {
            this.showGpsConfirm();
            return;
        }
        this.connectButton.setEnabled(false);
        this.startFragmentForResult(this, R.id.request_code_connect_class, ConnectGlassFragment.class, null);
    }

    private void onDisconnectedManagerClicked(View view) {
        this.startFragment(this, new GlassManageFragment());
    }

    private void showBluetoothConfirm() {
        ConfirmRequest confirmRequest = new ConfirmRequest();
        confirmRequest.setTitle(this.getString(R.string.str_open_bluetooth_tips_for_connect));
        confirmRequest.setPositiveButton(this.getString(R.string.str_operate_confirm), R.style.first_choice_no_shadow);
        // The receiver is registered as soon as the dialog shows, not when it is confirmed, so
        // turning Bluetooth on by any route while the dialog is up also triggers a reconnect.
        this.startFragmentForResult(this, R.id.request_code_confirm_open_bluetooth, confirmRequest);
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        this.getContext().registerReceiver(this.bluetoothReceiver, intentFilter);
        this.bluetoothReceiverRegistered = true;
    }

    private void showGpsConfirm() {
        ConfirmRequest confirmRequest = new ConfirmRequest();
        confirmRequest.setTitle(this.getString(R.string.str_open_gps_tips_for_connect));
        confirmRequest.setPositiveButton(this.getString(R.string.str_operate_confirm), R.style.first_choice_no_shadow);
        this.startFragmentForResult(this, R.id.request_code_confirm_open_gps, confirmRequest);
        IntentFilter intentFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        // The flag mirrors the registration so onDestroy can unregister the receiver without
        // throwing.
        this.getContext().registerReceiver(this.gpsReceiver, intentFilter);
        this.gpsReceiverRegistered = true;
    }

    @Override
    public void onDestroy() {
        // A dialog declined or left unanswered leaves its receiver waiting; it goes with the page.
        if (this.gpsReceiverRegistered) {
            // Unregisters through getContext(), the same context the show methods registered on.
            this.getContext().unregisterReceiver(this.gpsReceiver);
            this.gpsReceiverRegistered = false;
        }
        if (this.bluetoothReceiverRegistered) {
            this.getContext().unregisterReceiver(this.bluetoothReceiver);
            this.bluetoothReceiverRegistered = false;
        }
        super.onDestroy();
    }

    @Override
    public void onFragmentFinish(int requestCode, int resultCode, Bundle requestData, Bundle resultData) {
        // Other request codes, and results other than RESULT_OK, open nothing here and only pass
        // through to super.
        if (requestCode == R.id.request_code_confirm_open_bluetooth && resultCode == Activity.RESULT_OK) {
            // The dialog result RESULT_OK opens the system settings page. The registered receivers
            // notice the change.
            this.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
        } else if (requestCode == R.id.request_code_confirm_open_gps && resultCode == Activity.RESULT_OK) {
            this.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
        super.onFragmentFinish(requestCode, resultCode, requestData, resultData);
    }

    /**
     * Builds the intent from the application context, so it does not need this fragment's
     * activity. FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing MainActivity in
     * its task, and the extra tells onBecomeVisible to open the connect screen.
     */
    private void openMainAndConnect() {
        Intent intent = new Intent(AppProperties.getInstance().getAppContext(), MainActivity.class);
        intent.putExtra("start_connect_if_bl_opened", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(intent);
    }
}
