/*
 * Queries the device's photo and video counts: queryCounts sends a type 0x03 request through the
 * shared PhotoSyncModule, waits for the reply and returns both counts in one Point.
 */
package com.soldelix.tonot.sdk.sync.command;

import com.soldelix.tonot.ble.exception.BleException;
import com.soldelix.tonot.sdk.event.Point;
import com.soldelix.tonot.sdk.framework.SyncData;

import java.util.concurrent.Callable;

public class MediaCountScene implements Callable<Point> {
    @Override
    public Point call() throws Exception {
        return queryCounts();
    }

    public Point queryCounts() throws BleException{
        SyncData syncData = new SyncData();
        syncData.putInt("type", 0x03);
        SyncData response = PhotoSyncModule.getInstance().sendAndWait(syncData);

        // row carries the picture count and column the video count.
        Point photoVideoCount = new Point();
        photoVideoCount.row = response.getInt("pictureCount");
        photoVideoCount.column = response.getInt("videoCount");
        return photoVideoCount;
    }
}
