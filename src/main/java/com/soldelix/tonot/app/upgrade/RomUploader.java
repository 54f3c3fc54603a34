/*
 * Sends a local image file to the device over HTTP in 32 KiB slices, one request at a time.
 * startUpload moves onto an io thread, opens the file and reads the first slice. Each slice is
 * hex-encoded into the query of a GET that carries the bond token header. Only when the device
 * gives the expected answer does the offset advance and the next slice get read from the same open
 * stream. Progress, failure and success go to the listener; recycle unsubscribes the recorded
 * requests and drops the API so that postSlice sends nothing more.
 */
package com.soldelix.tonot.app.upgrade;

import android.annotation.SuppressLint;

import okhttp3.ResponseBody;

import com.soldelix.tonot.common.net.RetrofitClient;
import com.soldelix.tonot.sdk.framework.SyncManager;
import com.soldelix.tonot.sdk.log.GlassUtils;
import com.soldelix.tonot.sdk.log.HexUtils;
import com.soldelix.tonot.sdk.log.IOUtils;
import com.veldafen.olog.OLog;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Url;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RomUploader {
    /**
     * The total file size, read once before the first slice. onCompleted compares it with the
     * acknowledged offset to decide on success.
     */
    private long romSize;

    private UploadApi uploadApi;
    private UploadListener listener;
    /**
     * Requests in flight. They are added from io threads and cleared from the main-thread observer
     * and from recycle, so every access holds this object's lock.
     */
    private List<Subscription> subscriptions;

    private String deviceIp;

    /**
     * Each call takes a full URL. The slice data travels in the query, so a GET without a body
     * carries it, and each request asks for no caching.
     */
    private interface UploadApi {
        @GET
        @Headers({"Cache-Control: no-cache"})
        Observable<ResponseBody> uploadSlice(@Header("TOKEN") String token, @Url String url);
    }

    @SuppressLint("CheckResult")
    public void startUpload(String deviceIp, final String romFilePath, UploadListener listener) {
        this.listener = listener;
        this.deviceIp = deviceIp;
        uploadApi = RetrofitClient.getInstance().create(UploadApi.class);
        Observable.just("upload")
                .observeOn(Schedulers.io())
                .subscribe(action -> onUploadStarted(romFilePath, action));
    }

    private void onUploadStarted(String romFilePath, String action) {
        uploadRomFile(romFilePath);
    }

    private void uploadRomFile(final String fileName) {
        File file = new File(fileName);
        // A missing file ends the upload without calling the listener.
        if (!file.exists()) {
            return;
        }
        romSize = IOUtils.getFileSize(fileName);
        try {
            // The stream stays open across slices. The observers close it on a failed answer, and
            // readAndSendSlice closes it at end of file.
            startSliceUpload(0, new FileInputStream(file));
        } catch (Exception ex) {
            OLog.e("RomUploader", "prepare throws exception: ", ex);
        }
    }

    /**
     * Each slice read is a new io-thread task, so file reading never runs on the main thread where
     * responses are observed.
     */
    @SuppressLint("CheckResult")
    private void startSliceUpload(int uploadPos, FileInputStream fis) {
        Observable.just("doRomUpload")
                .observeOn(Schedulers.io())
                .subscribe(action -> readAndSendSlice(fis, uploadPos, action));
    }

    private void readAndSendSlice(FileInputStream fileIns, int uploadPos, String action) {
        try {
            // Each read returns up to 32768 bytes, and only bytesRead of them are sent. Hex doubles
            // the size, so a full slice puts 65536 characters into the URL.
            byte[] sliceBuffer = new byte[32 * 1024];
            int bytesRead = fileIns.read(sliceBuffer, 0, sliceBuffer.length);
            // A read of -1 means the file is exhausted. For a 70000-byte file the slices are
            // 32768, 32768 and 4464 bytes at offsets 0, 32768 and 65536. After the third answer
            // the offset is 70000, which equals romSize, so onCompleted reports success. The
            // following read returns -1 and the stream is closed here.
            if (bytesRead != -1) {
                OLog.debug("RomUploader", "data sliceSize: %d, readByte: %d",
                        sliceBuffer.length, bytesRead);
                postSlice(uploadPos, bytesRead, HexUtils.toHexRange(sliceBuffer, 0, bytesRead), fileIns);
            } else {
                GlassUtils.closeQuietly(fileIns);
            }
        } catch (Exception ex) {
            OLog.e("RomUploader", "FileInputStream read failed: ", ex);
        }
    }

    private void postSlice(int uploadPos, int bytesRead, String slice, FileInputStream fis) {
        if (uploadApi == null) {
            return;
        }
        // The query is the byte offset, then "&", then the hex data. The second full slice, for
        // example, sends 32768&, followed by 65536 hex characters.
        String sliceUrl = String.format(Locale.ENGLISH, "http://%s/uploadfile.cgi?%d&%s",
                deviceIp, uploadPos, slice);
        // The request runs on an io thread, and its answer is handled on the main thread.
        addSubscription(uploadApi.uploadSlice(SyncManager.getInstance().getBondToken(), sliceUrl)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new SliceUploadObserver(uploadPos, bytesRead, fis)));
    }

    /**
     * Creates the list on first use.
     */
    private synchronized void addSubscription(Subscription subscription) {
        if (subscriptions == null) {
            subscriptions = new ArrayList<>();
        }
        subscriptions.add(subscription);
    }

    private synchronized void clearSubscriptions() {
        if (subscriptions != null) {
            subscriptions.clear();
        }
    }

    /**
     * One observer per slice, holding that slice's offset and byte count. After an accepted
     * answer, the next slice starts at offset plus sliceSize.
     */
    private class SliceUploadObserver implements Observer<ResponseBody> {

        private int offset;
        private int sliceSize;
        private FileInputStream stream;

        public SliceUploadObserver(int offset, int sliceSize, FileInputStream stream) {
            this.offset = offset;
            this.sliceSize = sliceSize;
            this.stream = stream;
        }

        @Override
        public void onNext(ResponseBody responseBody) {
            // Cleared before the next slice is posted, so its subscription stays recorded.
            clearSubscriptions();
            handleResponse(responseBody);
        }

        public void handleResponse(ResponseBody responseBody) {
            // A null body is ignored: the listener is not told and no further slice is posted.
            if (responseBody == null) {
                return;
            }
            try {
                String response = responseBody.string();
                // the device answers "errno: 0" once a slice is accepted; then the next slice follows
                if ("errno: 0\n".equals(response)) {
                    offset += sliceSize;
                    OLog.debug("RomUploader", "total size: %d, already upload size: %d", romSize, offset);
                    if (listener != null) {
                        listener.onProgress(offset, romSize);
                    }
                    startSliceUpload(offset, stream);
                } else {
                    OLog.info("RomUploader", "upload content failed");
                    if (listener != null) {
                        listener.onUploadFailed();
                    }
                    // Any other answer fails the whole upload. No slice is retried, and the stream
                    // is closed.
                    GlassUtils.closeQuietly(stream);
                }
            } catch (Exception ex) {
                OLog.e("RomUploader", "read responseBody failed: ", ex);
                if (listener != null) {
                    listener.onUploadFailed();
                }
                GlassUtils.closeQuietly(stream);
            }
        }

        @Override
        public void onError(Throwable e) {
            OLog.e("RomUploader", "request error: ", e);
            if (listener != null) {
                listener.onUploadFailed();
            }
            GlassUtils.closeQuietly(stream);
        }

        @Override
        public void onCompleted() {
            // onCompleted follows onNext for a successful request. Only the slice whose accepted
            // answer brings the offset up to romSize reports success; earlier slices return here.
            if (offset != romSize) {
                return;
            }

            if (listener != null) {
                listener.onSuccess();
            }
        }
    }

    /**
     * Unsubscribes each recorded request that is still active, so its response is no longer
     * delivered, and then empties the list.
     */
    private synchronized void cancelUpload() {
        if (subscriptions == null) {
            return;
        }
        OLog.info("RomUploader", "cancel upload");
        for (Subscription subscription : subscriptions) {
            if (subscription != null && !subscription.isUnsubscribed()) {
                subscription.unsubscribe();
            }
        }
        subscriptions.clear();
    }

    /**
     * True while any slice subscription is recorded and has not yet been cleared by its response
     * or a cancel.
     */
    public synchronized boolean hasPendingUploads() {
        return subscriptions != null && subscriptions.size() > 0;
    }

    /**
     * Once uploadApi is null, postSlice returns early, so a read that is already scheduled sends
     * nothing.
     */
    public void recycle() {
        cancelUpload();
        uploadApi = null;
    }

    /**
     * onProgress gets the acknowledged byte count and the file size.
     */
    public interface UploadListener {
        void onProgress(long uploadSize, long totalSize);

        void onSuccess();

        void onUploadFailed();
    }
}
