/*
 * Shows how a firmware upgrade ended, based on the int "state" argument, and returns that same
 * value as the result when the screen closes. State 4 shows the started image and texts. Every
 * other state shows the failure image, with 10 showing the Bluetooth-disconnected title and an
 * empty tip.
 */
package com.soldelix.tonot.app.upgrade;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldelix.tonot.R;
import com.soldelix.tonot.uibase.frags.FullScreenFragment;

public class UpgradeFinishedFragment extends FullScreenFragment {

    private ImageView stateLogo;
    private TextView titleText;
    private TextView stateTips;

    /**
     * Read in initData so that finish can return it. It is still 0 if finish runs before initData.
     */
    private int mState;

    @Override
    protected int getLayoutId() {
        return R.layout.layout_upgrade_finished;
    }

    @Override
    protected void initViews(View root, Bundle bundle) {
        super.initViews(root, bundle);
        stateLogo = root.findViewById(R.id.iv_upgrade_state_logo);
        titleText = root.findViewById(R.id.tv_upgrade_finish_title);
        stateTips = root.findViewById(R.id.tv_upgrade_state_tips);
        root.findViewById(R.id.btn_finish).setOnClickListener(v -> onBackClick(v));
    }

    private void onBackClick(View view) {
        finish();
    }

    @Override
    protected void initData() {
        super.initData();
        // The starter must supply arguments. A missing "state" key reads as 0 and falls into the
        // final else branch.
        mState = getArguments().getInt("state");
        if (mState == 4) {
            stateLogo.setImageResource(R.drawable.upgrade_started_logo);
            titleText.setText(R.string.str_upgrade_started);
            stateTips.setText(R.string.str_upgrade_started_tips);
        } else {
            stateLogo.setImageResource(R.drawable.upgrade_failed_logo);
            if (mState == 10) {
                titleText.setText(R.string.str_bluetooth_disconnected);
                stateTips.setText("");
            } else {
                // Starts from the install-failed title and the download-error tip. State 7 keeps
                // that title and uses the power-shortage tip, 8 the storage-shortage tip, and 9
                // replaces both. State 3 and any unlisted value, such as 0, end with the
                // download-failed title and the download-error tip.
                int title = R.string.str_rom_install_failed;
                int tips = R.string.str_upgrade_download_error;
                if (mState == 3) {
                    title = R.string.str_rom_download_failed;
                } else if (mState == 7) {
                    tips = R.string.str_upgrade_power_shortage;
                } else if (mState == 8) {
                    tips = R.string.str_upgrade_storage_shortage;
                } else if (mState == 9) {
                    title = R.string.str_rom_transfer_failed;
                    tips = R.string.str_transfer_error_tips;
                } else {
                    title = R.string.str_rom_download_failed;
                }
                titleText.setText(title);
                stateTips.setText(tips);
            }
        }
    }

    @Override
    public void finish() {
        Bundle bundle = new Bundle();
        bundle.putInt("state", mState);
        setResult(Activity.RESULT_OK, bundle);
        super.finish();
    }
}
