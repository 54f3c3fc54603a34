/*
 * Pairs the AppFragment class to show with the Bundle of parameters for it.
 */
package com.soldelix.tonot.uibase.request;

import android.os.Bundle;

import com.soldelix.tonot.uibase.frags.AppFragment;

public interface FragmentRequest {
    Class<? extends AppFragment> getFragmentClass();
    Bundle getParams();
}
