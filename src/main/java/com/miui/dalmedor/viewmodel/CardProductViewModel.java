/*
 * Loads a card's product details and the list of non-issued cards on an IO thread, then publishes
 * results, errors and completion through three LiveData fields. fetchCardProduct merges two
 * synchronous callables. productState can therefore receive two separate CardProductResult values,
 * first the found card alone, then the card list paired with the card passed in. updateCard runs
 * the list query by itself. Each entry point unsubscribes only its own previous subscription, and
 * onCleared releases the repository and both subscriptions.
 */
package com.miui.dalmedor.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.model.CardListModel;
import com.miui.dalmedor.util.Logger;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import java.util.List;

public class CardProductViewModel extends AndroidViewModel {

    private final CardListModel cardRepository;
    private Subscription fetchProductSubscription;
    private Subscription updateSubscription;
    /**
     * Carries no data. Setting it to null is the completion signal, sent from onCompleted of
     * either flow.
     */
    private final MutableLiveData<Nullable> loadingState = new ControlledLiveData<>();
    private final MutableLiveData<String> errorState = new ControlledLiveData<>();
    private final MutableLiveData<CardProductResult> productState = new ControlledLiveData<>();

    /**
     * Pairs an optional card list with a card. A result from queryCardProduct has a null cardList,
     * while the list queries fill both fields.
     */
    public static class CardProductResult {
        List<CardInfo> cardList;
        CardInfo cardInfo;
        public CardProductResult(List<CardInfo> cardList, CardInfo cardInfo) {
            this.cardList = cardList;
            this.cardInfo = cardInfo;
        }

        public CardInfo getCardInfo() {
            return cardInfo;
        }

        public List<CardInfo> getCardList() {
            return cardList;
        }
    }

    static MutableLiveData getLoadingState(CardProductViewModel viewModel) {
        return viewModel.loadingState;
    }

    static MutableLiveData getErrorState(CardProductViewModel viewModel) {
        return viewModel.errorState;
    }

    static MutableLiveData getProductState(CardProductViewModel viewModel) {
        return viewModel.productState;
    }

    private CardProductResult queryCardProduct(CardInfo cardInfo) throws Exception {
        // Looks the card up with the flag set to true. The returned card, not the one passed in,
        // goes into the result, and cardList stays null.
        CardInfo newCardInfo = cardRepository.findCard(cardInfo, true);
        return new CardProductResult(null, newCardInfo);
    }

    private CardProductResult queryCardList(CardInfo cardInfo) throws Exception {
        // Lists cards with the filter flag false, then calls updateCard on the passed card. The
        // result pairs that list with the same input card reference.
        List<CardInfo> cardList = cardRepository.filterIssued(false);
        cardRepository.updateCard(cardInfo);
        return new CardProductResult(cardList, cardInfo);
    }

    private CardProductResult queryUpdatedCard(CardInfo cardInfo) throws Exception {
        // Same steps as queryCardList; this is the single source behind the updateCard flow.
        List<CardInfo> cardList = cardRepository.filterIssued(false);
        cardRepository.updateCard(cardInfo);
        return new CardProductResult(cardList, cardInfo);
    }

    public CardProductViewModel(@NonNull Application application) {
        super(application);
        this.cardRepository = CardListModel.create(getApplication());
    }

    @Override
    protected void onCleared() {
        // The repository is released before the subscriptions are cut.
        cardRepository.release();
        if (fetchProductSubscription != null) {
            fetchProductSubscription.unsubscribe();
        }
        if (updateSubscription != null) {
            updateSubscription.unsubscribe();
        }
        super.onCleared();
    }

    public void fetchCardProduct(CardInfo cardInfo) {
        if (fetchProductSubscription != null) {
            fetchProductSubscription.unsubscribe();
        }
        CardProductViewModel viewModel = CardProductViewModel.this;
        // Both sources are subscribed on the same IO worker and emit synchronously, so the product
        // result arrives before the list result. If either throws, the merged stream ends in
        // onError.
        fetchProductSubscription = Observable.merge(
                Observable.fromCallable(() -> queryCardProduct(cardInfo)),
                Observable.fromCallable(() -> queryCardList(cardInfo))
        )
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<CardProductResult>() {
            @Override
            public void onCompleted() {
                Logger.info("fetchCardProduct done loading all data");
                // Fires only after every merged source has emitted. When the stream ends in
                // onError instead, no loading signal is sent, only the error message.
                getLoadingState(viewModel).setValue(null);
            }

            @Override
            public void onNext(CardProductResult cardProductResult) {
                getProductState(viewModel).setValue(cardProductResult);
            }

            @Override
            public void onError(@NonNull Throwable e) {
                Logger.error("fetchCardProduct error occurred", e);
                // Only the localized message reaches the UI, which may be null for exceptions
                // created without one.
                getErrorState(viewModel).setValue(e.getLocalizedMessage());
            }
        });
    }

    public LiveData<Nullable> getLoadingLiveData() {
        return loadingState;
    }

    public LiveData<String> getErrorLiveData() {
        return errorState;
    }

    public LiveData<CardProductResult> getProductLiveData() {
        return productState;
    }

    public void updateCard(CardInfo cardInfo) {
        // Cancels only a previous updateCard run; a fetchCardProduct stream still in flight keeps
        // running and may also set productState.
        if (updateSubscription != null) {
            updateSubscription.unsubscribe();
        }
        CardProductViewModel viewModel = CardProductViewModel.this;
        updateSubscription = Observable.fromCallable(() -> queryUpdatedCard(cardInfo))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<CardProductResult>() {
                    @Override
                    public void onCompleted() {
                        Logger.info("updateCard done loading all data");
                        getLoadingState(viewModel).setValue(null);
                    }

                    @Override
                    public void onNext(CardProductResult cardProductResult) {
                        getProductState(viewModel).setValue(cardProductResult);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        Logger.error("updateCard error occurred", e);
                        getErrorState(viewModel).setValue(e.getLocalizedMessage());
                    }
                });
    }

}
