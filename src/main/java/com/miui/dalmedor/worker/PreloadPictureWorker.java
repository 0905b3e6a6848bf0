/*
 * Caches a batch of picture URLs in the background once the device has network. enqueuePreload
 * packs the list into the work input as a string array and enqueues it under one unique name with
 * APPEND_OR_REPLACE, so successive batches run one after another instead of replacing each other.
 * doWork reads the array back and hands it to PictureCache in a single call.
 */
package com.miui.dalmedor.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.picturecache.PictureCache;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.LogUtil;

import java.util.List;

public class PreloadPictureWorker extends Worker {

    public PreloadPictureWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    @NonNull
    public ListenableWorker.Result doWork() {
        LogUtil.info("preload picture do work");

        Data data = getInputData();
        String[] pictures = data.getStringArray("extra_data");

        // Missing input is treated as nothing to cache and reported as success rather than
        // failure.
        if (pictures == null) {
            return ListenableWorker.Result.success();
        }

        boolean success = PictureCache.getInstance(getApplicationContext()).cacheUrls(pictures);

        // A false result from cacheUrls fails the work with no retry. Because of
        // APPEND_OR_REPLACE, a later enqueue then starts a fresh chain instead of being appended
        // behind the failed job.
        return success ? ListenableWorker.Result.success() : ListenableWorker.Result.failure();
    }

    public static void enqueuePreload(Context context, List<String> pictures) {
        // Returns early when the list is reported empty, so no work request is created.
        if (CollectionUtils.isListEmpty(pictures)) {
            return;
        }

        // WorkManager input Data is limited to 10 KB when serialised, so a very long URL list
        // makes build() throw instead of enqueueing.
        Data inputData = new Data.Builder()
                .putStringArray("extra_data", pictures.toArray(new String[0]))
                .build();

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(PreloadPictureWorker.class)
                .setInputData(inputData)
                .setConstraints(constraints)
                .build();

        WorkManager workManager = WorkManager.getInstance(context);
        workManager.enqueueUniqueWork(UNIQUE_WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, workRequest);
    }

    private static final String UNIQUE_WORK_NAME = "PRELOAD_PICTURE";
}
