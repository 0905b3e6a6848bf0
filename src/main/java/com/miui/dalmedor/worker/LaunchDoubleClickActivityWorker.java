/*
 * Passes a launchable flag to NfcEventMonitorService after a delay. scheduleLaunch enqueues a
 * one-time WorkManager job that carries the boolean in its input data. doWork later reads it back
 * under the same extra key and starts the service with a fixed action and package. The work is
 * unique under one name with REPLACE, so a newer schedule call cancels a pending one and only the
 * latest delay and flag take effect.
 */
package com.miui.dalmedor.worker;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.miui.dalmedor.service.NfcEventMonitorService;
import com.miui.dalmedor.util.BroadcastUtils;
import com.miui.dalmedor.util.LogUtil;

import java.util.concurrent.TimeUnit;

public class LaunchDoubleClickActivityWorker extends Worker {

    public LaunchDoubleClickActivityWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    @NonNull
    public Result doWork() {
        LogUtil.info("do worker for launching DoubleClickActivity");
        Context context = getApplicationContext();

        Intent intent = new Intent(context, NfcEventMonitorService.class);
        intent.setAction("com.miui.nfc.action.SET_SWITCH_CARD_LAUNCHABLE_ACTION");
        intent.setPackage("com.miui.dalmedor");
        Data inputData = getInputData();
        // Defaults to true when the input has no such key, so a request built without input data
        // still sends true to the service.
        boolean launchable = inputData.getBoolean("com.miui.nfc.extras.SWITCH_CARD_LAUNCHABLE", true);
        intent.putExtra("com.miui.nfc.extras.SWITCH_CARD_LAUNCHABLE", launchable);
        BroadcastUtils.startService(context, intent);
        // Nothing from the start call is checked, so this work never asks WorkManager to retry.
        return Result.success();
    }

    /**
     * The delay is an int of milliseconds, so the longest delay it can express is
     * Integer.MAX_VALUE ms, about 24.8 days.
     */
    public static void scheduleLaunch(Context context, int delayInMilliseconds, boolean launchable) {
        LogUtil.info("start worker for launching DoubleClickActivity, launch: " + launchable);
        OneTimeWorkRequest launchRequest = new OneTimeWorkRequest.Builder(LaunchDoubleClickActivityWorker.class)
                .setInitialDelay(delayInMilliseconds, TimeUnit.MILLISECONDS)
                .setInputData(new Data.Builder().putBoolean("com.miui.nfc.extras.SWITCH_CARD_LAUNCHABLE", launchable).build())
                .build();
        WorkManager.getInstance(context).enqueueUniqueWork(LAUNCH_DOUBLE_CLICK_ACTIVITY_WORKER_NAME, ExistingWorkPolicy.REPLACE, launchRequest);
    }

    private static final String LAUNCH_DOUBLE_CLICK_ACTIVITY_WORKER_NAME = "LAUNCH_DOUBLE_CLICK_ACTIVITY";
}
