/*
 * Uploads a picture, or a video followed by its cover picture, to the Qzone slice-upload service
 * using the signed-in QQ login. Each upload starts with a control request keyed by the file's
 * checksum, and the reply's flag, offset, slice size and session decide whether slices are sent.
 * Slices are read one at a time on a single-thread executor, Base64-encoded and posted. Each
 * reply's subscriber carries that step's state (index, offset, open stream) back into a handler
 * that queues the next slice, so a chain advances one request at a time. Progress, completion and
 * failure reach the UI only as EventBus events, and a video share keeps combined counters in
 * totalSlices and uploadedSlices across its video and cover phases.
 */
package com.soldelix.tonot.share.qqshare;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.soldelix.tonot.common.app.AppProperties;
import com.soldelix.tonot.common.app.NetUtils;
import com.soldelix.tonot.common.events.progress.EventMarker;
import com.soldelix.tonot.common.events.progress.MessageEvent;
import com.soldelix.tonot.common.events.progress.ProgressEvent;
import com.soldelix.tonot.common.events.progress.ProgressState;
import com.soldelix.tonot.common.net.RetrofitClient;
import com.soldelix.tonot.sdk.log.GlassUtils;
import com.soldelix.tonot.sdk.log.IOUtils;
import com.soldelix.tonot.share.ResourceIds;
import com.soldelix.tonot.share.ShareCore;
import com.soldelix.tonot.share.bean.QQPicReqItemBean;
import com.soldelix.tonot.share.bean.QQPicReqListBean;
import com.soldelix.tonot.share.bean.QQUploadDataBean;
import com.soldelix.tonot.share.bean.QQVideoReqItemBean;
import com.soldelix.tonot.share.bean.QQVideoReqListBean;
import com.veldafen.olog.OLog;

import org.greenrobot.eventbus.EventBus;

import retrofit2.HttpException;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

import java.io.File;
import java.io.FileInputStream;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The executor, the subscription list and the two slice counters are instance state shared by
 * every upload this helper runs, so a second upload started on the same instance uses them too.
 */
public class QQShareHelper {
    /**
     * Single-threaded, so slice reads run in queue order; getExecutor recreates it after
     * shutdownNow.
     */
    private ExecutorService executor;
    /**
     * Used for the network check and for the message strings posted on failure.
     */
    private Context mAppContext = AppProperties.getInstance().getAppContext();
    /**
     * Every request subscription made, created on first use and kept until clearSubscriptions or
     * unsubscribeAll empties the list.
     */
    private List<Subscription> subscriptions;
    /**
     * Combined slice count of video plus cover for a video share, used as the denominator of every
     * ProgressState posted in it.
     */
    private int totalSlices;
    private QQShareApi uploadApi = RetrofitClient.getInstance().create(QQShareApi.class);
    /**
     * Slices acknowledged so far across the video and cover phases; reset to 0 when the video's
     * slices start.
     */
    private int uploadedSlices;

    /**
     * All three calls post JSON bodies and share one reply type; postUploadData serves both
     * picture and video slices, which differ by URL and by the appid and cmd in the body.
     */
    private interface QQShareApi {
        @POST
        Observable<QQShareResponse> postPicControl(@Url String url, @Body QQPicReqListBean picReqListBean);

        @POST
        Observable<QQShareResponse> postUploadData(@Url String url, @Body QQUploadDataBean uploadDataBean);

        @POST
        Observable<QQShareResponse> postVideoControl(@Url String url, @Body QQVideoReqListBean videoReqListBean);
    }

    /**
     * Holds the file path and optional vid, so the control reply can open the same file and know
     * whether it is a video's cover.
     */
    private class PicControlSubscriber implements Observer<QQShareResponse> {
        private String filePath;
        private String vid;

        public PicControlSubscriber(String filePath, String vid) {
            this.filePath = filePath;
            this.vid = vid;
        }

        /**
         * Nothing to do here; onNext has already moved the chain on.
         */
        public void onCompleted() {
        }

        /**
         * Every failure of this request ends the chain through handleError.
         */
        public void onError(Throwable throwable) {
            QQShareHelper.this.handleError(throwable);
        }

        /**
         * Delivered on the main thread because of observeOn in the request setup.
         */
        public void onNext(QQShareResponse qqShareResponse) {
            handleResponse(qqShareResponse);
        }

