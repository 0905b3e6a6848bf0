/*
 * Loads and refreshes the transit card list for the card-list view. The list comes from the
 * network on an io thread, with cloud cards put first, and goes to the view as a whole. The
 * non-cloud cards are then refreshed one by one, either from the cache or through the model. Other
 * methods handle unfinished card orders, recommended cards for a city, bulletins and a
 * location-to-city lookup. getCardList, updateFromLocal and loadBulletin share mSubscription, and
 * each one unsubscribes whatever it holds, so starting one cancels a pending run of another.
 * onInit must run first because it creates both models the other methods use.
 */
package com.miui.tsmclient.presenter;

import android.location.Location;
import android.util.Pair;

import com.miui.tsmclient.R;
import com.miui.tsmclient.common.net.HttpClient;
import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.tsmclient.common.task.SimpleSubscriber;
import com.miui.dalmedor.entity.ActionToken;
import com.miui.dalmedor.entity.BulletinResponseInfo;
import com.miui.dalmedor.entity.CardConfigManager;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CloudTransitCardInfo;
import com.miui.dalmedor.entity.MyPositionInfo;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.entity.TrafficCardGroupType;
import com.miui.tsmclient.model.ServiceResult;
import callback.BulletinCallback;
import com.miui.dalmedor.model.BulletinModel;
import com.miui.tsmclient.model.TransitCardModel;
import card.api.ApiException;
import com.miui.tsmclient.net.request.MyPositionInfoRequest;
import com.miui.dalmedor.pay.OrderInfo;
import com.miui.dalmedor.util.LogUtils;
import com.miui.tsmclient.util.NetworkUtil;
import com.miui.tsmclient.util.ObjectUtils;
import com.miui.dalmedor.util.LocationHelper;
import com.miui.tsmclientsdk.MiTsmCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class CardListPresenter extends BasePresenter<CardListContract.View> implements CardListContract.Presenter {
    /**
     * Created in onInit; every card fetch, cache lookup and order call goes through this model.
     */
    private TransitCardModel mModel;
    private BulletinModel mBulletinModel;
    /**
     * Holds the most recent subscription started by getCardList, updateFromLocal or loadBulletin,
     * so at most one of them delivers results at a time.
     */
    protected Subscription mSubscription;
    /**
     * Replaced on each getMyLocation call; it holds the request most recently queued on the
     * HttpClient.
     */
    private MyPositionInfoRequest mMyPositionInfoRequest;

    @Override
    protected void onInit() {
        super.onInit();
        // The model is built before anything else in the presenter can call it; the bulletin model
        // follows.
        mModel = new TransitCardModel();
        subscribe(mModel);

        mBulletinModel = BulletinModel.create(mContext);
    }

    @Override
    protected void onRelease() {
        // The bulletin model is released before the base class finishes its own release.
        mBulletinModel.release();
        super.onRelease();
    }

    @Override
    public void getCardList() {
        // Without a connection the view is told at once, and the subscription already running is
        // left as it is.
        if (!NetworkUtil.isConnected(getContext())) {
            CardListContract.View view = getView();
            if (view != null) {
                view.onNetworkUnavailable();
            }
            return;
        }
        // Cancels the previous list load, cache refresh or bulletin load so that stale results no
        // longer reach the view.
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
        mSubscription = Observable.<List<CardInfo>>fromCallable(new Callable<List<CardInfo>>() {
            @Override
            public List<CardInfo> call() throws Exception {
                List<CardInfo> list = mModel.getCardsFromNetwork(null);
                // A null network result becomes an empty list, so cloud cards can still be shown;
                // getSupportedTransCardMap(true) is called only when the network returned a list.
                if (list == null) {
                    list = new ArrayList<>();
                } else {
                    CardConfigManager.getInstance().getSupportedTransCardMap(true);
                }
                // This runs before the cloud cards are inserted, so only network cards go through
                // its cast to PayableCardInfo.
                dealWithOrderByActionToken(list);
                // Cloud cards go in at index 0, ahead of the network cards: network [A, B] plus
                // cloud [C] gives [C, A, B].
                list.addAll(0, mModel.getCloudCardsFromNetwork());
                return list;
            }
        }).subscribeOn(Schedulers.io())
                .compose(bindToPresenter())
                .subscribe(new SimpleSubscriber<List<CardInfo>>("getCardsFromNetwork complete", "getCardsFromNetwork error occurred") {
                    @Override
                    public void onNext(List<CardInfo> list) {
                        CardListContract.View view = getView();
                        if (view != null) {
                            // An empty list means neither source returned a card, and it is
                            // reported with error code 16.
                            if (list.isEmpty()) {
                                view.onServerUnavailable(16,
                                        getContext().getString(R.string.service_unavailable));
                            } else {
                                // The copy is taken before the full list goes to the view, so
                                // removing cloud cards below leaves the displayed list untouched.
                                // For [C, A, B], updateFromLocal receives [A, B].
                                List<CardInfo> localCardList = new ArrayList<>(list);
                                view.onCardListUpdated(list);
                                List<CardInfo> cloudCardList = findAllCloudCardList(list);
                                for (CardInfo cloudCard : cloudCardList) {
                                    // contains and remove compare by equals, and remove drops only
                                    // the first matching entry.
                                    if (localCardList.contains(cloudCard)) {
                                        localCardList.remove(cloudCard);
                                    }
                                }
                                updateFromLocal(localCardList);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        CardListContract.View view = getView();
                        if (view == null) {
                            return;
                        }
                        // ApiException passes the server's own code and message to the view; any
                        // other failure becomes code -2 with the generic message.
                        if (e instanceof ApiException) {
                            ApiException exception = (ApiException) e;
                            view.onServerUnavailable(exception.mErrorCode, exception.mErrorMsg);
                        } else {
                            view.onServerUnavailable(-2, getContext().getString(R.string.service_unavailable));
                        }
                    }
                });
    }

    public void updateFromLocal(List<CardInfo> list) {
        if (null == list) {
            return;
        }
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
        // Emits each card in order on an io thread. The same CardInfo instance is changed in place
        // and then passed to the view.
        mSubscription = Observable.from(list)
                .map(new Func1<CardInfo, CardInfo>() {
                    @Override
                    public CardInfo call(CardInfo cardInfo) {
                        CardInfo info = mModel.getTransCardFromCache(cardInfo, false);
                        // A cached copy is used only if it read the secure element correctly; in
                        // that case its data is copied into the card and the source is marked DB.
                        // Otherwise the model updates the card directly.
                        if (info != null && info.mIsReadSECorrectly) {
                            // use the correctly read cached card
                            cardInfo.updateInfo(info);
                            cardInfo.mDataSource = CardInfo.DataSource.DB;
                        } else {
                            mModel.updateCard(cardInfo);
                        }
                        return cardInfo;
                    }
                })
                .subscribeOn(Schedulers.io())
                .compose(bindToPresenter())
                .subscribe(new SimpleSubscriber<CardInfo>("updateFromLocal error occurred") {
                    @Override
                    public void onCompleted() {
                        // Runs once, after every card has been emitted, so the view can end its
                        // refresh state.
                        LogUtils.d("updateFromLocal complete");
                        CardListContract.View view = getView();
                        if (view != null) {
                            view.onUpdateCardListCompleted();
                        }
                    }

                    @Override
                    public void onNext(CardInfo card) {
                        CardListContract.View view = getView();
                        if (view != null) {
                            view.onCardUpdated(card);
                        }
                    }
                });
    }

    /**
     * Processes the unfinished orders of the payable cards in the list.
     *
     * @param list cards to check
     */
    @Override
    public void processUnfinishedOrder(List<CardInfo> list) {
        if (null == list || list.isEmpty()) {
            return;
        }
        // Keeps only payable cards that have an unfinished order. Each one is processed in turn,
        // and its ServiceResult is paired with it for the shared response handler.
        Observable.from(list)
                .filter(new Func1<CardInfo, Boolean>() {
                    @Override
                    public Boolean call(CardInfo cardInfo) {
                        if (cardInfo instanceof PayableCardInfo) {
                            PayableCardInfo payableCardInfo = (PayableCardInfo) cardInfo;
                            if (payableCardInfo.hasUnfinishedOrder()) {
                                return true;
                            }
                        }
                        return false;
                    }
                })
                .map(new Func1<CardInfo, Pair<CardInfo, ServiceResult>>() {
                    @Override
                    public Pair<CardInfo, ServiceResult> call(CardInfo card) {
                        ServiceResult response = mModel.processCard(card);
                        return new Pair<>(card, response);
                    }
                }).subscribeOn(Schedulers.io())
                .compose(bindToPresenter())
                .subscribe(new SimpleSubscriber<Pair<CardInfo, ServiceResult>>("processUnfinishedOrders error occurred") {
                    @Override
                    public void onNext(Pair<CardInfo, ServiceResult> cardResponse) {
                        processUnfinishedOrderResponse(cardResponse);
                    }
                });
    }

    @Override
    public void processUnfinishedOrder(final PayableCardInfo cardInfo, final boolean isUpdateOrder) {
        Observable.fromCallable(new Callable<Pair<CardInfo, ServiceResult>>() {
            @Override
            public Pair<CardInfo, ServiceResult> call() throws Exception {
                // update unfinished order info
                if (isUpdateOrder) {
                    List<OrderInfo> orderList = mModel.getCardOrderList(cardInfo);
                    if (orderList != null) {
                        cardInfo.mUnfinishOrderInfos = orderList;
                    }
                }

                ServiceResult response = mModel.processCard(cardInfo);
                return new Pair<>((CardInfo) cardInfo, response);
            }
        }).subscribeOn(Schedulers.io())
                .compose(bindToPresenter())
                .subscribe(new SimpleSubscriber<Pair<CardInfo, ServiceResult>>("processUnfinishedOrder error occurred") {
                    @Override
                    public void onNext(Pair<CardInfo, ServiceResult> cardResponse) {
                        processUnfinishedOrderResponse(cardResponse);
                    }
                });
    }

    @Override
    public void updateCardOrder(final CardInfo cardInfo) {
        Observable.fromCallable(new Callable<CardInfo>() {
            @Override
            public CardInfo call() throws Exception {
                // update unfinished order info
                if (cardInfo instanceof PayableCardInfo) {
                    List<OrderInfo> orderList = mModel.getCardOrderList(cardInfo);
                    if (orderList != null) {
                        ((PayableCardInfo) cardInfo).mUnfinishOrderInfos = orderList;
                    }
                }
                return cardInfo;
            }
        }).subscribeOn(Schedulers.io())
                .compose(bindToPresenter())
                .subscribe(new SimpleSubscriber<CardInfo>("updateCardOrder is completed", "updateCardOrder error occurred") {
                    @Override
                    public void onNext(CardInfo card) {
                        getView().onCardUpdated(card);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // After logging the error, the original card is still sent back so the
                        // view can refresh it.
                        getView().onCardUpdated(cardInfo);
                    }
                });
    }

    @Override
    public void getBulletinList() {
        // Bulletins are loaded under the "cardList" tag; on success, args[0] is cast to the
        // bulletin list shown in the dialog.
        mBulletinModel.loadBulletins("cardList", null, null, true, new BulletinCallback() {
            @Override
            public void onSuccess(int status, Object... args) {
                if (getView() != null) {
                    List<BulletinResponseInfo.BulletinInfo> bulletinInfos = (List<BulletinResponseInfo.BulletinInfo>) args[0];
                    getView().showBulletinDialog(bulletinInfos);
                }
            }

            @Override
            public void onFailed(int errCode, String errDesc, Object... obj) {
                LogUtils.e("getBulletinList failed");
            }
        });
    }

    @Override
    public List<CardInfo> findRecommendedCardList(List<CardInfo> list) {
        if (null == list || list.isEmpty()) {
            return Collections.emptyList();
        } else {
            List<CardInfo> recommendedCardList = new ArrayList<>();
            for (CardInfo card : list) {
                // Each matching card's mGroupName is overwritten with the recommended-group title,
                // which changes the caller's card objects.
                if (TrafficCardGroupType.getInstance(card.mGroupType) == TrafficCardGroupType.LOCATION_RECOMMEND) {
                    card.mGroupName = getContext().getResources().getString(R.string.card_list_recommend_card_group_title);
                    recommendedCardList.add(card);
                }
            }
            return recommendedCardList;
        }
    }

    /**
     * key 1 : showCloudCardList : the first two cloud cards,
     * key 2 : unshowCloudCardList : the remaining cloud cards
     */
    @Override
    public Map<String, List<CardInfo>> findCloudCardList(List<CardInfo> list) {
        // An empty or null list returns a map with neither key, so a get on either key returns
        // null.
        if (ObjectUtils.isCollectionEmpty(list)) {
            return new HashMap<>(0);
        }
        List<CardInfo> showCloudCardList = new ArrayList<>();
        List<CardInfo> unshowCloudCardList = new ArrayList<>();

        for (CardInfo card : list) {
            if (card instanceof CloudTransitCardInfo) {
                // Once two cloud cards are in the shown list, the rest go to the other list: cloud
                // cards C1 to C4 give shown [C1, C2] and unshown [C3, C4]. Cards that are not
                // cloud cards are skipped.
                if (showCloudCardList.size() > 1) {
                    unshowCloudCardList.add(card);
                } else {
                    showCloudCardList.add(card);
                }
            }
        }

        Map<String, List<CardInfo>> cardMap = new HashMap<>();
        cardMap.put("showCloudCardList", showCloudCardList);
        cardMap.put("unshowCloudCardList", unshowCloudCardList);
        return cardMap;
    }

    @Override
    public List<CardInfo> findMoreCardList(final List<CardInfo> list) {
        if (null == list || list.isEmpty()) {
            return Collections.emptyList();
        } else {
            List<CardInfo> moreCardList = new ArrayList<>();
            for (CardInfo card : list) {
                // Only cards whose group type maps to MORE are kept; their group name is left as
                // it is.
                if (TrafficCardGroupType.getInstance(card.mGroupType) == TrafficCardGroupType.MORE) {
                    moreCardList.add(card);
                }
            }
            return moreCardList;
        }
    }

    @Override
    public void loadBulletin(final String tag) {
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
        // Runs on a new thread and is observed on the main thread; unlike the other loads, it is
        // not composed with bindToPresenter.
        mSubscription = Observable.fromCallable(new Callable<List<BulletinResponseInfo.BulletinInfo>>() {
            @Override
            public List<BulletinResponseInfo.BulletinInfo> call() throws Exception {
                BulletinResponseInfo bulletinResponse = mBulletinModel.fetchBulletinList(tag, null, null);
                // A null response or a null bulletin list produces an empty list instead of an
                // error.
                if (bulletinResponse == null) {
                    return new ArrayList<>();
                }
                List<BulletinResponseInfo.BulletinInfo> bulletinList = new ArrayList<>();
                if (bulletinResponse.getBulletinList() == null) {
                    return bulletinList;
                }

                for (BulletinResponseInfo.BulletinInfo bulletin : bulletinResponse.getBulletinList()) {
                    // Null entries are skipped, so the first element handed to the view is always
                    // a real bulletin.
                    if (bulletin == null) {
                        continue;
                    }
                    bulletinList.add(bulletin);
                }
                return bulletinList;
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SimpleSubscriber<List<BulletinResponseInfo.BulletinInfo>>() {
                    @Override
                    public void onNext(List<BulletinResponseInfo.BulletinInfo> bulletinList) {
                        LogUtils.d("query card list bulletin success");
                        if (!ObjectUtils.isCollectionEmpty(bulletinList)) {
                            // Only the content of the first bulletin is passed on; an empty list
                            // gives the view nothing.
                            getView().onRequestBulletinSuccess(bulletinList.get(0).getContent());
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtils.d("query card list bulletin fail");
                        super.onError(e);
                    }

                });
    }

    @Override
    public void updateRecommendedCards(final int cityId) {
        Observable.fromCallable(new Callable<List<CardInfo>>() {

            @Override
            public List<CardInfo> call() throws Exception {
                // The city's recommended cards have their transfer orders checked in the same way
                // as the main list before they are sent on.
                List<CardInfo> orderInfo = mModel.getRecommendCardFromNetwork(cityId);
                dealWithOrderByActionToken(orderInfo);
                return orderInfo;
            }
        }).subscribeOn(Schedulers.io())
                .compose(bindToPresenter())
                .subscribe(new SimpleSubscriber<List<CardInfo>>("updateCardOrder is completed", "updateCardOrder error occurred") {
                    @Override
                    public void onNext(List<CardInfo> cardInfo) {
                        getView().onUpdateRecommendedCardList(cardInfo);
                        // updateFromLocal replaces mSubscription, so this cancels any list load,
                        // refresh or bulletin load still running.
                        updateFromLocal(cardInfo);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // Passing null tells the view that the recommended list could not be
                        // loaded.
                        getView().onUpdateRecommendedCardList(null);
                    }
                });
    }

    private void dealWithOrderByActionToken(List<CardInfo> cardInfo) {
        // Every element is cast to PayableCardInfo. For a card with a transfer-in order, only the
        // first unfinished order's action tokens are checked.
        for (int i = 0; i < cardInfo.size(); i++) {
            PayableCardInfo payableCardInfo = (PayableCardInfo) cardInfo.get(i);
            if (payableCardInfo.hasTransferInOrder()) {
                OrderInfo orderInfo = payableCardInfo.mUnfinishOrderInfos.get(0);
                List<ActionToken> actionTokenList = orderInfo.mActionTokens;
                if (actionTokenList != null) {
                    // drop the unfinished orders if any action token cannot shift in
                    for (ActionToken actionToken : actionTokenList) {
                        // One token that cannot shift in is enough to clear all of that card's
                        // unfinished orders; later tokens clear the list again, which has no
                        // further effect.
                        if (!actionToken.canShiftIn()) {
                            payableCardInfo.mUnfinishOrderInfos.clear();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void getMyLocation() {
        LocationHelper tsmLocationService = LocationHelper.getInstance(mContext);
        // The last known location supplies the latitude and longitude that the position request
        // sends.
        Location location = tsmLocationService.getLastLocation();
        mMyPositionInfoRequest = new MyPositionInfoRequest(new ResponseListener<MyPositionInfo>() {
            @Override
            public void onSuccess(MyPositionInfo responseInfo) {
                if (getView() == null) {
                    return;
                }
                // The city from the response goes to the view; on failure the view receives null.
                getView().onProcessLocation(responseInfo.getCity());
            }

            @Override
            public void onFailed(int errorCode, String errorMsg, MyPositionInfo info) {
                LogUtils.e(errorMsg);
                if (getView() == null) {
                    return;
                }
                getView().onProcessLocation(null);
            }
        }, location.getLatitude(), location.getLongitude());
        HttpClient.getInstance(mContext).enqueue(mMyPositionInfoRequest);
    }

    // collects all cloud transit cards
    private List<CardInfo> findAllCloudCardList(List<CardInfo> list) {
        // Used only to strip cloud cards from the copy of the list that is refreshed from the
        // cache.
        if (null == list || list.isEmpty()) {
            return Collections.emptyList();
        } else {
            List<CardInfo> cloudCardList = new ArrayList<>();
            for (CardInfo card : list) {
                if (card instanceof CloudTransitCardInfo) {
                    cloudCardList.add(card);
                }
            }
            return cloudCardList;
        }
    }

    private void processUnfinishedOrderResponse(Pair<CardInfo, ServiceResult> cardResponse) {
        CardListContract.View view = getView();
        if (view != null) {
            // The view always gets the card first; the error callback follows only when the result
            // code is not 0.
            view.onCardUpdated(cardResponse.first);
            ServiceResult response = cardResponse.second;
            if (response.code != 0) {
                view.onProcessUnfinishedOrderError(cardResponse.first, response.code, response.message);
            }
        }
    }
}
