/*
 * Schedules and runs the server-side add or delete of a BLE car key as network-bound background
 * work. scheduleBleCarKeyStatus serializes the key info to JSON together with the operation and a
 * broadcast flag, and keeps one pending job per card and direction. A new add cancels a pending
 * delete of the same card, and a new delete cancels a pending add. doWork rebuilds the key from
 * that JSON, asks CardInfoManager to issue or delete it, and on success sends a local broadcast so
 * in-process listeners can refresh.
 */
package com.miui.dalmedor.worker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.miui.tsmclient.entity.BLECarKeyInfo;
import com.miui.dalmedor.entity.CardInfoFactory;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.util.Logger;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadBleCarKeyStatusWorker extends Worker {

    public UploadBleCarKeyStatusWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Always asks for the broadcast; callers that must stay silent after a delete use
     * scheduleBleCarKeyStatus with false.
     */
    public static void enqueueBleCarKeyStatus(Context context, String operation, BLECarKeyInfo carKeyInfo) {
        scheduleBleCarKeyStatus(context, operation, true, carKeyInfo);
    }

    public static void scheduleBleCarKeyStatus(Context context, String operation, boolean isSendBroadcast,
                                               BLECarKeyInfo carKeyInfo) {

        // The key travels as its serialized JSON string because work input holds only simple
        // values; doWork parses it back through CardInfoFactory.
        Data data = new Data.Builder()
                .putString("extra_data", carKeyInfo.serialize().toString())
                .putString("operation", operation)
                .putBoolean("is_send_broadcast", isSendBroadcast)
                .build();
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest.Builder builder =
                new OneTimeWorkRequest.Builder(UploadBleCarKeyStatusWorker.class)
                        .setInputData(data)
                        .setConstraints(constraints)
                        .setBackoffCriteria(
                                BackoffPolicy.EXPONENTIAL,
                                5L,
                                TimeUnit.MINUTES);

        // Names include the card id, so jobs for different cards never replace each other: card 42
        // gets SAVE_BLE_CAR_KEY_42 and DELETE_BLE_CAR_KEY_42.
        String saveUniqueBleCarKeyTag = "SAVE_BLE_CAR_KEY_" + carKeyInfo.getCardId();
        String deleteUniqueBleCarKeyTag = "DELETE_BLE_CAR_KEY_" + carKeyInfo.getCardId();

        // Cancelling the opposite job first means only the latest intent for a card survives. An
        // add after a queued delete drops the delete, and REPLACE drops any older add. An
        // operation other than "add" or "delete" enqueues nothing.
        if (TextUtils.equals("add", operation)) {
            WorkManager.getInstance(context).cancelUniqueWork(deleteUniqueBleCarKeyTag);
            WorkManager.getInstance(context).enqueueUniqueWork(
                    saveUniqueBleCarKeyTag,
                    ExistingWorkPolicy.REPLACE,
                    builder.build());
        } else if (TextUtils.equals("delete", operation)) {
            WorkManager.getInstance(context).cancelUniqueWork(saveUniqueBleCarKeyTag);
            WorkManager.getInstance(context).enqueueUniqueWork(
                    deleteUniqueBleCarKeyTag,
                    ExistingWorkPolicy.REPLACE,
                    builder.build());
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        Logger.info("upload ble car key status doWork");
        Data data = getInputData();
        Context context = getApplicationContext();
        ServiceResult serviceResult = new ServiceResult();
        try {
            BLECarKeyInfo carKeyInfo = (BLECarKeyInfo) CardInfoFactory.makeCardInfo(
                    "BLECAR", new JSONObject(data.getString("extra_data")));

            String operation = data.getString("operation");
            // Defaults to true when the flag is missing from the input.
            boolean isSendBroadcast = data.getBoolean("is_send_broadcast", true);

            if (TextUtils.equals("add", operation)) {
                Bundle extras = new Bundle();
                extras.putString("operation", "add");
                // The broadcast flag is not checked on this branch: a successful issue always
                // sends the BLE_CAR_KEY_ISSUE broadcast.
                serviceResult = CardInfoManager.getInstance(context).issue(carKeyInfo, extras);
                if (serviceResult.isSuccess()) {
                    Intent intent = new Intent();
                    intent.setAction("com.miui.dalmedor.action.BLE_CAR_KEY_ISSUE");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            } else if (TextUtils.equals("delete", operation)) {
                serviceResult = CardInfoManager.getInstance(context).deleteCard(carKeyInfo, null);
                if (serviceResult.isSuccess() && isSendBroadcast) {
                    Intent intent = new Intent();
                    intent.setAction("com.miui.dalmedor.action.BLE_CAR_KEY_DELETE");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }
        } catch (JSONException e) {
            // A malformed payload would not parse on any later run either, so the job fails at
            // once instead of retrying.
            Logger.error("parse data exception for uploading BLECarKey status ", e);
            return Result.failure();
        }

        if (serviceResult.isSuccess()) {
            return Result.success();
        } else {
            // Retries while getRunAttemptCount is below 6, so a failing job runs at most seven
            // times, with exponential backoff starting at five minutes.
            return getRunAttemptCount() < 6 ? Result.retry() : Result.failure();
        }
    }

}
