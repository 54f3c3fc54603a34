/*
 * Turns Bluetooth connection, import, per-file and import-interrupt facts into coarse analytics
 * events sent through MobclickAgent. Each public report method builds a string map of bucketed
 * values plus one combined summary string. formatTime rounds timestamps down to ten minutes, and
 * formatDuration maps lengths onto named ranges. The map then goes to sendEvent, which stamps a
 * CurrentTime entry and sends it with the application context from AppProperties. One eagerly
 * created instance is shared, and the reporter keeps no state between calls.
 */
package com.soldelix.tonot.common.analytics;

import com.soldelix.tonot.common.app.AppProperties;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class AnalyticsReporter {
    private static AnalyticsReporter INSTANCE = new AnalyticsReporter();

    public static AnalyticsReporter getInstance() {
        return INSTANCE;
    }

    public enum InterruptType {
        BLUETOOTH_DISCONNECTED,
        NETWORK_ERROR,
        ALL_FILE_REPEATED,
        OTHER_ERROR
    }

    public void reportBluetoothConnect(long startTime, long endTime) {
        // A zero timestamp, or an end before the start, means the pair is incomplete, so no event
        // is sent at all.
        if (startTime == 0 || endTime == 0 || startTime > endTime) {
            return;
        }
        String startStr = formatTime(startTime);
        String endStr = formatTime(endTime);
        String duration = formatDuration(endTime - startTime);
        Map<String, String> params = new HashMap<>();
        params.put("Bt_Connect_StartTime", startStr);
        params.put("Bt_Connect_EndTime", endStr);
        params.put("Bt_Connect_Duration", duration);
        params.put("Bt_Connect", String.format("bluetoothConnectStartTime: %s, bluetoothConnectEndTime: %s, bluetoothConnectDuration: %s",
            startStr, endStr, duration));
        sendEvent("Bt_Connect", params);
    }

    public void reportSingleFile(int type, long createTime, long duration) {
        // Only type 2 is reported as video; every other value, including unknown ones, is labelled
        // photo.
        String typeStr = type == 2 ? "video" : "photo";
        // Unlike formatTime, this keeps the exact minute and has no zero check, so a createTime of
        // 0 formats as the epoch in the device's time zone.
        String createTimeStr = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(createTime));
        // A duration of zero or less is reported as the literal text null.
        String durationStr = formatDuration(duration);
        Map<String, String> params = new HashMap<>();
        params.put("Type", typeStr);
        params.put("CreateTime", createTimeStr);
        params.put("Duration", durationStr);
        params.put("SingleFileInfo", String.format("type: %s, createTime: %s, duration: %s",
            typeStr, createTimeStr, durationStr));
        sendEvent("Imported_SingleFileInfo", params);
    }

    public void reportImport(long importStartTime, long importEndTime) {
        // Same incomplete-pair guard as the Bluetooth report: a zero or reversed pair sends
        // nothing.
        if (importStartTime == 0 || importEndTime == 0 || importStartTime > importEndTime) {
            return;
        }
        String start = formatTime(importStartTime);
        String end = formatTime(importEndTime);
        String duration = formatDuration(importEndTime - importStartTime);
        Map<String, String> params = new HashMap<>();
        params.put("Import_StartTime", start);
        params.put("Import_EndTime", end);
        params.put("Import_Duration", duration);
        params.put("ImportInfo", String.format("importStartTime: %s, importEndTime: %s, importDuration: %s",
            start, end, duration));
        sendEvent("ImportInfo", params);
    }

    public void reportImportInterrupt(InterruptType interruptType) {
        String type = describeInterrupt(interruptType);
        // The interrupt time is taken here, separately from the CurrentTime that sendEvent adds
        // later.
        long currentTime = System.currentTimeMillis();
        Map<String, String> params = new HashMap<>();
        params.put("Sync_Interrupt_Type", type);
        params.put("SyncInterruptInfo", String.format("interruptType: %s, interruptTime: %s",
            type, formatTime(currentTime)));
        sendEvent("Importing_Interrupt", params);
    }

    private void sendEvent(String event, Map<String, String> params) {
        // A null map is replaced so that CurrentTime can always be added before sending.
        if (params == null) {
            params = new HashMap<>();
        }
        // This overwrites any CurrentTime key a caller put in the map.
        params.put("CurrentTime", formatTime(System.currentTimeMillis()));
        MobclickAgent.onEvent(AppProperties.getInstance().getAppContext(), event, params);
    }

    private String describeInterrupt(InterruptType type) {
        String typeStr;
        // A null type makes this switch throw NullPointerException; OTHER_ERROR falls to the
        // default label.
        switch (type) {
            case BLUETOOTH_DISCONNECTED:
                typeStr = "bluetoothDisconnect";
                break;
            case NETWORK_ERROR:
                typeStr = "networkError";
                break;
            case ALL_FILE_REPEATED:
                typeStr = "allRepeatFileError";
                break;
            default:
                typeStr = "otherError";
        }
        return typeStr;
    }

    private String formatTime(long timeMillis) {
        // Zero is treated as unset and gives an empty string rather than the epoch.
        if (timeMillis == 0) {
            return "";
        }
        // The pattern always ends in a two-digit minute, so replacing its last character with 0
        // gives minute 37 as 30 and minute 09 as 00.
        String dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(timeMillis));
        // round the minutes down to a ten-minute slot
        return dateStr.substring(0, dateStr.length() - 1) + "0";
    }

    private String formatDuration(long timeMillis) {
        // Non-positive lengths get the text null rather than a bucket.
        if (timeMillis <= 0) {
            return "null";
        }
        String durationStr = "0-15s";

        // Checks run from the largest bound down, and each bound is exclusive, so the first match
        // wins. For example, 90 000 ms exceeds 61 s but not 4 min and lands in 1-3min. Exactly 61
        // 000 ms is not above 61 s and falls to 31-60s. Anything up to 16 000 ms keeps the 0-15s
        // default.
        if (timeMillis > TimeUnit.HOURS.toMillis(3)) {
            durationStr = "3h+";
        } else if (timeMillis > TimeUnit.HOURS.toMillis(1)) {
            durationStr = "1-3h";
        } else if (timeMillis > TimeUnit.MINUTES.toMillis(31)) {
            durationStr = "31-60min";
        } else if (timeMillis > TimeUnit.MINUTES.toMillis(11)) {
            durationStr = "11-30min";
        } else if (timeMillis > TimeUnit.MINUTES.toMillis(4)) {
            durationStr = "4-10min";
        } else if (timeMillis > TimeUnit.SECONDS.toMillis(61)) {
            durationStr = "1-3min";
        } else if (timeMillis > TimeUnit.SECONDS.toMillis(31)) {
            durationStr = "31-60s";
        } else if (timeMillis > TimeUnit.SECONDS.toMillis(16)) {
            durationStr = "16-30s";
        }

        return durationStr;
    }

}
