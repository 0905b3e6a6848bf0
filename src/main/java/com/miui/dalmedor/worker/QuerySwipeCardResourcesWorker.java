/*
 * Fetches swipe-card banner resources for a card parameter string and hands the per-page result to
 * SwipeCardResourcesHelper. enqueueCardResourcesQuery stores the string in the work input and
 * enqueues one unique job that waits for network. doWork executes the request synchronously and
 * saves the resources only when the response succeeds.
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

import network.RequestManager;
import tsm.request.SwipeCardBannerRequest;
import com.miui.dalmedor.util.LogUtil;
import com.miui.dalmedor.util.SwipeCardResourcesHelper;

public class QuerySwipeCardResourcesWorker extends Worker {

    public QuerySwipeCardResourcesWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        String cardParams = getInputData().getString(CARD_PARAMS);
        LogUtil.debug(TAG, String.format("doWork(cardParams: %s)", cardParams));

        // A missing parameter string fails at once. Enqueueing with a null string also yields null
        // here.
        if (cardParams == null) {
            return Result.failure();
        }

        Context context = getApplicationContext();
        try {
            SwipeCardBannerRequest request = new SwipeCardBannerRequest(context, cardParams, null);
            SwipeCardBannerRequest.SwipeCardBannerResponse response = RequestManager.getInstance(context).newCall(request).execute();
            // A server error is only logged and still ends as success, while an exception fails
            // the work. Neither path asks for a retry.
            if (response.isSuccess()) {
                SwipeCardResourcesHelper.getInstance().saveResources(response.getResourcesByPage());
            } else {
                LogUtil.warn(TAG, String.format("QuerySwipeCardPageResourcesRequest failed code = %s, msg = %s",
                        response.getErrorCode(), response.getErrorDesc()));
            }
        } catch (Exception e) {
            LogUtil.error(TAG, "sending request failed", e);
            return Result.failure();
        }

        return Result.success();
    }

    private static final String CARD_PARAMS = "card_params";
    private static final String TAG = "QuerySwipeCardResourcesWorker";

    public static void enqueueCardResourcesQuery(Context context, String cardParams) {
        LogUtil.debug(TAG, "start");

        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();

        OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(QuerySwipeCardResourcesWorker.class)
                .setConstraints(constraints);

        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putString(CARD_PARAMS, cardParams);

        requestBuilder.setInputData(dataBuilder.build());

        // REPLACE cancels a job that is still waiting for network, so only the most recent card
        // parameters are queried.
        WorkManager.getInstance(context).enqueueUniqueWork(QUERY_SWIPE_CARD_RESOURCES_WORKER, ExistingWorkPolicy.REPLACE, requestBuilder.build());
    }

    private static final String QUERY_SWIPE_CARD_RESOURCES_WORKER = "QUERY_SWIPE_CARD_RESOURCES";
}
