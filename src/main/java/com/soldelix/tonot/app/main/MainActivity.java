/*
 * Hosts MainFragment in the rl_main_fragment container, offers it each key event before the
 * default handling, and disconnects SyncManager when the activity is destroyed.
 */
package com.soldelix.tonot.app.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.soldelix.tonot.R;
import com.soldelix.tonot.sdk.core.GlassCore;
import com.soldelix.tonot.sdk.framework.SyncManager;
import com.soldelix.tonot.uibase.activities.AppActivity;
import com.veldafen.olog.OLog;

public class MainActivity extends AppActivity {

    private MainFragment mainFragment;

    /**
     * Only reads the stored BLE open count from the data store and logs it.
     */
    @Override
    protected void logBleOpenCount(FrameLayout mAppContentView, Bundle savedInstanceState) {
        int bleOpenCount = GlassCore.getDataStore().getBleOpenCount();
        OLog.debug("MainActivity", "ble open count: %d", bleOpenCount);
    }

    @Override
    protected void onStart() {
        super.onStart();
        showStatusBar();

        // Looks up the fragment the FragmentManager already holds in the container, so a restart
        // or restored state does not stack a second MainFragment on top.
        mainFragment = (MainFragment) getSupportFragmentManager().findFragmentById(R.id.rl_main_fragment);
        if (mainFragment == null) {
            // A newly created fragment is marked as the on-screen root and visible before it is
            // committed.
            mainFragment = new MainFragment();
            mainFragment.setRootFragInScreen(true);
            mainFragment.setFragmentVisible();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.rl_main_fragment, mainFragment);
            transaction.commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the newest intent so later getIntent calls return it instead of the one that
        // started the activity.
        setIntent(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only when MainFragment returns false does the activity's default key handling run.
        if (mainFragment.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mainFragment.onKeyUp(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected boolean isFullScreen() {
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the SyncManager connection once the activity's own teardown has run.
        SyncManager.getInstance().disconnect();
    }

}
