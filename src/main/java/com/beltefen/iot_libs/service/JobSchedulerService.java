/*
 * Periodic background job that, each time the system starts it, reconnects MQTT if MQTT is enabled
 * but disconnected, and asks OtaService to report when the stored update state is nonzero. It also
 * starts a version check at most once every three days. It keeps the job open for 30 seconds on a
 * one-thread scheduler, then finishes it and asks for a retry if MQTT is still down or the update
 * state is still nonzero.
 */
package com.beltefen.iot_libs.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.beltefen.iot_libs.MqttAgent;
import com.beltefen.iot_libs.db.DbUtil;
import com.beltefen.iot_libs.utils.SPF;
import com.beltefen.log.LogUtil;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 定时任务
 */

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class JobSchedulerService extends JobService {



    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.d("JobSchedulerService", "onCreate() ");
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        LogUtil.d("JobSchedulerService", "onStartJob() ");

        //如果已开启mqtt，且未连接，则主动连接一次mqtt
        if (SPF.getBoolean("config_mqtt_connect", false) && !MqttAgent.isConnected()) {
            MqttAgent.connect();
        }

        //如果当前更新状态不为0,就需要上报
        if (getUpdateState() != 0) {
            OtaService.startWithAction("action_report");
        }

        //30秒后，如果 mqtt未连接，或者当前还有任务未完成，则不退出从而重启服务
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        executor.schedule(new Runnable() {
            @Override
            public void run() {
               if (SPF.getBoolean("config_mqtt_connect", false) && !MqttAgent.isConnected()) {
                    // A retry is requested here without looking at the update state.
                    jobFinished(params, true);
                    return;
               }
                if (getUpdateState() == 0) {
                    jobFinished(params, false);
               } else {
                    jobFinished(params, true);
                }
            }
        }, 30L, TimeUnit.SECONDS);
        // The delayed task still runs; the thread ends after it.
        executor.shutdown();

        //阈值为3天,如果距离上次检测超过阈值，则发起一次检测
        if ( System.currentTimeMillis() - SPF.getLong("spf_static_check_version_cycle", -1L)>= 259200000L) {
            SPF.putLong("spf_static_check_version_cycle", System.currentTimeMillis());
            OtaService.startWithAction("action_static_check_version");
        }

        // True keeps the job open until the scheduled task calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        LogUtil.d("JobSchedulerService", "onStopJob() ");
        // False asks the system not to retry a job it stops early.
        return false;
    }

    public int getUpdateState() {
        // Zero counts as nothing left to report in onStartJob.
        return DbUtil.getInstance(this).queryUpdateState();
    }
}
