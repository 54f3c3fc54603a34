/*
 * Builds the three-tab main screen: a gallery page (or a no-permission page), a glass page and a
 * settings page in a pager, plus a container where the gallery can attach confirm dialogs. Page
 * visibility is tracked by hand through setRootFragInScreen and setFragmentVisible, using
 * pageFragments and mCurrentPosition, and updated on page change, on adapter instantiation and
 * when MainFragment itself becomes visible or hidden. A tab click can first pass through a confirm
 * dialog whose answer returns in onFragmentFinish. EventBus events, received from attach to
 * detach, trigger the version check on GATT connect, the new-media badge and the quick-start
 * screen. A ROM upgrade prompt that cannot be shown is kept as a flag in DataCenter and retried
 * later.
 */
package com.soldelix.tonot.app.main;

import android.Manifest;
import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.beltefen.iot_libs.bean.NewVersionInfo;
import com.soldelix.tonot.R;
import com.soldelix.tonot.app.gallery.GalleryPageFragment;
import com.soldelix.tonot.app.gallery.GalleryViewModel;
import com.soldelix.tonot.app.glassbind.QuickStartFragment;
import com.soldelix.tonot.app.glassmanage.SetPasswordFragment;
import com.soldelix.tonot.app.settings.AppSettings;
import com.soldelix.tonot.app.upgrade.CheckVersionFragment;
import com.soldelix.tonot.ble.exception.BleException;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.events.LogoutEvent;
import com.soldelix.tonot.common.events.connection.BluetoothConnectEvent;
import com.soldelix.tonot.common.events.connection.ProgressEvent;
import com.soldelix.tonot.common.paths.StoragePaths;
import com.soldelix.tonot.gallery.ui.GalleryCallback;
import com.soldelix.tonot.sdk.bluetooth.GattSyncManager;
import com.soldelix.tonot.sdk.core.GlassCore;
import com.soldelix.tonot.sdk.framework.SyncManager;
import com.soldelix.tonot.sdk.sync.update.UpdateModule;
import com.soldelix.tonot.sdk.sync.update.VersionChecker;
import com.soldelix.tonot.uibase.confirm.ConfirmRequest;
import com.soldelix.tonot.uibase.frags.AppFragment;
import com.soldelix.tonot.uibase.frags.FullScreenFragment;
import com.soldelix.tonot.uibase.widget.CustomViewPager;
import com.veldafen.olog.OLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Observable;
import rx.schedulers.Schedulers;

public class MainFragment extends FullScreenFragment implements GalleryCallback {

    private CustomViewPager tabPager;
    private ImageView newMediaRemindView;
    private FrameLayout confirmContainer;
    private MainViewModel viewModel;

