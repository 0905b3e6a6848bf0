/*
 * Loads one car-key card from the local card source and reports it through a single LiveData of
 * LoadState values: code 1 while loading, 2 with the card, and -1 with the exception message on
 * error. requestCard runs the lookup on an io thread behind the loading state. postCard pushes a
 * card the caller already has straight in as a loaded state.
 */
package com.miui.dalmedor.vm;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.miui.dalmedor.entity.CarKeyCardInfo;
import com.miui.dalmedor.repository.CardInfoSource;
import com.miui.dalmedor.repository.LocalCardInfoSource;

import callback.LoggingObserver;
import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CardDetailViewModel extends BaseViewModel {
    private final MutableLiveData<LoadState<CarKeyCardInfo>> cardData = new MutableLiveData<>();
    private final CardInfoSource repository;

    public CardDetailViewModel(@NonNull Application application) {
        super(application);
        repository = new LocalCardInfoSource(application);
    }

    public LiveData<LoadState<CarKeyCardInfo>> getCardData() {
        return cardData;
    }

    /**
     * Emits one code-2 state holding whatever the source returns, then completes.
     */
    private void loadCard(String keyId, Subscriber emitter) {
        emitter.onNext(new LoadState<>(2,
                repository.findCardInfo(keyId), null));
        emitter.onCompleted();
    }

    private static void emitError(Throwable throwable, Subscriber emitter) {
        emitter.onNext(new LoadState<>(-1, null, throwable.getMessage()));
        emitter.onCompleted();
    }

    private static Observable toErrorObservable(Throwable throwable) {
        // Turns an upstream error into an ordinary code -1 emission, so the observer receives it
        // through onNext.
        return Observable.create(emitter -> emitError(throwable, emitter));
    }

    private void queryCardById(String cardId) {
        // Emission order is loading then loaded, or loading then error, e.g. a failing lookup
        // yields codes 1 and then -1.
        Observable.create(emitter -> loadCard(cardId, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                // a loading state is emitted before the card
                .startWith(new LoadState<>(1))
                .onErrorResumeNext(e -> toErrorObservable(e))
                .subscribe(new LoggingObserver<LoadState<CarKeyCardInfo>>() {
                    @Override
                    public void onNext(LoadState<CarKeyCardInfo> carKeyCardInfoLoadState) {
                        cardData.setValue(carKeyCardInfoLoadState);
                    }
                });
    }

    public void postCard(CarKeyCardInfo card) {
        // setValue must be called on the main thread, so callers of postCard must be on it.
        cardData.setValue(new LoadState<>(2, card, null));
    }

    public void requestCard(String cardId) {
        queryCardById(cardId);
    }

}
