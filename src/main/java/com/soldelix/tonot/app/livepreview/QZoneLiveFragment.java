/*
 * Once the preview shows, it gets the QQ openId and access token by posting an AuthTokenEvent,
 * then publishes to the Qzone URL with them.
 */
package com.soldelix.tonot.app.livepreview;

import com.soldelix.tonot.R;
import com.soldelix.tonot.common.events.account.AuthTokenEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Goes live on Qzone with the glass's camera, as the signed-in QQ user.
 */
public class QZoneLiveFragment extends LiveDisplayBaseFragment {

    @Override
    protected int getTitleId() {
        return R.string.str_start_qzone_live;
    }

    @Override
    protected void onPreviewStarted() {
        AuthTokenEvent token = new AuthTokenEvent();
        // ShareCore fills the event while it is posted.
        EventBus.getDefault().post(token);
        // openId serves as the stream name and accessToken as the token.
        publish(getString(R.string.url_qzone_live_publish), token.openId, token.accessToken);
    }
}
