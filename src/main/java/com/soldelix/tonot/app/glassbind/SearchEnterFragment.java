/*
 * Entry page for binding glasses: the add button checks Bluetooth, then GPS, and opens
 * SearchGlassFragment only when both are on. When one is off, a confirm dialog opens together with
 * a broadcast receiver; confirming opens the matching system settings screen. When the receiver
 * sees the setting turn on, it unregisters itself and restarts MainActivity with the
 * start_search_if_bl_opened extra, which onBecomeVisible reads to start the search. The two
 * registered flags are shared by the receivers, the dialog methods and onDestroy.
 */
package com.soldelix.tonot.app.glassbind;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Matrix;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldelix.tonot.R;
import com.soldelix.tonot.app.main.BasePageFragment;
import com.soldelix.tonot.app.main.MainActivity;
import com.soldelix.tonot.common.app.AppProperties;
import com.soldelix.tonot.common.events.LogoutEvent;
import com.soldelix.tonot.sdk.log.GlassUtils;
import com.soldelix.tonot.sdk.log.Logger;
import com.soldelix.tonot.uibase.confirm.ConfirmRequest;

import org.greenrobot.eventbus.EventBus;

public class SearchEnterFragment extends BasePageFragment {
    private View mContentView;
    private TextView mainTipsView;
    private ImageView brandImage;
    /**
     * Scales the brand image to the view's width at its own aspect ratio and pins it to the
     * bottom, e.g. a 100x50 drawable in a 300x200 view gives scaleHeight 150, a scale of 3 on both
     * axes and a shift down of 50. It removes itself first, so it runs once per registration.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            mContentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            float imageWidth = brandImage.getDrawable().getIntrinsicWidth();
            float imageHeight = brandImage.getDrawable().getIntrinsicHeight();
            float viewWidth = brandImage.getWidth();
            // The cast truncates, so the vertical scale can be a little below the horizontal one.
            int scaleHeight = (int) (viewWidth * imageHeight / imageWidth);

            Matrix matrix = new Matrix();
            matrix.setScale(viewWidth / imageWidth, scaleHeight / imageHeight);
            matrix.postTranslate(0, brandImage.getHeight() - scaleHeight);
            brandImage.setImageMatrix(matrix);
        }
    };

    // Set while each receiver below is registered, so onDestroy unregisters only what is.
    private boolean gpsReceiverRegistered;
    private boolean bluetoothReceiverRegistered;

    // gps watch
    private BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PROVIDERS_CHANGED_ACTION fires for any location provider change, so the receiver
            // keeps waiting until GPS itself reports enabled.
            if (GlassUtils.isGpsEnabled(context)) {
                context.unregisterReceiver(this);
                gpsReceiverRegistered = false;
                openMainAndSearch();
            }
        }
    };

    // bluetooth watch
    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras count as STATE_OFF. Only a move into STATE_ON from OFF or TURNING_ON
            // starts the search: TURNING_ON to ON does, TURNING_OFF to OFF does not.
            int currentState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.STATE_OFF);
            int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE,
                    BluetoothAdapter.STATE_OFF);
            Logger.debugFormatted("SearchEnterFragment", "previewState: %d, currentState: %d", previousState, currentState);
            if ((previousState == BluetoothAdapter.STATE_OFF || previousState == BluetoothAdapter.STATE_TURNING_ON)
                    && currentState == BluetoothAdapter.STATE_ON) {
                context.unregisterReceiver(this);
                bluetoothReceiverRegistered = false;
                openMainAndSearch();
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_search_enter, container, false);
        mainTipsView = mContentView.findViewById(R.id.tv_main_tips);
        brandImage = mContentView.findViewById(R.id.iv_brand);
        // The string resource holds HTML markup, rendered by Html.fromHtml.
        mainTipsView.setText(Html.fromHtml(getString(R.string.str_glass_page_main_tips)));
        mContentView.findViewById(R.id.iv_quick_start_enter).setOnClickListener(this::onQuickStartClicked);
        mContentView.findViewById(R.id.btn_add_glass).setOnClickListener(this::onAddGlassClicked);
        if ("soldelix".equals("weishi")) {
            applyBrandImage();
            mContentView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        }

        return mContentView;
    }

    private void onAddGlassClicked(View view) {
        startBindFlow();
    }

    private void applyBrandImage() {
        // Taller screens than 16:9 get the long image, e.g. 2160 by 1080 gives 2.0, above 1.78.
        // getIdentifier returns 0 for a missing drawable, and then the image is left unchanged.
        float screenHWRatio = (float) AppProperties.getInstance().getScreenSize().height / AppProperties.getInstance().getScreenSize().width;
        int brandId = getResources().getIdentifier("ws_glass_page_brand", "drawable", getContext().getPackageName());
        int brandLongId = getResources().getIdentifier("ws_glass_page_brand_long", "drawable", getContext().getPackageName());
        if (screenHWRatio > 16f / 9) {
            if (brandLongId > 0) {
                brandImage.setImageResource(brandLongId);
            }
        } else {
            if (brandId > 0) {
                brandImage.setImageResource(brandId);
            }
        }
    }

    public void onQuickStartClicked(View view) {
        EventBus.getDefault().post(new LogoutEvent());
    }

    @Override
    public void onBecomeVisible() {
        super.onBecomeVisible();
        // The flag is cleared only once both checks pass, so if either is still off, a later
        // visible call tries again; clearing it stops a repeated search on later visits.
        if (getActivity().getIntent().getBooleanExtra("start_search_if_bl_opened", false)) {
            if (GlassUtils.isBluetoothEnabled() && GlassUtils.isGpsEnabled(getContext())) {
                getActivity().getIntent().putExtra("start_search_if_bl_opened", false);
                startFragment(this, new SearchGlassFragment());
            }
        }
    }

    /**
     * Bluetooth is checked before GPS, so with both off only the Bluetooth dialog and receiver
     * start; GPS is checked on a later tap.
     */
    private void startBindFlow() {
        if (!GlassUtils.isBluetoothEnabled()) {
            showOpenBluetoothDialog();
        } else if (!GlassUtils.isGpsEnabled(getContext())) {
            showOpenGpsDialog();
        } else {
            startFragment(this, new SearchGlassFragment());
        }
    }

