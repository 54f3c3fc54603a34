// Stand-in for the update SDK's background service, which reports the upgrade state and runs the
// periodic check for JobSchedulerService; the app checks through UpdateModule instead, and
// nothing schedules JobSchedulerService.
package com.beltefen.iot_libs.service;

public class OtaService {

    public static void startWithAction(String action) {
    }
}
