/*
 * Connects AddedKeyItemView to AddedKeyItemModel. The model is made in onInit.
 * queryAddedKeyItemList passes the three identifiers to the model with a callback that sends a
 * KeyItems result to showKeyItems, or an error code and description to showError.
 */
package com.miui.dalmedor.ui.door;

import com.miui.dalmedor.entity.KeyItems;
import com.miui.tsmclient.presenter.BaseTsmPresenter;

import network.ResultCallback;

public class AddedKeyItemPresenterImpl extends BaseTsmPresenter<AddedKeyItemView> implements AddedKeyItemPresenter {
    private AddedKeyItemModel mModel;
    @Override
    protected void onInit() {
        super.onInit();
        mModel = AddedKeyItemModel.newInstance(mContext);
    }

    @Override
    public void queryAddedKeyItemList(String issuerId,String productId, String cardNo) {
        // Makes the model here if onInit has not made it yet, so a query never runs without a
        // model.
        if (mModel == null) {
            mModel = AddedKeyItemModel.newInstance(mContext);
        }
        mModel.queryKeyItems(issuerId, productId, cardNo, new ResultCallback<KeyItems>() {
            @Override
            public void onSuccess(KeyItems keyItems) {
                getView().showKeyItems(keyItems);
            }
            @Override
            public void onFailed(int errorCode, String errorDes, KeyItems data) {
                getView().showError(errorCode,errorDes);
            }
        });
    }
}
