/*
 * Scans for glasses over BLE and lists them for binding. When Bluetooth is on, onFragmentVisible
 * clears the list, adds the BleScanner callback, arms a 15-second timeout for finding nothing and
 * starts the repeating tick; onFragmentInvisible stops all three. Found devices are merged by
 * address, and each tick drops those not reported for 15 seconds. Tapping a row opens
 * BindGlassFragment for a result, while a receiver watching for Bluetooth turning off shows a
 * confirm dialog whose result closes this page.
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
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soldelix.tonot.R;
import com.soldelix.tonot.ble.callback.scan.BleScanner;
import com.soldelix.tonot.ble.callback.scan.ScanCallback;
import com.soldelix.tonot.ble.model.BluetoothLeDevice;
import com.soldelix.tonot.common.app.AppProperties;
import com.soldelix.tonot.common.app.AppUtil;
import com.soldelix.tonot.sdk.core.GlassCore;
import com.soldelix.tonot.sdk.download.TimerHandler;
import com.soldelix.tonot.sdk.log.GlassUtils;
import com.soldelix.tonot.uibase.confirm.ConfirmRequest;
import com.soldelix.tonot.uibase.frags.AppFragment;
import com.soldelix.tonot.uibase.frags.FullScreenFragment;
import com.soldelix.tonot.uibase.webview.WebViewFragment;
import com.soldelix.tonot.uibase.widget.WaveView;
import com.veldafen.olog.OLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.android.schedulers.AndroidSchedulers;

public class SearchGlassFragment extends FullScreenFragment implements ScanCallback, TimerHandler.TickListener {
    private ImageView backButton;
    private ImageView statusImage;
    private LinearLayout searchingTipsLayout;
    private RecyclerView deviceList;
    private DeviceAdapter deviceAdapter;
    private WaveView waveView;
    private BroadcastReceiver bluetoothReceiver;
    private List<BluetoothLeDevice> devices;
    private TimerHandler scanHandler;
    private rx.Subscription timeoutSubscription;

    /**
     * The device list is created once and kept for the fragment's life; each visible pass clears
     * it rather than replacing it.
     */
    public SearchGlassFragment() {
        devices = new ArrayList<>();
        scanHandler = new TimerHandler(Looper.getMainLooper(), this);
        timeoutSubscription = null;
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        backButton = rootView.findViewById(R.id.iv_back);
        statusImage = rootView.findViewById(R.id.iv_search_status);
        waveView = rootView.findViewById(R.id.layout_waveview);
        searchingTipsLayout = rootView.findViewById(R.id.ll_searching_tips);
        deviceList = rootView.findViewById(R.id.rv_device_list);

        backButton.setOnClickListener(this::onBackClicked);
        rootView.findViewById(R.id.tv_search_failed_tips).setOnClickListener(this::onConnectTipsClicked);
    }

    private void onBackClicked(View view) {
        finish();
    }

    @Override
    protected void initData() {
        deviceAdapter = new DeviceAdapter(getActivity());
        deviceList.setAdapter(deviceAdapter);
        deviceList.setLayoutManager(new LinearLayoutManager(getActivity()));
        deviceList.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // The search animation grows from 80 dp to 150 dp over 1.8 seconds.
        waveView.setInitialRadius(AppUtil.dpToPx(80.0F));
        waveView.setMaxRadius(AppUtil.dpToPx(150.0F));
        waveView.setDuration(1800L);
        waveView.setStyle(Paint.Style.FILL);
        waveView.start();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_search_glass;
    }

    private void onConnectTipsClicked(View v) {
        Bundle arguments = new Bundle();
        arguments.putString("web_url", getString(R.string.glass_connect_tips));
        AppFragment fragment = new WebViewFragment();
        fragment.setArguments(arguments);
        startFragment(fragment);
    }

    @Override
    protected void onFragmentInvisible(AppFragment fragment) {
        // Ticks, scan callbacks and the search timeout stop while another fragment covers this
        // one or it closes. onFragmentVisible restarts all three.
        scanHandler.stop();
        BleScanner.getInstance().removeCallback(this);
        if (timeoutSubscription != null) {
            timeoutSubscription.unsubscribe();
            timeoutSubscription = null;
        }
        super.onFragmentInvisible(fragment);
    }

    @Override
    protected void onFragmentVisible() {
        super.onFragmentVisible();
        // With Bluetooth off, no scan, timeout or tick starts, and only the receiver below is
        // registered; the search starts on a later visible pass.
        if (GlassUtils.isBluetoothEnabled()) {
            devices.clear();
            deviceAdapter.notifyDataSetChanged();
            statusImage.setImageResource(R.drawable.icon_glass_searching);
            BleScanner.getInstance().addCallback(this);
            startSearchTimeout();
            // Drives onTick, which removes stale devices.
            scanHandler.startRepeating(0L, 1000L);
        }
        // registerBluetoothReceiver returns early when a receiver exists, so repeated visible
        // passes register only one.
        registerBluetoothReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterBluetoothReceiver();
    }

    @Override
    public void onDeviceFound(BluetoothLeDevice bluetoothLeDevice) {
        // Any report, even a repeat of a known address, cancels the timeout, and it is not armed
        // again until the next visible pass.
        if (timeoutSubscription != null) {
            timeoutSubscription.unsubscribe();
            timeoutSubscription = null;
        }
        if (getActivity() == null)
            return;
        // A known address has its entry replaced with the newer report, which refreshes the
        // timestamp used by onTick; the adapter is not notified, so the row keeps its earlier
        // text.
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getAddress().equals(bluetoothLeDevice.getAddress())) {
                devices.set(i, bluetoothLeDevice);
                return;
            }
        }
        // The first new device swaps the searching tips for the list.
        if (searchingTipsLayout.getVisibility() == View.VISIBLE) {
            searchingTipsLayout.setVisibility(View.GONE);
            deviceList.setVisibility(View.VISIBLE);
        }
        devices.add(bluetoothLeDevice);
        deviceAdapter.notifyDataSetChanged();
        statusImage.setImageResource(R.drawable.icon_glass_search_succeed);
    }

    @Override
    public void onFragmentFinish(int requestId, int resultId, Bundle arguments, Bundle returnArguments) {
        // A successful bind shows a toast and closes the page, returning before super; result 3
        // also closes the page but still calls super. Any result from the Bluetooth-off dialog
        // closes the page.
        if (requestId == R.id.request_code_bind_glass) {
            if (resultId == Activity.RESULT_OK) {
                showBindSucceeded();
                finish();
                return;
            } else if (resultId == 3) {
                finish();
            }
        } else if (requestId == R.id.request_code_bluetooth_off_confirm) {
            finish();
        }
        super.onFragmentFinish(requestId, resultId, arguments, returnArguments);
    }

    @Override
    public void onTick() {
        int i = 0;
        while (i < devices.size()) {
            // A device not reported for more than 15000 ms is removed, e.g. one stamped at t is
            // dropped by the first tick after t+15000. i is not advanced after a removal because
            // the next entry shifts into index i.
            if (System.currentTimeMillis() - devices.get(i).getTimestamp() > 15000L) {
                devices.remove(i);
                deviceAdapter.notifyDataSetChanged();
            } else {
                i++;
            }
        }
    }

    private void startSearchTimeout() {
        // Emits once after 15 seconds; the result is handled on the main thread because it starts
        // a fragment.
        timeoutSubscription = rx.Observable.timer(15L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Long aLong) -> onSearchTimeout(aLong));
    }

    private void onSearchTimeout(Long aLong) {
        OperatingResultFragment fragment = new OperatingResultFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("state flag", 3);
        fragment.setArguments(bundle);
        startFragment(fragment);
    }

    private void showBindSucceeded() {
        // Uses the application context, which stays valid after the finish() that follows this
        // call.
        Toast.makeText(AppProperties.getInstance().getAppContext(), R.string.str_bind_succeed_title, Toast.LENGTH_SHORT).show();
    }

    static class DeviceViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private Button connectButton;

        private DeviceViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.textview_title);
            connectButton = itemView.findViewById(R.id.button_connect);
        }
    }

    private void showBluetoothOffDialog() {
        ConfirmRequest confirm = new ConfirmRequest();
        confirm.setTitle(getString(R.string.str_bluetooth_disconnected_tips));
        confirm.setPositiveButton(getString(R.string.str_operate_confirm), R.style.first_choice_no_shadow);
        startFragmentForResult(R.id.request_code_bluetooth_off_confirm, confirm);
    }

    /**
     * A non-null field means a receiver is registered; the null check makes repeated calls
     * register only one.
     */
    private void registerBluetoothReceiver() {
        if (bluetoothReceiver != null) return;
        bluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Missing extras count as STATE_ON. Only a move to STATE_OFF from ON or
                // TURNING_OFF raises the dialog, and the receiver is removed first so later
                // broadcasts raise no more dialogs.
                int currentState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.STATE_ON);
                int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE,
                        BluetoothAdapter.STATE_ON);
                OLog.debug("SearchGlassFragment", "previewState: %d, currentState: %d", previousState, currentState);
                if ((previousState == BluetoothAdapter.STATE_ON || previousState == BluetoothAdapter.STATE_TURNING_OFF)
                        && currentState == BluetoothAdapter.STATE_OFF) {
                    unregisterBluetoothReceiver();
                    showBluetoothOffDialog();
                }
            }
        };

        IntentFilter bluetoothFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        getContext().registerReceiver(bluetoothReceiver, bluetoothFilter);
    }

    /**
     * Safe to call more than once: it is reached from onDestroy, from a row tap and when Bluetooth
     * turns off, and each later call returns at the null check.
     */
    private void unregisterBluetoothReceiver() {
        if (bluetoothReceiver == null)
            return;
        getContext().unregisterReceiver(bluetoothReceiver);
        bluetoothReceiver = null;
    }

    /**
     * Reads the outer devices list directly, so changes to the list need a notify call to show;
     * each row's view carries its device in its tag.
     */
    private class DeviceAdapter extends RecyclerView.Adapter implements View.OnClickListener {
        private LayoutInflater mLayoutInflater;

        private DeviceAdapter(Context context) {
            mLayoutInflater = LayoutInflater.from(context);
        }

        public DeviceViewHolder createHolder(ViewGroup parent, int viewType) {
            View itemView = mLayoutInflater.inflate(R.layout.layout_bind_item_content, parent, false);

            itemView.setOnClickListener(this);

            return new DeviceViewHolder(itemView);
        }

        public void bindHolder(DeviceViewHolder holder, int position) {
            BluetoothLeDevice bluetoothLeDevice = devices.get(position);
            String alias = GlassCore.getDataStore().getBondDeviceName(bluetoothLeDevice.getAddress());
            holder.titleView.setText(TextUtils.isEmpty(alias) ? bluetoothLeDevice.getName() : alias);
            holder.connectButton.setTag(R.id.holder, holder);
            // onClick reads the device from this tag; it is set on every bind, so a reused row
            // points at its current device.
            holder.itemView.setTag(bluetoothLeDevice);
            holder.itemView.setOnClickListener(this);
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }

        @Override
        public void onClick(View v) {
            // Bluetooth is checked again at tap time, since it may have turned off after the row
            // appeared.
            if (!GlassUtils.isBluetoothEnabled()) {
                showBluetoothOffDialog();
                return;
            }
            BluetoothLeDevice bluetoothLeDevice = (BluetoothLeDevice) v.getTag();
            if (bluetoothLeDevice != null) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("device_parcel", bluetoothLeDevice);
                AppFragment fragment = new BindGlassFragment();
                fragment.setArguments(bundle);
                // The request code routes the bind result to onFragmentFinish. The receiver is
                // dropped so Bluetooth turning off during binding raises no dialog here;
                // onFragmentVisible registers it again when this page shows.
                startFragmentForResult(R.id.request_code_bind_glass, BindGlassFragment.class, bundle);
                unregisterBluetoothReceiver();
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((DeviceViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }
}