        public void handleResponse(QQShareResponse picControlResponse) {
            QQShareHelper.this.handlePicControlResponse(picControlResponse, this.filePath, this.vid);
        }
    }

    /**
     * Carries the video path to slice and the cover path to upload after it.
     */
    private class VideoControlSubscriber implements Observer<QQShareResponse> {
        private String filePath;
        private String coverPath;

        public VideoControlSubscriber(String filePath, String coverPath) {
            this.filePath = filePath;
            this.coverPath = coverPath;
        }

        public void onCompleted() {
        }

        public void onError(Throwable throwable) {
            QQShareHelper.this.handleError(throwable);
        }

        public void onNext(QQShareResponse qqShareResponse) {
            handleResponse(qqShareResponse);
        }

        public void handleResponse(QQShareResponse videoControlResponse) {
            QQShareHelper.this.handleVideoControlResponse(videoControlResponse, this.filePath, this.coverPath);
        }
    }

    /**
     * One slice's state: its index, its byte offset, the bytes sent, the stream positioned after
     * it and the per-file slice count, which shadows the helper's combined totalSlices.
     */
    private class PicDataSubscriber implements Observer<QQShareResponse> {
        private int index;
        private boolean isCover;
        private int offset;
        private int sliceSize;
        private String session;
        private FileInputStream stream;
        private int totalSlices;

        public PicDataSubscriber(int index, int offset, int sliceSize, String session, FileInputStream stream, int totalSlices, boolean isCover) {
            this.index = index;
            this.offset = offset;
            this.sliceSize = sliceSize;
            this.totalSlices = totalSlices;
            this.session = session;
            this.stream = stream;
            this.isCover = isCover;
        }

        public void onCompleted() {
        }

        public void onError(Throwable throwable) {
            QQShareHelper.this.handleError(throwable);
        }

        public void onNext(QQShareResponse qqShareResponse) {
            handleResponse(qqShareResponse);
        }

        public void handleResponse(QQShareResponse picDataResponse) {
            QQShareHelper.this.handlePicDataResponse(picDataResponse, this.index, this.offset, this.sliceSize, this.session, this.stream, this.totalSlices, this.isCover);
        }
    }

    /**
     * Same per-slice state as PicDataSubscriber, plus the cover path needed once the last video
     * slice is acknowledged.
     */
    private class VideoDataSubscriber implements Observer<QQShareResponse> {
        private int index;
        private int offset;
        private int sliceSize;
        private int totalSlices;
        private String session;
        private FileInputStream stream;
        private String coverPath;

        public VideoDataSubscriber(int index, int offset, int sliceSize, String session, FileInputStream stream, int totalSlices, String coverPath) {
            this.index = index;
            this.offset = offset;
            this.sliceSize = sliceSize;
            this.totalSlices = totalSlices;
            this.session = session;
            this.stream = stream;
            this.coverPath = coverPath;
        }

        public void onCompleted() {
        }

        public void onError(Throwable throwable) {
            QQShareHelper.this.handleError(throwable);
        }

        public void onNext(QQShareResponse qqShareResponse) {
            handleResponse(qqShareResponse);
        }

        public void handleResponse(QQShareResponse videoDataResponse) {
            QQShareHelper.this.handleVideoDataResponse(videoDataResponse, this.index, this.offset, this.sliceSize, this.session, this.stream, this.totalSlices, this.coverPath);
        }
    }

    /**
     * A new single-thread executor is made when none exists or a failure shut the last one down,
     * so a later upload can run again.
     */
    private ExecutorService getExecutor() {
        if (this.executor == null || this.executor.isShutdown()) {
            this.executor = Executors.newSingleThreadExecutor();
        }
        return this.executor;
    }

    /**
     * shutdownNow interrupts the running task and drops queued slice reads, which stops the chain
     * on the executor side.
     */
    private void shutdownExecutor() {
        if (this.executor != null && !this.executor.isShutdown()) {
            this.executor.shutdownNow();
        }
    }

    private void addSubscription(Subscription subscription) {
        if (this.subscriptions == null) {
            this.subscriptions = new ArrayList();
        }
        this.subscriptions.add(subscription);
    }

    /**
     * Only forgets the references without unsubscribing them. A completed request stays listed
     * (the next slice's request may already be in it), so unsubscribeAll can still cancel the
     * running one.
     */
    private void clearSubscriptions() {
        if (this.subscriptions != null) {
            this.subscriptions.clear();
        }
    }

