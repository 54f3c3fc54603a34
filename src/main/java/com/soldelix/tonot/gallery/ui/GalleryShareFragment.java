/*
 * Share screen for the gallery pictures and videos passed in its arguments, with three channels: a
 * QQ Zone upload, Weishi through a child fragment, and the system share sheet. A QQ Zone share
 * first checks for the client through a FlagEvent and then asks for login. The upload request
 * itself is an ActivityPayload posted on EventBus, guarded by a mobile-data confirmation whose
 * result returns through onFragmentFinish. Upload start, progress, completion and errors come back
 * as EventBus events handled on the main thread, and they drive the base class's progress bar and
 * tips. The chosen channel and description are kept in fields so the share can resume after the
 * confirmation.
 */
package com.soldelix.tonot.gallery.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.soldelix.res.base.ResourceIds.DrawableResources;
import com.soldelix.res.base.ResourceIds.StringResources;
import com.soldelix.tonot.common.app.AppProperties;
import com.soldelix.tonot.common.app.NetUtils;
import com.soldelix.tonot.common.events.account.FlagEvent;
import com.soldelix.tonot.common.events.account.LoginCallback;
import com.soldelix.tonot.common.events.account.LoginRequestEvent;
import com.soldelix.tonot.common.events.progress.ActivityPayload;
import com.soldelix.tonot.common.events.progress.EventMarker;
import com.soldelix.tonot.common.events.progress.MessageEvent;
import com.soldelix.tonot.common.events.progress.ProgressEvent;
import com.soldelix.tonot.common.events.progress.ProgressState;
import com.soldelix.tonot.gallery.bitmap.ShareIntentFactory;
import com.soldelix.tonot.share.ShareCore;
import com.soldelix.tonot.share.ShareSelectBaseFragment;
import com.soldelix.tonot.share.weishishare.WeiShiShareFragment;
import com.soldelix.tonot.uibase.confirm.ConfirmRequest;
import com.veldafen.olog.OLog;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GalleryShareFragment extends ShareSelectBaseFragment{
    //图片资源
    private ArrayList<String> picPaths = new ArrayList<>();
    /**
     * Both lists are replaced from the arguments in onViewCreated and become null when a key is
     * missing, which shareViaSystem checks for.
     */
    private ArrayList<String> videoPaths = new ArrayList<>();
    /**
     * Remembered by onShareRequested so the same channel and text can be sent after the
     * mobile-data dialog returns.
     */
    private int shareChannelId;
    private String shareDesc;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registration lasts from onViewCreated to onDestroyView, so events posted while there is
        // no view are not delivered here, and a recreated view registers again.
        EventBus.getDefault().register(this);
        // Without arguments, the empty lists created with the fragment remain.
        if (getArguments() != null) {
            picPaths = getArguments().getStringArrayList("share_pic_paths");
            videoPaths = getArguments().getStringArrayList("share_video_paths");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onShareItemSelected(int itemId) {
        if (itemId == StringResources.str_share_qzone) {
            shareToQq();
        } else if (itemId == StringResources.str_share_weishi) {
            shareToWeishi();
        } else if (itemId == StringResources.str_share_more) {
            shareViaSystem();
        }
    }


    @Override
    protected void handleBack() {
        // A pending QQ upload is cancelled and the fragment finishes without setting a result;
        // RESULT_CANCELED is reported only when nothing is pending.
        if (ShareCore.getInstance().getQqShare().hasSubscriptions()) {
            ShareCore.getInstance().getQqShare().unsubscribeAll();
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }

    @Override
    protected void onShareRequested(int itemId, String shareDesc) {
        shareChannelId = itemId;
        this.shareDesc = shareDesc;
        // On a mobile connection the share waits for the user's confirmation under request code
        // 280; otherwise it is sent at once.
        if (NetUtils.isMobileConnected(AppProperties.getInstance().getAppContext())) {
            showMobileDataConfirm();
        } else {
            dispatchShare(itemId, shareDesc);
        }
    }

    private void dispatchShare(int itemId, String desc) {
        // Only the QQ Zone channel is sent from here; any other itemId is ignored.
        if (itemId == StringResources.str_share_qzone) {
            postShareRequest(desc);
        }
    }

    private void showMobileDataConfirm() {
        ConfirmRequest request = new ConfirmRequest();
        request.setTitle(getString(StringResources.str_mobile_data_using_confirm));
        request.setPositiveButton(getString(StringResources.str_continue), DrawableResources.another_choice_no_shadow);
        request.setNegativeButton(getString(StringResources.str_cancel), DrawableResources.first_choice_no_shadow);
        // Request code 280 is matched in onFragmentFinish, where a positive answer resumes
        // dispatchShare with the stored fields.
        startFragmentForResult(280, request);
    }

    private void shareToQq() {
        FlagEvent event = new FlagEvent();
        EventBus.getDefault().post(event);
        // ready is read right after post returns, so it reflects only what subscribers set during
        // delivery on this thread; when it is false, the QQ client is treated as missing.
        if (!event.ready) {
            Toast.makeText(getContext(), StringResources.str_qq_uninstalled_tips, Toast.LENGTH_SHORT).show();
            return;
        }
        // Every login outcome calls handleLoginResult; openId and accessToken are not examined here.
        LoginRequestEvent loginEvent = new LoginRequestEvent(getActivity(), true, new LoginCallback() {
            @Override
            public void onResult(String openId, String accessToken) {
                handleLoginResult();
            }
        });
        EventBus.getDefault().post(loginEvent);
    }

    private void postShareRequest(String desc) {
        ActivityPayload payload = new ActivityPayload(getActivity());
        payload.desc = desc;
        // Picture paths travel in names and video paths in extras of the payload.
        payload.names = picPaths;
        payload.extras = videoPaths;
        EventBus.getDefault().post(payload);
    }

    /**
     * 使用系统分享图片
     */
    private void shareViaSystem() {
        Intent shareIntent = null;
        // Pictures take precedence: videos are shared only when there are no picture paths, and
        // with neither list filled nothing is started.
        if (picPaths != null && picPaths.size() > 0) {
            shareIntent =
                    ShareIntentFactory.createImageShareIntent(getResources().getString(StringResources.image_share),
                            picPaths);
        } else if (videoPaths != null && videoPaths.size() > 0) {
            shareIntent =
                    ShareIntentFactory.createVideoShareIntent(getResources().getString(StringResources.video_share),
                            videoPaths);
        }
        if (shareIntent != null) {
            startActivity(shareIntent);
        }
    }

    private void shareToWeishi() {
        startFragmentForResult(273, WeiShiShareFragment.class, null);
    }

    @Override
    public void onFragmentFinish(int requestCode, int resultCode, Bundle data, Bundle activityResult) {
        // Cancelling the Weishi screen closes this share screen as well; the base handler still
        // runs afterwards for every result.
        if (requestCode == 273 && resultCode == Activity.RESULT_CANCELED) {
            finish();
        }
        else if (requestCode == 280 && resultCode == Activity.RESULT_OK) {
            dispatchShare(shareChannelId, shareDesc);
        }
        super.onFragmentFinish(requestCode, resultCode, data, activityResult);
    }

    //----------------------------------------------------qq空间分享----------------------------------------------------
    //开始分享
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShareUploadStart(EventMarker event) {
        if (event != null) {
            // Clearing the progress here makes the next progress event see 0 and show the upload
            // warning tip.
            resetProgress();
            showTips(getString(StringResources.str_upload_prepare_tips), false);
        }
    }

    //qq分享进度
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPicShareProgress(@Nullable ProgressEvent event) {
        if (event != null) {
            if (getProgress() == 0) {
                showTips(getString(StringResources.str_pic_upload_warn), false);
            }
            // Float division gives a percentage, for example index 3 of total 12 gives 25;
            // completion then forces 100 whatever value was computed.
            int progressLater = (int) (((float) event.index / event.total) * 100);
            OLog.i("GalleryShareFragment", "progress now: " + getProgress() + "; progress later: " + progressLater);
            setProgress(progressLater);
            if (event.isCompleted) {
                setProgress(100);
                showTips(getString(StringResources.str_upload_complete_tips), false);
                Toast.makeText(getActivity(), StringResources.str_share_succeed_tips, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    //qq分享进度
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoShareProgress(@Nullable ProgressState state) {
        if (state != null) {
            if (getProgress() == 0) {
                showTips(getString(StringResources.str_video_upload_warn), false);
            }
            // Same computation for video: current 5 of total 20 gives 25.
            int progressLater = (int) (((float) state.current / state.total) * 100);
            OLog.i("GalleryShareFragment", "progress now: " + getProgress() + "; progress later: " + progressLater);
            setProgress(progressLater);
            if (state.isCompleted) {
                setProgress(100);
                showTips(getString(StringResources.str_upload_complete_tips), false);
                Toast.makeText(getActivity(), StringResources.str_share_succeed_tips, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShareError(MessageEvent event) {
        // An error resets the bar and shows the event's message as an error tip (second argument
        // true), or a generic failure text when the message is empty.
        resetProgress();
        if (!TextUtils.isEmpty(event.message)) {
            showTips(event.message, true);
        } else {
            showTips(getString(StringResources.str_share_failed_tips), true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed and routed through handleBack; other keys are left unhandled.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            handleBack();
            return true;
        }
        return false;
    }
}
