/*
 * Runs card issuing and deletion as SEInteractionServiceTask calls to a remote service and blocks
 * on the returned MiTsmFuture for the result Bundle. Each method packs the card and extra data
 * into a map under "key_card" and "key_data", then turns the reply's "key_result_code" and
 * "key_result_msg" into a ServiceResult. issueCard also relays start, progress and finish to an
 * optional SEInteractionListener and copies the returned card back into the caller's CardInfo.
 */
package com.miui.tsmclient.model;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.task.SEInteractionServiceTask;
import com.miui.dalmedor.util.LogUtils;
import com.miui.dalmedor.util.CardUpdateManager;
import com.miui.tsmclientsdk.MiTsmFuture;
import com.miui.tsmclientsdk.OnProgressUpdateListener;

import java.util.HashMap;
import java.util.Map;

public class SEInteractionServiceManager {
    private static final String TAG = "SEInteractionServiceManager";
    private Context mContext;

    public SEInteractionServiceManager(Context context) {
        mContext = context;
    }

    public interface SEInteractionListener {
        void onStart();

        void onProgressChanged(int progress);

        void onFinished(ServiceResult baseResponse);
    }

    public ServiceResult issueCard(CardInfo cardInfo, Bundle args, final SEInteractionListener interactionListener) {
        LogUtils.i("SEInteractionServiceManager issueCard called");
        if (args == null) {
            args = new Bundle();
        }
        // cardInfo must not be null, since its mCardType picks the confirmed version id; the id is
        // written into args, so a caller's Bundle is changed.
        args.putLong("version_control_id", CardUpdateManager.getConfirmedVersionId(mContext, cardInfo.mCardType));
        final Map param = new HashMap();
        param.put("key_card", cardInfo);
        param.put("key_data", args);

        // Progress from the task is forwarded only when a listener was given.
        OnProgressUpdateListener progressUpdateListener = new OnProgressUpdateListener() {
            @Override
            public void onProgress(int progress) {
                if (null != interactionListener) {
                    interactionListener.onProgressChanged(progress);
                }
            }
        };
        SEInteractionServiceTask task = new SEInteractionServiceTask(mContext, progressUpdateListener) {
            @Override
            protected void doWork() throws RemoteException {
                // onStart fires inside doWork, when the task actually runs, not when issueCard is
                // called.
                if (null != interactionListener) {
                    interactionListener.onStart();
                }
                LogUtils.i(TAG + " issueCard starting");
                mService.issueCard(mResponse, param);
            }
        };

        MiTsmFuture future = task.start();
        LogUtils.i("SEInteractionServiceManager issueCard started");

        // -2 stays the code when getResult throws, for example giving ServiceResult(-2, null); a
        // reply without a code key gives -98 instead.
        int errorCode = -2;
        String errorDesc = null;
        try {
            Bundle response = future.getResult();
            errorCode = response.getInt("key_result_code", -98);
            errorDesc = response.getString("key_result_msg");
            CardInfo result = response.getParcelable("key_card");
            // Copying through serialize and parse updates the caller's own CardInfo object in
            // place, so the caller sees the issued card's new state.
            if (result != null) {
                cardInfo.parse(result.serialize());
            }
        } catch (Exception e) {
            LogUtils.e("issueCard failed", e);
        }

        ServiceResult baseResponse = new ServiceResult(errorCode, errorDesc);
        // onFinished is reached on success and after a caught exception alike.
        if (null != interactionListener) {
            interactionListener.onFinished(baseResponse);
        }
        LogUtils.i("SEInteractionServiceManager issueCard errorCode:" + errorCode);
        return baseResponse;
    }

    public ServiceResult deleteCard(final CardInfo cardInfo, final Bundle args) {
        LogUtils.i("SEInteractionServiceManager deleteCard called");
        SEInteractionServiceTask task = new SEInteractionServiceTask(mContext) {
            @Override
            protected void doWork() throws RemoteException {
                // Unlike issueCard, args is passed as given here, so it may be null.
                Map param = new HashMap();
                param.put("key_card", cardInfo);
                param.put("key_data", args);
                mService.deleteCard(mResponse, param);
            }
        };

        MiTsmFuture future = task.start();

        // -2 is returned with a null message when getResult throws.
        int errorCode = -2;
        String errorDesc = null;
        try {
            Bundle response = future.getResult();
            errorCode = response.getInt("key_result_code");
            errorDesc = response.getString("key_result_msg");
        } catch (Exception e) {
            LogUtils.e("deleteCard failed", e);
        }

        return new ServiceResult(errorCode, errorDesc);
    }

}
