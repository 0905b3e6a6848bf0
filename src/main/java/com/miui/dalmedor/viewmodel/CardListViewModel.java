/*
 * Loads the cards for this device and the account, and publishes card lists, order refreshes,
 * bulletins and the current city through LiveData fields for the UI. Each loader wraps blocking
 * repository calls in Observable.fromCallable, runs them on a background scheduler and delivers on
 * the main thread. loadCards, loadCardDetail, queryBulletin and repairCardStatus share the one
 * subscription field and cancel whatever it holds first, so calling queryBulletin while loadCards
 * runs drops the card list result. A successful card load replaces cardList and then calls
 * repairCardStatus, which syncs issued flags with the server and broadcasts changed cards.
 */
package com.miui.dalmedor.viewmodel;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.ActionToken;
import com.miui.dalmedor.entity.BulletinResponseInfo;
import com.miui.dalmedor.entity.BulletinResponseInfo.BulletinInfo;
import com.miui.dalmedor.entity.CardConfigManager;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.IssueCardListResponse;
import com.miui.dalmedor.entity.IssueCardListResponse.IssuedCardExtraData;
import com.miui.dalmedor.entity.MyPositionInfo;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.model.BulletinModel;
import com.miui.dalmedor.model.CardListModel;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.pay.OrderInfo;
import com.miui.dalmedor.ui.BundleCallback;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.LocationHelper;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NetworkUtils;

import network.RequestManager;
import network.ResultCallback;

import rx.Subscription;

