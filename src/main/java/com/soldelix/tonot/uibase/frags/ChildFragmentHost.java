/*
 * Lets a child ask its host to start a fragment, with a request code whose result returns to that
 * child, to finish the host's current child, or to ask whether one exists.
 */
package com.soldelix.tonot.uibase.frags;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.soldelix.tonot.uibase.request.FragmentRequest;

public interface ChildFragmentHost {
    void startFragmentForResult(AppChildFragment childFragment, int reqCode, Class<? extends AppFragment> fragmentClass, Bundle params);

    void startFragmentForResult(AppChildFragment childFragment, int reqCode, FragmentRequest fragmentRequest);

    void startFragment(AppChildFragment childFragment, Fragment fragment);

    void finishChildFragment();

    boolean isParentHaveChildren();
}
