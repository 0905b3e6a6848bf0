/*
 * Implements the bank card list presenter on top of one BindBankCardTokenModel, which is created
 * and subscribed in onInit and unsubscribed in onRelease. The public query methods only start work
 * on the model; its results return later through onChildModelChanged as a type code plus a Bundle
 * and are passed on to the view. The service check instead gets its answer through a direct
 * callback.
 */
package com.miui.tsmclient.presenter;

import android.os.Bundle;

import com.miui.dalmedor.entity.BindBankCardToken2;
import com.miui.dalmedor.util.Logger;

import app.bankcard.BindBankCardTokenModel;
import network.ResultCallback;
import response.BaseResponse;

public class BankCardListPresenterImpl extends BaseTsmPresenter<BankCardListView> implements BankCardListPresenter {

    /**
     * Null until onInit runs, so every public method needs init first.
     */
    private BindBankCardTokenModel mModel;

    @Override
    public void checkServiceAvailableForToken2() {
        mModel.requestIssueToken(new ResultCallback<BaseResponse>() {
            @Override
            public void onFailed(int errorCode, String errorMsg, BaseResponse response) {
                Logger.debug("checkServiceAvailableForToken2 failed, errorCode: " + errorCode + ", errorMsg:" + errorMsg);
                getView().showServiceError(errorCode, errorMsg);
            }

            @Override
            public void onSuccess(BaseResponse response) {
                getView().onServiceAvailable();
            }
        });
    }

    @Override
    protected void onChildModelChanged(int type, Bundle bundle) {
        super.onChildModelChanged(type, bundle);
        switch (type) {
            // Type codes from the model: 100 carries the quick card list, 101 the same list with a
            // result code and message, 102 a newly bound card, 103 a bind error; any other type is
            // ignored after the base class has handled it.
            case 100:
                getView().showQuickBankCardList(bundle.getParcelableArrayList("quick_bank_card_datas"));
                return;
            case 101:
                getView().showQuickBankCardListResult(bundle.getInt("model_result_code"), bundle.getString("model_result_message"), bundle.getParcelableArrayList("quick_bank_card_datas"));
                return;
            case 102:
                getView().showNewBankCardBound((BindBankCardToken2) bundle.getParcelable("new_bind_bank_card_data"));
                return;
            case 103:
                getView().showBindBankCardError(bundle.getInt("model_result_code"), bundle.getString("model_result_message"));
                return;
            default:
                return;
        }
    }

    @Override
    protected void onInit() {
        super.onInit();
        mModel = new BindBankCardTokenModel();
        subscribe(mModel);
    }

    @Override
    protected void onRelease() {
        unsubscribe(mModel);
        super.onRelease();
    }

    @Override
    public void queryBindBankCardListV2() {
        mModel.startIssueToken();
    }

    @Override
    public void queryQuickBankCardList() {
        mModel.queryQuickBankCards();
    }
}