    /**
     * Cancels each listed request that is still live, so its reply handler does not run, then
     * empties the list.
     */
    public void unsubscribeAll() {
        if (this.subscriptions != null) {
            for (Subscription subscription : this.subscriptions) {
                if (!(subscription == null || subscription.isUnsubscribed())) {
                    subscription.unsubscribe();
                }
            }
            this.subscriptions.clear();
        }
    }

    /**
     * True while any reference is held, not only while a request is running.
     */
    public boolean hasSubscriptions() {
        return this.subscriptions != null && this.subscriptions.size() > 0;
    }

    /**
     * The upload service's address: the setting qzone.server.url, else Qzone's own.
     */
    private static String serviceAddress() {
        return System.getProperty("qzone.server.url", "https://h5.qzone.qq.com");
    }

    /**
     * The checksum in the path is the picture's MD5 or the video's SHA-1, and both control
     * requests use this address.
     */
    private String buildBatchControlUrl(String checksum) {
        return serviceAddress() + "/webapp/json/sliceUpload/FileBatchControl/" + checksum;
    }

    /**
     * index is the slice number, starting at 0 for the first slice sent after the resume offset.
     */
    private String buildPicUploadUrl(String index) {
        return serviceAddress() + "/webapp/json/sliceUpload/FileUpload/" + index;
    }

    /**
     * Video slices go to their own endpoint with the same index scheme.
     */
    private String buildVideoUploadUrl(String index) {
        return serviceAddress() + "/webapp/json/sliceUpload/FileUploadVideo/" + index;
    }

    /**
     * Returns null when the QQ login session is invalid, and the caller then sends nothing. The
     * token block is filled from the current login's access token, open id and app id.
     */
    private QQPicReqItemBean buildPicReqItem(String md5, long fileLen, String desc, boolean includeVideoCover, String session, String vid) {
        if (!ShareCore.getQqLogin().isSessionValid()) {
            return null;
        }
        QQPicReqItemBean picReqItemBean = new QQPicReqItemBean();
        picReqItemBean.uin = ShareCore.getQqLogin().getOpenId();
        picReqItemBean.appid = "openid_photo";
        picReqItemBean.checksum = md5;
        // check_type "0" goes with the MD5 checksum here; the video request pairs "1" with SHA-1.
        picReqItemBean.check_type = "0";
        picReqItemBean.file_len = String.valueOf(fileLen);
        picReqItemBean.session = session;
        picReqItemBean.cmd = "FileUpload";
        picReqItemBean.token.type = "8";
        picReqItemBean.token.data = ShareCore.getQqLogin().getAccessToken();
        picReqItemBean.token.ext_key = ShareCore.getQqLogin().getOpenId();
        picReqItemBean.token.appid = ShareCore.getQqLogin().getAppId();
        picReqItemBean.env.refer = "openapi";
        picReqItemBean.biz_req.sPicDesc = desc;
        picReqItemBean.biz_req.iAlbumTypeID = "1";
        picReqItemBean.biz_req.iNeedFeeds = includeVideoCover ? "1" : "0";
        picReqItemBean.biz_req.iUploadTime = String.valueOf(System.currentTimeMillis());
        // A non-empty vid, passed only on the cover upload that follows a video, ties this picture
        // to that video and sets both extended flags to "1".
        if (!TextUtils.isEmpty(vid)) {
            picReqItemBean.biz_req.stExtendInfo.mapParams.vid = vid;
            picReqItemBean.biz_req.stExternalMapExt.is_client_upload_cover = "1";
            picReqItemBean.biz_req.stExternalMapExt.is_pic_video_mix_feeds = "1";
        }
        return picReqItemBean;
    }

