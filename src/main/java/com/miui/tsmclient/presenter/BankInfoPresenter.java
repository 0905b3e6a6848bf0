/*
 * Presenter for a one-key bank list: queryBankListOfOneKey asks a BankInfoModel for bank data, and
 * onChildModelChanged turns model id 14 into showBankInfo and id 15 into showBankInfoError on the
 * view. The model exists only between onInit and onRelease.
 */
package com.miui.tsmclient.presenter;

import android.os.Bundle;

import app.bankcard.BankInfoModel;

import com.miui.tsmclient.entity.BankInfoResponse;

public class BankInfoPresenter extends BaseTsmPresenter<BankInfoView> implements OneKeyBankPresenter{
    private BankInfoModel mModel;

    @Override
    protected void onChildModelChanged(int modelId, Bundle data) {
        super.onChildModelChanged(modelId, data);
        switch (modelId) {
            case 14:
                getView().showBankInfo((BankInfoResponse) data.getParcelable("bankCardData"));
                break;
            case 15:
                getView().showBankInfoError(data.getInt("model_result_code"), data.getString("model_result_message"));
                break;

        }
    }

    @Override
    protected void onInit() {
        super.onInit();
        subscribe(mModel = new BankInfoModel());
    }

    @Override
    protected void onRelease() {
        unsubscribe(mModel);
        super.onRelease();
    }

    @Override
    public void queryBankListOfOneKey() {
        mModel.requestBankInfo();
    }
}
