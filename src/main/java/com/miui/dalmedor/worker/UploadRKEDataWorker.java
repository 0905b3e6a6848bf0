/*
 * Saves one key-value pair to the server's "CAR_KEY" store in the background once a network is
 * connected. enqueueRkeData packs the key and value into the work input, and doWork sends them in
 * a SaveKvDataRequest, succeeding only when the server accepts them.
 */
package com.miui.dalmedor.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.miui.dalmedor.util.Logger;

import request.BaseRequest;

import java.io.IOException;

import com.miui.tsmclient.common.net.HttpClient;

import response.BaseResponse;

import tsm.request.SaveKvDataRequest;

public class UploadRKEDataWorker extends Worker {

    public UploadRKEDataWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    public static void enqueueRkeData(Context context, String key, String value) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest.Builder builder =
                new OneTimeWorkRequest.Builder(UploadRKEDataWorker.class)
                        .setConstraints(constraints);
        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putString("keyId", key);
        dataBuilder.putString("value", value);
        builder.setInputData(dataBuilder.build());

        // The key itself is the unique work name, so a newer value for the same key replaces a
        // pending or running upload of the old one, while different keys upload independently.
        WorkManager.getInstance(context).enqueueUniqueWork(
                key,
                ExistingWorkPolicy.REPLACE,
                builder.build());
    }

    @NonNull
    @Override
    public Result doWork() {
        Data data = getInputData();
        Context context = getApplicationContext();

        BaseRequest<BaseResponse> request = new SaveKvDataRequest(context, "CAR_KEY",
                data.getString("keyId"), data.getString("value"));
        try {
            HttpClient.getInstance(getApplicationContext()).execute(request);
            if (request.isSuccess()) {
                return Result.success();
            }
        } catch (IOException e) {
            Logger.error("save common data ", e);
        }
        // A rejected request or an IOException ends in failure without retry, so the value is not
        // sent again until enqueueRkeData is called anew.
        return Result.failure();
    }
}
