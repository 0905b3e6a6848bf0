/*
 * Backs the card-management screen. On load it checks cache readiness, network, account and NFC
 * status to decide between loading cards and showing one of the ERROR_ACTION_* states. It also
 * refreshes card faces, card art and bank bulletins in the background. onInit creates and
 * subscribes four models, and the card list arrives later as onChildModelChanged event 1.
 * Background work runs as RxJava observables bound to the presenter and held in mSubscriptions,
 * which onRelease unsubscribes after releasing each model. Shared preferences record the last used
 * card per card type and a trade amount per aid.
 */
package com.miui.tsmclient.presenter;

import android.os.Bundle;

import com.miui.tsmclient.R;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.BulletinResponseInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.SwipeCardErrorInfo;
import com.miui.dalmedor.entity.SwipingCardList;
import com.miui.dalmedor.model.AutoRepairModel;
import com.miui.dalmedor.model.BulletinModel;
import com.miui.dalmedor.model.CacheModel;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.model.SwipeErrorModel;
import com.miui.tsmclient.ui.quick.CardItem;
import com.miui.dalmedor.ui.settings.DoublePressPowerGuideFragment;
import com.miui.dalmedor.util.DialogUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.NetworkUtils;
import com.miui.dalmedor.util.PreferenceUtils;

import tracking.TrackingDispatcher;

