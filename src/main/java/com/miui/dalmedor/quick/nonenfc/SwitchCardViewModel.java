/*
 * Holds the state shared by the card switching screen: a live list of QR bank cards and a stream
 * of card state events that the views and presenters observe. Its own observer turns
 * AUTHENTICATION_SUCCEEDED into either a card activation request sent to the daemon service, or a
 * CAN_TRADE event plus a saved last-card reference. loadCards builds the card list on a background
 * thread, keeps only QR bank cards with a reference id and puts the last used card first. After
 * onCleared both live data fields are null, and postCardState then ignores further events.
 */
package com.miui.dalmedor.quick.nonenfc;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.Observer;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.QrBankCardInfo;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.service.DaemonService;
import com.miui.dalmedor.ui.BaseCardFragment;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.IntentSendUtils;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.dalmedor.viewmodel.ControlledLiveData;

import callback.LoggingObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import rx.Observable;
import rx.schedulers.Schedulers;

public class SwitchCardViewModel extends AndroidViewModel {
    private ControlledLiveData<List<CardInfo>> cardListLiveData = new ControlledLiveData<>();
    private ControlledLiveData<CardStateEvent> cardStateLiveData = new ControlledLiveData<>();
    /**
     * Registered with observeForever in the constructor, so it sees every event, including the
     * ones it posts itself, until onCleared removes it.
     */
    private Observer<CardStateEvent> cardStateObserver = new Observer<CardStateEvent>() {
        @Override
        public void onChanged(@Nullable CardStateEvent cardStateEvent) {
            if (cardStateEvent == null) {
                return;
            }

            switch (cardStateEvent.state) {
                case AUTHENTICATION_SUCCEEDED:
                    CardInfo card = cardStateEvent.cardInfo;
                    if (!card.isQrBankCard()) {
                        startCardActivation(card);
                    } else {
                        // The same event object is retyped and posted again, so other observers
                        // receive CAN_TRADE with the authenticated card and its positions
                        // unchanged.
                        cardStateEvent.state = CardEventType.CAN_TRADE;
                        postCardState(cardStateEvent);
                        PreferenceUtils.putString(getApplication(), "key_last_card", ((QrBankCardInfo) card).mVCReferenceId);
                    }
                    break;
            }
        }
    };
    private Observer<List<CardInfo>> cardListObserver;

    /**
     * Read only once in the constructor; a card saved later changes the stored preference but not
     * this field, so the ordering uses the value from when the model was created.
     */
    private String lastCardRefId;


    public SwitchCardViewModel(@NonNull Application application) {
        super(application);
        cardStateLiveData.observeForever(cardStateObserver);
        lastCardRefId = PreferenceUtils.getString(getApplication(), "key_last_card", null);
    }

    /**
     * Sends the card to the daemon service as an activation action, with the current time in
     * milliseconds as an extra.
     */
    private void startCardActivation(CardInfo cardInfo) {
        Intent activateIntent = new Intent(getApplication(), DaemonService.class);
        activateIntent.setAction("com.miui.dalmedor.action.CARD_ACTIVATE");
        activateIntent.putExtra("card_info", cardInfo);
        activateIntent.setPackage("com.miui.dalmedor");
        activateIntent.putExtra("extra_time", System.currentTimeMillis());
        IntentSendUtils.startService(getApplication(), activateIntent);
    }

    /**
     * Runs on a new thread and publishes with postValue, so observers get the list later on the
     * main thread.
     */
    private void loadCards(final CardInfoManager.CacheLauncher launcher) {
        Observable.fromCallable(new Callable<ServiceResult>() {
            @Override
            public ServiceResult call() {
                List<CardInfo> swipingCards = new ArrayList<>();

                boolean hasCardInfo = CardInfoManager.getInstance(getApplication()).hasCard();
                // query all card list
                List<CardInfo> allCardList = CardInfoManager.getInstance(getApplication()).getAll(hasCardInfo ? null : launcher);
                if (CollectionUtils.isListEmpty(allCardList)) {
                    boolean response = CardInfoManager.getInstance(getApplication()).isSanity(null);
                    // An empty result is published only when there is no launcher or the sanity
                    // check passes; otherwise observers receive nothing.
                    if (launcher == null || response) {
                        cardListLiveData.postValue(swipingCards);
                    }
                    return null;
                }

                for (CardInfo cardInfo : allCardList) {
                    if (!cardInfo.isQrBankCard()) {
                        continue;
                    }
                    QrBankCardInfo qrBankCardInfo = (QrBankCardInfo) cardInfo;

                    // Cards with an empty reference id are skipped, along with every card that is
                    // not a QR bank card.
                    boolean isBlock = TextUtils.isEmpty(qrBankCardInfo.mVCReferenceId);
                    if (isBlock) {
                        continue;
                    }

                    // Example: cards B, A, C with A matching the last reference give [A, B, C]; if
                    // several match, each goes to index 0, so the last match ends up first.
                    if (qrBankCardInfo.isSameReferenceId(lastCardRefId)) {
                        swipingCards.add(0, cardInfo);
                        continue;
                    }

                    swipingCards.add(cardInfo);
                }
                cardListLiveData.postValue(swipingCards);
                return null;
            }
        }).subscribeOn(Schedulers.newThread())
                .subscribe(new LoggingObserver<ServiceResult>("get swiping cards onError called!"));
    }

    /**
     * setValue must run on the main thread, so postCardState uses this to choose between setValue
     * and postValue.
     */
    private boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        cardStateLiveData.removeObserver(cardStateObserver);
        if (cardListObserver != null) {
            cardListLiveData.removeObserver(cardListObserver);
        }
        // Nulling the live data makes later postCardState calls return early; bindCardList and
        // observeCardState would then fail instead.
        this.cardListLiveData = null;
        this.cardStateLiveData = null;
    }

    /**
     * Only the latest observer is kept for removal in onCleared, so an earlier observer bound here
     * stays registered.
     */
    public void bindCardList(BaseCardFragment lifecycleOwner, Observer<List<CardInfo>> observer) {
        this.cardListObserver = observer;
        cardListLiveData.observeForever(observer);
        loadCards(lifecycleOwner == null ? null : lifecycleOwner.getCacheLauncher());
    }

    public void observeCardState(Observer<CardStateEvent> observer) {
        cardStateLiveData.observeForever(observer);
    }

    public void postCardState(CardStateEvent state) {
        if (cardStateLiveData == null) {
            return;
        }

        // On the main thread observers get the event at once; from another thread it is delivered
        // later, and only the last of several quick posts is seen.
        if (isMainThread()) {
            cardStateLiveData.setValue(state);
        } else {
            cardStateLiveData.postValue(state);
        }
    }

    public enum CardEventType {
        DEFAULT_CARD_CHANGED,
        CARD_LIST_POPPED_UP,
        AUTHENTICATION_SUCCEEDED,
        CAN_TRADE,
        QR_CODE_VIEW_HEIGHT_CHANGED,
        RECEIVED_HCI_EVENT,
        DO_BACK_PRESSED,
        QR_TRADE_TIMEOUT
    }

    /**
     * A mutable event passed by reference: positionY places the QR view and the timeout layer,
     * cardPositionY the finger layer on a card change, and qrHeight carries the QR view height.
     */
    public static class CardStateEvent {
        public float positionY;
        public float cardPositionY;
        public float qrHeight;
        public CardEventType state;
        public CardInfo cardInfo;
    }
}