    private ConstraintLayout galleryTab;
    private RelativeLayout glassTab;
    private RelativeLayout settingsTab;
    /**
     * Indexed by pager position and filled by instantiateItem, so an entry stays null until the
     * adapter has created that page.
     */
    private BasePageFragment[] pageFragments = new BasePageFragment[3];
    /**
     * Index of the page currently treated as visible; onPageSelected reads the old value before
     * replacing it.
     */
    private int mCurrentPosition = 0;
    /**
     * Tab chosen by the last click, kept so a confirmed switch can still complete; -1 until the
     * first click.
     */
    private int pendingTabPosition = -1;

    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tags are the Integer positions 0 to 2 set in bindTabClicks.
            pendingTabPosition = (int) v.getTag();
            // The dialog appears only if sync is not ready, the switch leaves a syncing gallery,
            // and the user has not ticked no-remind; for example, on tab 0 while syncing, a click
            // on tab 2 asks first, and any other case switches at once.
            boolean shouldConfirm = !AppSettings.getBoolean("switch_under_sync_tips_no_remind", false);
            if (!SyncManager.getInstance().isReady() && shouldConfirmTabSwitch(pendingTabPosition) && shouldConfirm) {
                showSwitchConfirm();
            } else {
                tabPager.setCurrentItem(pendingTabPosition, false);
            }
        }
    };

    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int page) {
            updateTabSelection(page);

            // The outgoing page is hidden while mCurrentPosition still holds its index.
            if (pageFragments[mCurrentPosition] != null) {
                pageFragments[mCurrentPosition].setRootFragInScreen(false);
                pageFragments[mCurrentPosition].setFragmentInvisible();
            }

            // 更新 Gallery 可见状态
            if (pageFragments[0] != null && pageFragments[0] instanceof GalleryPageFragment) {
                // The gallery view model is scoped to MainFragment, the same instance
                // isGallerySyncing reads, and is active only while page 0 is selected.
                ViewModelProviders.of(MainFragment.this).get(GalleryViewModel.class).setGalleryActive(page == 0);
            }

            mCurrentPosition = page;
            // The new page becomes visible only while MainFragment itself is visible. Otherwise
            // onFragmentVisible shows it later.
            if (pageFragments[mCurrentPosition] != null && isFragmentVisible()) {
                pageFragments[mCurrentPosition].setRootFragInScreen(true);
                pageFragments[mCurrentPosition].setFragmentVisible();
            }

            // The confirm container serves the gallery page, so it is hidden when another page is
            // selected.
            if (page != 0) {
                confirmContainer.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    private class MainPagerAdapter extends FragmentPagerAdapter {

        private MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Called only when the pager has no fragment yet for the position; the default case
         * supplies position 2.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return createFirstPage();
                case 1:
                    return new GlassPageFragment();
                default:
                    return new SettingPageFragment();
            }
        }

        @Override
        public int getCount() {
            return 3;
        }

        @NonNull
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns an existing fragment for this position when the
            // FragmentManager already has one, so restored pages also pass through here and are
            // recorded in pageFragments.
            BasePageFragment item = (BasePageFragment) super.instantiateItem(container, position);
            // Only the current page, and only while MainFragment is visible, is made visible;
            // every other page is marked as not the on-screen root.
            if (mCurrentPosition == position && isFragmentVisible()) {
                item.setRootFragInScreen(true);
                item.setFragmentVisible();
            } else {
                item.setRootFragInScreen(false);
            }
            pageFragments[position] = item;
            return item;
        }

        private Fragment createFirstPage() {
            // The storage permission is checked when page 0 is created; with it granted, media
            // save paths are set before the gallery page is returned.
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                GlassCore.getInstance().setMediaSavePath(StoragePaths.glassMediaDir, StoragePaths.thumbnailDir);
                Bundle args = new Bundle();
                args.putString("query_source_type", "gallery_source_glass");
                args.putInt("query_media_type", 3);
                GalleryPageFragment galleryPageFragment = new GalleryPageFragment();
                galleryPageFragment.setArguments(args);
                return galleryPageFragment;
            } else {
                return new NoStoragePermissionFragment();
            }
        }
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        setFinishOnKeyBack(false);
        galleryTab = rootView.findViewById(R.id.tab_gallery);
        glassTab = rootView.findViewById(R.id.tab_glass);
        settingsTab = rootView.findViewById(R.id.tab_settings);
        newMediaRemindView = rootView.findViewById(R.id.iv_new_media_remind);
        tabPager = rootView.findViewById(R.id.vp_three_pages);
        confirmContainer = rootView.findViewById(R.id.fl_confirm_container);
        viewModel = ViewModelProviders.of(this).get(MainViewModel.class);
    }

    @Override
    protected void initData() {
        confirmContainer.setVisibility(View.GONE);
        MainPagerAdapter adapter = new MainPagerAdapter(getChildFragmentManager());
        tabPager.setCanScroll(false);
        tabPager.setAdapter(adapter);
        // A limit of 3 on three pages keeps every created page alive, so the entries in
        // pageFragments remain attached.
        tabPager.setOffscreenPageLimit(3);

        bindTabClicks();
        tabPager.addOnPageChangeListener(mOnPageChangeListener);
        // Opens on the gallery tab when a bond address is stored, otherwise on the glass tab.
        if (!TextUtils.isEmpty(SyncManager.getInstance().getBondAddress())) {
            mCurrentPosition = 0;
        } else {
            mCurrentPosition = 1;
        }
        // The highlight is set directly because a setCurrentItem call that does not change the
        // page reports no page change to the listener.
        updateTabSelection(mCurrentPosition);
        tabPager.setCurrentItem(mCurrentPosition, false);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_main;
    }

    private void bindTabClicks() {
        galleryTab.setTag(Integer.valueOf(0));
        glassTab.setTag(Integer.valueOf(1));
        settingsTab.setTag(Integer.valueOf(2));
        galleryTab.setOnClickListener(tabClickListener);
        glassTab.setOnClickListener(tabClickListener);
        settingsTab.setOnClickListener(tabClickListener);
    }

    private void updateTabSelection(int index) {
        // Guards calls made before initViews has found the tab views; an index outside 0 to 2
        // changes nothing.
        if (galleryTab == null || glassTab == null || settingsTab == null) {
            return;
        }
        switch (index) {
            case 0:
                galleryTab.setSelected(true);
                glassTab.setSelected(false);
                settingsTab.setSelected(false);
                break;
            case 1:
                galleryTab.setSelected(false);
                glassTab.setSelected(true);
                settingsTab.setSelected(false);
                break;
            case 2:
                galleryTab.setSelected(false);
                glassTab.setSelected(false);
                settingsTab.setSelected(true);
                break;
            default:
                break;
        }
    }

    /**
     * Asks for confirmation only when moving away from the gallery tab to a different tab while
     * the gallery is syncing.
     */
    private boolean shouldConfirmTabSwitch(int targetIndex) {
        if (mCurrentPosition == targetIndex) {
            return false;
        }
        if (mCurrentPosition == 0) {
            return isGallerySyncing();
        }
        return false;
    }

    private void showSwitchConfirm() {
        ConfirmRequest request = new ConfirmRequest();
        request.setTitle(getString(R.string.str_switch_confirm_title));
        request.setPositiveButton(getString(R.string.str_continue), R.style.first_choice_no_shadow);
        request.setNegativeButton(getString(R.string.str_cancel), R.style.another_choice_no_shadow);
        request.setCheckBox(getString(R.string.str_no_remind), R.style.normal_checkbox, false);
        // The answer comes back in onFragmentFinish under request_code_switch_tab_confirm.
        startFragmentForResult(R.id.request_code_switch_tab_confirm, request);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGattStateChanged(BluetoothConnectEvent bluetoothConnectEvent) {
        // On a connect, the version is checked, and a connect that came from binding while the
        // glass tab is shown moves the pager to the gallery tab.
        if (bluetoothConnectEvent.target == GattSyncManager.GattState.STATE_CONNECTED) {
            // The version check runs only while visible. onFragmentVisible repeats it when the
            // fragment returns.
            if (isFragmentVisible()) {
                OLog.i("MainFragment", "gattStateChange to connected, check version");
                checkVersionIfConnected();
            }

            if (bluetoothConnectEvent.source == GattSyncManager.GattState.STATE_BINDING) {
                if (mCurrentPosition == 1) {
                    if (pageFragments[mCurrentPosition] != null) {
                        pageFragments[mCurrentPosition].setRootFragInScreen(true);
                        pageFragments[mCurrentPosition].setFragmentVisible();
                    }
                    tabPager.setCurrentItem(0);
                }
            }
        } else if (bluetoothConnectEvent.source == GattSyncManager.GattState.STATE_CONNECTED &&
                bluetoothConnectEvent.target == GattSyncManager.GattState.STATE_IDLE) {
            // reset media count
            updateNewMediaRemind(0);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOpenQuickStart(LogoutEvent logoutEvent) {
        // The event is not read, so showQuickStartOnce can call this with null.
        startFragment(new QuickStartFragment());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveMediaCount(@Nullable ProgressEvent progressEvent) {
        // The badge shows when the two counts posted by MainViewModel add up to more than zero.
        updateNewMediaRemind(progressEvent.current + progressEvent.total);
    }

    @Override
    public void attachFragment(Fragment fragment) {
        if (fragment == null) {
            return;
        }
        // Replaces any fragment already in the container and then shows it; detachFragment only
        // hides the container and leaves the fragment in place.
        getChildFragmentManager().beginTransaction().replace(R.id.fl_confirm_container, fragment).commit();
        confirmContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void detachFragment(Fragment fragment) {
        confirmContainer.setVisibility(View.GONE);
    }

    private void checkVersionIfConnected() {
        // Runs only when VersionChecker reports a check is due, and registers the callback from an
        // io thread.
        if (VersionChecker.isCheckDue()) {
            Observable.just("check")
                    .observeOn(Schedulers.io())
                    .subscribe(trigger -> checkRomVersion(trigger));
        }
    }

    private void checkRomVersion(String trigger) {
        UpdateModule.getInstance().registerVersionCallback(versionCheckCallback);
    }

    private VersionChecker.VersionCheckCallback versionCheckCallback = new VersionChecker.VersionCheckCallback() {
        @Override
        public void onVersionAvailable(String version) {
            if (getActivity() != null && !TextUtils.isEmpty(version)) {
                if (version.equals(SyncManager.getInstance().getUpdateRomVersion())) {
                    GlassCore.getDataStore().putDeviceValue("update_has_new_rom", Boolean.toString(false), true);
                }
            }
        }

        @Override
        public void onCheckSuccess(NewVersionInfo result) {
            // The callback unregisters on both success and failure, so each registration covers
            // one check.
            UpdateModule.getInstance().unregisterVersionCallback(this);
            if (result != null) {
                // 标记内存中
                showRomUpgradePrompt();
            }
        }

        @Override
        public void onCheckFailed(@Nullable BleException ex) {
            UpdateModule.getInstance().unregisterVersionCallback(this);
        }
    };

    @Override
    protected void onFragmentVisible() {
        super.onFragmentVisible();
        showQuickStartOnce();
        // Media-count polling in the view model follows this fragment's visibility.
        viewModel.setActive(true);
        if (SyncManager.getInstance().isDeviceConnected()) {
            OLog.i("MainFragment", "onFragmentVisible, check version");
            checkVersionIfConnected();
            showPendingRomUpgrade();
        }
        // Makes the current page visible again, unless it already is.
        if (pageFragments[mCurrentPosition] != null && !pageFragments[mCurrentPosition].isFragmentVisible()) {
            pageFragments[mCurrentPosition].setRootFragInScreen(true);
            pageFragments[mCurrentPosition].setFragmentVisible();
        }
    }

    @Override
    protected void onFragmentInvisible(AppFragment nextInvisibleFrag) {
        super.onFragmentInvisible(nextInvisibleFrag);
        viewModel.setActive(false);
        if (pageFragments[mCurrentPosition] != null) {
            // The current page is hidden together with MainFragment.
            pageFragments[mCurrentPosition].setFragmentInvisible();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registration runs from attach to detach, so events arrive even while the fragment is
        // hidden; onGattStateChanged checks visibility itself.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onFragmentFinish(int requestCode, int resultCode, Bundle requestData, Bundle resultData) {
        if (requestCode == R.id.request_code_set_password && resultCode == Activity.RESULT_OK) {
            startFragment(new SetPasswordFragment());
        } else if (requestCode == R.id.request_code_switch_tab_confirm && resultCode == Activity.RESULT_OK) {
            // Returns when no tab is pending; otherwise the checkbox choice is saved as the
            // no-remind setting and the pending switch is carried out.
            if (tabPager == null || pendingTabPosition == -1) {
                return;
            }
            AppSettings.putBoolean("switch_under_sync_tips_no_remind",
                    resultData.getBoolean("checkbox_is_checked", false));
            tabPager.setCurrentItem(pendingTabPosition, false);
        } else if (requestCode == R.id.request_code_rom_upgrade && resultCode == Activity.RESULT_OK) {
            startFragment(new CheckVersionFragment());
        }
        // The superclass is called for every request code, including the handled ones.
        super.onFragmentFinish(requestCode, resultCode, requestData, resultData);
    }

    private void showQuickStartOnce() {
        if (getActivity() == null) {
            return;
        }
        // Key 279 starts at 0 and is set to 1 after the first showing, so quick start appears
        // once.
        if (DataCenter.getOperator().getInt(279, 0) < 1) {
            onOpenQuickStart(null);
            DataCenter.getOperator().setInt(279, 1);
        }
    }

    private void showPendingRomUpgrade() {
        // Key 280 holds 1 when an earlier prompt could not be shown; this retries it on visibility
        // with a connected device.
        int romNeedToUpdate = DataCenter.getOperator().getInt(280, 0);
        if (romNeedToUpdate == 1) {
            showRomUpgradePrompt();
        }
    }

    private void showRomUpgradePrompt() {
        // With no activity or with a child fragment on top, the prompt is stored as pending in key
        // 280 instead; a shown prompt clears the key.
        if (getActivity() == null || hasChildFragment()) {
            OLog.i("MainFragment", "show upgrade prompt failed!");
            DataCenter.getOperator().setInt(280, 1);
            return;
        }

        DataCenter.getOperator().setInt(280, 0);
        OLog.i("MainFragment", "show upgrade prompt succeed!");
        ConfirmRequest request = new ConfirmRequest();
        request.setTitle(getString(R.string.str_new_rom_download_tips));
        request.setPositiveButton(getString(R.string.str_go_upgrade_now), R.style.first_choice_no_shadow);
        request.setNegativeButton(getString(R.string.str_cancel), R.style.another_choice_no_shadow);
        startFragmentForResult(R.id.request_code_rom_upgrade, request);
    }

    private boolean isGallerySyncing() {
        // Counts as syncing only when page 0 is the gallery page and not the no-permission page.
        if (pageFragments[0] != null && pageFragments[0] instanceof GalleryPageFragment) {
            GalleryViewModel galleryViewModel = ViewModelProviders.of(this).get(GalleryViewModel.class);
            return galleryViewModel.isState(GalleryViewModel.SyncState.STATE_SYNC);
        }
        return false;
    }

    private void updateNewMediaRemind(int count) {
        if (newMediaRemindView != null) {
            newMediaRemindView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected boolean interceptKeyDown(int keyCode, KeyEvent event) {
        // Key presses go to the current page only while it is visible; otherwise the default
        // handling applies.
        if (pageFragments[mCurrentPosition] != null && pageFragments[mCurrentPosition].isFragmentVisible()) {
            return pageFragments[mCurrentPosition].onKeyDown(keyCode, event);
        }
        return super.interceptKeyDown(keyCode, event);
    }

}
