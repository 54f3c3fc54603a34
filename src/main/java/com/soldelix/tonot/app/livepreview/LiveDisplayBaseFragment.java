/*
 * Base screen for showing the glass's camera. initData checks that the phone has a Wi-Fi address,
 * starts the player's server, and then sends StartRtmpLiveScene with that address and port on an
 * io thread; the glass's result code comes back on the main thread. A zero code hides the tips,
 * starts the VideoView and calls onPreviewStarted, where subclasses may call publish.
 * startSubscription also marks that the server and the glass's push must be stopped in
 * onDestroyView.
 */
package com.soldelix.tonot.app.livepreview;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import com.soldelix.tonot.R;
import com.soldelix.tonot.lqplayer.LQPlayer;
import com.soldelix.tonot.lqplayer.VideoView;
import com.soldelix.tonot.sdk.sync.command.StartRtmpLiveScene;
import com.soldelix.tonot.sdk.sync.command.StopRtmpLiveScene;
import com.soldelix.tonot.uibase.frags.AppFragment;
import com.soldelix.tonot.uibase.frags.FullScreenFragment;
import com.veldafen.olog.OLog;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Actions;
import rx.schedulers.Schedulers;

/**
 * Shows the glass's camera. The phone runs the player's RTMP server, the glass is told the phone's
 * address on the Wi-Fi they share and pushes its stream there, and the VideoView draws it.
 * Leaving stops the glass's push, any publishing and the server.
 */
public abstract class LiveDisplayBaseFragment extends FullScreenFragment {
    private static final String TAG = "LiveDisplayBaseFragment";

    // RTMP's usual port, for the server the glass pushes to
    private static final int LIVE_SERVER_PORT = 1935;

    private VideoView videoView;
    private TextView tipsView;
    /**
     * Non-null only once the server started and the start request was sent.
     */
    private Subscription startSubscription;
    /**
     * True only after a successful publish, so onDestroyView ends publishing only then.
     */
    private boolean publishing;

    @StringRes
    protected abstract int getTitleId();

    /**
     * Called once the glass's stream shows.
     */
    protected void onPreviewStarted() {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_live_display;
    }

    @Override
    protected void initViews(View root, Bundle savedInstanceState) {
        super.initViews(root, savedInstanceState);
        videoView = root.findViewById(R.id.video_view);
        tipsView = root.findViewById(R.id.tv_live_tips);
        ((TextView) root.findViewById(R.id.tv_title)).setText(getTitleId());
        root.findViewById(R.id.iv_back).setOnClickListener(v -> finish());
    }

    @Override
    protected void initData() {
        super.initData();
        // Shown first, then replaced by a failure tip or hidden on success.
        showTips(R.string.str_live_connecting_tips);

        String phoneIp = getPhoneIp();
        // Nothing has been started yet, so onDestroyView has nothing to stop.
        if (phoneIp == null) {
            showTips(R.string.str_live_no_wifi_tips);
            return;
        }
        // A non-zero return is a failure; startSubscription stays null, so onDestroyView will not
        // call StopServer.
        if (LQPlayer.StartServer(LIVE_SERVER_PORT, new LQPlayer.ServerCallback() {}) != 0) {
            showTips(R.string.str_live_start_failed_tips);
            return;
        }
        // fromCallable runs the scene on an io thread, and its Integer result or thrown error is
        // handled on the main thread.
        startSubscription = Observable.fromCallable(new StartRtmpLiveScene(phoneIp, LIVE_SERVER_PORT))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::onLiveSceneStarted, this::onLiveSceneError);
    }

    private String getPhoneIp() {
        WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // getIpAddress returns the IPv4 address packed in an int, and 0 means the phone has none.
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        return ip == 0 ? null : Formatter.formatIpAddress(ip);
    }

    private void onLiveSceneStarted(Integer errorCode) {
        // Any non-zero code from the glass counts as failure, and the server keeps running until
        // onDestroyView.
        if (errorCode != 0) {
            OLog.e(TAG, "glass start rtmp live failed: " + errorCode);
            showTips(R.string.str_live_start_failed_tips);
            return;
        }
        tipsView.setVisibility(View.GONE);
        // The player starts before subclasses get onPreviewStarted, so publish has a stream to
        // send.
        videoView.startLive();
        onPreviewStarted();
    }

    private void onLiveSceneError(Throwable e) {
        OLog.e(TAG, "glass start rtmp live failed", e);
        showTips(R.string.str_live_start_failed_tips);
    }

    /**
     * Publishes the glass's stream, as StartRtmpLiveScene asks the glass for it, to url/streamName.
     */
    protected void publish(String url, String streamName, String token) {
        LQPlayer.PublishParams params = new LQPlayer.PublishParams();
        // Fixed output: 912x512 at 24 fps and 2,000,000 bits per second, that is 2 Mbit/s.
        params.width = 912;
        params.height = 512;
        params.frameRate = 24;
        params.bitrate = 2000000;
        params.url = url;
        params.streamName = streamName;
        params.token = token;
        // A non-zero return leaves publishing false, so onDestroyView makes no call to end it.
        if (LQPlayer.publish(params) != 0) {
            showTips(R.string.str_live_publish_failed_tips);
            return;
        }
        publishing = true;
        showTips(R.string.str_live_publishing_tips);
    }

    /**
     * Also makes the tip visible again after a successful start hid it, as publish does.
     */
    protected void showTips(@StringRes int tipsId) {
        tipsView.setVisibility(View.VISIBLE);
        tipsView.setText(tipsId);
    }

    @Override
    protected void onFragmentVisible() {
        super.onFragmentVisible();
        // The VideoView follows the fragment's visibility, not the activity's.
        videoView.onResume();
    }

    @Override
    protected void onFragmentInvisible(AppFragment childFragment) {
        super.onFragmentInvisible(childFragment);
        videoView.onPause();
    }

    @Override
    public void onDestroyView() {
        videoView.stopLive();
        if (publishing) {
            // Made only when a publish succeeded.
            LQPlayer.publish(null);
        }
        // The server runs and the glass was asked to push once the start was sent.
        if (startSubscription != null) {
            // Drops a pending start result, so its handlers never touch the destroyed views.
            startSubscription.unsubscribe();
            // The stop request runs on io, and both its result and its error are discarded because
            // the screen is gone.
            Observable.fromCallable(new StopRtmpLiveScene())
                    .subscribeOn(Schedulers.io())
                    .subscribe(Actions.empty(), Actions.empty());
            LQPlayer.StopServer();
        }
        super.onDestroyView();
    }
}
