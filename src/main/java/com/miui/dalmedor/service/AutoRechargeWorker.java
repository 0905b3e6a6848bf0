/*
 * Schedules a one-off WorkManager job that, after 60 seconds, sends the auto-recharge service
 * intent with the ignore_upload_trade flag carried over. Scheduling replaces any pending job under
 * the same unique name, so repeated calls restart the delay, and cancelling removes it by that
 * name.
 */
package com.miui.dalmedor.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.miui.dalmedor.util.IntentUtils;
import com.miui.dalmedor.util.Logger;

import java.util.concurrent.TimeUnit;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public class AutoRechargeWorker extends Worker {

    private final Context context;

    public AutoRechargeWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    public static void scheduleAutoRechargeWork(Context context, Bundle bundle) {
        if (context == null) {
            return;
        }
        // Only the context is null-checked; the bundle must not be null.
        Data data = new Data.Builder()
                .putBoolean("ignore_upload_trade", bundle.getBoolean("ignore_upload_trade", false))
                .build();
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(AutoRechargeWorker.class)
                .setInitialDelay(60000L, TimeUnit.MILLISECONDS).setInputData(data).build();
        // REPLACE cancels a pending job with this name, so only the latest request runs.
        WorkManager.getInstance(context).beginUniqueWork("AUTO_RECHARGE_WORKER", ExistingWorkPolicy.REPLACE, work).enqueue();
    }

    public static void cancelAutoRechargeWork(Context context) {
        if (context == null) {
            return;
        }
        WorkManager.getInstance(context).cancelUniqueWork("AUTO_RECHARGE_WORKER");
    }

    @NonNull
    @Override
    public Result doWork() {
        // The extra name matches the one AutoRechargeService reads when deciding whether to upload
        // trade logs.
        Intent intent = new Intent("com.miui.dalmedor.action.AUTO_RECHARGE");
        intent.setPackage("com.miui.dalmedor");
        intent.putExtra("ignore_upload_trade",
                getInputData().getBoolean("ignore_upload_trade", false));
        IntentUtils.startService(this.context, intent);
        Logger.debug("AutoRechargeWorker doWork called! startService called");
        // Reports success once the start call returns, whatever the service later does.
        return Result.success();
    }
}
