/*
 * Shows an about screen with the app version and two links. Tapping either link opens a
 * WebViewFragment whose "web_url" argument comes from a string resource. The back arrow closes the
 * screen through finish().
 */
package com.soldelix.tonot.app.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.soldelix.tonot.R;
import com.soldelix.tonot.common.screen.MiscUtils;
import com.soldelix.tonot.uibase.frags.FullScreenFragment;
import com.soldelix.tonot.uibase.webview.WebViewFragment;

public class AboutFragment extends FullScreenFragment {
    private TextView versionText;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_about_glass;
    }

    @Override
    protected void initViews(View root, Bundle savedInstanceState) {
        super.initViews(root, savedInstanceState);

        versionText = root.findViewById(R.id.tv_app_version);
        // The version line keeps its layout text when MiscUtils.getVersionName() returns null or
        // empty. Otherwise the name is formatted into the str_app_version template.
        if (!TextUtils.isEmpty(MiscUtils.getVersionName())) {
            versionText.setText(getString(R.string.str_app_version, MiscUtils.getVersionName()));
        }

        root.findViewById(R.id.iv_back).setOnClickListener(this::onBackClick);
        root.findViewById(R.id.tv_agreement_license).setOnClickListener(this::onAgreementClick);
        root.findViewById(R.id.tv_privacy_license).setOnClickListener(this::onPrivacyClick);
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onAgreementClick(View view) {
        Bundle bundle = new Bundle();
        // "web_url" is the argument key handed to WebViewFragment. The agreement and privacy
        // handlers differ only in which string resource supplies the address.
        bundle.putString("web_url", getString(R.string.glass_agreement_license));
        WebViewFragment webViewFragment = new WebViewFragment();
        webViewFragment.setArguments(bundle);
        startFragment(webViewFragment);
    }

    private void onPrivacyClick(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("web_url", getString(R.string.glass_privacy_license));
        WebViewFragment webViewFragment = new WebViewFragment();
        webViewFragment.setArguments(bundle);
        startFragment(webViewFragment);
    }
}
