/*
 * Polls the connected glasses for their media count every 5 seconds while active and connected,
 * publishing each result as LiveData and as a ProgressEvent on EventBus. setActive and each GATT
 * state event both run refreshPolling, which starts or stops a single polling subscription. The
 * instance registers with EventBus when constructed and unregisters in onCleared.
 */
package com.soldelix.tonot.app.main;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.MutableLiveData;

import com.soldelix.tonot.common.events.connection.BluetoothConnectEvent;
import com.soldelix.tonot.common.events.connection.ProgressEvent;
import com.soldelix.tonot.sdk.event.Point;
import com.soldelix.tonot.sdk.framework.SyncManager;
import com.soldelix.tonot.sdk.sync.command.MediaCountScene;
import com.veldafen.olog.OLog;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MainViewModel extends ViewModel {

    /**
     * Holds the last total, reset to 0 when polling stops or a request fails.
     */
    private MutableLiveData<Integer> mediaCountLiveData = new MutableLiveData<>();
    private boolean active;
    /**
     * Null while not polling; startPolling returns early when it is set, so at most one interval
     * runs at a time.
     */
    private Subscription pollSubscription = null;

    public MainViewModel() {
        EventBus.getDefault().register(this);
        // setValue needs the main thread, where ViewModelProviders creates the instance.
        mediaCountLiveData.setValue(0);
    }

    public LiveData<Integer> getMediaCountLiveData() {
        return mediaCountLiveData;
    }

    public void resetMediaCount() {
        mediaCountLiveData.setValue(0);
    }

    public void setActive(boolean isActive) {
        this.active = isActive;
        refreshPolling();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGattStateChanged(BluetoothConnectEvent bluetoothConnectEvent) {
        // Any GATT transition re-evaluates polling, so a disconnect stops it and a connect resumes
        // it while active.
        refreshPolling();
    }

    public void requestMediaCount() {
        // Without a connected device, zero is published instead of sending a request.
        if (!SyncManager.getInstance().isDeviceConnected()) {
            OLog.i(MainViewModel.class.getSimpleName(), "glass is disConnected");
            postMediaCount(null);
            return;
        }
        OLog.i(MainViewModel.class.getSimpleName(), "request media count");
        // The MediaCountScene call runs on an io thread and its result arrives on the main thread,
        // as setValue in postMediaCount requires.
        Observable.fromCallable(new MediaCountScene())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(point -> onMediaCountReceived(point), error -> onMediaCountFailed(error));
    }

    private void onMediaCountReceived(Point point) {
        OLog.i(MainViewModel.class.getSimpleName(), "receive MediaCountInfo succeed");
        postMediaCount(point);
    }

    private void onMediaCountFailed(Throwable error) {
        OLog.debug(MainViewModel.class.getSimpleName(), "receive MediaCountInfo failed: %s", error);
        postMediaCount(null);
    }

    private void refreshPolling() {
        if (active && SyncManager.getInstance().isDeviceConnected()) {
            startPolling();
        } else {
            stopPolling();
        }
    }

    private void startPolling() {
        if (pollSubscription != null) {
            return;
        }
        // An initial delay of 0 sends the first request immediately, then one every 5000 ms on the
        // main thread.
        pollSubscription = Observable.interval(0L, 5000L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> onPollTick(tick));
    }

    private void onPollTick(Long tick) {
        requestMediaCount();
    }

    private void stopPolling() {
        // The count is reset to 0 even when no subscription was running.
        mediaCountLiveData.setValue(0);
        if (pollSubscription != null) {
            pollSubscription.unsubscribe();
            pollSubscription = null;
        }
    }

    private void postMediaCount(Point point) {
        int total = 0;
        if (point == null) {
            EventBus.getDefault().post(new ProgressEvent(0, 0));
        } else {
            // The total adds row and column, for example 2 and 3 give 5, while the event carries
            // the two values separately.
            total = point.row + point.column;
            EventBus.getDefault().post(new ProgressEvent(point.row, point.column));
        }
        mediaCountLiveData.setValue(total);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Polling is stopped before unregistering, so no timer outlives the view model.
        stopPolling();
        EventBus.getDefault().unregister(this);
    }
}
