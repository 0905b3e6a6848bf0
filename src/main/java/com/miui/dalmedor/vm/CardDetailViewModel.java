package com.miui.dalmedor.vm;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.miui.dalmedor.entity.CarKeyCardInfo;
import com.miui.dalmedor.repository.CardInfoSource;
import com.miui.dalmedor.repository.LocalCardInfoSource;

import callback.LoggingObserver;

/**
 * Loads one card from the local source and publishes it as LoadState values.
 */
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
     * Emits the found card with state 2, then completes.
     */
    private void loadCard(String keyId, gc.e_2 emitter) {
        emitter.b(new LoadState<>(2,
                repository.findCardInfo(keyId), null));
        emitter.a();
    }

    /**
     * Turns an error into a state -1 value carrying the throwable's message, then completes.
     * Observers therefore receive a value rather than an error.
     */
    private static void emitError(Throwable throwable, gc.e_2 emitter) {
        emitter.b(new LoadState<>(-1, null, throwable.getMessage()));
        emitter.a();
    }

    /**
     * Builds a one-value stream holding the -1 state for the given error.
     */
    private static gc.a_2 toErrorObservable(Throwable throwable) {
        return gc.a_2.g(emitter -> emitError(throwable, emitter));
    }

    private void queryCardById(String cardId) {
        gc.a_2.g(emitter -> loadCard(cardId, emitter))
                .B(mc.a_2.b())
                .t(ic.a_2.b())
                // a loading state is emitted before the card
                .x(new LoadState<>(1))
                .w(e -> toErrorObservable(e))
                .z(new LoggingObserver<LoadState<CarKeyCardInfo>>() {
                    @Override
                    public void onNext(LoadState<CarKeyCardInfo> carKeyCardInfoLoadState) {
                        cardData.setValue(carKeyCardInfoLoadState);
                    }
                });
    }

    /**
     * Publishes a card the caller already holds as loaded, without a query. LiveData.setValue must
     * run on the main thread.
     */
    public void postCard(CarKeyCardInfo card) {
        cardData.setValue(new LoadState<>(2, card, null));
    }

    public void requestCard(String cardId) {
        queryCardById(cardId);
    }

}
