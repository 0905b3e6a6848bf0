/*
 * Presenter for door cards already on the device. It loads the card list, tells the server that a
 * card sector was overwritten, and queries the balance, the product configuration and two per-card
 * URLs. Blocking model calls run as RxJava Observables on the io scheduler, composed with
 * bindToPresenter and collected in mSubscriptions so that onRelease can cancel them together.
 * Callback-style model calls go straight through ResultCallback. Balances and URLs are cached in
 * maps keyed by card id, so repeat queries are answered from memory; clearBalanceCache empties
 * only the balance map, and nothing in this class clears the URL map.
 */
package com.miui.tsmclient.presenter.doorcardv3;

import android.os.Bundle;

import com.miui.tsmclient.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.DoorCardProductResponseInfo;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.dalmedor.model.CommunityCardModel;
import com.miui.tsmclient.model.DoorCardManager;
import com.miui.tsmclient.presenter.BaseTsmPresenter;
import com.miui.dalmedor.ui.BundleCallback;
import com.miui.dalmedor.util.DateUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import card.api.ApiException;
import callback.LoggingObserver;
import response.BaseResponse;
import rx.Observable;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;
import network.ResultCallback;

public class DoorCardManagePresenter extends BaseTsmPresenter<DoorCardManageView> implements IDoorCardManagePresenter {
    /**
     * Maps each card id to the last balance fetched. An entry is added only when a query succeeds
     * and is removed only by clearBalanceCache.
     */
    private final Map<String, Integer> mBalanceMap = new HashMap();
    private CommunityCardModel mFlowControlModel;
    private DoorCardManager mModel;
    private CompositeSubscription mSubscriptions;
    /**
     * URL cache whose keys are recharge_url_ or trade_log_url_ followed by the card id, so both
     * kinds of URL for one card share the map without colliding.
     */
    private final Map<String, String> mURLMap = new HashMap();

    @Override
    protected void onInit() {
        this.mModel = DoorCardManager.create(this.mContext);
        this.mFlowControlModel = CommunityCardModel.create(this.mContext);
        // One CompositeSubscription holds every Rx subscription this presenter starts, so
        // onRelease can unsubscribe them all at once.
        this.mSubscriptions = new CompositeSubscription();
        subscribe(this.mModel);
    }

    @Override
    protected void onRelease() {
        if (this.mSubscriptions != null) {
            // Unsubscribing stops pending io work from delivering results to the view after
            // release.
            this.mSubscriptions.unsubscribe();
        }
        if (this.mModel != null) {
            this.mModel.release();
            this.mModel = null;
        }
        if (this.mFlowControlModel != null) {
            this.mFlowControlModel.release();
            this.mFlowControlModel = null;
        }
    }

    /**
     * Returns a lazy Observable: the card group is read from mModel only when it is subscribed,
     * and on the scheduler the caller picks, which is io in loadMifareCardList.
     */
    private Observable<List<CardInfo>> buildCardListObservable(final BundleCallback callback) {
        return Observable.fromCallable(new Callable<List<CardInfo>>() {
            @Override
            public List<CardInfo> call() throws Exception {
                // An empty MifareCardInfo is passed to getCardsInGroup. Each returned item is cast
                // to MifareCardInfo, so any other CardInfo type throws ClassCastException, which
                // reaches the subscriber's onError.
                List<CardInfo> cardList = DoorCardManagePresenter.this.mModel.getCardsInGroup(new MifareCardInfo());
                List<CardInfo> allCards = new ArrayList<>();
                List<CardInfo> normalList = new ArrayList<>();
                List<CardInfo> unNormalList = new ArrayList<>();
                for (CardInfo info : cardList) {
                    if (((MifareCardInfo) info).isUnnormalCardStatus()) {
                        unNormalList.add(info);
                    } else {
                        normalList.add(info);
                    }
                }
                // cards with an abnormal status are listed first
                allCards.addAll(normalList);
                // Inserting at index 0 keeps each group in its original order. For A normal, B
                // abnormal, C normal and D abnormal, the result is B, D, A, C.
                allCards.addAll(0, unNormalList);
                // The callback receives the total card count in a Bundle on the thread running the
                // callable, before the list is emitted.
                if (callback != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("card_detail_adapter_card_count", allCards.size());
                    callback.accept(bundle);
                }
                return allCards;
            }
        });
    }