import callback.LoggingObserver;
import callback.BulletinCallback;
import miuix.appcompat.app.Fragment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import rx.Observable;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class CardManagePresenter extends BaseTsmPresenter<CardManageView> {
    /**
     * These codes go to CardManageView.showErrorAction. loadCardDataFromCache sends the _VIEW
     * codes when the cache is ready and the _DIALOG codes otherwise.
     */
    public static final int ERROR_ACTION_ACCOUNT_DIALOG = 4;
    public static final int ERROR_ACTION_ACCOUNT_VIEW = 1;
    public static final int ERROR_ACTION_EMPTY_VIEW = 7;
    public static final int ERROR_ACTION_ESE_DISABLE_DIALOG = 6;
    public static final int ERROR_ACTION_ESE_DISABLE_VIEW = 3;
    public static final int ERROR_ACTION_NETWORK_DIALOG = 8;
    public static final int ERROR_ACTION_NFC_DISABLE_DIALOG = 5;
    public static final int ERROR_ACTION_NFC_DISABLE_VIEW = 2;
    private AutoRepairModel mAutoRepairModel;
    private BulletinModel mBulletinModel;
    /**
     * Caches one bulletin per card aid, including null when the server returned none, so each bank
     * card is queried at most once after a successful answer.
     */
    private Map<String, BulletinResponseInfo.BulletinInfo> mBulletinMap = new HashMap<>();
    private CacheModel mCacheModel;
    private SwipeErrorModel mModel;
    /**
     * Holds every background subscription so that onRelease can cancel them all at once.
     */
    private final CompositeSubscription mSubscriptions = new CompositeSubscription();

    /**
     * Returns true as soon as checkNfcStatus succeeds. Otherwise only codes 31 and 33 reach the
     * view, and any other failure code returns false silently.
     */
    private boolean checkNfcEnabled(boolean isDialog) {
        ServiceResult result = this.mModel.checkNfcStatus();
        String message = "";
        if (result.isSuccess()) {
            return true;
        }
        // The local variable i first holds the status code and is then reused for the action code
        // sent to the view.
        int i = result.code;
        // Messages are filled only when isDialog is true; the false case sends empty text.
        String str = isDialog ? mContext.getString(R.string.nfc_off_hint) : message;
        if (isDialog) {
            message = mContext.getString(R.string.nfc_routing_not_ese);
        }
        // With isDialog true, code 31 sends NFC_DISABLE_VIEW (2) with the nfc_off_hint text and
        // code 33 sends ESE_DISABLE_VIEW (3) with the routing text. With isDialog false they send
        // 5 and 6 with empty text.
        if (i != 31) {
            if (i == 33) {
                CardManageView view = getView();
                if (isDialog) {
                    i = 3;
                } else {
                    i = 6;
                }
                view.showErrorAction(i, message);
            }
        } else {
            CardManageView view2 = getView();
            if (isDialog) {
                i = 2;
            } else {
                i = 5;
            }
            view2.showErrorAction(i, str);
        }
        return false;
    }

    /**
     * The card id is always stored. The aid is also stored under one per-type key, checked in
     * order: transit, then MiFare, then bank or QR bank. Other card types record only the id.
     */
    public void changeLastUsedCard(CardInfo cardInfo) {
        PreferenceUtils.putString(getContext(), "key_last_card", cardInfo.getCardId());
        if (cardInfo.isTransCard()) {
            PreferenceUtils.putString(getContext(), "key_last_transit_card", cardInfo.mAid);
        } else if (cardInfo.isMiFareCard()) {
            PreferenceUtils.putString(getContext(), "key_last_mifare_card", cardInfo.mAid);
        } else if (cardInfo.isBankCard() || cardInfo.isQrBankCard()) {
            PreferenceUtils.putString(getContext(), "key_last_mipay_card", cardInfo.mAid);
        }
    }

    /**
     * Ignores null items and non-bank cards. The first call for an aid fetches asynchronously with
     * the "switchCard" scene, and later calls answer from mBulletinMap.
     */
    public void fetchBankBulletin(final CardItem cardItem) {
        if (cardItem != null && cardItem.getCardInfo() != null && cardItem.getCardInfo().isBankCard()) {
            final BankCardInfo bankCard = (BankCardInfo) cardItem.getCardInfo();
            final String aid = bankCard.mAid;
            if (!this.mBulletinMap.containsKey(aid)) {
                Map<String, String> params = new HashMap<>();
                params.put("bankName", bankCard.mBankName);
                params.put("bankCardProduct", bankCard.mCardProductName);
                this.mBulletinModel.loadBulletins("switchCard", bankCard, params, false, new BulletinCallback() {
                    @Override
                    public void onSuccess(int arg1, Object... args) {
                        List<BulletinResponseInfo.BulletinInfo> data = (List) args[0];
                        BulletinResponseInfo.BulletinInfo bulletinInfo = null;
                        // The bulletin is shown only when the list is non-empty and a view is
                        // attached. Null is still stored, so an empty answer is never refetched.
                        if (!(data == null || data.isEmpty() || CardManagePresenter.this.getView() == null)) {
                            bulletinInfo = data.get(0);
                            CardManagePresenter.this.getView().showBulletin(bankCard, bulletinInfo);
                        }
                        CardManagePresenter.this.mBulletinMap.put(aid, bulletinInfo);
                    }

                    @Override
                    public void onFailed(int code, String message, Object... extras) {
                    }
                });
                return;
            }
            Logger.d("fetchBankBulletin from exist map");
            // The cached value may be null when the server had no bulletin for this card.
            getView().showBulletin(bankCard, this.mBulletinMap.get(aid));
        }
    }

    /**
     * Runs updateBackground on a new thread. Only a true result notifies the view and writes the
     * card back to CardInfoManager.
     */
    public void fetchCardInfoFromServer(final CardItem cardItem) {
        if (cardItem != null && cardItem.getCardInfo() != null) {
            final CardInfo cardInfo = cardItem.getCardInfo();
            this.mSubscriptions.add(Observable.fromCallable(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return cardInfo.updateBackground(CardManagePresenter.this.mContext);
                }
            }).subscribeOn(Schedulers.newThread()).compose(bindToPresenter()).subscribe(new LoggingObserver<Boolean>("updateCardFaceFromServer complete.", "updateCardFaceFromServer error.") {
                @Override
                public void onNext(Boolean o) {
                    if (o.booleanValue()) {
                        CardManagePresenter.this.getView().onCardFaceUpdated(cardItem);
                        CardInfoManager.getInstance(CardManagePresenter.this.getContext()).put(cardInfo);
                    }
                }
            }));
        }
    }

    /**
     * With a ready cache, the checks run in order: no stored card, no account, then NFC. Without a
     * ready cache, the order is network, account, then NFC, and the cache is fetched on the io
     * scheduler.
     */
    public void loadCardDataFromCache(final CardInfoManager.CacheLauncher initCacheLauncher) {
        if (this.mCacheModel.isCacheReady()) {
            if (!CardInfoManager.getInstance(this.mContext).hasCard()) {
                // Only the account view carries a message.
                getView().showErrorAction(ERROR_ACTION_EMPTY_VIEW, "");
            } else if (!this.mModel.hasAccount()) {
                getView().showErrorAction(ERROR_ACTION_ACCOUNT_VIEW, this.mContext.getString(R.string.no_login));
            } else if (checkNfcEnabled(true)) {
                this.mModel.loadCards(initCacheLauncher);
            }
        } else if (!NetworkUtils.isNetworkAvailable(this.mContext)) {
            getView().showErrorAction(ERROR_ACTION_NETWORK_DIALOG, "");
        } else if (!this.mModel.hasAccount()) {
            getView().showErrorAction(ERROR_ACTION_ACCOUNT_DIALOG, "");
        } else if (checkNfcEnabled(false)) {
            // Each outcome of the fetch below calls hideLoading, which pairs with this call.
            getView().showLoading();
            this.mSubscriptions.add(Observable.fromCallable(new Callable<ServiceResult>() {
                @Override
                public ServiceResult call() {
                    return CardManagePresenter.this.mCacheModel.fetchCardCache();
                }
            }).subscribeOn(Schedulers.io()).compose(bindToPresenter()).subscribe(new LoggingObserver<ServiceResult>() {
                @Override
                public void onNext(ServiceResult result) {
                    super.onNext(result);
                    if (result.isSuccess()) {
                        // data[0] is a Boolean saying whether the account has cards. False shows
                        // the empty view and marks the cache as holding no card.
                        Object[] data = result.data;
                        if (data.length > 0) {
                            if (((Boolean) data[0]).booleanValue()) {
                                CardManagePresenter.this.mModel.loadCards(initCacheLauncher);
                            } else {
                                CardManagePresenter.this.getView().showErrorAction(ERROR_ACTION_EMPTY_VIEW, "");
                                CardManagePresenter.this.mCacheModel.setNoCard(true);
                            }
                            CardManagePresenter.this.getView().hideLoading();
                            return;
                        }
                    }
                    // Reached on failure or on success with empty data. Code 2 shows the network
                    // dialog, 10 the NFC dialog and 14 the account dialog; any other code, such as
                    // 5, shows the empty view.
                    int i = result.code;
                    if (i != 2) {
                        if (i != 10) {
                            if (i != 14) {
                                CardManagePresenter.this.getView().showErrorAction(ERROR_ACTION_EMPTY_VIEW, "");
                            } else {
                                CardManagePresenter.this.getView().showErrorAction(ERROR_ACTION_ACCOUNT_DIALOG, "");
                            }
                        } else {
                            CardManagePresenter.this.getView().showErrorAction(ERROR_ACTION_NFC_DISABLE_DIALOG, "");
                        }
                    } else {
                        CardManagePresenter.this.getView().showErrorAction(ERROR_ACTION_NETWORK_DIALOG, "");
                    }
                    CardManagePresenter.this.getView().hideLoading();
                }
            }));
        }
    }

    @Override
    protected void onChildModelChanged(int i, Bundle bundle) {
        super.onChildModelChanged(i, bundle);
        // Event 1 carries the SwipingCardList under "switch_page_data". Integer.MAX_VALUE shows
        // the empty view.
        if (i == 1) {
            getView().onCardListLoaded((SwipingCardList) bundle.getParcelable("switch_page_data"));
        } else if (i == Integer.MAX_VALUE) {
            getView().showErrorAction(ERROR_ACTION_EMPTY_VIEW, "");
        }
    }

    @Override
    protected void onInit() {
        super.onInit();
        this.mModel = new SwipeErrorModel();
        subscribe(this.mModel);
        this.mBulletinModel = new BulletinModel();
        subscribe(this.mBulletinModel);
        // AutoRepairModel is the only model built with the context, so the base onInit runs first.
        this.mAutoRepairModel = new AutoRepairModel(this.mContext);
        subscribe(this.mAutoRepairModel);
        this.mCacheModel = new CacheModel();
        subscribe(this.mCacheModel);
    }

    /**
     * Releases the four models, then unsubscribes all background work so pending results no longer
     * reach the view.
     */
    @Override
    protected void onRelease() {
        this.mBulletinModel.release();
        this.mModel.release();
        this.mAutoRepairModel.release();
        this.mCacheModel.release();
        this.mSubscriptions.unsubscribe();
    }

    public void restartNfc() {
        // Reports tracking event 103 before starting the model's auto-repair.
        TrackingDispatcher.getInstance().reportEvent(103);
        this.mAutoRepairModel.startAutoRepair();
    }

    /**
     * When cardInfo is null, the card is looked up by cardId. It is written back only if the
     * balance changed; for example, a stored 500 against a new 500 causes no write.
     */
    public void saveBalance(CardInfo cardInfo, String cardId, int balance) {
        if (cardInfo == null) {
            cardInfo = CardInfoManager.getInstance(this.mContext).getCardInfo(cardId);
        }
        if (cardInfo != null && cardInfo.mCardBalance != balance) {
            cardInfo.mCardBalance = balance;
            CardInfoManager.getInstance(getContext()).put(cardInfo);
        }
    }

    public void setDoublePressPower(final Fragment activity, final CardInfo cardInfo) {
        this.mSubscriptions.add(Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                Bundle args = DoublePressPowerGuideFragment.buildDialogArguments(CardManagePresenter.this.getContext());
                // The guide is shown only when the built arguments exist and carry the show flag.
                // After showing it, the double-press power key is set to true.
                if (args != null && args.getBoolean("show_double_press_power_guide", false)) {
                    args.putParcelable("card_info", cardInfo);
                    DoublePressPowerGuideFragment fragment = new DoublePressPowerGuideFragment();
                    fragment.setArguments(args);
                    DialogUtils.showDialogAllowingStateLoss(fragment, activity.getFragmentManager(), "miuix");
                    DoublePressPowerGuideFragment.setDoublePressPowerKey(CardManagePresenter.this.getContext(), true);
                }
                // Always returns TRUE; the observer only logs the outcome.
                return Boolean.TRUE;
            }
        }).subscribeOn(Schedulers.io()).compose(bindToPresenter()).subscribe(new LoggingObserver<Boolean>("set double press power failed")));
    }

    public void storeTradeAmount(String aid, int amount) {
        // The aid itself is the preference key and the amount is stored as its decimal string.
        PreferenceUtils.saveString(this.mContext, aid, String.valueOf(amount));
    }

    /**
     * In the background, fetches updated art for the card, parses it into the same instance and
     * saves it. The view is notified afterwards only if still attached.
     */
    public void updateCardArtFromServer(CardInfo cardInfo) {
        final CardInfo card = cardInfo;
        this.mSubscriptions.add(Observable.fromCallable(new Callable<CardInfo>() {
            @Override
            public CardInfo call() throws Exception {
                card.parseCardFromJson(CardManagePresenter.this.mModel.getUpdateArt(card));
                CardInfoManager.getInstance(CardManagePresenter.this.getContext()).put(card);
                return card;
            }
        }).subscribeOn(Schedulers.io()).compose(bindToPresenter()).subscribe(new LoggingObserver<CardInfo>("updateCardArtFromServer complete.", "updateCardArtFromServer error.") {
            @Override
            public void onNext(CardInfo o) {
                CardManageView view = CardManagePresenter.this.getView();
                if (o != null && view != null) {
                    view.onCardArtUpdated(o);
                }
            }
        }));
    }

    public void uploadErrorInfo(SwipeCardErrorInfo info) {
        // Hands the swipe error record to SwipeErrorModel.
        this.mModel.addErrorInfo(info);
    }
}
