/*
 * Runs one QQ share of the pictures and videos carried by an ActivityPayload. startShare registers
 * this object on the default EventBus. With a valid QQ session it uploads every picture name and
 * every video it can resolve. Otherwise it posts a LoginRequestEvent, or ends at once when QQ is
 * not installed. Ending means unregistering from the bus, which happens on any login callback or
 * when an EventMarker or MessageEvent is delivered on the main thread.
 */
package com.soldelix.tonot.share.qqshare;

import android.annotation.SuppressLint;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.soldelix.tonot.common.events.account.LoginCallback;
import com.soldelix.tonot.common.events.account.LoginRequestEvent;
import com.soldelix.tonot.common.events.progress.ActivityPayload;
import com.soldelix.tonot.common.events.progress.EventMarker;
import com.soldelix.tonot.common.events.progress.MessageEvent;
import com.soldelix.tonot.common.paths.StoragePaths;
import com.soldelix.tonot.common.screen.ImageUtil;
import com.soldelix.tonot.sdk.core.GlassCore;
import com.soldelix.tonot.sdk.media.GlassMediaItem;
import com.soldelix.tonot.share.ShareCore;
import com.veldafen.olog.OLog;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Observable;
import rx.schedulers.Schedulers;

public class QQShareSession {

    /**
     * Registration comes first so the subscriber methods can end the session; on the path where QQ
     * is missing it is undone straight away. On the login path this class only posts the request,
     * and its callbacks just unregister without uploading anything.
     */
    public void startShare(ActivityPayload payload) {
        OLog.info(TAG, "start qq share");
        EventBus.getDefault().register(this);
        if (ShareCore.getQqLogin().isSessionValid()) {
            shareImages(payload.desc, payload.names);
            shareVideos(payload.desc, payload.extras);
        } else {
            if (!ShareCore.getQqLogin().isQQInstalled()) {
                onShareFinished();
                return;
            }
            LoginRequestEvent event = new LoginRequestEvent(payload.activity, true, new ShareCallback());
            EventBus.getDefault().post(event);
        }
    }

    /**
     * A null list is skipped; each name is passed to uploadPic with the same description.
     */
    private void shareImages(String desc, List<String> names) {
        if (names != null) {
            OLog.info(TAG, "share pictures, count: %d", names.size());
            for (String name : names) {
                ShareCore.getInstance().getQqShare().uploadPic(name, desc, false, "");
            }
        }
    }

    @SuppressLint("CheckResult")
    private void shareVideos(String desc, List<String> names) {
        if (names == null || names.size() == 0) {
            return;
        }
        OLog.info(TAG, "share videos, count: %d", names.size());
        // Names that have no media item in the media manager are skipped silently.
        for (String name : names) {
            GlassMediaItem videoItem = GlassCore.getMediaManager().findByRawPath(name);
            if (videoItem == null) {
                continue;
            }
            // The path is plain concatenation keyed by media id. For id 42 it is
            // volatileCacheDir + "_video_thumb42". An existing file is reused instead of being
            // regenerated.
            String coverPath = StoragePaths.volatileCacheDir + "_video_thumb" + videoItem.getId();
            File cover = new File(coverPath);
            //生成视频文件的缩略图
            if(cover.exists()){
                ShareCore.getInstance().getQqShare().uploadVideo(coverPath, name, desc, "");
            }else{
                // Observable.just evaluates its argument immediately, so the thumbnail is decoded
                // and written on the calling thread inside this loop; only the subscriber that
                // uploads runs on the io scheduler.
                Observable.just(ImageUtil.saveBitmap(ThumbnailUtils.createVideoThumbnail(name, MediaStore.Images.Thumbnails.MINI_KIND), new File(coverPath)))
                        .observeOn(Schedulers.io())
                        .subscribe(saved -> sendThumbnailShare(coverPath,name,desc,saved));
            }
        }
    }
    /**
     * Uploads only when saveBitmap reported true; otherwise this video is not shared and nothing
     * is logged.
     */
    private static  void sendThumbnailShare(String coverPath,String name, String desc,Boolean saved){
        if (saved) {
            ShareCore.getInstance().getQqShare().uploadVideo(coverPath, name, desc, null);

        }
    }
    /**
     * Every way a share ends, whether a login outcome or a bus event, comes through here, so the
     * session stops receiving events.
     */
    private void onShareFinished() {
        OLog.info(TAG, "on share finished");
        EventBus.getDefault().unregister(this);
    }

    private class ShareCallback extends LoginCallback {
        @Override
        public void onResult(String account, String jdata) {
            onShareFinished();
        }

        @Override
        public void onCancel() {
            onShareFinished();
        }

        @Override
        public void onComplete() {
            onShareFinished();
        }
    }

    /**
     * Either of these events ends the session; the event contents are not read.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getQzoneShareStart(EventMarker event) {
        onShareFinished();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getQzoneShareError(MessageEvent event) {
        onShareFinished();
    }

    private static final String TAG = "QQShareSession";
}
