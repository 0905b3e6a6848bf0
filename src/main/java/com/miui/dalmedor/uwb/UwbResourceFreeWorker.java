package com.miui.dalmedor.uwb;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.miui.dalmedor.service.BLEScanService;
import com.miui.dalmedor.util.Logger;

import java.util.concurrent.TimeUnit;

/**
 * Frees UWB when no gate transaction followed its start in time: the sessions are stopped and the
 * BLE scan for the next gate is opened again (BLEScanService's action_reset_ble).
 */
public class UwbResourceFreeWorker extends Worker {
    private static final String TAG = "UwbResourceFreeWorker";
    private static final String WORK_NAME = "UWB_RESOURCE_FREE";
    /** How long UWB may stay up without a transaction. */
    private static final long UWB_TIMEOUT_SECONDS = 60L;

    public UwbResourceFreeWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Logger.debug(TAG, "uwb timeout, freeing uwb resources");
        BLEScanService.startAction(getApplicationContext(), "action_reset_ble");
        return Result.success();
    }

    /** Starts the timeout; a timeout already pending is replaced and counts from now. */
    public static void startUwbTimeoutWork(Context context) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UwbResourceFreeWorker.class)
                .setInitialDelay(UWB_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build();
        WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, request);
    }

    public static void cancelUwbTimeoutWork(Context context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME);
    }
}
