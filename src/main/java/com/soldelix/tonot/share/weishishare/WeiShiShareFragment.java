/*
 * Shows a screen that sends the user to the WeiShi app. Back just finishes. The open button
 * launches the app's entry activity by package and class name, then finishes.
 */
package com.soldelix.tonot.share.weishishare;

import android.os.Bundle;
import android.view.View;

import com.soldelix.tonot.R;
import com.soldelix.tonot.common.screen.MiscUtils;
import com.soldelix.tonot.uibase.frags.FullScreenFragment;

/**
 * Share to WeiShi: the pictures and videos are in the phone's album, where the WeiShi app picks
 * them up. Opening the app returns RESULT_OK; leaving returns RESULT_CANCELED.
 */
public class WeiShiShareFragment extends FullScreenFragment {
    /**
     * The package and activity passed to MiscUtils.openApp to start the app directly at its entry
     * screen.
     */
    private static final String WEISHI_PACKAGE = "com.tencent.weishi";
    private static final String WEISHI_ENTRY = "com.tencent.oscar.module.splash.SplashActivity";

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_weishi_share;
    }

    @Override
    protected void initViews(View root, Bundle savedInstanceState) {
        super.initViews(root, savedInstanceState);
        root.findViewById(R.id.iv_back).setOnClickListener(v -> finish());
        root.findViewById(R.id.btn_open_weishi).setOnClickListener(v -> openWeiShi());
    }

    private void openWeiShi() {
        MiscUtils.openApp(WEISHI_PACKAGE, WEISHI_ENTRY);
        setResult(RESULT_OK);
        finish();
    }
}
