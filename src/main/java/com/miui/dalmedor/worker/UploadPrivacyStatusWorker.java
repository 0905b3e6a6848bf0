package com.miui.dalmedor.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.Constraints;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.miui.dalmedor.util.DeviceUtils;
import com.miui.dalmedor.util.Logger;

import config.ConfigStorage;

/**
 * Runs once a network is connected and only logs the privacy status it reads.
 */
public class UploadPrivacyStatusWorker extends Worker {

    public UploadPrivacyStatusWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    public static void enqueuePrivacyStatusUpload(Context context) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest.Builder builder =
                new OneTimeWorkRequest.Builder(UploadPrivacyStatusWorker.class)
                        .setConstraints(constraints);

        // REPLACE collapses repeated calls into a single pending run.
        WorkManager.getInstance(context).enqueueUniqueWork(
                "PUSH_PRIVACY_STATUS_WORKER",
                ExistingWorkPolicy.REPLACE,
                builder.build());
    }

    @NonNull
    @Override
    public Result doWork() {
        Logger.info("UploadPrivacyStatusWorker", "push privacy status worker, do work");
        Context context = getApplicationContext();
        // The status is read from ConfigStorage under "smartcards", keyed by the hashed device id.
        Logger.info("privacy status: " + ConfigStorage.getValue(context, "smartcards", DeviceUtils.getHashedDeviceId(context, null)));
        // Always succeeds, so this work never retries.
        return Result.success();
    }
}
