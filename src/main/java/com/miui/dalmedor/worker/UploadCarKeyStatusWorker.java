/*
 * Uploads the activation status of a car key, picks one of two protocols, and keeps the local key
 * records in step. enqueueCarKeyStatusUpload stores the key id, the protocol and an optional
 * status string, and keeps one pending job per key. doWork looks up the local CardInfo for the
 * key, sends ICCOA_V2 keys through issueIccoaCarKeyStatus and all others through
 * issueCarKeyStatus, and retries a failed response. Both paths skip the network when the key is
 * already active locally. After a first activation, or a successful repeat, they update
 * CardInfoManager and send local broadcasts.
 */
package com.miui.dalmedor.worker;

import android.content.Context;
import android.content.Intent;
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

import com.miui.dalmedor.entity.CarKeyCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.ICCOACarKeyCardInfo;
import com.miui.dalmedor.service.DaemonService;
import com.miui.tsmclient.service.InternalDaemonService;
import com.miui.dalmedor.util.Logger;

import app.carkey.EvreZaRemoteApi;
import app.carkey.IccoaApduClient;

import evreza.iccoa.ResultCallback;
import evreza.iccoa.TsmApiClient;

import response.BaseResponse;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadCarKeyStatusWorker extends Worker {

    public UploadCarKeyStatusWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * With no local record, the key is activated remotely and then recorded; a launch job is
     * scheduled, the daemon service started and NOTIFY_KEY_STATUS_IN_OP broadcast. These local
     * steps run whatever the activation response is, so a retry repeats them. A known inactive key
     * is activated again and updated only on success. A known active key needs no call and gets
     * error code 200. The local record must be a CarKeyCardInfo or the cast throws.
     */
    private BaseResponse issueCarKeyStatus(Context context, String evreZaId, CardInfo info) {
        BaseResponse response = new BaseResponse();
        EvreZaRemoteApi api = new EvreZaRemoteApi();
        if (info == null) {
            response = api.activateEvreZa(context, evreZaId);
            CarKeyCardInfo updateInfo = new CarKeyCardInfo();
            updateInfo.setKeyId(evreZaId);
            CardInfoManager.getInstance(context).updateCards(updateInfo);
            LaunchDoubleClickActivityWorker.scheduleLaunch(context, 10 * 1000, true);
            startDaemonService(context);
            Intent intent = new Intent("com.miui.dalmedor.action.NOTIFY_KEY_STATUS_IN_OP");
            // Reads the record back from CardInfoManager after updateCards, so the broadcast
            // carries what was stored for the key.
            intent.putExtra("carKeyInfo", CardInfoManager.getInstance(context)
                    .getCardInfo(evreZaId));
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else {
            CarKeyCardInfo carKeyCardInfo =(CarKeyCardInfo) info;
            if (!carKeyCardInfo.isCardActive()) {
                // key is known locally but not active yet: upload its status again
                Logger.info("upload car key status due to compensation strategy");
                response = api.activateEvreZa(context, evreZaId);
                if (response.isSuccess()) {
                    CardInfoManager.getInstance(context).updateCards(carKeyCardInfo);
                    sendKeyStatusBroadcast(context, evreZaId);
                }
            } else {
                response.setErrorCode(200);
            }

        }
        return response;
    }

    /**
     * Takes the status string from the "extra_data" input. Without one, a missing or already
     * active key needs nothing, and an inactive key is pushed through TsmApiClient.putData. With
     * one, the key is reported through IccoaApduClient in the same three cases as
     * issueCarKeyStatus, except that a new record is an ICCOACarKeyCardInfo and the broadcast is
     * NotifyKeyStatus.
     */
    private BaseResponse issueIccoaCarKeyStatus(Context context, String evreZaId, CardInfo info, Data data) {
        BaseResponse response = new BaseResponse();
        String keyStatusStr = data.getString("extra_data");
        if (TextUtils.isEmpty(keyStatusStr)) {
            if (info == null || info.isCardActive()) {
                response.setErrorCode(200);
                return response;
            }
            try {
                JSONObject params = new JSONObject();
                params.put("keyId", evreZaId);
                // putData is asynchronous and its callbacks only log, so code 200 is returned
                // before, and regardless of, the outcome; a later failure is not retried by this
                // worker.
                TsmApiClient.getInstance(context).putData(8196, params.toString(), new ResultCallback<Void>() {
                    @Override
                    public void notifyError(int iccoaErrorCode, String msg, String errorCode) {
                        //ignore
                    }

                    @Override
                    public void onResult(Void aVoid) {
                        Logger.info("call method putData call success");
                    }

                    @Override
                    public void onError(String msg) {
                        Logger.info("call method putData call, " + msg);
                    }
                });
            } catch (JSONException e) {
                // Even when the params cannot be built, the method falls through to code 200.
                Logger.error("occurs an error to build params ", e);
            }
            response.setErrorCode(200);
            return response;
        }
        IccoaApduClient client = new IccoaApduClient();
        // As in issueCarKeyStatus, the new record is stored and broadcast whatever
        // reportKeyStatusActivate returned.
        if (info == null) {
            response = client.reportKeyStatusActivate(context, evreZaId, keyStatusStr);
            CarKeyCardInfo updateInfo = new ICCOACarKeyCardInfo();
            updateInfo.setKeyId(evreZaId);
            CardInfoManager.getInstance(context).updateCards(updateInfo);
            sendKeyStatusBroadcast(context, evreZaId);
        } else {
            ICCOACarKeyCardInfo carKeyCardInfo = (ICCOACarKeyCardInfo) info;
            if (!carKeyCardInfo.isCardActive()) {
                // key is known locally but not active yet: upload its status again
                Logger.info("upload car key status due to compensation strategy");
                response = client.reportKeyStatusActivate(context, evreZaId, keyStatusStr);
                if (response.isSuccess()) {
                    CardInfoManager.getInstance(context).updateCards(carKeyCardInfo);
                    sendKeyStatusBroadcast(context, evreZaId);
                }
            } else {
                response.setErrorCode(200);
            }

        }
        return response;
    }

    private void sendKeyStatusBroadcast(Context context, String evreZaId) {
        // Local broadcast that carries only the key id, under "carKeyId".
        Intent intent = new Intent("com.miui.dalmedor.action.NotifyKeyStatus");
        intent.putExtra("carKeyId", evreZaId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void enqueueCarKeyStatusUpload(Context context, String carKeyId, String protocol, String keyStatusStr) {
        // Only a null id is rejected here; an empty string is still queued, under the name
        // UPLOAD_CAR_KEY_STATUS_.
        if (carKeyId == null) {
            Logger.info("key id is empty");
            return;
        }
        Data data = new Data.Builder()
                .putString("extra_digital_key_id", carKeyId)
                .putString("protocolType", protocol)
                .putString("extra_data", keyStatusStr)
                .build();
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        // Exponential backoff starting at 2 * 1000 ms, doubling on each retry.
        OneTimeWorkRequest.Builder builder =
                new OneTimeWorkRequest.Builder(UploadCarKeyStatusWorker.class)
                        .setInputData(data)
                        .setConstraints(constraints)
                        .setBackoffCriteria(
                                BackoffPolicy.EXPONENTIAL,
                                2 * 1000L,
                                TimeUnit.MILLISECONDS);
        // One job per key id: REPLACE cancels a queued or running upload for the same key, so only
        // the newest status and protocol are sent.
        String uniqueWorkName = "UPLOAD_CAR_KEY_STATUS_" + carKeyId;
        WorkManager.getInstance(context).enqueueUniqueWork(
                uniqueWorkName,
                ExistingWorkPolicy.REPLACE,
                builder.build());
    }

    @NonNull
    @Override
    public Result doWork() {
        Logger.info("upload car key status doWork");
        Data data = getInputData();
        Context context = getApplicationContext();
        String evreZaId = data.getString("extra_digital_key_id");
        CardInfo info = CardInfoManager.getInstance(context).getCardInfo(evreZaId);
        BaseResponse response = null;

        String protocolType = data.getString("protocolType");
        // Any other protocol value, including a missing one, takes the issueCarKeyStatus path.
        boolean isICCOAProtocol = TextUtils.equals(protocolType, "ICCOA_V2");
        if (isICCOAProtocol) {
            response = issueIccoaCarKeyStatus(context, evreZaId, info, data);
        } else {
            response = issueCarKeyStatus(context, evreZaId, info);
        }

        if (response.isSuccess()) {
            return Result.success();
        } else {
            // Attempt counts start at 0, so a failing upload runs at most three times: counts 0
            // and 1 retry, and count 2 fails.
            return getRunAttemptCount() < 2 ? Result.retry() : Result.failure();
        }
    }

    private void startDaemonService(Context context) {
        // Clears the static intercept flag before the SE cards are initialised, so initSeCards
        // runs with it already false.
        InternalDaemonService.cccIntercept = false;
        DaemonService.initSeCards(context);
    }
}
