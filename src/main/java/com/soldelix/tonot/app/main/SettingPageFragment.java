/*
 * Hosts the settings tab: it embeds an AppSettingFragment as the preference list and, as a
 * Preference.OnPreferenceClickListener, maps preference keys to the pages they open. Account,
 * about and log-upload pages are AppFragments that finish on back, while feedback and help open a
 * WebViewFragment with a URL argument. If GlassCore reports a sync running, opening log upload
 * first asks for confirmation through a ConfirmRequest. The answer returns through
 * onFragmentFinish, which posts a MediaFlag event and then opens the upload page.
 */
package com.soldelix.tonot.app.main;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soldelix.tonot.R;
import com.soldelix.tonot.app.setting.AboutFragment;
import com.soldelix.tonot.app.setting.AccountManageFragment;
import com.soldelix.tonot.app.setting.AppSettingFragment;
import com.soldelix.tonot.app.setting.GlassLogUploadFragment;
import com.soldelix.tonot.common.events.media.MediaFlag;
import com.soldelix.tonot.sdk.core.GlassCore;
import com.soldelix.tonot.uibase.confirm.ConfirmRequest;
import com.soldelix.tonot.uibase.frags.AppFragment;
import com.soldelix.tonot.uibase.webview.WebViewFragment;

import org.greenrobot.eventbus.EventBus;

public class SettingPageFragment extends BasePageFragment
        implements Preference.OnPreferenceClickListener {

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting_page, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The settings list lives in a child AppSettingFragment; one restored with the page is kept.
        if (getChildFragmentManager().findFragmentById(R.id.rl_setting_fragment) != null) {
            return;
        }
        AppSettingFragment appSettingFragment = new AppSettingFragment();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(R.id.rl_setting_fragment, appSettingFragment);
        transaction.commit();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Keys are compared with string resources, so the preference definitions must use the same
        // strings. A key not listed here returns false, leaving the click unhandled.
        String key = preference.getKey();
        if (key.equals(getString(R.string.key_account_manage))) {
            openAccountManage();
            return true;
        } else if (key.equals(getString(R.string.key_user_suggest))) {
            openSuggestionFeedback();
            return true;
        } else if (key.equals(getString(R.string.key_glass_usage))) {
            openHelpCenter();
            return true;
        } else if (key.equals(getString(R.string.key_glass_log_upload))) {
            openLogUpload();
            return true;
        } else if (key.equals(getString(R.string.key_glass_about))) {
            openAbout();
            return true;
        }
        return false;
    }

    private void openAccountManage() {
        AppFragment appFragment = new AccountManageFragment();
        appFragment.setFinishOnKeyBack(true);
        startFragment(this, appFragment);
    }

    private void openSuggestionFeedback() {
        Bundle bundle = new Bundle();
        // The address goes under the web_url key, the same key openHelpCenter uses.
        bundle.putString("web_url", getString(R.string.url_glass_suggestion_feedback));
        AppFragment webViewFragment = new WebViewFragment();
        webViewFragment.setArguments(bundle);
        startFragment(this, webViewFragment);
    }

    private void openHelpCenter() {
        Bundle bundle = new Bundle();
        bundle.putString("web_url", getString(R.string.url_help_center));
        AppFragment webViewFragment = new WebViewFragment();
        webViewFragment.setArguments(bundle);
        startFragment(this, webViewFragment);
    }

    private void openLogUpload() {
        // A running sync is not passed over silently: the user must confirm first, and the upload
        // page then opens only from onFragmentFinish.
        if (GlassCore.getInstance().isSyncRunning()) {
            confirmCancelSync();
            return;
        }
        openLogUploadPage();
    }

    private void openAbout() {
        AppFragment appFragment = new AboutFragment();
        appFragment.setFinishOnKeyBack(true);
        startFragment(this, appFragment);
    }

    private void confirmCancelSync() {
        ConfirmRequest request = new ConfirmRequest();
        request.setTitle(getString(R.string.str_log_upload_sync_cancel_tips));
        request.setPositiveButton(getString(R.string.str_continue), R.style.first_choice_no_shadow);
        request.setNegativeButton(getString(R.string.str_cancel), R.style.another_choice_no_shadow);
        // The request code lets onFragmentFinish tell this dialog's answer apart from other
        // results.
        startFragmentForResult(this, R.id.request_code_log_upload_cancel_sync, request);
    }

    private void openLogUploadPage() {
        AppFragment appFragment = new GlassLogUploadFragment();
        appFragment.setFinishOnKeyBack(true);
        startFragment(this, appFragment);
    }

    @Override
    public void onFragmentFinish(int requestCode, int resultCode, Bundle inArg, Bundle outArg) {
        // Only a positive answer (RESULT_OK) to the sync-cancel dialog goes on. A cancel, or any
        // other request code, reaches the base class only. The MediaFlag event is posted before
        // the upload page opens.
        if (requestCode == R.id.request_code_log_upload_cancel_sync && resultCode == Activity.RESULT_OK) {
            EventBus.getDefault().post(new MediaFlag());
            openLogUploadPage();
        }
        // The base handler runs for every result, including the one handled above.
        super.onFragmentFinish(requestCode, resultCode, inArg, outArg);
    }

}
