/*
 * Runs a card update on an I/O thread and publishes the resulting ServiceResult through a LiveData
 * that the UI observes. updateCardState picks the update path by card kind. A successful result
 * also stores the card in the CardInfoManager cache before it is published. The view model owns
 * the CardModel and the update's Subscription and releases both in onCleared.
 */
package com.miui.dalmedor.viewmodel;

import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.model.CardModel;
import com.miui.dalmedor.model.CardOperations;
import com.miui.dalmedor.model.CardProcessorRegistry;
import com.miui.dalmedor.model.ModelBase;
import com.miui.tsmclient.model.ServiceResult;

import callback.LoggingObserver;
import rx.Subscription;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CardInfoViewModel extends AndroidViewModel {
    /**
     * Holds the latest update outcome and has no value until the first update finishes.
     */
    private MutableLiveData<ServiceResult> resultState;

    private Subscription subscription;
    private CardModel cardModel;

    public CardInfoViewModel(@NonNull Application application) {
        super(application);
        resultState = new MutableLiveData<>();
        // Created once per view model and released in onCleared.
        cardModel = ModelBase.createInstance(application, CardModel.class);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // subscription is still null when updateCard was never called.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        cardModel.release();
    }

    public LiveData<ServiceResult> getResult() {
        return resultState;
    }

    /**
     * Traditional keys update through the card model. BLE and ICCOA keys go through their
     * processor's update with operation "update". Any other card gives a default ServiceResult.
     */
    private ServiceResult updateCardState(CardInfo info) {
        if (info.isTraditionalCarKeyCard()) {
            return cardModel.updateCard(info);
        } else if (info.isBLECarKeyCard()) {
            CardOperations processor = CardProcessorRegistry.getProcessor(info.mCardType);
            Bundle bundle = new Bundle();
            bundle.putString("operation", "update");
            return processor.update(getApplication(), info, bundle);
        } else if (info.isICCOACarKeyCard()) {
            CardOperations processor = CardProcessorRegistry.getProcessor(info.mCardType);
            Bundle bundle = new Bundle();
            bundle.putString("operation", "update");
            return processor.update(getApplication(), info, bundle);
        }
        return new ServiceResult();
    }

    private ServiceResult doUpdate(CardInfo info) throws Exception {
        return updateCardState(info);
    }

    public void updateCard(CardInfo info) {
        // The work runs on Schedulers.io() and the result is observed on the main thread, which
        // LiveData.setValue requires. Each call replaces the stored subscription, so onCleared
        // unsubscribes only the most recent update.
        subscription = Observable.fromCallable(() -> doUpdate(info))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoggingObserver<ServiceResult>() {
                    @Override
                    public void onNext(ServiceResult result) {
                        // Only a successful result updates the cache, but the result is published
                        // either way.
                        if (result.isSuccess()) {
                            CardInfoManager.getInstance(getApplication()).put(info);
                        }
                        resultState.setValue(result);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any exception thrown while updating is reported as a ServiceResult with
                        // code -1, so observers get a failure value rather than nothing.
                        ServiceResult result = new ServiceResult(-1);
                        resultState.setValue(result);
                    }
                });
    }
}
