/*
 * Shows the app settings list and forwards every preference click to the parent
 * SettingPageFragment. It hides the account-manage entry when the show_china_social_app string is
 * "false".
 */
package com.soldelix.tonot.app.setting;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.soldelix.tonot.R;
import com.soldelix.tonot.app.main.SettingPageFragment;

public class AppSettingFragment extends PreferenceFragmentCompat {

    private Preference.OnPreferenceClickListener clickListener;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preference_app_setting);


        // The flag is a string resource compared to the exact literal "false". Any other value,
        // including "False", leaves the entry visible.
        if ("false".equals(getString(R.string.show_china_social_app))) {
            Preference accountManage = findPreference(getString(R.string.key_account_manage));
            accountManage.setVisible(false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Fragment fragment = getParentFragment();
        if (fragment instanceof SettingPageFragment) {
            clickListener = (Preference.OnPreferenceClickListener) fragment;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        setDivider(null);
        getListView().setPadding(0, 0, 0, 0);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Clicks reach only a SettingPageFragment parent found in onAttach. The listener's return
        // value decides whether the click counts as handled.
        return clickListener.onPreferenceClick(preference);
    }
}
