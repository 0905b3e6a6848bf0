/*
 * Issues and deletes cards through the SE interaction service and blocks the calling thread until
 * each result arrives. Each operation starts an SEInteractionServiceTask whose doWork calls the
 * bound service with a map holding key_card and key_data. The method then waits on the returned
 * MiTsmFuture for a result Bundle. The Bundle's key_result_code and key_result_msg become a
 * ServiceResult. issueCard also tags the data with the confirmed version id, reports start,
 * progress and completion to an optional IssueCallback, and copies the returned card back into the
 * caller's CardInfo.
 */
package com.miui.dalmedor.model;

import com.miui.tsmclient.model.ServiceResult;
import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.CardUpdateManager;
import com.miui.dalmedor.task.SEInteractionServiceTask;
import com.miui.tsmclientsdk.MiTsmFuture;
import com.miui.tsmclientsdk.OnProgressUpdateListener;

import java.util.HashMap;
import java.util.Map;

public class SeCardManager {
    private Context context;

    public interface IssueCallback {
        void onStart();

        void onProgress(int progress);

        void onComplete(ServiceResult result);
    }

    public SeCardManager(Context context) {
        this.context = context;
    }

    /**
     * data may be null, in which case a new Bundle is used. A non-null Bundle is modified in place
     * by adding version_control_id.
     */
    public ServiceResult issueCard(CardInfo cardInfo, Bundle data, IssueCallback callback) {
        Logger.verbose("SEInteractionServiceManager issueCard called");
        Bundle tempData = data;
        if (data == null) {
            tempData = new Bundle();
        }
        tempData.putLong("version_control_id", CardUpdateManager.getConfirmedVersionId(this.context, cardInfo.mCardType));

        final Map<String, Object> map = new HashMap<String, Object>();
        map.put("key_card", cardInfo);
        map.put("key_data", tempData);
        final IssueCallback callbackCopy = callback;
        final MiTsmFuture asyncResult = new SEInteractionServiceTask(this.context, new OnProgressUpdateListener() {
            @Override
            public void onProgress(int progress) {
                if (callback != null) {
                    callback.onProgress(progress);
                }
            }
        }) {
            @Override
            protected void doWork() throws RemoteException {
                if (callbackCopy != null) {
                    callbackCopy.onStart();
                }
                Logger.verbose("SEInteractionServiceManager issueCard starting");
                this.mService.issueCard(this.mResponse, map);
            }
        }.start();
        Logger.verbose("SEInteractionServiceManager issueCard started");
        // Stays -2 if getResult throws. If the Bundle arrives without key_result_code, the result
        // is -98.
        int errorCode = -2;
        String errorDesp = null;
        try {
            Bundle bundle = asyncResult.getResult();
            errorCode = bundle.getInt("key_result_code", -98);
            errorDesp = bundle.getString("key_result_msg");
            CardInfo result = (CardInfo) bundle.getParcelable("key_card");
            if (result != null) {
                // Copies the service's updated card into the caller's object by round-tripping
                // through serialize and parse, so the caller sees the issued state.
                cardInfo.parse(result.serialize());
            }
        } catch (Exception e) {
            Logger.error("issueCard failed", e);
        }
        ServiceResult serviceResult = new ServiceResult(errorCode, errorDesp, new Object[0]);
        // onComplete runs on both success and failure, after the result is built.
        if (callback != null) {
            callback.onComplete(serviceResult);
        }
        Logger.verbose("SEInteractionServiceManager issueCard errorCode:" + errorCode);
        return serviceResult;
    }

    /**
     * Blocks like issueCard but has no callback. data is passed as given, even when null. A Bundle
     * without key_result_code yields 0, because Bundle.getInt defaults to 0.
     */
    public ServiceResult deleteCard(final CardInfo cardInfo, final Bundle data) {
        Logger.debug("SEInteractionServiceManager deleteCard called");
        MiTsmFuture asyncResult = new SEInteractionServiceTask(this.context) {
            @Override
            protected void doWork() throws RemoteException {
                Map<String, Object> dataMap = new HashMap<String, Object>();
                dataMap.put("key_card", cardInfo);
                dataMap.put("key_data", data);
                mService.deleteCard(this.mResponse, dataMap);
            }
        }.start();
        String errorDesp = null;
        int errorCode = -2;
        try {
            Bundle result = asyncResult.getResult();
            errorCode = result.getInt("key_result_code");
            errorDesp = result.getString("key_result_msg");
        } catch (Exception e) {
            Logger.error("deleteCard failed", e);
        }
        return new ServiceResult(errorCode, errorDesp, new Object[0]);
    }
}
