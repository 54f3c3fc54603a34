/*
 * Displays the account preferences and keeps the QQ row's summary showing either the bound
 * nickname or an "unbound" label. The summary is refreshed by posting a UserProfile to EventBus
 * and reading it back. This happens at creation, on start, on resume, and whenever a UserInfoEvent
 * arrives on the main thread. Clicks are forwarded to the parent AccountManageFragment, which is
 * captured in onAttach.
 */
package com.soldelix.tonot.app.setting;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.soldelix.tonot.R;
import com.soldelix.tonot.common.events.account.UserInfoEvent;
import com.soldelix.tonot.common.events.account.UserProfile;
import com.soldelix.tonot.uibase.preference.TextPreference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AccountPreferenceFragment extends PreferenceFragmentCompat {
    private TextPreference qqPreference;
    private Preference.OnPreferenceClickListener clickListener;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preference_account_manage);
        findQqPreference();
        refreshQqSummary();
    }

    private void findQqPreference() {
        // The cast requires the preference declared under this key in preference_account_manage to
        // be a TextPreference.
        qqPreference = (TextPreference) findPreference(getString(R.string.key_account_manage_QQ));
    }

    private void refreshQqSummary() {
        UserProfile userProfile = new UserProfile();
        EventBus.getDefault().post(userProfile);
        // valid and nickname are read after post returns, so they hold whatever a subscriber
        // filled in during the post.
        if (userProfile.valid) {
            qqPreference.setSummary(userProfile.nickname);
        } else {
            qqPreference.setSummary(getString(R.string.str_account_unbind));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Fragment fragment = getParentFragment();
        if (fragment instanceof AccountManageFragment) {
            clickListener = (Preference.OnPreferenceClickListener) fragment;
        }
        // Registration here is paired with unregister in onDetach, so UserInfoEvent is delivered
        // only while the fragment is attached.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        setDivider(null);
        getListView().setPadding(0, 0, 0, 0);
        refreshQqSummary();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshQqSummary();
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // This fragment must be hosted by AccountManageFragment, because clickListener is assigned
        // only for that parent type. The parent's return value decides whether the click counts as
        // handled.
        return clickListener.onPreferenceClick(preference);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQQSessionInfoUpdated(UserInfoEvent event) {
        refreshQqSummary();
    }

}