    /**
     * Returns null on an invalid session, like buildPicReqItem; asy_upload "0" and the fixed
     * iIsNew value are sent unchanged.
     */
    private QQVideoReqItemBean buildVideoReqItem(String sha1, long fileLen, String desc, String session) {
        if (!ShareCore.getQqLogin().isSessionValid()) {
            return null;
        }
        QQVideoReqItemBean videoReqItemBean = new QQVideoReqItemBean();
        videoReqItemBean.uin = ShareCore.getQqLogin().getOpenId();
        videoReqItemBean.appid = "openid_video";
        videoReqItemBean.checksum = sha1;
        videoReqItemBean.check_type = "1";
        videoReqItemBean.file_len = String.valueOf(fileLen);
        videoReqItemBean.session = session;
        videoReqItemBean.asy_upload = "0";
        videoReqItemBean.cmd = "FileUploadVideo";
        videoReqItemBean.token.type = "8";
        videoReqItemBean.token.data = ShareCore.getQqLogin().getAccessToken();
        videoReqItemBean.token.ext_key = ShareCore.getQqLogin().getOpenId();
        videoReqItemBean.token.appid = ShareCore.getQqLogin().getAppId();
        videoReqItemBean.env.refer = "openapi";
        videoReqItemBean.biz_req.sPicDesc = desc;
        videoReqItemBean.biz_req.iAlbumTypeID = "1";
        videoReqItemBean.biz_req.iIsNew = 111;
        videoReqItemBean.biz_req.iUploadTime = String.valueOf(System.currentTimeMillis());
        return videoReqItemBean;
    }

    /**
     * Only ConnectException and HttpException get the network-anomaly text and a log line, and any
     * other throwable posts a MessageEvent with a null message. The subscription list is forgotten
     * without cancelling, and the executor is stopped before the event goes out, so queued slice
     * reads are dropped.
     */
    private void handleError(Throwable throwable) {
        String message = null;
        if (throwable instanceof ConnectException) {
            message = this.mAppContext.getString(ResourceIds.StringResources.str_share_network_anomaly_tips);
            OLog.error("QQShareHelper", "403" + throwable.getMessage());
        } else if (throwable instanceof HttpException) {
            message = this.mAppContext.getString(ResourceIds.StringResources.str_share_network_anomaly_tips);
            HttpException httpException = (HttpException) throwable;
            OLog.error("QQShareHelper", httpException.code() + httpException.message());
        }
        clearSubscriptions();
        shutdownExecutor();
        EventBus.getDefault().post(new MessageEvent(message));
    }

    /**
     * Shares a plain picture, whose progress comes as ProgressEvent rather than ProgressState.
     */
    public void uploadPic(String filePath, String desc, boolean includeVideoCover, String session) {
        uploadPicWithVid(filePath, desc, includeVideoCover, session, null);
    }

