/*
 * Base for the screen activities. onCreate applies full-screen mode, inflates the shared
 * activity_app frame, puts the subclass layout into fl_app_content and then calls logBleOpenCount.
 * startFragmentForResult builds the fragment named by a FragmentRequest, puts the request code in
 * its arguments and stacks it in the fragment container on the back stack. Fragments that attach
 * here are marked as screen roots.
 */
package com.soldelix.tonot.uibase.activities;

import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.LayoutRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.soldelix.tonot.R;
import com.soldelix.tonot.uibase.frags.AppFragment;
import com.soldelix.tonot.uibase.frags.ChildFragmentListener;
import com.soldelix.tonot.uibase.frags.FragmentResultListener;
import com.soldelix.tonot.uibase.request.FragmentRequest;
import com.veldafen.olog.OLog;

/**
 * Base activity. Its layout from getLayoutId goes into a content frame that is handed to
 * logBleOpenCount; fragments started with startFragmentForResult are shown above it and report
 * back through onFragmentFinish.
 */
public abstract class AppActivity extends AppCompatActivity implements FragmentResultListener, ChildFragmentListener {

    private static final String TAG = "AppActivity";

    @LayoutRes
    protected abstract int getLayoutId();

    protected abstract void logBleOpenCount(FrameLayout mAppContentView, Bundle savedInstanceState);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before setContentView. Subclasses returning false keep the status bar, and
        // full-screen ones can bring it back later with showStatusBar.
        if (isFullScreen()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.activity_app);
        FrameLayout appContentView = findViewById(R.id.fl_app_content);
        // Inflated with attachToRoot true, so the subclass layout is already a child of the frame
        // when logBleOpenCount receives it.
        getLayoutInflater().inflate(getLayoutId(), appContentView, true);
        logBleOpenCount(appContentView, savedInstanceState);
    }

    protected boolean isFullScreen() {
        return true;
    }

    protected void showStatusBar() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void startFragmentForResult(int reqCode, FragmentRequest fragmentRequest) {
        Fragment fragment;
        try {
            // The fragment class needs a public no-argument constructor. If instantiation fails,
            // the request is logged and dropped, and no result ever comes back.
            fragment = fragmentRequest.getFragmentClass().newInstance();
        } catch (Exception e) {
            OLog.error(TAG, "unable instantiate Fragment, " + e.getMessage());
            return;
        }
        Bundle params = fragmentRequest.getParams();
        // The request code goes into the bundle returned by getParams, which becomes the
        // fragment's arguments.
        params.putInt(AppFragment.KEY_REQ_CODE, reqCode);
        fragment.setArguments(params);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.fl_activity_fragment_container, fragment);
        // The fragment's finish pops this entry.
        ft.addToBackStack(fragment.toString());
        ft.commit();
    }

    @Override
    @CallSuper
    public void onFragmentFinish(int requestCode, int resultCode, Bundle args, Bundle results) {
        // Marked CallSuper, so subclasses that override this must call super.
        OLog.debug(TAG, "onFragmentFinish, reqCode: %d, result: %d", requestCode, resultCode);
    }

    @Override
    public void onAppFragmentChildAttach(AppFragment fragment) {
        // A fragment added to the activity is a root on screen.
        fragment.setRootFragInScreen(true);
    }

    @Override
    public void onAppFragmentChildDetach() {
    }
}
