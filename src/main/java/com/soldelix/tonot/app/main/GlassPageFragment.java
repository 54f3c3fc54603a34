/*
 * Chooses which child page fills the glass tab from the bond and connection state that SyncManager
 * reports. With no bond address stored it shows the search/bind page; with a bonded device that is
 * connected it shows the function page; otherwise it shows the disconnected page.
 * refreshPageFragment swaps the child each time the tab becomes visible, and on every
 * BluetoothConnectEvent between onBecomeVisible and onBecomeInvisible. Child instances are cached
 * in fields so they are reused, and visibility is passed on to them. The first visible pass with
 * Bluetooth on, a bond and no connection starts one connect attempt.
 */
package com.soldelix.tonot.app.main;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soldelix.tonot.R;
import com.soldelix.tonot.app.glassbind.SearchEnterFragment;
import com.soldelix.tonot.app.glassmanage.GlassDisconnectedFragment;
import com.soldelix.tonot.app.glassmanage.GlassFunctionFragment;
import com.soldelix.tonot.common.events.connection.BluetoothConnectEvent;
import com.soldelix.tonot.sdk.framework.SyncManager;
import com.soldelix.tonot.sdk.log.GlassUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GlassPageFragment extends BasePageFragment {

    private SearchEnterFragment glassBindFragment;
    private GlassFunctionFragment glassManageFragment;
    private GlassDisconnectedFragment glassDisconnectedFragment;
    /**
     * Cleared after the single automatic connect attempt, so later visits leave reconnecting to
     * the user; it is not saved in the bundle, so a newly created fragment starts true again.
     */
    private boolean autoConnectPending = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_glass_page, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // On first creation the container is empty, and a null cast lands in
        // glassDisconnectedFragment, so all three fields stay null until refreshPageFragment creates
        // them. After a restore, this keeps the child the manager re-created so it is reused rather
        // than duplicated.
        Fragment frg = getChildFragmentManager().findFragmentById(R.id.rl_glass_page_container);
        if (frg instanceof SearchEnterFragment) {
            glassBindFragment = (SearchEnterFragment) frg;
        } else if (frg instanceof GlassFunctionFragment) {
            glassManageFragment = (GlassFunctionFragment) frg;
        } else {
            glassDisconnectedFragment = (GlassDisconnectedFragment) frg;
        }
    }

    /**
     * True only when every condition holds: the one-shot flag is still set, Bluetooth is on, a
     * bond address is stored and the device is not already connected.
     */
    private boolean shouldAutoConnect() {
        return autoConnectPending && GlassUtils.isBluetoothEnabled()
                && !TextUtils.isEmpty(SyncManager.getInstance().getBondAddress())
                && !SyncManager.getInstance().isDeviceConnected();
    }

    private void refreshPageFragment() {
        // Returns without swapping anything while the fragment is not attached to an activity.
        if (getActivity() == null) {
            return;
        }
        BasePageFragment nextFragment;
        // No bond address gives the bind page, a bond plus a connection gives the function page,
        // and a bond without a connection gives the disconnected page. Each branch creates its
        // page once and reuses it afterwards.
        if (!TextUtils.isEmpty(SyncManager.getInstance().getBondAddress())) {
            if (SyncManager.getInstance().isDeviceConnected()) {
                if (glassManageFragment == null) {
                    glassManageFragment = new GlassFunctionFragment();
                }
                nextFragment = glassManageFragment;
            } else {
                if (glassDisconnectedFragment == null) {
                    glassDisconnectedFragment = new GlassDisconnectedFragment();
                }
                nextFragment = glassDisconnectedFragment;
            }
        } else {
            if (glassBindFragment == null) {
                glassBindFragment = new SearchEnterFragment();
            }
            nextFragment = glassBindFragment;
        }
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // replace removes whatever child currently occupies the container, so only one of the
        // three pages is attached at a time.
        ft.replace(R.id.rl_glass_page_container, nextFragment);
        ft.commit();
        // Visibility goes to the new child only while this page is itself visible, and the check
        // on the child keeps a repeated refresh of the same page from calling setFragmentVisible
        // twice.
        if (isFragmentVisible() && !nextFragment.isFragmentVisible()) {
            nextFragment.setFragmentVisible();
        }
    }

    /**
     * Delivered on the main thread, so the fragment transaction in refreshPageFragment runs on the
     * UI thread. Events arrive only while onBecomeVisible has registered this page.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGattStateChanged(BluetoothConnectEvent event) {
        refreshPageFragment();
    }

    @Override
    public void onBecomeVisible() {
        super.onBecomeVisible();
        // Refreshing before subscribing makes the page match the current state even if no event
        // arrives after the tab opens.
        refreshPageFragment();
        // The guard keeps repeated visible calls from registering this page twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // The flag is cleared only after connect is called, so if any condition fails now, the
        // attempt waits for a later visit.
        if (shouldAutoConnect()) {
            SyncManager.getInstance().connect();
            autoConnectPending = false;
        }
    }

    @Override
    public void onBecomeInvisible() {
        // Every cached child that still reports visible is told it is hidden, attached or not,
        // before this page unsubscribes and hides itself.
        if (glassManageFragment != null && glassManageFragment.isFragmentVisible()) {
            glassManageFragment.setFragmentInvisible();
        }
        if (glassBindFragment != null && glassBindFragment.isFragmentVisible()) {
            glassBindFragment.setFragmentInvisible();
        }
        if (glassDisconnectedFragment != null && glassDisconnectedFragment.isFragmentVisible()) {
            glassDisconnectedFragment.setFragmentInvisible();
        }
        // From here on BluetoothConnectEvent no longer refreshes the page until it becomes visible
        // again.
        EventBus.getDefault().unregister(this);
        super.onBecomeInvisible();
    }
}
