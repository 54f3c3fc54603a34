package com.soldelix.tonot.app.livepreview;

import com.soldelix.tonot.R;

/**
 * Live on YouTube: the glass's camera, opened once Google Play services and the account access
 * are there.
 */
public class YouTubeLiveFragment extends LiveDisplayBaseFragment {

    @Override
    protected int getTitleId() {
        return R.string.str_start_youtube_live;
    }
}