    /**
     * Without a network, a no-network message is posted and no EventMarker. Otherwise EventMarker
     * goes out first and the file is then hashed on the calling thread, which is the main thread
     * when a video reply handler starts the cover. An empty MD5, a zero length or an invalid
     * session ends the upload here with no further event.
     */
    private void uploadPicWithVid(String filePath, String desc, boolean includeVideoCover, String session, String vid) {
        if (!NetUtils.isNetworkAvailable(this.mAppContext)) {
            EventBus.getDefault().post(new MessageEvent(this.mAppContext.getString(ResourceIds.StringResources.str_share_no_network_tips)));
            return;
        }
        EventBus.getDefault().post(new EventMarker());
        String md5 = IOUtils.getFileMd5(filePath);
        long fileLen = IOUtils.getFileSize(filePath);
        if (!TextUtils.isEmpty(md5) && fileLen > 0) {
            String path = buildBatchControlUrl(md5);
            QQPicReqItemBean picReqItemBean = buildPicReqItem(md5, fileLen, desc, includeVideoCover, session, vid);
            if (picReqItemBean != null) {
                QQPicReqListBean picReqListBean = new QQPicReqListBean();
                picReqListBean.control_req.add(picReqItemBean);
                if (this.uploadApi != null) {
                    OLog.info("QQShareHelper", "doPicConReq, md5: %s", picReqItemBean.checksum);
                    // The request runs on an io thread and its reply arrives on the main thread.
                    addSubscription(this.uploadApi.postPicControl(path, picReqListBean).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new PicControlSubscriber(filePath, vid)));
                }
            }
        }
    }

    private void handlePicControlResponse(QQShareResponse picControlResponse, String filePath, String vid) {
        if (picControlResponse != null) {
            OLog.i("QQShareHelper", new Gson().toJson(picControlResponse));
            if (picControlResponse.getResultCode() == 0) {
                QQShareResponse.ResponseData responseData = picControlResponse.getData();
                if (responseData != null) {
                    // On flag 0 the slices start at the server's offset; a non-empty vid marks the
                    // file as the video's cover, so progress goes to the shared counters.
                    if (responseData.flag == 0) {
                        if (TextUtils.isEmpty(vid)) {
                            startPicSliceUpload(responseData.offset, responseData.sliceSize, responseData.session, filePath, false);
                            return;
                        } else {
                            startPicSliceUpload(responseData.offset, responseData.sliceSize, responseData.session, filePath, true);
                            return;
                        }
                    } else if (responseData.flag == 1) {
                        // On flag 1 the upload is treated as finished and no slices are sent; the
                        // done event carries 0 of 0.
                        if (TextUtils.isEmpty(vid)) {
                            EventBus.getDefault().post(new ProgressEvent(0, 0, true));
                            return;
                        } else {
                            EventBus.getDefault().post(new ProgressState(0, 0, true));
                            return;
                        }
                    } else {
                        // Other flags end the chain without any event, as does null data just
                        // below.
                        return;
                    }
                }
                return;
            }
            // A non-zero result code, like a null reply below, stops the executor and posts a
            // MessageEvent with no text.
            shutdownExecutor();
            EventBus.getDefault().post(new MessageEvent(null));
            return;
        }
        shutdownExecutor();
        EventBus.getDefault().post(new MessageEvent(null));
    }

    /**
     * Here videoPath is the file that is checksummed and sent through the video endpoint. coverPath
     * is the file sent afterwards as a picture tagged with the returned sVid.
     */
    private void handleVideoControlResponse(QQShareResponse videoControlResponse, String videoPath, String coverPath) {
        if (videoControlResponse != null) {
            OLog.i("QQShareHelper", new Gson().toJson(videoControlResponse));
            if (videoControlResponse.getResultCode() == 0) {
                QQShareResponse.ResponseData responseData = videoControlResponse.getData();
                if (responseData != null) {
                    if (responseData.flag == 0) {
                        // The cover phase begins in handleVideoDataResponse once the last video
                        // slice is acknowledged.
                        startVideoSliceUpload(responseData.offset, responseData.sliceSize, responseData.session, videoPath, coverPath);
                        return;
                    } else if (responseData.flag == 1) {
                        // With flag 1 no slices are sent for the video, so its slice count is booked
                        // as already uploaded against the combined total before the picture phase
                        // starts.
                        this.uploadedSlices = calcSliceCount(responseData.sliceSize, videoPath);
                        this.totalSlices = calcSliceCount(responseData.sliceSize, coverPath) + this.uploadedSlices;
                        EventBus.getDefault().post(new ProgressState(this.uploadedSlices, this.totalSlices, false));
                        // Without a returned sVid the cover is not uploaded and no done event
                        // follows.
                        if (responseData.biz != null && !TextUtils.isEmpty(responseData.biz.sVid)) {
                            uploadPicWithVid(coverPath, null, false, null, responseData.biz.sVid);
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                }
                return;
            }
            shutdownExecutor();
            EventBus.getDefault().post(new MessageEvent(null));
            return;
        }
        shutdownExecutor();
        EventBus.getDefault().post(new MessageEvent(null));
    }

    /**
     * Slice reply. Flag 0 sends the next slice and flag 1 closes the stream and finishes. Any other
     * flag, a non-zero result code or a null reply closes the stream and stops the executor. Null
     * data with code 0 returns without doing either.
     */
    private void handlePicDataResponse(QQShareResponse picDataResponse, int index, int offset, int sliceSize, String session, FileInputStream stream, int totalSlice, boolean isCover) {
        if (picDataResponse != null) {
            OLog.i("QQShareHelper", new Gson().toJson(picDataResponse));
            if (picDataResponse.getResultCode() == 0) {
                QQShareResponse.ResponseData responseData = picDataResponse.getData();
                if (responseData != null) {
                    int nextIndex;
                    // Here sliceSize is the byte count actually read for this slice, so the next
                    // offset advances by exactly what was sent. For example, a 1000-byte file with
                    // slice size 300 and offset 0 gives slices at 0, 300, 600 and 900 carrying
                    // 300, 300, 300 and 100 bytes.
                    if (responseData.flag == 0) {
                        nextIndex = index + 1;
                        sendPicSlice(nextIndex, offset + sliceSize, sliceSize, totalSlice, session, stream, isCover);
                        // A cover counts into the video share's combined counters, while a plain
                        // picture reports index + 1 slices done out of its own total.
                        if (isCover) {
                            this.uploadedSlices++;
                            EventBus.getDefault().post(new ProgressState(this.uploadedSlices, this.totalSlices, false));
                            return;
                        }
                        EventBus.getDefault().post(new ProgressEvent(nextIndex, totalSlice, false));
                        return;
                    } else if (responseData.flag == 1) {
                        // The last slice is acknowledged, so done is true here for both kinds.
                        GlassUtils.closeQuietly(stream);
                        nextIndex = index + 1;
                        if (isCover) {
                            this.uploadedSlices++;
                            EventBus.getDefault().post(new ProgressState(this.uploadedSlices, this.totalSlices, true));
                            return;
                        }
                        EventBus.getDefault().post(new ProgressEvent(nextIndex, totalSlice, true));
                        return;
                    } else {
                        GlassUtils.closeQuietly(stream);
                        shutdownExecutor();
                        EventBus.getDefault().post(new MessageEvent(null));
                        return;
                    }
                }
                return;
            }
            GlassUtils.closeQuietly(stream);
            shutdownExecutor();
            EventBus.getDefault().post(new MessageEvent(null));
            return;
        }
        GlassUtils.closeQuietly(stream);
        shutdownExecutor();
        EventBus.getDefault().post(new MessageEvent(null));
    }

    private void handleVideoDataResponse(QQShareResponse videoDataResponse, int index, int offset, int sliceSize, String session, FileInputStream stream, int totalSlice, String coverPath) {
        if (videoDataResponse != null) {
            OLog.i("QQShareHelper", new Gson().toJson(videoDataResponse));
            if (videoDataResponse.getResultCode() == 0) {
                QQShareResponse.ResponseData responseData = videoDataResponse.getData();
                if (responseData != null) {
                    if (responseData.flag == 0) {
                        // The acknowledged slice is counted before the next read is queued. For
                        // example, a video of 5 slices with a cover of 2 gives totalSlices 7, and
                        // the five video replies raise uploadedSlices to 5 with done still false.
                        this.uploadedSlices++;
                        sendVideoSlice(index + 1, offset + sliceSize, sliceSize, totalSlice, session, stream, coverPath);
                        EventBus.getDefault().post(new ProgressState(this.uploadedSlices, this.totalSlices, false));
                        return;
                    } else if (responseData.flag == 1) {
                        // done stays false on the last video slice because the cover still
                        // follows; the cover's final slice posts the true event, reaching 7 of 7
                        // in the example.
                        GlassUtils.closeQuietly(stream);
                        this.uploadedSlices++;
                        EventBus.getDefault().post(new ProgressState(this.uploadedSlices, this.totalSlices, false));
                        // The cover upload needs the sVid from this reply, and without it the
                        // chain stops with no done event.
                        if (responseData.biz != null && !TextUtils.isEmpty(responseData.biz.sVid)) {
                            uploadPicWithVid(coverPath, null, false, null, responseData.biz.sVid);
                            return;
                        }
                        return;
                    } else {
                        // Any other flag, a non-zero code or a null reply closes the stream, stops
                        // the executor and posts an empty MessageEvent, while null data with code
                        // 0 just returns.
                        GlassUtils.closeQuietly(stream);
                        shutdownExecutor();
                        EventBus.getDefault().post(new MessageEvent(null));
                        return;
                    }
                }
                return;
            }
            GlassUtils.closeQuietly(stream);
            shutdownExecutor();
            EventBus.getDefault().post(new MessageEvent(null));
            return;
        }
        GlassUtils.closeQuietly(stream);
        shutdownExecutor();
        EventBus.getDefault().post(new MessageEvent(null));
    }

    /**
     * Runs on the executor, so opening and skipping the file stays off the calling thread, which
     * is the main thread when a reply handler calls this.
     */
    private void startPicSliceUpload(int offset, int sliceSize, String session, String filePath, boolean isCover) {
        getExecutor().execute(new Runnable() {
            public void run() {
                // A negative offset, a zero slice size or an empty path does nothing and posts
                // nothing. The zero check also keeps calcSliceCount from dividing by zero. The
                // stream opened here is passed along the whole chain until end of file, the final
                // reply or a failed reply closes it.
                if (offset >= 0 && sliceSize != 0 && !TextUtils.isEmpty(filePath)) {
                    File srcFile = new File(filePath);
                    // Counted over the whole file, even when offset skips part of it.
                    int totalSlice = QQShareHelper.this.calcSliceCount(sliceSize, filePath);
                    try {
                        FileInputStream stream = new FileInputStream(srcFile);
                        // Goes on where the server's copy of the file ends.
                        stream.skip(offset);
                        // The index restarts at 0 whatever the offset is.
                        QQShareHelper.this.sendPicSlice(0, offset, sliceSize, totalSlice, session, stream, isCover);
                    } catch (Exception e) {
                        // An open or skip failure is only printed, and no event is posted.
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Uses the same guards as startPicSliceUpload and also sets the combined total for the video
     * share before any slice is sent.
     */
    private void startVideoSliceUpload(int offset, int sliceSize, String session, String filePath, String coverPath) {
        getExecutor().execute(new Runnable() {
            public void run() {
                if (offset >= 0 && sliceSize != 0 && !TextUtils.isEmpty(filePath)) {
                    File srcFile = new File(filePath);
                    int videoSlices = QQShareHelper.this.calcSliceCount(sliceSize, filePath);
                    // Set on the executor thread; the progress events posted later read this
                    // value.
                    QQShareHelper.this.totalSlices = QQShareHelper.this.calcSliceCount(sliceSize, coverPath) + videoSlices;
                    try {
                        FileInputStream stream = new FileInputStream(srcFile);
                        stream.skip(offset);
                        // Reset just before the first slice, so the count covers only this video's
                        // acknowledged slices.
                        QQShareHelper.this.uploadedSlices = 0;
                        // The totalSlice passed on is the video's own count, while ProgressState
                        // uses the combined total.
                        QQShareHelper.this.sendVideoSlice(0, offset, sliceSize, videoSlices, session, stream, coverPath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Each call queues one read on the executor, and the next read is queued only after the server
     * replies, so a chain has at most one slice request in flight.
     */
    private void sendPicSlice(int index, int offset, int sliceSize, int totalSlice, String session, FileInputStream stream, boolean isCover) {
        getExecutor().execute(new Runnable() {
            public void run() {
                try {
                    // A fresh buffer is made for each slice; at the end of the file the read may
                    // fill less than sliceSize, and only readByte bytes are encoded.
                    byte[] buffer = new byte[sliceSize];
                    int readByte = stream.read(buffer, 0, sliceSize);
                    if (readByte != -1) {
                        if (isCover) {
                            OLog.info("QQShareHelper", "video cover data sliceSize: %d, readByte: %d", buffer.length, readByte);
                        } else {
                            OLog.info("QQShareHelper", "normal pic data sliceSize: %d, readByte: %d", buffer.length, readByte);
                        }
                        // Base64.NO_WRAP encodes the slice as one line with no line breaks inside
                        // the request body.
                        QQShareHelper.this.requestPicData(index, offset, readByte, session, Base64.encodeToString(buffer, 0, readByte, Base64.NO_WRAP), stream, totalSlice, isCover);
                        return;
                    }
                    // At end of file (-1) the stream is closed and nothing more is sent; no
                    // progress event is posted for it.
                    GlassUtils.closeQuietly(stream);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Video counterpart of sendPicSlice, with the same read, encode and end-of-file handling.
     */
    private void sendVideoSlice(int index, int offset, int sliceSize, int totalSlice, String session, FileInputStream stream, String coverPath) {
        getExecutor().execute(new Runnable() {
            public void run() {
                try {
                    byte[] buffer = new byte[sliceSize];
                    int readByte = stream.read(buffer, 0, sliceSize);
                    if (readByte != -1) {
                        OLog.info("QQShareHelper", "video data sliceSize: %d, readByte: %d", buffer.length, readByte);
                        QQShareHelper.this.requestVideoData(index, offset, readByte, session, Base64.encodeToString(buffer, 0, readByte, Base64.NO_WRAP), stream, totalSlice, coverPath);
                        return;
                    }
                    GlassUtils.closeQuietly(stream);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Rounds fileSize / sliceSize up. For example, 1000 bytes at 300 gives 3 with remainder 100,
     * so 4; 900 bytes gives 3; a size of 0 gives 0 without dividing. sliceSize must not be 0 for a
     * non-empty file, or the division throws ArithmeticException.
     */
    private int calcSliceCount(int sliceSize, String filePath) {
        int sliceCount = 0;
        long fileSize = IOUtils.getFileSize(filePath);
        if (fileSize != 0) {
            if (fileSize % sliceSize != 0) {
                sliceCount = Long.valueOf(fileSize / sliceSize).intValue() + 1;
            } else {
                sliceCount = Long.valueOf(fileSize / sliceSize).intValue();
            }
        }
        return sliceCount;
    }

    /**
     * Called on the executor thread. index goes into the URL and offset into the body, and
     * sliceSize is the bytes read, handed to the subscriber so the reply handler can compute the
     * next offset.
     */
    private void requestPicData(int index, int offset, int sliceSize, String session, String data, FileInputStream stream, int totalSlice, boolean isCover) {
        String path = buildPicUploadUrl(String.valueOf(index));
        QQUploadDataBean uploadDataBean = new QQUploadDataBean();
        uploadDataBean.uin = ShareCore.getQqLogin().getOpenId();
        uploadDataBean.appid = "openid_photo";
        uploadDataBean.cmd = "FileUpload";
        uploadDataBean.session = session;
        uploadDataBean.offset = String.valueOf(offset);
        uploadDataBean.data = data;
        if (this.uploadApi != null) {
            OLog.info("QQShareHelper", "doPicDataReq, offset: %s", uploadDataBean.offset);
            addSubscription(this.uploadApi.postUploadData(path, uploadDataBean).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new PicDataSubscriber(index, offset, sliceSize, session, stream, totalSlice, isCover)));
        }
    }

    /**
     * Video share. The videoPath file is hashed with SHA-1 and uploaded through the video
     * endpoint, and coverPath is passed on as the file path for the later picture phase. Nothing
     * further is posted after EventMarker if the hash is empty, the size is zero or the session is
     * invalid.
     */
    public void uploadVideo(String coverPath, String videoPath, String desc, String session) {
        if (!NetUtils.isNetworkAvailable(this.mAppContext)) {
            EventBus.getDefault().post(new MessageEvent(this.mAppContext.getString(ResourceIds.StringResources.str_share_no_network_tips)));
            return;
        }
        EventBus.getDefault().post(new EventMarker());
        String sha1 = IOUtils.getFileSha1(videoPath);
        long fileLen = IOUtils.getFileSize(videoPath);
        if (!TextUtils.isEmpty(sha1) && fileLen > 0) {
            String path = buildBatchControlUrl(sha1);
            QQVideoReqItemBean videoReqItemBean = buildVideoReqItem(sha1, fileLen, desc, session);
            if (videoReqItemBean != null) {
                QQVideoReqListBean videoReqListBean = new QQVideoReqListBean();
                videoReqListBean.control_req.add(videoReqItemBean);
                if (this.uploadApi != null) {
                    OLog.info("QQShareHelper", "doVideoConReq, sha1: %s", videoReqItemBean.checksum);
                    // The subscriber will slice videoPath, and coverPath rides along for the
                    // picture phase.
                    addSubscription(this.uploadApi.postVideoControl(path, videoReqListBean).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new VideoControlSubscriber(videoPath, coverPath)));
                }
            }
        }
    }

    /**
     * Video counterpart of requestPicData, using the video endpoint and the video appid and cmd.
     */
    private void requestVideoData(int index, int offset, int sliceSize, String session, String data, FileInputStream stream, int totalSlice, String coverPath) {
        String path = buildVideoUploadUrl(String.valueOf(index));
        QQUploadDataBean uploadDataBean = new QQUploadDataBean();
        uploadDataBean.uin = ShareCore.getQqLogin().getOpenId();
        uploadDataBean.appid = "openid_video";
        uploadDataBean.cmd = "FileUploadVideo";
        uploadDataBean.session = session;
        uploadDataBean.offset = String.valueOf(offset);
        uploadDataBean.data = data;
        if (this.uploadApi != null) {
            OLog.info("QQShareHelper", "doVideoDataReq, offset: %s", uploadDataBean.offset);
            addSubscription(this.uploadApi.postUploadData(path, uploadDataBean).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new VideoDataSubscriber(index, offset, sliceSize, session, stream, totalSlice, coverPath)));
        }
    }
}
