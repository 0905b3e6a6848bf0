/*
 * Supplies a car-key screen with three LiveData streams: whether a wear-info query succeeds, the
 * intro banner list, and the card for a key id. requestSupport and queryCard run blocking work on
 * background schedulers and post on the main thread. loadIntro submits a BannerRequest through
 * RequestManager. The intro request and the latest card subscription are kept so onCleared can
 * cancel them.
 */
package com.miui.dalmedor.vm;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.wear.WearInfoQuery;

import com.miui.dalmedor.entity.CarKeyCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.viewmodel.ControlledLiveData;

import network.ResultCallback;
import network.RequestManager;

import callback.LoggingObserver;

import tsm.request.BannerRequest;

import java.util.List;
import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CarKeyViewModel extends AndroidViewModel {
    private MutableLiveData<List<BannerRequest.BannerItem>> introData = new MutableLiveData<>();
    private MutableLiveData<Boolean> supportData = new ControlledLiveData<>();
    private MutableLiveData<CarKeyCardInfo> cardData = new MutableLiveData<>();

    private BannerRequest introQuery;
    private Subscription subscription;


    public CarKeyViewModel(@NonNull Application application) {
        super(application);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        RequestManager.getInstance(getApplication()).cancel(introQuery);
        // Only the subscription stored by the latest queryCard call is unsubscribed here.
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    public void requestSupport() {
        // The check result is posted as is. An exception from the query goes to onError instead of
        // onNext, so supportData then gets no value.
        Observable.fromCallable(() -> checkSupport())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoggingObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean aBoolean) {
                        supportData.setValue(aBoolean);
                    }
                });

    }

    private Boolean checkSupport() throws Exception {
        // Support depends only on whether the wear-info query result reports success.
        return new WearInfoQuery().queryWearInfo(getApplication()).isSuccess();
    }

    public LiveData<List<BannerRequest.BannerItem>> getIntroData() {
        return introData;
    }

    public LiveData<CarKeyCardInfo> getCardData() {
        return cardData;
    }

    public void loadIntro() {
        // A non-empty list already loaded short-circuits the call, so no further request is made
        // after a successful load.
        if (!CollectionUtils.isListEmpty(introData.getValue())) {
            return;
        }
        // A pending earlier request is cancelled before the field is replaced.
        if (introQuery != null) {
            RequestManager.getInstance(getApplication()).cancel(introQuery);
        }
        introQuery = new BannerRequest(getApplication(), "CAR_KEY_RESULT_BANNER_KEY", null,
                new ResultCallback<BannerRequest.BannerResponse>() {
                    @Override
                    public void onFailed(int errorCode, String errorMsg, BannerRequest.BannerResponse bannerResponse) {
                        // Failures are only logged; introData keeps its previous value.
                        Logger.warn("getResultIntroduction errorCode: " + errorCode + ", errorMsg:" + errorMsg);
                    }

                    @Override
                    public void onSuccess(BannerRequest.BannerResponse response) {
                        List<BannerRequest.BannerItem> data = response.getData();
                        // An empty list is never posted to introData.
                        if (!CollectionUtils.isListEmpty(data)) {
                            introData.setValue(data);
                        }
                    }
                });
        RequestManager.getInstance(getApplication()).submit(introQuery);
    }

    public MutableLiveData<Boolean> getSupportData() {
        return supportData;
    }

    public void queryCard(String keyId) {
        // The subscription is kept for onCleared; loadCard runs on the io scheduler and the result
        // arrives on the main thread.
        subscription = Observable.fromCallable(() -> loadCard(keyId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new LoggingObserver<CardInfo>() {
                    @Override
                    public void onNext(CardInfo cardInfo) {
                        super.onNext(cardInfo);
                        // A missing card is still posted, as null. A non-null card must be a
                        // CarKeyCardInfo, or the cast throws.
                        if (cardInfo == null) {
                            cardData.setValue(null);
                        } else {
                            cardData.setValue((CarKeyCardInfo) cardInfo);
                        }
                    }
                });
    }

    private CardInfo loadCard(String keyId) throws Exception {
        // The local card cache is tried first. Only a miss calls updateCards with a placeholder
        // card that carries just the key id.
        CardInfo cardInfo = CardInfoManager.getInstance(getApplication()).getCardInfo(keyId);
        if (cardInfo == null) {
            CarKeyCardInfo carKeyCardInfo = new CarKeyCardInfo();
            carKeyCardInfo.setKeyId(keyId);
            ServiceResult serviceResult = CardInfoManager.getInstance(getApplication()).updateCards(carKeyCardInfo);
            // On success, data[0] is treated as a List of CardInfo and its first card is taken.
            // Any other outcome leaves the result null.
            if (serviceResult.isSuccess() && serviceResult.data != null && serviceResult.data.length > 0) {
                cardInfo = ((List<CardInfo>) serviceResult.data[0]).get(0);
            }
        }
        return cardInfo;
    }
}
