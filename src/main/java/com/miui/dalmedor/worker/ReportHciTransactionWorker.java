/*
 * Queues and runs a background upload of one HCI record, an AID plus its content, once a network
 * is connected. enqueueHciReport packs both strings into the work input and adds the request to
 * one shared unique chain. doWork later reads the strings back, sends a ReportHciDataRequest
 * through the shared HttpClient, and turns the outcome into success, retry or failure.
 */
package com.miui.dalmedor.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.miui.dalmedor.util.LogUtils;

import java.util.concurrent.TimeUnit;

import request.BaseRequest;

import tsm.request.ReportHciDataRequest;

import com.miui.tsmclient.common.net.HttpClient;

/*
 * 异步上传HCI 数据
 * */
public class ReportHciTransactionWorker extends Worker {
    /**
     * Compared with getRunAttemptCount, which is 0 on the first run, so a failing upload runs at
     * most six times: counts 0 to 4 retry and count 5 fails.
     */
    private static final int MAX_ATTEMPT = 5;

    public ReportHciTransactionWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    public static void enqueueHciReport(Context context, String aid, String hciContent) {
        LogUtils.d("ReportHciTransactionWorker", "reportHciData");
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putString("hciContent", hciContent);
        dataBuilder.putString("aid", aid);
        OneTimeWorkRequest.Builder builder =
                new OneTimeWorkRequest.Builder(ReportHciTransactionWorker.class)
                        .setConstraints(constraints)
                        .setInputData(dataBuilder.build())
                        .setBackoffCriteria(
                                BackoffPolicy.EXPONENTIAL,
                                5L,
                                TimeUnit.MINUTES);
        // APPEND_OR_REPLACE chains each new report after any pending ones under the same name, so
        // reports run one at a time in order. A chain that has already failed or been cancelled is
        // replaced rather than holding back the new report.
        WorkManager.getInstance(context)
                .enqueueUniqueWork(
                        "REPORT_HCI_TRANSACTION_WORKER",
                        ExistingWorkPolicy.APPEND_OR_REPLACE,
                        builder.build());
    }

    @NonNull
    @Override
    public Result doWork() {
        Data data = getInputData();
        String aid = data.getString("aid");
        String hciContent = data.getString("hciContent");
        LogUtils.d("ReportHciTransactionWorker", "doWork");
        boolean success = uploadHciData(aid, hciContent);
        if (success) return Result.success();
        else return getRunAttemptCount() < MAX_ATTEMPT ? Result.retry() : Result.failure();
    }


    /**
     * Returns the request's own success flag after execute. Any exception, from the network or the
     * request, is logged and counted as false, so doWork treats it like a rejected upload.
     */
    private boolean uploadHciData(String aid, String hciContent) {
        BaseRequest request = new ReportHciDataRequest(aid, hciContent);
        try {
            HttpClient.getInstance(getApplicationContext()).execute(request);
            LogUtils.d("ReportHciTransactionWorker", "uploadHciData is success " + request.isSuccess());
            return request.isSuccess();
        } catch (Exception e) {
            LogUtils.e("ReportHciTransactionWorker", "uploadHciData is exception ", e);
            return false;
        }
    }
}
