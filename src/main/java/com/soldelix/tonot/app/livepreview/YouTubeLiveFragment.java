/*
 * Once the preview shows, it takes the phone's first Google account, asks AccountManager for a
 * YouTube OAuth2 token for it, and publishes with the account name as the stream name and that
 * token.
 */
package com.soldelix.tonot.app.livepreview;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.os.Bundle;

import com.soldelix.tonot.R;
import com.veldafen.olog.OLog;

/**
 * Goes live on YouTube with the glass's camera, as the phone's Google account.
 */
public class YouTubeLiveFragment extends LiveDisplayBaseFragment {
    private static final String TAG = "YouTubeLiveFragment";

    private static final String YOUTUBE_SCOPE = "oauth2:https://www.googleapis.com/auth/youtube";

    /**
     * Kept so that onAuthToken, which runs later, can use its name.
     */
    private Account account;

    @Override
    protected int getTitleId() {
        return R.string.str_start_youtube_live;
    }

    @Override
    protected void onPreviewStarted() {
        Account[] accounts = AccountManager.get(getContext()).getAccountsByType("com.google");
        // With no Google account, the preview keeps running without publishing.
        if (accounts.length == 0) {
            showTips(R.string.str_youtube_live_no_account_tips);
            return;
        }
        account = accounts[0];
        // Passing the activity lets AccountManager show its consent screen when needed, and the
        // null handler delivers the callback on the main thread.
        AccountManager.get(getContext()).getAuthToken(account, YOUTUBE_SCOPE, null, getActivity(), this::onAuthToken, null);
    }

    private void onAuthToken(AccountManagerFuture<Bundle> future) {
        // The callback can come after the view is destroyed, and publishing then would touch views
        // that are gone.
        if (getView() == null) {
            return;
        }
        try {
            // getResult throws on cancel and on auth or network failure, and each of these ends in
            // the publish-failed tip.
            String token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
            publish(getString(R.string.url_youtube_live_publish), account.name, token);
        } catch (Exception e) {
            OLog.e(TAG, "get google auth token failed", e);
            showTips(R.string.str_live_publish_failed_tips);
        }
    }
}