import callback.LoggingObserver;
import callback.BulletinCallback;
import request.BaseRequest;
import tsm.request.IssuedCardListRequest;
import tsm.request.MyPositionRequest;
import card.api.ApiException;
import app.transit.CardInfoLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CardListViewModel extends AndroidViewModel {
    /**
     * Replaced wholesale by each successful loadCards or loadCardDetail, never merged; findCard
     * searches it and getCardList hands out this same list.
     */
    private List<CardInfo> cardList = new ArrayList();
    /**
     * Set only to FALSE, and only when a load is skipped for lack of network.
     */
    private final ControlledLiveData<Boolean> loadingState = new ControlledLiveData<>();
    /**
     * Gets code 0 with the list, 16 for an empty list, the ApiException code and message, or -2
     * for any other error.
     */
    private final ControlledLiveData<ServiceResult> cardListResult = new ControlledLiveData<>();
    private final MutableLiveData<ServiceResult> cardUpdateResult = new MutableLiveData<>();
    private final MutableLiveData<CardInfo> cardOrderResult = new MutableLiveData<>();
    private final ControlledLiveData<List<BulletinInfo>> bulletinList = new ControlledLiveData<>();
    private final ControlledLiveData<String> bulletinContent = new ControlledLiveData<>();
    private final ControlledLiveData<String> cityName = new ControlledLiveData<>();
    /**
     * Written only by updateCardOrderList, with one type's cards or an empty list on error; the
     * changes repairCards makes go out by broadcast instead.
     */
    private final ControlledLiveData<List<CardInfo>> repairedCards = new ControlledLiveData<>();
    private final MutableLiveData<Pair<CardInfo, ServiceResult>> unfinishedOrderResult = new MutableLiveData<>();
    private CardListModel cardRepository;
    private MyPositionRequest cityNameRequest;
    /**
     * Used here only to be cancelled in onCleared.
     */
    private CardInfoLoader deviceHelper;
    /**
     * Holds the latest of loadCards, loadCardDetail, queryBulletin or repairCardStatus; the order
     * loaders don't store theirs, so nothing here can cancel them.
     */
    private Subscription subscription;
    private BulletinModel bulletinRepository;

    public CardListViewModel(@NonNull Application application) {
        super(application);
        cardRepository = CardListModel.create(application);
        bulletinRepository = BulletinModel.create(application);
        deviceHelper = new CardInfoLoader(application);
    }

    private List<CardInfo> loadLocalCards() throws Exception {
        List<CardInfo> result = cardRepository.queryCards(null);
        if (result != null) {
            // Its return value is discarded; the call is made only when the query gave a list.
            CardConfigManager.getInstance().getSupportedTransCardMap(true);
        } else {
            result = Collections.emptyList();
        }
        // Every card loader runs these three steps in this order; hidden cards are dropped before
        // refreshCardStatus, so only visible cards are looked up in or written to the database.
        fixTransferOrders(result);
        removeHiddenCards(result);
        refreshCardStatus(result);
        return result;
    }

    /** The account's cards elsewhere that can be moved onto this phone; a card still on another phone cannot. */
    private List<CardInfo> loadRemoteCards() throws Exception {
        List<CardInfo> cards = cardRepository.queryRemoteCards();
        // removeIf needs queryRemoteCards to return a modifiable, non-null list; a throw here
        // fails the whole zip in loadCards.
        cards.removeIf(card -> !card.canTransferIn());
        return cards;
    }

    private static List<CardInfo> mergeCards(BundleCallback callback, List<CardInfo> cardHasLocalInfo, List<CardInfo> cardHasRemoteInfo) {
        // Remote cards go in front, and the local list is mutated and returned, e.g. local [A, B]
        // and remote [R] give [R, A, B].
        cardHasLocalInfo.addAll(0, cardHasRemoteInfo);
        if (callback != null) {
            // Runs inside the zip combiner on a background thread, before onNext reaches the main
            // thread.
            callback.accept(null);
        }
        return cardHasLocalInfo;
    }

    private List<CardInfo> loadCardsForCard(CardInfo card) throws Exception {
        // A null result isn't replaced here as it is in loadLocalCards, so it throws in
        // fixTransferOrders and loadCardDetail posts -2.
        List<CardInfo> result = cardRepository.queryCards(card);
        fixTransferOrders(result);
        removeHiddenCards(result);
        refreshCardStatus(result);
        return result;
    }

    private List<BulletinInfo> fetchBulletins(String cardListLocation) throws Exception {
        BulletinResponseInfo bulletinInfo = bulletinRepository.fetchBulletinList(cardListLocation, null, null);
        // A null response and a null bulletin list both give an empty list, and null entries are
        // dropped, e.g. [b1, null, b2] gives [b1, b2].
        if (bulletinInfo == null) {
            return new ArrayList();
        }
        List<BulletinInfo> result = new ArrayList<>();
        if (bulletinInfo.getBulletinList() == null) {
            return result;
        }
        for (BulletinInfo info : bulletinInfo.getBulletinList()) {
            if (info != null) {
                result.add(info);
            }
        }
        return result;
    }

    /**
     * Mutates cardInfo. With isRefreshOrder, its unfinished orders are replaced by the server
     * list's paid ones (paid, not yet finished), but a null answer keeps the old ones. The card is
     * processed only when it then holds one; with none nothing is done and the result is a success.
     */
    private Pair<CardInfo, ServiceResult> fetchUnfinishedOrder(boolean isRefreshOrder, PayableCardInfo cardInfo) throws Exception {
        if (isRefreshOrder) {
            List<OrderInfo> newOrder = cardRepository.getOrders(cardInfo);
            if (newOrder != null) {
                newOrder.removeIf(order -> !order.isPaid());
                cardInfo.mUnfinishOrderInfos = newOrder;
            }
        }
        // Processing means calling getRechargeIntent; its ServiceResult is returned as is, paired
        // with the mutated card.
        ServiceResult result = cardInfo.hasUnfinishedOrder() ? cardRepository.getRechargeIntent(cardInfo, null) : new ServiceResult(0);
        return new Pair<>(cardInfo, result);
    }

    // Syncs the local "issued" flag of transit cards with the server's list of issued cards.
    private static List<CardInfo> repairCards(Context context) throws Exception {
        BaseRequest<IssueCardListResponse> request = new IssuedCardListRequest(null);
        // Blocks on get(), so this must run off the main thread, as repairCardStatus arranges.
        IssueCardListResponse issueCardListResponse = RequestManager.getInstance(context).submit(request).get();
        // An unsuccessful request changes nothing and returns an empty list.
        if (request.isSuccessful()) {
            List<IssuedCardExtraData> issuedCardList = issueCardListResponse.getData();
            if (issuedCardList == null) {
                // An empty server list makes the second pass clear the issued flag on every
                // locally issued card.
                issuedCardList = Collections.emptyList();
            }
            // Snapshot taken before the first pass, so cards marked issued there are not revisited
            // below.
            List<CardInfo> issuedCardLocalList = CardInfoManager.getInstance(context).getIssuedTransCards(null);
            List<CardInfo> repairedCardList = new ArrayList<>();
            List<CardInfo> localCardList = CardInfoManager.getInstance(context).getTransCards(null);
            // First pass: each server aid marks the first local trans card with that aid as issued
            // and saves it, unless it already is. E.g. with server {A}, local A unissued and local
            // B issued, A is set here, B is cleared below, and [A, B] is returned.
            for (int i = 0; i < issuedCardList.size(); i++) {
                CardInfo localCardInfo = null;
                int j = 0;
                while (true) {
                    // Linear search that stops at the first matching aid, so later local cards
                    // with the same aid are left untouched.
                    if (j >= localCardList.size()) {
                        break;
                    } else if (!TextUtils.equals(issuedCardList.get(i).getAid(), localCardList.get(j).mAid)) {
                        j++;
                    } else {
                        localCardInfo = localCardList.get(j);
                        break;
                    }
                }
                if (localCardInfo != null && !localCardInfo.mHasIssue) {
                    localCardInfo.mHasIssue = true;
                    CardInfoManager.getInstance(context).updateCards(localCardInfo);
                    repairedCardList.add(localCardInfo);
                }
            }
            // Second pass: each locally issued card whose aid is missing from the server list is
            // set unissued and saved.
            for (int i2 = 0; i2 < issuedCardLocalList.size(); i2++) {
                boolean isIssued = false;
                int j2 = 0;
                while (true) {
                    if (j2 >= issuedCardList.size()) {
                        break;
                    } else if (!TextUtils.equals(issuedCardLocalList.get(i2).mAid, issuedCardList.get(j2).getAid())) {
                        j2++;
                    } else {
                        isIssued = true;
                        break;
                    }
                }
                if (!isIssued) {
                    CardInfo card = issuedCardLocalList.get(i2);
                    card.mHasIssue = false;
                    CardInfoManager.getInstance(context).updateCards(card);
                    repairedCardList.add(card);
                }
            }
            Logger.debug("repairedCards size: " + repairedCardList.size());
            return repairedCardList;
        }
        return new ArrayList();
    }

    private CardInfo fetchCardOrder(CardInfo cardInfo) throws Exception {
        // Non-payable cards come back unchanged, and a null order list keeps the old orders;
        // unlike fetchUnfinishedOrder, every returned order is stored, paid or not.
        if (cardInfo instanceof PayableCardInfo) {
            List<OrderInfo> orderInfos = cardRepository.getOrders(cardInfo);
            if (orderInfos != null) {
                PayableCardInfo realCardInfo = (PayableCardInfo) cardInfo;
                realCardInfo.mUnfinishOrderInfos = orderInfos;
            }
        }
        return cardInfo;
    }

    private List<CardInfo> loadCardsByType(int cardType) throws Exception {
        // Same fix, hide and refresh steps as loadLocalCards, without its null fallback.
        List<CardInfo> result = cardRepository.queryCardsByType(cardType);
        fixTransferOrders(result);
        removeHiddenCards(result);
        refreshCardStatus(result);
        return result;
    }

    private void repairCardStatus() {
        // Cancels whatever the shared subscription holds, including a still-running card load or
        // bulletin query.
        Subscription previous = subscription;
        if (previous != null) {
            previous.unsubscribe();
        }
        Context context = getApplication();
        subscription = Observable.fromCallable(() -> repairCards(context)).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new LoggingObserver<List<CardInfo>>() {
            @Override
            public void onError(Throwable e) {
                Logger.error("repairing card status occurs exception: " + e);
                super.onError(e);
            }

            @Override
            public void onNext(List<CardInfo> cards) {
                // Broadcasts only when at least one card's flag changed; setPackage and the
                // permission argument limit which receivers get it.
                if (!CollectionUtils.isListEmpty(cards)) {
                    Logger.info("repair card status successfully");
                    Intent intent = new Intent();
                    intent.setAction("com.xiaomi.dalmedor.action.REPAIR_CARD_LIST");
                    intent.setPackage("com.miui.dalmedor");
                    // The cast holds because every list repairCards returns is built as an
                    // ArrayList.
                    intent.putParcelableArrayListExtra("card_list", (ArrayList) cards);
                    context.sendBroadcast(intent, "com.miui.dalmedor.permission.TSM_GROUP");
                }
            }
        });
    }

    private void refreshCardStatus(List<CardInfo> cardList) {
        if (CollectionUtils.isListEmpty(cardList)) {
            return;
        }
        for (CardInfo card : cardList) {
            // Cards with children are marked as read correctly without a database lookup.
            if (card.isHasChildren()) {
                card.mIsReadSECorrectly = true;
            } else {
                CardInfo localCard = cardRepository.findCard(card, false);
                // A stored copy that was read correctly wins: the card takes its info and is
                // marked as coming from DB. Otherwise the fresh card is written to the database,
                // e.g. a stored copy with mIsReadSECorrectly false gets overwritten.
                if (localCard != null && localCard.mIsReadSECorrectly) {
                    card.updateInfo(localCard);
                    card.mDataSource = CardInfo.DataSource.DB;
                } else {
                    cardRepository.updateCard(card);
                }
            }
        }
    }

    private void fixTransferOrders(List<CardInfo> cardList) {
        for (int i = 0; i < cardList.size(); i++) {
            // The cast requires every list element to be a PayableCardInfo; any other CardInfo
            // throws ClassCastException.
            PayableCardInfo payableCardInfo = (PayableCardInfo) cardList.get(i);
            if (payableCardInfo.hasTransferInOrder()) {
                // Only the first unfinished order's tokens are checked, and get(0) is reached only
                // after hasTransferInOrder returns true.
                List<ActionToken> actionTokens = payableCardInfo.mUnfinishOrderInfos.get(0).mActionTokens;
                if (actionTokens != null) {
                    for (ActionToken actionToken : actionTokens) {
                        if (!actionToken.canShiftIn()) {
                            // One token that can't shift in clears every unfinished order of the
                            // card; clearing doesn't touch actionTokens, so the loop can go on.
                            payableCardInfo.mUnfinishOrderInfos.clear();
                        }
                    }
                }
            }
        }
    }

    public void removeHiddenCards(List<CardInfo> cardList) {
        // Removes in place through the iterator, so the list passed in must be modifiable.
        Iterator<CardInfo> it = cardList.iterator();
        while (it.hasNext()) {
            CardInfo card = it.next();
            if (card.isHide()) {
                it.remove();
            }
        }
    }

    public CardInfo findCard(CardInfo cardInfo) {
        if (cardInfo == null) {
            return null;
        }
        if (!CollectionUtils.isListEmpty(cardList)) {
            for (int i = 0; i < cardList.size(); i++) {
                // Matching uses CardInfo.equals and returns the instance held in cardList, so a
                // caller updating it changes the stored list; null input or no match gives null.
                if (cardList.get(i) != null && cardInfo.equals(cardList.get(i))) {
                    return cardList.get(i);
                }
            }
        }
        return null;
    }

    public LiveData<String> getBulletinContent() {
        return bulletinContent;
    }

    public LiveData<List<BulletinInfo>> getBulletinList() {
        return bulletinList;
    }

    public void loadBulletins() {
        // Not tied to the shared subscription; a failure is only logged, and bulletinList keeps
        // its last value.
        bulletinRepository.loadBulletins("cardList", null, null, true, new BulletinCallback() {
            @Override
            public void onSuccess(int i, Object... objects) {
                // objects[0] must be the bulletin list; it is cast without a check.
                bulletinList.setValue((List) objects[0]);
            }

            @Override
            public void onFailed(int errorCode, String errorMsg, Object... objects) {
                Logger.error("getBulletinList failed errorCode:" + errorCode + " errorMsg:" + errorMsg);
            }
        });
    }

    public List<CardInfo> getCardList() {
        return cardList;
    }

    public void loadCards(final BundleCallback callback) {
        // The previous work is cancelled even when the network check below then skips the load.
        Subscription previous = subscription;
        if (previous != null) {
            previous.unsubscribe();
        }
        // Offline, no card request runs and cardListResult gets nothing; only loadingState is set.
        if (!NetworkUtils.isNetworkAvailable(getApplication())) {
            loadingState.setValue(Boolean.FALSE);
        } else {
            // The local and remote queries run in parallel on separate new threads; zip waits for
            // both, and a throw in either goes to onError.
            subscription = Observable.zip(Observable.fromCallable(() -> loadLocalCards()).subscribeOn(Schedulers.newThread()),
                    Observable.fromCallable(() -> loadRemoteCards()).subscribeOn(Schedulers.newThread()),
                    (localCards, remoteCards) -> mergeCards(callback, localCards, remoteCards))
                    .subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new LoggingObserver<List<CardInfo>>("getCardsFromNetwork complete", "getCardsFromNetwork error occurred") {
                @Override
                public void onNext(List<CardInfo> cards) {
                    // An empty merged list counts as a failure with code 16 and leaves cardList
                    // unchanged.
                    if (CollectionUtils.isListEmpty(cards)) {
                        CardListViewModel.this.cardListResult.setValue(new ServiceResult(16, CardListViewModel.this.getApplication().getString(R.string.service_unavailable)));
                        return;
                    }
                    CardListViewModel.this.cardList = cards;
                    CardListViewModel.this.cardListResult.setValue(new ServiceResult(0, cards));
                    CardListViewModel.this.repairCardStatus();
                }

                @Override
                public void onError(Throwable e) {
                    Logger.errorWithThrowable("getCardList with exception:", e);
                    // An ApiException keeps its code and message; any other throwable becomes -2
                    // with a generic text.
                    if (e instanceof ApiException) {
                        ApiException ae = (ApiException) e;
                        CardListViewModel.this.cardListResult.setValue(new ServiceResult(ae.mErrorCode, ae.mErrorMsg));
                        return;
                    }
                    CardListViewModel.this.cardListResult.setValue(new ServiceResult(-2, CardListViewModel.this.getApplication().getString(R.string.service_unavailable)));
                }
            });
        }
    }

    public LiveData<ServiceResult> getCardListResult() {
        return cardListResult;
    }

    public void loadCardDetail(final CardInfo info) {
        final Context context = getApplication();
        // Network is checked before info, and the shared subscription is cancelled only when the
        // load goes ahead.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            loadingState.setValue(Boolean.FALSE);
        } else if (info == null) {
            cardUpdateResult.setValue(new ServiceResult(16, context.getString(R.string.service_unavailable)));
        } else {
            Subscription previous = subscription;
            if (previous != null) {
                previous.unsubscribe();
            }
            subscription = Observable.fromCallable(() -> loadCardsForCard(info)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new LoggingObserver<List<CardInfo>>() {
                @Override
                public void onNext(List<CardInfo> cards) {
                    // Same outcome mapping as loadCards, but posted to cardUpdateResult; its
                    // onError below doesn't call super.onError.
                    if (cards.isEmpty()) {
                        cardUpdateResult.setValue(new ServiceResult(16, context.getString(R.string.service_unavailable)));
                        return;
                    }
                    CardListViewModel.this.cardList = cards;
                    cardUpdateResult.setValue(new ServiceResult(0, cards));
                    CardListViewModel.this.repairCardStatus();
                }

                @Override
                public void onError(Throwable e) {
                    if (e instanceof ApiException) {
                        ApiException ae = (ApiException) e;
                        cardUpdateResult.setValue(new ServiceResult(ae.mErrorCode, ae.mErrorMsg));
                        return;
                    }
                    cardUpdateResult.setValue(new ServiceResult(-2, CardListViewModel.this.getApplication().getString(R.string.service_unavailable)));
                }
            });
        }
    }

    public LiveData<ServiceResult> getCardUpdateResult() {
        return cardUpdateResult;
    }

    public LiveData<String> getCityName() {
        return cityName;
    }

    public void loadLocation() {
        Application context = getApplication();
        LocationHelper locationHelper = LocationHelper.getInstance(context);
        Location loc = locationHelper.getLastLocation();
        // Each call replaces cityNameRequest, so onCleared unregisters only the most recent one.
        cityNameRequest = new MyPositionRequest(new ResultCallback<MyPositionInfo>() {
            @Override
            public void onSuccess(MyPositionInfo data) {
                cityName.setValue(data.getCity());
            }

            @Override
            public void onFailed(int errorCode, String errorMsg, MyPositionInfo data) {
                Logger.error(errorMsg);
                // Null is posted on failure so observers still get a value.
                cityName.setValue(null);
            }
        }, loc.getLatitude(), loc.getLongitude());
        RequestManager.getInstance(context).register(cityNameRequest);
    }

    public LiveData<Boolean> getLoadingState() {
        return loadingState;
    }

    public LiveData<Pair<CardInfo, ServiceResult>> getUnfinishedOrderResult() {
        return unfinishedOrderResult;
    }

    public LiveData<List<CardInfo>> getRepairedCards() {
        return repairedCards;
    }

    public LiveData<CardInfo> getCardOrderResult() {
        return cardOrderResult;
    }

    public void queryBulletin(final String location) {
        Subscription previous = subscription;
        if (previous != null) {
            previous.unsubscribe();
        }
        subscription = Observable.fromCallable(() -> fetchBulletins(location)).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new LoggingObserver<List<BulletinInfo>>() {
            @Override
            public void onNext(List<BulletinInfo> bulletinInfoList) {
                Logger.info("query card list bulletin success");
                // Only the first bulletin's content is posted; an empty list posts nothing and
                // bulletinContent keeps its old text.
                if (!CollectionUtils.isListEmpty(bulletinInfoList)) {
                    BulletinInfo bulletinInfo = bulletinInfoList.get(0);
                    CardListViewModel.this.bulletinContent.setValue(bulletinInfo.getContent());
                }
            }

            @Override
            public void onError(Throwable e) {
                Logger.info("query card list bulletin fail");
                super.onError(e);
            }
        });
    }

    public void processUnfinishedOrder(final PayableCardInfo payableCardInfo, final boolean isRefreshOrder) {
        // Not stored in subscription, so onCleared can't cancel it; with no onError override, a
        // failure posts nothing to unfinishedOrderResult.
        Observable.fromCallable(() -> fetchUnfinishedOrder(isRefreshOrder, payableCardInfo)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new LoggingObserver<Pair<CardInfo, ServiceResult>>("processUnfinishedOrder error occurred") {
            @Override
            public void onNext(Pair<CardInfo, ServiceResult> cardInfoServiceResultPair) {
                // The card's own entry takes the card's state here: a list away (stopped) is handed
                // only the last result posted, which left an earlier card marked as being read.
                CardInfo card = findCard(cardInfoServiceResultPair.first);
                if (card != null) {
                    card.updateInfo(cardInfoServiceResultPair.first);
                }
                unfinishedOrderResult.setValue(cardInfoServiceResultPair);
            }
        });
    }

    public void updateCardOrder(final CardInfo cardInfo) {
        Observable.fromCallable(() -> fetchCardOrder(cardInfo)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new LoggingObserver<CardInfo>("updateCardOrder is completed", "updateCardOrder error occurred") {
            @Override
            public void onNext(CardInfo updatedCardInfo) {
                cardOrderResult.setValue(updatedCardInfo);
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // On failure the card is posted as passed in, so observers get a value either way.
                cardOrderResult.setValue(cardInfo);
            }
        });
    }

    @Override
    protected void onCleared() {
        // Subscriptions from processUnfinishedOrder, updateCardOrder and updateCardOrderList are
        // not held in any field, so they are not cancelled here.
        cardRepository.release();
        bulletinRepository.release();
        deviceHelper.cancel();
        MyPositionRequest myPositionRequest = cityNameRequest;
        if (myPositionRequest != null) {
            RequestManager.getInstance(getApplication()).unregister(myPositionRequest);
        }
        Subscription previous = subscription;
        if (previous != null) {
            previous.unsubscribe();
        }
        super.onCleared();
    }

    public void updateCardOrderList(final int cardType) {
        Observable.fromCallable(() -> loadCardsByType(cardType)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new LoggingObserver<List<CardInfo>>("updateCardOrder is completed", "updateCardOrder error occurred") {
            @Override
            public void onNext(List<CardInfo> cardInfos) {
                // Posted before repairCardStatus, which then cancels any loadCards, loadCardDetail
                // or queryBulletin still running; cardList isn't updated.
                repairedCards.setValue(cardInfos);
                CardListViewModel.this.repairCardStatus();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // An error posts an empty list so observers always receive a value.
                repairedCards.setValue(new ArrayList());
            }
        });
    }
}
