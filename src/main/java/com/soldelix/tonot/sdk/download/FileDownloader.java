/*
 * Downloads URLs into a cache folder using a fixed pool of worker threads. Public calls only post
 * messages to one HandlerThread, and after construction all changes to tasksByUrl and pendingUrls
 * happen on that thread, so the collections need no locks. submitNext hands the oldest pending URL
 * to the executor as a LoadTask. The LoadTask fetches the URL with OkHttp through a
 * SpeedLimitInputStream into the FileCacheStore and posts progress and end messages back. The
 * handler thread then calls the listeners and submits the next URL. A request for a URL already
 * known joins the existing task instead of starting a second download.
 */
package com.soldelix.tonot.sdk.download;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;

import com.soldelix.tonot.sdk.framework.SyncManager;
import com.soldelix.tonot.sdk.log.GlassUtils;
import com.soldelix.tonot.sdk.log.Logger;
import com.soldelix.tonot.sdk.scene.LoggingInterceptor;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FileDownloader {
    private final static String TAG = "GlassMediaDownloader";
    /**
     * Message codes for DownloadHandler; MSG_PERCENT carries progress as thousandths in arg1 and
     * the URL in obj.
     */
    private final static int MSG_DOWNLOAD_FILE = 0;
    private final static int MSG_CANCEL_FILE = 1;
    private final static int MSG_CANCEL_ALL = 2;
    private final static int MSG_DOWNLOAD_END = 3;
    private final static int MSG_PERCENT = 4;


    private OkHttpClient httpClient;
    /**
     * Bytes per second for every download not marked unlimited, re-read before each chunk; -1 or
     * any value <= 0 leaves downloads unthrottled. Volatile because LoadTask threads read it while
     * callers set it.
     */
    private volatile int maxSpeed = -1;

    /**
     * One merged task per URL; its entry stays from enqueue until the download ends or is
     * canceled, including the time it is running.
     */
    @NonNull
    private final Map<String, DownloadTask> tasksByUrl = new HashMap<>();
    /**
     * URLs not yet handed to the executor, in arrival order; a URL leaves this list when submitted
     * but stays in tasksByUrl.
     */
    @NonNull
    private final List<String> pendingUrls = new ArrayList<>();
    @NonNull
    private final ExecutorService executor;
    @NonNull
    private final Handler handler;
    private FileCacheStore cacheStore;

    public FileDownloader(int concurrentCount, String rootFolder) {
        // Core and maximum size are both concurrentCount, and the queue is unbounded, so at most
        // concurrentCount downloads run at once and the rest wait in the executor queue.
        executor = new ThreadPoolExecutor(concurrentCount, concurrentCount, 60,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                Util.threadFactory("mediadownloader", false));
        // This thread serializes all task bookkeeping and every listener callback; it runs until
        // shutdown quits its looper.
        HandlerThread thread = new HandlerThread("downloader_oper");
        thread.start();
        handler = new DownloadHandler(this, thread.getLooper());
        // If the folder cannot be created, cacheStore stays null and submitNext returns early for
        // every later request, so downloads are queued but never start.
        initCache(rootFolder);
        initHttpClient();
    }

    public FileDownloader(String rootFolder) {
        this(2, rootFolder);
    }

    public void download(String url, String filename, DownloadListener downloadListener) {
        download(url, filename, false, downloadListener);
    }

    /**
     * Wraps the single listener into a request for the handler thread; merging with a running
     * download of the same URL happens later, in enqueue.
     */
    public void download(String url, String filename, boolean unlimitedSpeed, DownloadListener downloadListener) {
        DownloadTask task = new DownloadTask();
        task.url = url;
        task.listeners = Collections.singletonList(downloadListener);
        task.filename = filename;
        task.unlimitedSpeed = unlimitedSpeed;
        handler.sendMessage(handler.obtainMessage(MSG_DOWNLOAD_FILE, task));
    }

    /**
     * cancelTask removes this listener from the merged list with List.remove, so pass the same
     * instance given to download.
     */
    public void cancel(String url, DownloadListener downloadListener) {
        DownloadTask task = new DownloadTask();
        task.url = url;
        task.listeners = Collections.singletonList(downloadListener);
        handler.sendMessage(handler.obtainMessage(MSG_CANCEL_FILE, task));
    }

    /**
     * Also applies to downloads already running, because saveStream re-applies the limit before
     * every read.
     */
    public void setMaxSpeed(int maxSpeed) {
        Logger.infoFormatted(TAG, "maxSpeed: %d", maxSpeed);
        this.maxSpeed = maxSpeed;
    }

    public String getCachePath() {
        return cacheStore.getAbsolutePath();
    }

    public void cancelAll() {
        handler.sendMessage(handler.obtainMessage(MSG_CANCEL_ALL));
    }

    /**
     * Once the looper has quit, progress and end messages from LoadTasks still in the executor can
     * no longer be handled.
     */
    public void shutdown() {
        handler.getLooper().quitSafely();
        executor.shutdown();
    }

    private void initHttpClient() {
        ThreadPoolExecutor httpExecutor = new ThreadPoolExecutor(0, 2, 60,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                Util.threadFactory("OkHttp Dispatcher", false));
        // A connection must open within 20 s, and a read or write that stalls for more than 40 s
        // fails the download.
        httpClient = new OkHttpClient.Builder()
                .dispatcher(new Dispatcher(httpExecutor))
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(40, TimeUnit.SECONDS)
                .writeTimeout(40, TimeUnit.SECONDS)
                .addInterceptor(new LoggingInterceptor())
                .build();
    }

    /**
     * should called in handler thread
     *
     * @param task download task
     */
    private void enqueue(DownloadTask task) {
        Logger.verbose(TAG, "start load url : " + task.url);
        // Example: download(A, f1, L1) then download(A, f2, L2) leave one task for A with
        // listeners [L1, L2] and filename f1; the second file name is ignored.
        DownloadTask oldTask = tasksByUrl.get(task.url);
        if (oldTask == null) {
            oldTask = new DownloadTask();
            oldTask.url = task.url;
            oldTask.filename = task.filename;
            oldTask.listeners = new ArrayList<>();
            oldTask.unlimitedSpeed = task.unlimitedSpeed;
            tasksByUrl.put(oldTask.url, oldTask);
            pendingUrls.add(oldTask.url);
            Logger.verbose(TAG, "queue size: " + pendingUrls.size());
        }
        // Unlimited speed can only be switched on: if any merged request asked for it, the whole
        // download runs unthrottled.
        if (task.unlimitedSpeed) {
            oldTask.unlimitedSpeed = true;
        }
        oldTask.listeners.add(task.listeners.get(0));
        // Each call submits at most one pending URL, and that URL is the oldest one waiting, not
        // necessarily this one.
        submitNext();
    }

    private void cancelTask(DownloadTask task) {
        Logger.verbose(TAG, "cancel task, url: " + task.url);
        DownloadTask merged = tasksByUrl.get(task.url);
        // cancel always wraps exactly one listener, so index 0 holds it.
        DownloadListener listener = task.listeners.get(0);
        if (merged == null || listener == null) {
            return;
        }
        merged.listeners.remove(listener);
        // The download stops only when its last listener leaves. Only that listener gets onCancel,
        // and earlier cancels just detach their listener without a callback. The LoadTask sees
        // canceled at its next check and discards the temporary file.
        if (merged.listeners.isEmpty()) {
            merged.canceled = true;
            pendingUrls.remove(task.url);
            tasksByUrl.remove(task.url);
            listener.onCancel(task.url);
            submitNext();
        }
    }

    private void cancelAllTasks() {
        // Running LoadTasks stop at their next check and discard their temporary files, and no
        // listener is called.
        for (DownloadTask task : tasksByUrl.values()) {
            task.canceled = true;
        }
        tasksByUrl.clear();
        pendingUrls.clear();
    }

    private void onDownloadEnd(String url, boolean downloadResult) {
        Logger.verboseFormatted(TAG, "download end, url: %s, downloadResult: %b", url, downloadResult);
        // A null URL comes from a LoadTask that saw its task canceled. There is nothing to report,
        // but a worker is free, so the next URL is submitted.
        if (TextUtils.isEmpty(url)) {
            submitNext();
            return;
        }
        DownloadTask task = tasksByUrl.get(url);
        // The task was removed by a cancel that arrived after the LoadTask had already checked
        // canceled, so no listener is called.
        if (task == null) {
            submitNext();
            return;
        }
        List<DownloadListener> listeners = task.listeners;
        // onSuccess receives the requested file name, not a full path; getCachePath gives the
        // folder it was written to.
        task.listeners = null;
        for (DownloadListener callback : listeners) {
            if (downloadResult) {
                callback.onSuccess(url, task.filename);
            } else {
                callback.onFailure(url);
            }
        }
        tasksByUrl.remove(url);
        submitNext();
    }

    private void notifyProgress(String url, float progress) {
        DownloadTask task = tasksByUrl.get(url);
        if (task == null) {
            return;
        }
        for (DownloadListener callback : task.listeners) {
            callback.onProgress(progress);
        }
    }

    /**
     * should called in handler thread
     */
    private void submitNext() {
        // With a cache present every enqueue submits at once, so backlog waits in the executor
        // queue rather than in pendingUrls.
        if (pendingUrls.size() == 0) {
            return;
        }
        if (cacheStore == null) {
            return;
        }
        String url = pendingUrls.get(0);
        DownloadTask task = tasksByUrl.get(url);
        if (task == null) {
            Logger.errorFormatted(TAG, "param for url(%s) is null or nil", url);
            return;
        }
        Logger.debug(TAG, "submit task to executorservice");
        executor.submit(new LoadTask(httpClient, task, cacheStore, handler));

        // The URL is dropped only after submit returns, so if submit throws, the URL stays
        // pending.
        pendingUrls.remove(0);
    }

    private void initCache(String fileFolder) {
        try {
            cacheStore = new FileCacheStore(fileFolder, "media_path");
            submitNext();
        } catch (IOException ioe) {
            Logger.error(TAG, "unable to create download cache", ioe);
        }
    }

    private static class DownloadHandler extends Handler {
        /**
         * Weak reference so queued messages do not keep the downloader alive; once it is
         * collected, every message is ignored.
         */
        WeakReference<FileDownloader> downloaderRef;

        private DownloadHandler(FileDownloader downloader, Looper looper) {
            super(looper);
            downloaderRef = new WeakReference<>(downloader);
        }

        @Override
        public void handleMessage(Message msg) {
            final FileDownloader downloader = downloaderRef.get();
            if (downloader == null) {
                return;
            }
            switch (msg.what) {
                case MSG_DOWNLOAD_FILE:
                    DownloadTask task = (DownloadTask) msg.obj;
                    downloader.enqueue(task);
                    break;
                case MSG_CANCEL_FILE:
                    task = (DownloadTask) msg.obj;
                    downloader.cancelTask(task);
                    break;
                case MSG_CANCEL_ALL:
                    downloader.cancelAllTasks();
                    break;
                case MSG_DOWNLOAD_END:
                    DownloadResult result = (DownloadResult) msg.obj;
                    if (result == null) {
                        downloader.onDownloadEnd(null, false);
                    } else {
                        downloader.onDownloadEnd(result.url, result.success);
                    }
                    break;
                case MSG_PERCENT:
                    String url = (String) msg.obj;
                    // Example: arg1 of 250 becomes a progress of 0.25.
                    float progress = msg.arg1 * 0.001f;
                    downloader.notifyProgress(url, progress);
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * canceled is volatile because the handler thread sets it while a LoadTask thread checks it
     * between reads.
     */
    private static class DownloadTask {
        private String url;
        private String filename;
        private List<DownloadListener> listeners;
        private boolean unlimitedSpeed = false;
        private volatile boolean canceled = false;
    }

    private static class DownloadResult {
        public String url;
        public boolean success;
    }

    /**
     * A non-static inner class, so saveStream can read the downloader's current maxSpeed.
     */
    private class LoadTask implements Runnable {
        private final DownloadTask task;
        private final CacheStore cache;
        private final Handler handler;
        private final OkHttpClient client;

        private LoadTask(OkHttpClient client, DownloadTask task, CacheStore cache, Handler handler) {
            this.task = task;
            this.client = client;
            this.cache = cache;
            this.handler = handler;
        }

        @Override
        public void run() {
            boolean downloadResult = downloadFile(task.url, task.filename);
            // A canceled task sends a null result, which onDownloadEnd uses only to submit the
            // next URL, without calling listeners.
            if (!task.canceled) {
                DownloadResult result = new DownloadResult();
                result.url = task.url;
                result.success = downloadResult;
                handler.sendMessage(handler.obtainMessage(MSG_DOWNLOAD_END, result));
            } else {
                handler.sendMessage(handler.obtainMessage(MSG_DOWNLOAD_END, null));
            }
        }

        /**
         * please call this method in the worker thread, it is a blocking method
         *
         * @param url      file url
         * @param filename file name
         * @return true is success and vise versa
         */
        private boolean downloadFile(String url, String filename) {
            // A task canceled while waiting in the executor queue returns here without sending any
            // request.
            if (cache == null || task.canceled) {
                return false;
            }
            Response response = null;
            try {
                Logger.debug(TAG + ".LoadRunnable", "download file, url: " + url);
                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("Cache-Control", "no-cache")
                        .addHeader("Connection", "close")//disable keep-alive
                        .addHeader("TOKEN", SyncManager.getInstance().getBondToken())
                        .build();
                response = client.newCall(request).execute();
                // Only status 200 counts as success; any other final code, including other 2xx
                // codes, fails the download.
                if (response.code() != 200) {
                    throw new IOException("request failed, code: " + response.code());
                }
                ResponseBody body = response.body();
                if (body == null) {
                    throw new IOException("respondse body is null");
                }
                long contentLen = body.contentLength();
                if (contentLen <= 0) {//fall back to 50MB when the length is unknown
                    contentLen = 50 * 1024 * 1024;
                }

                InputStream rawInputStream = body.byteStream();
                // The wrapper throttles to the current limit and, from the handler's looper,
                // closes itself when too few bytes arrive; a read after that close throws, and the
                // download fails.
                SpeedLimitInputStream inputStream = new SpeedLimitInputStream(rawInputStream, handler.getLooper());
                return saveStream(url, filename, inputStream, contentLen);
            } catch (Throwable th) {
                Logger.error(TAG + ".LoadRunnable", "download file failed.", th);
                return false;
            } finally {
                GlassUtils.closeQuietly(response);
            }
        }


        private boolean saveStream(String url, String filename,
                                   SpeedLimitInputStream inputStream, long contentLen) throws IOException {
            OutputStream cacheStream = null;
            boolean success = false;
            try {
                // Bytes go to filename + ".tmp" until commit renames the file.
                cacheStream = cache.open(filename);
                BufferedOutputStream bos = new BufferedOutputStream(cacheStream);
                long bytesRead = 0;
                byte[] buffer = new byte[1024];
                int len;
                long lastPrecentStatBytes = 0;
                while (!task.canceled) {
                    // Re-applied before each chunk so that setMaxSpeed and a later unlimited
                    // request take effect during the download.
                    inputStream.setSpeedLimit(task.unlimitedSpeed ? -1 : maxSpeed);
                    if ((len = inputStream.read(buffer)) == -1) {
                        break;
                    }
                    bos.write(buffer, 0, len);
                    bytesRead += len;
                    // Progress is posted about every 1% of contentLen, which with the 50 MB
                    // fallback means every 524,288 bytes. Example: 2,621,440 of 10,485,760 bytes
                    // gives 0.25, sent as 250.
                    if (bytesRead - lastPrecentStatBytes >= contentLen / 100) {
                        float precent = 1.0f * bytesRead / contentLen;
                        Logger.verboseFormatted(TAG + ".LoadRunnable", "precent: %.2f", precent);
                        handler.sendMessage(handler.obtainMessage(
                                MSG_PERCENT, (int) (precent * 1000), 0, task.url));
                        lastPrecentStatBytes = bytesRead;
                    }
                }
                bos.flush();
                // A cancel seen after the loop discards the temporary file. The return value only
                // reports I/O failure; run checks task.canceled to decide whether listeners hear
                // about the download.
                if (task.canceled) {
                    cache.commit(cacheStream, false);
                    Logger.verboseFormatted(TAG + ".LoadRunnable", "file: %s have been canceled", url);
                } else {
                    cache.commit(cacheStream, true);
                }
                success = true;
            } catch (IOException e) {
                success = false;
                Logger.error(TAG + ".LoadRunnable", "can't load file from internet, " + e.getMessage());
                // On I/O failure the partial temporary file is deleted; cacheStream is still null
                // if open itself failed, and commit ignores a null stream.
                cache.commit(cacheStream, success);
            } finally {
                GlassUtils.closeQuietly(cacheStream);
            }
            return success;
        }

    }
}
