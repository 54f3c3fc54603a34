/*
 * Base for fragments nested inside another fragment. On attach it takes the parent fragment as its
 * ChildFragmentHost, and every navigation call is forwarded to that host. When there is no parent,
 * or the parent does not implement the interface, the host stays null and each forwarded call
 * throws. onResume and onPause report page start and end to Umeng analytics.
 */
package com.soldelix.tonot.uibase.frags;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.soldelix.tonot.uibase.request.FragmentRequest;
import com.umeng.analytics.MobclickAgent;
import com.veldafen.olog.OLog;

public class AppChildFragment extends Fragment implements ChildFragmentHost {

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host is captured once, at attach time; without a parent implementing
        // ChildFragmentHost it stays null.
        Fragment fragment = getParentFragment();
        if (fragment != null && fragment instanceof ChildFragmentHost) {
            host = (ChildFragmentHost)fragment;
        }
    }

    /*IHost*/
    @Override
    public void startFragmentForResult(AppChildFragment requester, int reqCode, Class<? extends AppFragment> clsFragment, Bundle params) {
        // Throwing rather than ignoring the call means a child placed under an unsuitable parent
        // fails on its first navigation request.
        if (host == null) {
            throw new RuntimeException("Host not implements IAppChildFragmentReq");
        }
        host.startFragmentForResult(requester, reqCode, clsFragment, params);
    }

    @Override
    public void startFragmentForResult(AppChildFragment requester, int reqCode, FragmentRequest req) {
        if (host == null) {
            throw new RuntimeException("Host not implements IAppChildFragmentReq");
        }
        host.startFragmentForResult(requester, reqCode, req);
    }

    @Override
    public void startFragment(AppChildFragment requester, Fragment frag) {
        if (host == null) {
            throw new RuntimeException("Host not implements IAppChildFragmentReq");
        }
        host.startFragment(requester, frag);
    }

    @Override
    public boolean isParentHaveChildren() {
        if (host == null) {
            throw new RuntimeException("Host not implements IAppChildFragmentReq");
        }
        return host.isParentHaveChildren();
    }

    @Override
    public void finishChildFragment() {
        if (host == null) {
            throw new RuntimeException("Host not implements IAppChildFragmentReq");
        }
        host.finishChildFragment();
    }

    /* FragmentResult */
    public void onFragmentFinish(int requestCode, int resultCode, Bundle param, Bundle outStatus) {
        OLog.debug(TAG, "onFragmentFinish, reqCode: " + requestCode);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Uses the runtime class name, so each subclass is counted as its own page; start and end
        // are paired through onResume and onPause.
        MobclickAgent.onPageStart(getClass().getName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
    }

    private static final String TAG = "AppChildFragment";
    private ChildFragmentHost host;
}
