/*
 * Shares a car key through TsmApiClient and turns its callback-based answer into a ServiceResult.
 * shareKey runs the work on an io thread and passes the result to the caller's observer on the
 * main thread. shareKeyBlocking builds the request from extras, starts the share and waits on a
 * latch until onResult or onError fills in the shared result. The code is 0 with the share id as
 * data on success, 16 when the success response has no parsable shareId, the error's code on
 * failure, and 11 if the waiting thread is interrupted.
 */
package com.miui.dalmedor.model;

import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.model.SubscriptionModel;
import android.os.Bundle;

import com.miui.dalmedor.util.Logger;
import com.dalmedor.smartcard.Coder;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

import app.remote.DkfResult;

import callback.LoggingObserver;

import evreza.iccoa.ResultCallback;
import evreza.iccoa.TsmApiClient;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class KeyShareModel extends SubscriptionModel {

    private LocalDateTime formatShareEndTime(long timeMillis) {
        // Millis are read in the device's default zone, e.g. 0 in a UTC+8 zone gives
        // 1970-01-01T08:00, whose toString carries no zone.
        LocalDateTime endTime = Instant.ofEpochMilli(timeMillis).atZone(ZoneId.systemDefault()).toLocalDateTime();
        Logger.verbose("iccoa share end time: " + endTime);
        return endTime;
    }

    private ServiceResult shareKeySafe(Bundle extras) throws Exception {
        return shareKeyBlocking(extras);
    }

    // Waits for the asynchronous share callback before returning
    private ServiceResult shareKeyBlocking(Bundle extras) {
        // One count, released once by whichever of onResult or onError fires.
        final CountDownLatch latch = new CountDownLatch(1);
        ServiceResult result = new ServiceResult();

        Bundle bundle = new Bundle();
        JSONObject params = new JSONObject();
        try {
            // Gives extraData such as {"sourceType":1,"sharedAccountIdHash":"h"}; on JSONException
            // extraData is left out of the bundle.
            params.put("sourceType", extras.getInt("sourceType"));
            params.put("sharedAccountIdHash", extras.getString("sharedAccountIdHash"));
            bundle.putString("extraData", params.toString());
        } catch (JSONException ignored) {
            Logger.warn("build extra param error");
        }

        TsmApiClient.getInstance(getContext()).shareKey(
                Coder.hexStringToBytes(extras.getString("carKeyId", "")),
                extras.getString("cardName"),
                formatShareEndTime(extras.getLong("extra_time")).toString(),
                extras.getString("accessCode"),
                extras.getInt("shareableKeys", 0),
                "",
                bundle,
                new ResultCallback<String>() {
                    @Override
                    public void onResult(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            result.setData(jsonObject.getString("shareId"));
                            result.code = 0;
                        } catch (JSONException e) {
                            result.code = 16;
                        } finally {
                            latch.countDown();
                        }
                    }

                    @Override
                    public void onError(String error) {
                        DkfResult dkfResult = DkfResult.fromJson(error);
                        // An Integer in the error data is taken as the code together with the
                        // message; otherwise the result code is used and no message is set.
                        if (dkfResult.getData() != null && dkfResult.getData() instanceof Integer) {
                            result.code = (Integer) dkfResult.getData();
                            result.message = dkfResult.getResultMsg();
                        } else {
                            result.code = dkfResult.getResultCode();
                        }
                        latch.countDown();
                    }

                    // Does not count down, so only onResult or onError ends the wait.
                    @Override
                    public void notifyError(int statusCode, String closeReason, String rawData) {

                    }
                }
        );

        try {
            // Waits with no timeout.
            latch.await();
        } catch (InterruptedException e) {
            result.code = 11;
        }
        return result;
    }

    public void shareKey(final Bundle extras, final LoggingObserver<ServiceResult> callback) {
        // The callable runs on an io thread and onNext on the main thread, whatever the order of
        // the two scheduler calls. Only onNext is forwarded, so errors never reach the caller's
        // observer.
        addSubscription(Observable.fromCallable(() -> shareKeySafe(extras))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new LoggingObserver<ServiceResult>() {
                    @Override
                    public void onNext(ServiceResult result) {
                        callback.onNext(result);
                    }
                }));
    }

}
