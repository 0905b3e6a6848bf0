/*
 * Schedules a one-off job with id 1 that runs no sooner than 60000 ms (one minute) later. When it
 * runs, it starts the AUTO_RECHARGE service intent in com.miui.dalmedor through IntentSendUtils.
 * cancelAutoRecharge removes the pending job by the same id, and both static helpers do nothing
 * when given a null context.
 */
package com.miui.dalmedor.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.miui.dalmedor.util.LogUtils;
import com.miui.dalmedor.util.IntentSendUtils;

public class AutoRechargeJobService extends JobService {
    public static void cancelAutoRecharge(Context context) {
        if (context == null) {
            return;
        }

        JobScheduler jobScheduler =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.cancel(1);
    }

    public static void scheduleAutoRecharge(Context context) {
        if (context == null) {
            return;
        }

        JobScheduler jobScheduler =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ComponentName componentName = new ComponentName(context, AutoRechargeJobService.class);
        // Scheduling again with id 1 replaces any pending job with that id, so repeated calls
        // restart the one-minute wait instead of queuing several jobs.
        android.app.job.JobInfo info = new android.app.job.JobInfo.Builder(
                1, componentName).setMinimumLatency(60000).build();
        jobScheduler.schedule(info);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // Jobs with any other id start nothing.
        if (params.getJobId() == 1) {
            Intent intent = new Intent("com.miui.dalmedor.action.AUTO_RECHARGE");
            intent.setPackage("com.miui.dalmedor");
            IntentSendUtils.startService(this, intent);
            LogUtils.logMessage("onStartJob called! startService called");
        }

        // Returning false tells the scheduler the work is already done, so the job ends once the
        // service start is issued.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means a stopped job is not rescheduled.
        return false;
    }
}