    @Override
    public void loadMifareCardList(BundleCallback callback) {
        // The list shown by onCompleted() holds whatever onNext() has added by then.
        final List<CardInfo> list = new ArrayList<>();
        // fromCallable emits one list and then completes, so onNext fills list once and
        // onCompleted shows it. The network check happens only at completion, so without a network
        // the loaded cards are not shown and an error message appears instead.
        this.mSubscriptions.add(buildCardListObservable(callback).subscribeOn(Schedulers.io()).compose(bindToPresenter()).subscribe(new LoggingObserver<List<CardInfo>>() {
            @Override
            public void onCompleted() {
                if (NetworkUtils.isNetworkAvailable(DoorCardManagePresenter.this.mContext)) {
                    DoorCardManagePresenter.this.getView().showMifareCardList(list);
                } else {
                    DoorCardManagePresenter.this.getView().showErrorMessage(2, R.string.no_network_error);
                }
            }

            @Override
            public void onNext(List<CardInfo> cardInfoList) {
                list.addAll(cardInfoList);
            }

            @Override
            public void onError(Throwable t) {
                super.onError(t);
                // Any exception from the callable, including one from getCardsInGroup, shows the
                // network error message.
                DoorCardManagePresenter.this.getView().showErrorMessage(2, R.string.error_network);
            }
        }));
    }

    @Override
    public void noticeServerCardSectorHasBeenOverwritten(final String cardId) {
        // The notice is sent through mModel.queryDoorCardList with the card id. On success the
        // response body is ignored and only the card id goes back to the view.
        this.mModel.queryDoorCardList(cardId, new ResultCallback<BaseResponse>() {
            @Override
            public void onSuccess(BaseResponse result) {
                DoorCardManagePresenter.this.getView().showOverwriteSuccess(cardId);
            }

            @Override
            public void onFailed(int errorCode, String errorMsg, BaseResponse responseBody) {
                Logger.error(String.format("notice server card sector written failed, errorCode = %s, errorMsg = %s", new Object[]{Integer.valueOf(errorCode), errorMsg}));
                DoorCardManagePresenter.this.getView().showOverwriteError(errorCode, errorMsg);
            }
        });
    }

    @Override
    public void clearBalanceCache() {
        this.mBalanceMap.clear();
    }

