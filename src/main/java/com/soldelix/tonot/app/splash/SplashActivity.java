/*
 * Lets the app reach the main screen only once three runtime permissions are granted. On every
 * start it asks the system for just the permissions still missing. When none is missing, it opens
 * MainActivity after a 200 ms delay. The system's answer comes back to onRequestPermissionsResult
 * under request code 1. The first denied permission there picks the title of a confirmation
 * dialog, and closing that dialog opens the system's list of application settings. The back key is
 * consumed throughout.
 */
package com.soldelix.tonot.app.splash;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.soldelix.tonot.R;
import com.soldelix.tonot.app.main.MainActivity;
import com.soldelix.tonot.common.screen.MiscUtils;
import com.soldelix.tonot.uibase.activities.AppActivity;
import com.soldelix.tonot.uibase.confirm.ConfirmRequest;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends AppActivity {
    /**
     * Missing permissions are requested in this order. When several are denied, the dialog names
     * whichever comes first in the returned results.
     */
    private final static String[] PERMISSIONS = new String[]{//权限列表
            Manifest.permission.WRITE_EXTERNAL_STORAGE,//读写存储
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };
    @Override
    protected int getLayoutId() {
        return R.layout.activity_splash;
    }
    @Override
    protected void onStart() {
        // Runs on every start, not only on creation. Coming back from the settings screen
        // therefore checks the permissions again and either asks once more or goes on.
        super.onStart();
        //检查权限
        requestMissingPermissions();
    }
    /**
     * Collects only the permissions not yet granted. With none missing it continues at once;
     * otherwise the flow resumes in onRequestPermissionsResult under request code 1.
     */
    private void requestMissingPermissions() {
        List<String> missingPermissions = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }
        if (missingPermissions.isEmpty()) {
            proceedToMain();
        } else {
            //请求权限
            ActivityCompat.requestPermissions(this,
                    missingPermissions.toArray(new String[0]), 1);
        }
    }

    private void proceedToMain() {
        scheduleMainLaunch();
    }
    /**
     * The Handler is bound to the calling thread's looper, which is the main thread for both
     * callers here. That keeps the splash on screen for 200 ms before the launch runs.
     */
    private void scheduleMainLaunch() {
        new Handler().postDelayed(() -> launchMainActivity(), 200L);
    }
    /**
     * Finishing after startActivity keeps the splash out of the back stack. The fade pair is
     * applied right after startActivity and finish so it replaces the default transition.
     */
    private void launchMainActivity() {
        Intent intent = new Intent();
        intent.setClass(SplashActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the splash cannot be left while permissions are
        // pending or the launch is scheduled. All other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Receives only the first denied permission in the results; later denials are not looked
        // at. The dialog therefore names one permission at a time.
        String denied = null;
        // Only the request code used in requestMissingPermissions is handled. Any other code goes
        // straight to the superclass.
        if (requestCode == 1) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    denied = permissions[i];
                    break;
                }
            }
            if (MiscUtils.isEmptyString(denied)) {
                proceedToMain();
            } else {
                showPermissionDeniedDialog(denied);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    @Override
    protected void logBleOpenCount(FrameLayout frameLayout, Bundle bundle) {

    }
    @Override
    public void onFragmentFinish(int requestCode, int resultCode, Bundle parsedResult, Bundle originArgs) {
        // Reached when the denial dialog closes. The settings list is where the user can grant the
        // permission, and the next onStart checks it again.
        if (requestCode == R.id.request_code_no_permssion) {
            startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
        }
        super.onFragmentFinish(requestCode, resultCode, parsedResult, originArgs);
    }
    //权限申请弹窗
    private void showPermissionDeniedDialog(String permission) {
        ConfirmRequest request = new ConfirmRequest();
        // Each of the three requested permissions has its own title. A permission outside them
        // would leave the dialog without one.
        switch (permission) {
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                request.setTitle(getString(R.string.str_splash_no_storage_permission));
                break;
            case Manifest.permission.BLUETOOTH_ADMIN:
                request.setTitle(getString(R.string.str_splash_no_bluetooth_permission));
                break;
            case Manifest.permission.ACCESS_FINE_LOCATION:
                request.setTitle(getString(R.string.str_splash_no_location_permission));
                break;
        }
        request.setPositiveButton(getString(R.string.str_ok), R.style.first_choice_no_shadow);
        startFragmentForResult(R.id.request_code_no_permssion, request);
    }
}
