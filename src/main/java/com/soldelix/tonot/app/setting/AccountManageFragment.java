/*
 * Hosts the account preference list inside a full-screen page with a title and back arrow. It
 * handles clicks on the QQ entry, which the child AccountPreferenceFragment forwards through
 * onPreferenceClick. A click first posts an AuthTokenEvent to ask whether a token is valid. If it
 * is, a confirmation dialog is started for result, and an OK answer posts a LogoutRequest and
 * shows a success toast. If it is not, a login request is posted instead.
 */
package com.soldelix.tonot.app.setting;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.preference.Preference;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.soldelix.tonot.R;
import com.soldelix.tonot.common.events.account.AuthTokenEvent;
import com.soldelix.tonot.common.events.account.LoginRequestEvent;
import com.soldelix.tonot.common.events.account.LogoutRequest;
import com.soldelix.tonot.uibase.confirm.ConfirmRequest;
import com.soldelix.tonot.uibase.frags.FullScreenFragment;

import org.greenrobot.eventbus.EventBus;

public class AccountManageFragment extends FullScreenFragment implements Preference.OnPreferenceClickListener {
    private TextView titleView;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_account_manege;
    }

    @Override
    protected void initViews(View view, Bundle bundle) {
        titleView = view.findViewById(R.id.tv_title);
        view.findViewById(R.id.iv_back).setOnClickListener(this::onBackClick);
    }

    private void onBackClick(View view) {
        finish();
    }

    @Override
    protected void initData() {
        super.initData();

        titleView.setText(R.string.str_account_manage);

        // The preference list is added in initData, after initViews has bound the views,
        // into the rl_setting_fragment container.
        AccountPreferenceFragment fragment = new AccountPreferenceFragment();
        // The child fragment manager makes this fragment the child's parent fragment, which
        // AccountPreferenceFragment casts to its click listener in onAttach.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.add(R.id.rl_setting_fragment, fragment);
        ft.commit();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Only the QQ key is handled, and it is read from the same string resource the child uses
        // to find its preference. Any clicked preference is assumed to have a non-null key.
        if (preference.getKey().equals(getString(R.string.key_account_manage_QQ))) {
            handleQqUnbind();
        }
        // Returning false reports the click as not consumed, even when the QQ flow was started.
        return false;
    }

    private void handleQqUnbind() {
        // tokenEvent.valid is read right after post returns, so it reflects whatever a subscriber
        // set on the event during that call.
        AuthTokenEvent tokenEvent = new AuthTokenEvent();
        EventBus.getDefault().post(tokenEvent);
        if (tokenEvent.valid) {
            ConfirmRequest request = new ConfirmRequest();
            request.setTitle(getString(R.string.str_qq_unbind_tips));
            request.setPositiveButton(getString(R.string.str_ok), R.style.another_choice_no_shadow);
            request.setNegativeButton(getString(R.string.str_cancel), R.style.first_choice_no_shadow);
            startFragmentForResult(R.id.request_code_qq_logout_confirm, request);
        } else {
            EventBus.getDefault().post(new LoginRequestEvent(getActivity(), true, null));
        }
    }

    @Override
    public void onFragmentFinish(int requestCode, int resultCode, Bundle requestBundle, Bundle resultBundle) {
        // The logout is posted only when the confirm dialog returns RESULT_OK; cancelling leaves
        // the binding as it was.
        if (requestCode == R.id.request_code_qq_logout_confirm && resultCode == Activity.RESULT_OK) {
            EventBus.getDefault().post(new LogoutRequest());
            Toast.makeText(getActivity(), getString(R.string.str_qq_unbind_success), Toast.LENGTH_SHORT).show();
        }

        super.onFragmentFinish(requestCode, resultCode, requestBundle, resultBundle);
    }
}
