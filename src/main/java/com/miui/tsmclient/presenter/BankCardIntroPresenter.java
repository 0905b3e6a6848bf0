/*
 * Passes the quick bank card query to a BankCardIntroModel that it creates in onInit and
 * subscribes to. It then turns the model's numbered change events into view callbacks. Event 10
 * carries the card list, and event 11 carries a result code, a message and a list read under the
 * same key as the success list.
 */
package com.miui.tsmclient.presenter;

import android.os.Bundle;

import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.tsmclient.model.bankcard.BankCardIntroModel;

public class BankCardIntroPresenter extends BasePresenter<BankCardIntroContract.View>
        implements BankCardIntroContract.Presenter {

    private BankCardIntroModel mModel;

    @Override
    protected void onInit() {
        super.onInit();
        mModel = new BankCardIntroModel();
        subscribe(mModel);
    }

    @Override
    protected void onRelease() {
        // The model is released before the base release runs, and mModel is not null-checked here,
        // so this relies on onInit having run first.
        mModel.release();
        super.onRelease();
    }

    @Override
    protected void onChildModelChanged(int what, Bundle bundle) {
        super.onChildModelChanged(what, bundle);
        switch (what) {
            case 10:
                getView().onQueryQuickBankCardListResult(bundle.<BankCardInfo>getParcelableArrayList("quick_bank_card_datas"));
                break;
            case 11:
                getView().onQueryQuickBankCardListError(bundle.getInt("model_result_code"), bundle.getString("model_result_message"), bundle.<BankCardInfo>getParcelableArrayList("quick_bank_card_datas"));
                break;
        }
    }

    @Override
    public void queryQuickBankCardList() {
        mModel.queryQuickBankCardList();
    }
}
