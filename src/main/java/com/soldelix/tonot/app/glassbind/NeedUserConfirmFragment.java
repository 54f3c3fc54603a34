/*
 * Keeps the user on a waiting screen after a RefreshEvent. It stays until a DisconnectEvent gives
 * the bind outcome or the user cancels. EventBus registration follows visibility. Each exit
 * finishes with a code that BindGlassFragment maps: RESULT_OK on success, RESULT_CANCELED on
 * cancel, 272 on a failed bind.
 */
package com.soldelix.tonot.app.glassbind;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.soldelix.tonot.R;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.events.connection.DisconnectEvent;
import com.soldelix.tonot.sdk.framework.SyncManager;
import com.soldelix.tonot.uibase.frags.AppFragment;
import com.soldelix.tonot.uibase.frags.FullScreenFragment;
import com.soldelix.tonot.uibase.webview.WebViewFragment;
import com.veldafen.olog.OLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NeedUserConfirmFragment extends FullScreenFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_need_user_confirm;
    }

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        super.initViews(view, savedInstanceState);

        view.findViewById(R.id.btn_cancel).setOnClickListener(this::onCancelClick);
        view.findViewById(R.id.tv_connect_tips).setOnClickListener(this::onConnectTipsClick);
    }

    private void onCancelClick(View v) {
        OLog.info("NeedUserConfirmFragment", "onClickCancel");

        SyncManager.getInstance().disconnect();
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void onConnectTipsClick(View v) {
        Bundle bundle = new Bundle();
        bundle.putString("web_url", getString(R.string.glass_connect_interrupt));
        AppFragment fragment = new WebViewFragment();
        fragment.setArguments(bundle);
        startFragment(fragment);
    }

    @Override
    protected void onFragmentVisible() {
        super.onFragmentVisible();

        // There is no isRegistered check here, so the unregister in onFragmentInvisible has to run
        // before the next visibility, or EventBus rejects the second registration.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onFragmentInvisible(AppFragment currentCover) {
        EventBus.getDefault().unregister(this);
        super.onFragmentInvisible(currentCover);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The isDestroyed check keeps a torn-down screen from running the cancel path; otherwise
        // backgrounding with no child screen cancels the bind.
        if (!isDestroyed() && !DataCenter.getInstance().isForeground() && !hasChildFragment()) {
            onCancelClick(null);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBindFinished(DisconnectEvent ev) {
        if (getActivity() == null) {
            return;
        }

        // As in the other bind screens, 277 is stored only for a connection that is not an
        // auto-reconnect.
        if (ev.connected && !ev.autoReconnect) {
            DataCenter.getOperator().setInt(277, 1);
        }

        // 272 makes BindGlassFragment show the failure screen, marked radio-off when Bluetooth is
        // disabled by then.
        setResult(ev.connected ? Activity.RESULT_OK : 272);
        finish(false);
    }
}
