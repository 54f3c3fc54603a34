/*
 * Plain preview: it supplies only a title and keeps the base's empty onPreviewStarted, so nothing
 * is published.
 */
package com.soldelix.tonot.app.livepreview;

import com.soldelix.tonot.R;

/**
 * Preview of the glass's camera on the phone.
 */
public class LiveDisplayFragment extends LiveDisplayBaseFragment {

    @Override
    protected int getTitleId() {
        return R.string.str_live_preview;
    }
}
