/*
 * Sends whether the user agreed to the CTA terms to the server as a key-value entry, and mirrors
 * it locally on success. enqueuePrivacyStatusUpload keeps one pending job. Once a network is
 * connected, doWork builds the entry from the hashed device id and the agreement flag.
 */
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
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.tsmclient.common.net.HttpClient;

import java.io.IOException;

import request.BaseRequest;
import response.BaseResponse;
import tsm.request.SaveKvDataRequest;

import config.ConfigStorage;

/**
 * Runs once a network is connected and sends the device's privacy status to the server's
 * "smartcards" config: "1" once the user agreed, "0" otherwise. Sent, it is the device's entry
 * there and here, in place of a protocol update the user has now seen.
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

        // REPLACE drops a queued or running job. The flag is read in doWork, not at enqueue time,
        // so a job sends the value current when it runs.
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
        // The hashed device id serves as both the server key and the local ConfigStorage key, so
        // both stores hold the same entry.
        String user = DeviceUtils.getHashedDeviceId(context, null);
        String status = PreferenceUtils.isCtaAgreed(context) ? "1" : "0";
        BaseRequest<BaseResponse> request = new SaveKvDataRequest(context, "smartcards", user, status);
        try {
            HttpClient.getInstance(context).execute(request);
            if (request.isSuccess()) {
                // Local storage is written only after the server accepts the value. A failed
                // request or an IOException returns failure with no retry, and nothing is stored.
                ConfigStorage.putForUser(context, "smartcards", user, status);
                Logger.info("privacy status: " + ConfigStorage.getValue(context, "smartcards", user));
                return Result.success();
            }
        } catch (IOException e) {
            Logger.error("upload privacy status ", e);
        }
        return Result.failure();
    }
}
