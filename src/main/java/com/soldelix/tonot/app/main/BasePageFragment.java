/*
 * Tracks whether a page fragment nested in a parent is visible, using a LifecycleRegistry in which
 * the RESUMED state means visible. Callers switch visibility with setFragmentVisible and
 * setFragmentInvisible, and calls made before onResume are queued and replayed there. onResume
 * also shows the page by itself when its parent is visible and setRootFragInScreen(true) was
 * called, and onPause hides it. Subclasses hook onBecomeVisible and onBecomeInvisible, which fire
 * alongside those registry events.
 */
package com.soldelix.tonot.app.main;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleRegistry;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soldelix.tonot.common.screen.RunnableQueue;
import com.soldelix.tonot.uibase.frags.AppChildFragment;
import com.soldelix.tonot.uibase.frags.AppFragment;
import com.veldafen.olog.OLog;

public class BasePageFragment extends AppChildFragment {
    private static final String TAG = "BasePageFragment";
    private boolean resumed = false;
    /**
     * Holds visibility calls made while the fragment is not resumed, and onResume runs them.
     */
    private RunnableQueue pendingTasks = new RunnableQueue();
    /**
     * Set only through setRootFragInScreen, and onResume shows the page by itself only while this
     * is true.
     */
    private boolean rootInScreen = false;
    private LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Starting at CREATED lets a later ON_RESUME move the state to RESUMED and keeps
        // isFragmentVisible false until then.
        lifecycleRegistry.markState(Lifecycle.State.CREATED);
        return v;
    }

    @CallSuper
    protected void onBecomeVisible() {
        OLog.debug(TAG, "%s become visible", this);
    }

    @CallSuper
    protected void onBecomeInvisible() {
        OLog.debug(TAG, "%s become invisible", this);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Queued calls run after resumed is set, so they take the direct path instead of queueing
        // again. Running them before the check below means a queued setFragmentVisible skips a
        // second onBecomeVisible.
        pendingTasks.runAll();
        Fragment parentFragment = getParentFragment();
        final boolean parentFragmentVisible;
        // Only an AppFragment or BasePageFragment parent can report visibility, and any other
        // parent, or none, counts as hidden.
        if (parentFragment instanceof AppFragment) {
            parentFragmentVisible = ((AppFragment) parentFragment).isFragmentVisible();
        } else if (parentFragment instanceof BasePageFragment) {
            parentFragmentVisible = ((BasePageFragment) parentFragment).isFragmentVisible();
        } else {
            parentFragmentVisible = false;
        }
        if (parentFragmentVisible && rootInScreen && !isFragmentVisible()) {
            onBecomeVisible();
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        }
    }

    @Override
    public void onPause() {
        // ON_STOP drops the state from RESUMED to CREATED, so the page can be shown again after a
        // later resume.
        if (isFragmentVisible()) {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
            onBecomeInvisible();
        }
        resumed = false;
        super.onPause();
    }

    // 未resume时推迟到onResume再执行
    public void setFragmentVisible() {
        if (!resumed) {
            OLog.debug(TAG, "setFragmentVisible " + this);
            pendingTasks.enqueue(this::setFragmentVisible);
            return;
        }

        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        onBecomeVisible();
    }

    public void setFragmentInvisible() {
        if (!resumed) {
            OLog.debug(TAG, "setFragmentInvisible " + this);
            pendingTasks.enqueue(this::setFragmentInvisible);
            return;
        }
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        onBecomeInvisible();
    }

    public void setRootFragInScreen(boolean inScreen) {
        rootInScreen = inScreen;
    }

    public boolean isFragmentVisible() {
        return lifecycleRegistry.getCurrentState() == Lifecycle.State.RESUMED;
    }

    @Override
    public void onDetach() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        super.onDetach();
    }

    @CallSuper
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false, which reports the key as unhandled unless a subclass overrides this.
        return false;
    }
}
