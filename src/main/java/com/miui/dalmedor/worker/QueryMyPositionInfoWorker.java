/*
 * Sends the device's last known location to the server in a MyPositionRequest once network is
 * available. enqueueQueryPosition enqueues a single unique job with a connectivity constraint.
 * doWork reads the location, executes the request synchronously and does not use the response
 * beyond logging an unsuccessful one.
 */
package com.miui.dalmedor.worker;

import android.content.Context;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.miui.dalmedor.entity.MyPositionInfo;
import network.RequestManager;
import tsm.request.MyPositionRequest;
import com.miui.dalmedor.util.LocationHelper;
import com.miui.dalmedor.util.LogUtil;

public class QueryMyPositionInfoWorker extends Worker {
    static final String TAG = "QueryMyPositionInfoWorker";

    public QueryMyPositionInfoWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    @NonNull
    public Result doWork() {
        Context context = getApplicationContext();
        try {
            // If getLastLocation returns null, the coordinate calls throw and the catch below
            // turns that into failure.
            Location location = LocationHelper.getInstance(context).getLastLocation();
            MyPositionRequest myPositionRequest = new MyPositionRequest(null,
                    location.getLatitude(), location.getLongitude());
            MyPositionInfo response =
                    RequestManager.getInstance(context).newCall(myPositionRequest).execute();
            // A server error code is only logged, and the work still reports success, so
            // WorkManager does not run the job again.
            if (!response.isSuccess()) {
                LogUtil.warn(TAG, String.format("MyPositionInfoRequest failed code = %s, msg = %s",
                        response.getErrorCode(), response.getErrorDesc()));
            }
        } catch (Exception e) {
            // Any exception, including a network error from execute, ends the work as failure
            // rather than retry.
            LogUtil.error(TAG, "sending request failed", e);
            return Result.failure();
        }
        return Result.success();
    }

    public static void enqueueQueryPosition(Context context) {
        LogUtil.debug(TAG, "start");
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(QueryMyPositionInfoWorker.class)
                .setConstraints(constraints)
                .build();
        // REPLACE cancels a job still waiting for network, so at most one position query is
        // pending at a time.
        WorkManager.getInstance(context).enqueueUniqueWork(QUERY_MY_POSITION_INFO_WORKER, ExistingWorkPolicy.REPLACE, request);
    }

    private static final String QUERY_MY_POSITION_INFO_WORKER = "QUERY_MY_POSITION_INFO";
}
