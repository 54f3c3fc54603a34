/*
 * Wraps each subclass layout in the shared fragment_full_screen container. onCreateView inflates
 * both and puts the subclass layout first, so later children draw above it. It also gives the root
 * an opaque background unless isOverlay returns true. onViewCreated then calls initViews with the
 * subclass layout, not the wrapper, and calls initData after it.
 */
package com.soldelix.tonot.uibase.frags;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soldelix.tonot.R;

/**
 * A screen that covers its parent. Its layout from getLayoutId is put under
 * fl_fragment_content_container, where child screens started with startFragment are shown.
 * Subclasses bind their views in initViews and load their data in initData.
 */
public abstract class FullScreenFragment extends AppFragment {

    protected View mContentView;

    @LayoutRes
    protected abstract int getLayoutId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_full_screen, container, false);
        // Inflated against root for its layout params but not attached, then added at index 0 so
        // it stays beneath any child screens in the wrapper.
        mContentView = inflater.inflate(getLayoutId(), root, false);
        root.addView(mContentView, 0);
        // An overlay lets the screen below show through its own layout's background.
        if (!isOverlay()) {
            root.setBackgroundResource(R.color.app_background);
        }
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews runs before initData, so the data load can rely on views that are already
        // bound.
        initViews(mContentView, savedInstanceState);
        initData();
    }

    protected boolean isOverlay() {
        return false;
    }

    protected void initViews(View contentView, Bundle savedInstanceState) {
    }

    protected void initData() {
    }
}
