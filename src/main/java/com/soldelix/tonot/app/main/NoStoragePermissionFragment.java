/*
 * Page that only inflates the fragment_no_storage_permission layout and adds no behaviour of its
 * own to BasePageFragment.
 */
package com.soldelix.tonot.app.main;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soldelix.tonot.R;

public class NoStoragePermissionFragment extends BasePageFragment {

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_no_storage_permission, container, false);
    }
}
