/*
 * Inflates only the loading layout and keeps no state. createArguments returns an empty bundle for
 * callers that need one to start it.
 */
package com.soldelix.tonot.uibase.frags;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soldelix.tonot.R;

/**
 * A spinner over the parent while it works. The parent closes it with finishChildFragment; Back
 * closes it too.
 */
public class LoadingFragment extends AppFragment {

    public static Bundle createArguments() {
        return new Bundle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_loading_fragment, container, false);
    }
}