    @Override
    public void queryBalance(final String cardId) {
        // The cache hit is tested with containsKey, so a stored null is served without a request
        // and shows as 0. A cached value of 1250 is shown as DateUtils.formatBalance(1250) through
        // showBalance, while a fresh query passes the raw int to showBalanceValue.
        if (this.mBalanceMap.containsKey(cardId)) {
            Integer value = this.mBalanceMap.get(cardId);
            int i = value == null ? 0 : value.intValue();
            getView().showBalance(DateUtils.formatBalance(i));
            return;
        }
        // On a cache miss, mModel.queryBalance runs on io, and the result is cached before it is
        // shown.
        this.mSubscriptions.add(Observable.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return DoorCardManagePresenter.this.mModel.queryBalance(DoorCardManagePresenter.this.mContext, cardId);
            }
        }).subscribeOn(Schedulers.io()).compose(bindToPresenter()).subscribe(new LoggingObserver<Integer>() {
            @Override
            public void onNext(Integer balance) {
                super.onNext(balance);
                DoorCardManagePresenter.this.mBalanceMap.put(cardId, balance);
                DoorCardManagePresenter.this.getView().showBalanceValue(balance.intValue());
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // An ApiException gives the view its own message; any other Throwable is logged
                // and replaced by the common error string.
                if (e instanceof ApiException) {
                    DoorCardManagePresenter.this.getView().showBalanceError(((ApiException) e).mErrorMsg);
                    return;
                }
                Logger.error("queryBalance exception", e);
                DoorCardManagePresenter.this.getView().showBalanceError(DoorCardManagePresenter.this.mContext.getString(R.string.error_common));
            }
        }));
    }

    @Override
    public void queryProductConfig(String productId) {
        // This result is not cached. A null response and a failure both pass null to
        // showProductConfig, so the view must treat null as no configuration.
        this.mModel.queryProductInfo(this.mContext, productId, new ResultCallback<DoorCardProductResponseInfo>() {
            @Override
            public void onSuccess(DoorCardProductResponseInfo result) {
                DoorCardManagePresenter.this.getView().showProductConfig(result == null ? null : result.getDoorCardProduct());
            }

            @Override
            public void onFailed(int errorCode, String errorMsg, DoorCardProductResponseInfo responseBody) {
                Logger.error(errorMsg);
                DoorCardManagePresenter.this.getView().showProductConfig(null);
            }
        });
    }

    @Override
    public void queryRechargeURL(final String cardId) {
        // A cache hit answers from the map at once, with no background work.
        if (this.mURLMap.containsKey("recharge_url_" + cardId)) {
            getView().showRechargeUrl(this.mURLMap.get("recharge_url_" + cardId));
            return;
        }
        this.mSubscriptions.add(Observable.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                // The recharge URL comes from mModel.queryCardSerial for this card.
                return DoorCardManagePresenter.this.mModel.queryCardSerial(DoorCardManagePresenter.this.mContext, cardId);
            }
        }).subscribeOn(Schedulers.io()).compose(bindToPresenter()).subscribe(new LoggingObserver<String>() {
            @Override
            public void onNext(String url) {
                super.onNext(url);
                // Only successful results are cached, so a failed lookup is tried again on the
                // next call.
                DoorCardManagePresenter.this.mURLMap.put("recharge_url_" + cardId, url);
                DoorCardManagePresenter.this.getView().showRechargeUrl(url);
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if (e instanceof ApiException) {
                    DoorCardManagePresenter.this.getView().showRechargeUrlError(((ApiException) e).mErrorMsg);
                    return;
                }
                Logger.error("queryRechargeURL exception.", e);
                DoorCardManagePresenter.this.getView().showRechargeUrlError(DoorCardManagePresenter.this.mContext.getString(R.string.error_common));
            }
        }));
    }

    @Override
    public void queryTradeLogURL(final String cardId) {
        // Same cache pattern with the trade_log_url_ prefix; on a miss the value comes from
        // mModel.queryDoorCardToken.
        if (this.mURLMap.containsKey("trade_log_url_" + cardId)) {
            getView().showTradeLogUrl(this.mURLMap.get("trade_log_url_" + cardId));
            return;
        }
        this.mSubscriptions.add(Observable.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return DoorCardManagePresenter.this.mModel.queryDoorCardToken(DoorCardManagePresenter.this.mContext, cardId);
            }
        }).subscribeOn(Schedulers.io()).compose(bindToPresenter()).subscribe(new LoggingObserver<String>() {
            @Override
            public void onNext(String url) {
                super.onNext(url);
                DoorCardManagePresenter.this.mURLMap.put("trade_log_url_" + cardId, url);
                DoorCardManagePresenter.this.getView().showTradeLogUrl(url);
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if (e instanceof ApiException) {
                    DoorCardManagePresenter.this.getView().showRechargeUrlError(((ApiException) e).mErrorMsg);
                    return;
                }
                Logger.error("queryTradeLogURL exception.", e);
                DoorCardManagePresenter.this.getView().showRechargeUrlError(DoorCardManagePresenter.this.mContext.getString(R.string.error_common));
            }
        }));
    }
}