    private void showOpenGpsDialog() {
        ConfirmRequest confirm = new ConfirmRequest();
        confirm.setTitle(getString(R.string.str_open_gps_tips));
        confirm.setPositiveButton(getString(R.string.str_operate_confirm), R.style.first_choice_no_shadow);
        startFragmentForResult(this, R.id.request_code_confirm_open_gps, confirm);

        // The receiver is registered together with the dialog. It unregisters itself once GPS
        // reports enabled, or onDestroy unregisters it.
        IntentFilter gpsFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        getContext().registerReceiver(gpsReceiver, gpsFilter);
        gpsReceiverRegistered = true;
    }

    private void showOpenBluetoothDialog() {
        ConfirmRequest confirm = new ConfirmRequest();
        confirm.setTitle(getString(R.string.str_open_bluetooth_tips));
        confirm.setPositiveButton(getString(R.string.str_operate_confirm), R.style.first_choice_no_shadow);
        startFragmentForResult(this, R.id.request_code_confirm_open_bluetooth, confirm);

        // The Bluetooth receiver follows the GPS pattern: it unregisters itself on the turn to
        // STATE_ON, or onDestroy does it.
        IntentFilter bluetoothFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        getContext().registerReceiver(bluetoothStateReceiver, bluetoothFilter);
        bluetoothReceiverRegistered = true;
    }

    @Override
    public void onDestroy() {
        // A dialog declined or left unanswered leaves its receiver waiting; it goes with the page.
        if (gpsReceiverRegistered) {
            getContext().unregisterReceiver(gpsReceiver);
            gpsReceiverRegistered = false;
        }
        if (bluetoothReceiverRegistered) {
            getContext().unregisterReceiver(bluetoothStateReceiver);
            bluetoothReceiverRegistered = false;
        }
        super.onDestroy();
    }

    @Override
    public void onFragmentFinish(int requestId, int resultId, Bundle arguments, Bundle returnArguments) {
        if (requestId == R.id.request_code_confirm_open_bluetooth && resultId == Activity.RESULT_OK) {
            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            startActivity(intent);
        } else if (requestId == R.id.request_code_confirm_open_gps && resultId == Activity.RESULT_OK) {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        }
        super.onFragmentFinish(requestId, resultId, arguments, returnArguments);
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing MainActivity in the task,
     * bringing it to the front with the search flag set.
     */
    private void openMainAndSearch() {
        Intent intent = new Intent(getContext(), MainActivity.class);
        intent.putExtra("start_search_if_bl_opened", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
