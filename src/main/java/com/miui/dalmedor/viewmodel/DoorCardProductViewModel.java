/*
 * Holds two independent LiveData streams for a door-card screen. loadProduct calls
 * SeCardManager.deleteCard on an IO thread and publishes the resulting ServiceResult to the state
 * stream. loadProductInfo asks DoorCardManager for product details by aid and publishes the
 * DoorCardProduct to the product stream. The two streams share no state and can be called in
 * either order.
 */
package com.miui.dalmedor.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.DoorCardProduct;
import com.miui.dalmedor.entity.DoorCardProductResponseInfo;
import com.miui.tsmclient.model.DoorCardManager;
import com.miui.dalmedor.model.SeCardManager;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.util.Logger;

import java.util.concurrent.Callable;

import network.ResultCallback;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DoorCardProductViewModel extends AndroidViewModel {
    private MutableLiveData<DoorCardProduct> productLiveData = new MutableLiveData<>();
    private MutableLiveData<ServiceResult> stateLiveData = new MutableLiveData<>();
    private DoorCardManager repository;
    private SeCardManager cardService;

    public DoorCardProductViewModel(@NonNull Application application) {
        super(application);
        repository = DoorCardManager.create(application);
        cardService = new SeCardManager(application);
    }

    /**
     * Calls deleteCard with a null second argument on an IO thread; the ServiceResult is delivered
     * to stateLiveData on the main thread.
     */
    public void loadProduct(CardInfo cardInfo) {
        Observable.fromCallable(new Callable<ServiceResult>() {
            @Override
            public ServiceResult call() throws Exception {
                return cardService.deleteCard(cardInfo, null);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ServiceResult>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(ServiceResult serviceResult) {
                        stateLiveData.setValue(serviceResult);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // Any thrown exception is reported as a ServiceResult with code -1, so
                        // getState observers see failures as the same type as normal results.
                        ServiceResult result = new ServiceResult(-1);
                        stateLiveData.setValue(result);
                    }
                });
    }

    public LiveData<DoorCardProduct> getProduct() {
        return productLiveData;
    }

    public LiveData<ServiceResult> getState() {
        return stateLiveData;
    }

    /**
     * The result arrives through DoorCardManager's callback rather than Rx, so no thread switch
     * happens here.
     */
    public void loadProductInfo(String aid) {
        repository.queryProductInfo(getApplication(), aid, new ResultCallback<DoorCardProductResponseInfo>() {
            @Override
            public void onFailed(int errorCode, String errorDescription, DoorCardProductResponseInfo data) {
                // A failure is only logged; productLiveData keeps its previous value, and
                // observers receive no signal.
                Logger.error(errorDescription);
            }

            @Override
            public void onSuccess(DoorCardProductResponseInfo data) {
                // setValue is allowed only on the main thread, so this relies on the callback
                // being delivered there.
                productLiveData.setValue(data.getDoorCardProduct());
            }
        });
    }

}
