/*
 * Presenter for enrolling an UP bank card and preparing the pay applet, backed by a PayAppletModel
 * and a UPBankCardEnrollModel that are both subscribed in onInit. Requests go out to these models,
 * and results come back as typed events in onChildModelChanged, which maps them to
 * EnrollBankCardView callbacks. It also sends a bank identify-info request through RequestManager
 * and keeps only the latest one, so onRelease can cancel it.
 */
package com.miui.tsmclient.presenter;

import android.os.Bundle;

import app.bankcard.PayAppletModel;
import app.bankcard.UPBankCardEnrollModel;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.tsmclient.seitsm.TsmRpcModels;
import com.miui.dalmedor.util.AppEnvironment;
import network.RequestManager;
import network.ResultCallback;
import tsm.request.BankIdentifyInfoRequest;

public class UpBankCardPresenter extends BaseTsmPresenter<EnrollBankCardView> implements PayAppletPresenter {
    private PayAppletModel mModel;
    private UPBankCardEnrollModel mToken2BindBankCardEnrollUpBankModel;
    /**
     * Latest identify-info request, kept so it can be cancelled on release.
     */
    private BankIdentifyInfoRequest mBankIdentifyInfoRequest;

    @Override
    public void enrollUPBankCard(BankCardInfo bankCard, String verifyDate, TsmRpcModels.CardNumSource cardNumSource) {
        // For a logged-in user the enroll is sent only when the pay applet model is in state 1;
        // otherwise applet preparation starts for this card and no enroll is sent. A logged-out
        // user enrolls directly.
        if (AppEnvironment.isLoggedIn()) {
            if (mModel.getState() == 1) {
                mToken2BindBankCardEnrollUpBankModel.enrollUPBankCard(bankCard, "09", verifyDate, cardNumSource);
            } else {
                mModel.startPreparePayApplet(bankCard);
            }
        } else {
            mToken2BindBankCardEnrollUpBankModel.enrollUPBankCard(bankCard, "09", verifyDate, cardNumSource);
        }
    }

    @Override
    protected void onChildModelChanged(int type, Bundle data) {
        super.onChildModelChanged(type, data);
        // Maps model event types to view callbacks; failure events read code and message from the
        // bundle, and unknown types are ignored.
        // 20/21: the pay applet is prepared or not; 24/25: the person data is pulled or not.
        switch (type) {
            case 20:
                getView().onVerifyPassed();
                break;

            case 21:
                getView().onVerifyFailed(data.getInt("model_result_code"), data.getString("model_result_message"));
                break;

            case 24:
                getView().onEnrollCompleted();
                break;

            case 25:
                getView().onRequestFailed(data.getInt("model_result_code"), data.getString("model_result_message"));
                break;

            case 60:
                // The cast relies on the model putting a BankCardInfo under this key.
                getView().onBankCardEnrolled((BankCardInfo) data.getParcelable("enrollUPBankCard"));
                break;

            case 61:
                getView().onEnrollFailed(data.getInt("model_result_code"), data.getString("model_result_message"));
                break;
        }
    }

    @Override
    protected void onInit() {
        super.onInit();
        mModel = new PayAppletModel();
        subscribe(mModel);
        mToken2BindBankCardEnrollUpBankModel = new UPBankCardEnrollModel();
        subscribe(mToken2BindBankCardEnrollUpBankModel);
    }

    @Override
    protected void onRelease() {
        unsubscribe(mModel);
        unsubscribe(mToken2BindBankCardEnrollUpBankModel);
        // Cancels a pending identify-info request and clears the field so it is not cancelled
        // twice.
        if (mBankIdentifyInfoRequest != null) {
            RequestManager.getInstance(getContext()).cancel(mBankIdentifyInfoRequest);
            mBankIdentifyInfoRequest = null;
        }
        super.onRelease();
    }

    @Override
    public void preparePayApplet(CardInfo cardInfo) {
        // The outcome comes back later as an event in onChildModelChanged, not as a return value.
        mModel.startPreparePayApplet(cardInfo);
    }

    @Override
    public void pullPersonData(CardInfo cardInfo, Bundle args) {
        mModel.startPullPersonData(cardInfo, args);
    }

    public void queryBankAuthorizationStatus(ResultCallback<BankIdentifyInfoRequest.BankIdentifyInfoResponse> resultCallback) {
        // Cancels the previous request before enqueuing the new one, so only the latest callback
        // stays pending and only it is kept for onRelease.
        RequestManager.getInstance(getContext()).cancel(mBankIdentifyInfoRequest);
        mBankIdentifyInfoRequest = new BankIdentifyInfoRequest(resultCallback);
        RequestManager.getInstance(getContext()).enqueue(mBankIdentifyInfoRequest);
    }
}
