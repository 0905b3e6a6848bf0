/*
 * Queries the extra return-card actions for a card type and publishes the response data through
 * LiveData. queryReturnCardMoreAction withdraws the previous request from the RequestManager
 * before queuing a new one. onCleared removes whatever request is still held and drops the
 * reference.
 */
package com.miui.dalmedor.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.util.Logger;

import network.RequestManager;
import network.ResultCallback;

import tsm.request.ReturnCardMoreActionRequest;

public class ReturnCardMoreViewModel extends AndroidViewModel {
    /**
     * Set only when a response reports success. Failures are only logged and leave the last value
     * in place.
     */
    private MutableLiveData<ReturnCardMoreActionRequest.ReturnCardInfo> moreActionLiveData = new MutableLiveData<>();
    private ReturnCardMoreActionRequest returnMoreRequest;

    static MutableLiveData getMoreActionState(ReturnCardMoreViewModel viewModel) {
        return viewModel.moreActionLiveData;
    }

    @Override
    protected void onCleared() {
        if (returnMoreRequest != null) {
            RequestManager.getInstance(getApplication()).remove(returnMoreRequest);
            returnMoreRequest = null;
        }
        super.onCleared();
    }

    public ReturnCardMoreViewModel(@NonNull Application application) {
        super(application);
    }

    public MutableLiveData<ReturnCardMoreActionRequest.ReturnCardInfo> getMoreActionLiveData() {
        return moreActionLiveData;
    }

    public void queryReturnCardMoreAction(CardInfo cardInfo) {
        RequestManager.getInstance(getApplication()).remove(returnMoreRequest);
        returnMoreRequest = new ReturnCardMoreActionRequest(cardInfo.mCardType, new ResultCallback<ReturnCardMoreActionRequest.ReturnCardMoreActionResponse>() {
            @Override
            public void onFailed(int i, String str, ReturnCardMoreActionRequest.ReturnCardMoreActionResponse returnCardMoreActionResponse) {
                StringBuilder sb = new StringBuilder();
                sb.append("queryReturnCardMoreAction onFail called! errorMsg:");
                sb.append(str);
                sb.append(" errorCode:");
                sb.append(i);
                Logger.info(sb.toString());
            }

            @Override
            public void onSuccess(ReturnCardMoreActionRequest.ReturnCardMoreActionResponse returnCardMoreActionResponse) {
                // The response's own isSuccess flag gates publishing. When it is false, nothing is
                // set and nothing is logged.
                if (returnCardMoreActionResponse.isSuccess()) {
                    ReturnCardMoreViewModel.getMoreActionState(ReturnCardMoreViewModel.this).setValue(returnCardMoreActionResponse.getData());
                }
            }
        });
        RequestManager.getInstance(getApplication()).add(this.returnMoreRequest);
    }
}
