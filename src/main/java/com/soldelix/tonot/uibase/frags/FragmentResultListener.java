/*
 * Receives a finished fragment's request code, result code, arguments and result data.
 */
package com.soldelix.tonot.uibase.frags;

import android.os.Bundle;

public interface FragmentResultListener {
    void onFragmentFinish(int requestCode, int resultCode, Bundle args, Bundle results);
}
