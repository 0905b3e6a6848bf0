/*
 * Presenter for the Mi Pay bank card list screen and each card's extras. loadMiPayList reads cards
 * from CardInfoManager on an io thread and turns off the bank-name suffix for configured issuers.
 * It then reports the card count through a callback and hands the list to the view on the main
 * thread. loadOptionList does the same for a card's option list and caches the raw JSON in
 * preferences as a fallback. Discount and bulletin lookups go through BankCardConfigModel
 * callbacks instead. Each result checks for a view before calling it. Each Rx load cancels its own
 * previous run, and release cancels both and releases the model.
 */
package com.miui.tsmclient.presenter;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.miui.tsmclient.R;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.BulletinResponseInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.ConfigInfo;
import com.miui.dalmedor.entity.GroupConfigInfo;
import com.miui.dalmedor.entity.QrBankCardInfo;
import com.miui.dalmedor.model.BankCardConfigModel;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.dalmedor.ui.BundleCallback;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.CardSettingsAdapter;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.PreferenceUtils;
import callback.BulletinCallback;
import callback.LoggingObserver;
import card.api.ApiException;
import rx.android.schedulers.AndroidSchedulers;
import network.ResultCallback;
import mvp.BaseModel;
import mvp.BaseView;
import rx.Observable;
import rx.Subscription;
import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class MiPayBindListPresenterImpl extends BaseTsmPresenter<MiPayView> implements MiPayPresenter {
    /**
     * Created in onInit and never subscribed here, so its results arrive only through the
     * callbacks passed to it, not through onChildModelChanged.
     */
    private BankCardConfigModel mMipayBindListModel;
    /**
     * The card list load that is running. A new loadMiPayList call or release cancels it.
     */
    protected Subscription mSubscription;
    /**
     * The option list load that is running. A new loadOptionList call or release cancels it.
     */
    protected Subscription mOptionSubscription;

    @Override
    public void attach(BaseView view) {
        super.attach(view);
    }

    @Override
    public void detach() {
        super.detach();
    }

    /**
     * Runs on the io thread inside loadMiPayList. It returns an empty list, never null, when there
     * are no cards. QR cards go in as QrBankCardInfo and every other card is cast to BankCardInfo,
     * so every non-QR card must be a BankCardInfo.
     */
    private List<BankCardInfo> buildBankCardInfoList() {
        List<CardInfo> bankCardList = loadBankCards();
        List<BankCardInfo> cardInfoList = new ArrayList<>();
        if (bankCardList != null && !bankCardList.isEmpty()) {
            for (CardInfo cardInfo : bankCardList) {
                if (cardInfo.isQrBankCard()) {
                    QrBankCardInfo qrBankCardInfo = (QrBankCardInfo) cardInfo;
                    cardInfoList.add(qrBankCardInfo);
                } else {
                    BankCardInfo bankCardInfo = (BankCardInfo) cardInfo;
                    cardInfoList.add(bankCardInfo);
                }
            }
        }
        return cardInfoList;
    }

    /**
     * Reads the first entry under MIPAY_EXCLUDE_SUFFIX_BANK_LIST as a JSON array of issuer ids. It
     * sets mShowBankNameSuffix to false, in place, on each card whose mIssuerId appears in that
     * array, and never sets the flag back to true. For example, an entry listing one issuer id
     * turns the suffix off only for cards with that id. With no config, no group map or no entry,
     * the cards are left untouched.
     */
    private void applyExcludeSuffixRules(List<BankCardInfo> bankCardList) {
        GroupConfigInfo groupConfig = mMipayBindListModel.queryExcludeSuffix(null);
        if (groupConfig != null && groupConfig.getGroupConfigMap() != null) {
            List<String> excludeSuffixBankList = groupConfig.getContentList(null, "MIPAY_EXCLUDE_SUFFIX_BANK_LIST");
            if (excludeSuffixBankList != null && !excludeSuffixBankList.isEmpty()) {
                List<String> excludeIssuers = new Gson().fromJson(excludeSuffixBankList.get(0), new TypeToken<List<String>>() {
                }.getType());
                if (!CollectionUtils.isListEmpty(bankCardList)) {
                    for (BankCardInfo bankCard : bankCardList) {
                        if (excludeIssuers.contains(bankCard.mIssuerId)) {
                            bankCard.mShowBankNameSuffix = false;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void loadOptionList(final BankCardInfo bankCardInfo, final CardSettingsAdapter optionAdapter) {
        if (mOptionSubscription != null) {
            mOptionSubscription.unsubscribe();
        }
        // The callable runs on an io thread. It also binds the parsed options into optionAdapter
        // there, before onNext sees the result.
        mOptionSubscription = Observable.fromCallable(new Callable<GroupConfigInfo>() {
            @Override
            public GroupConfigInfo call() throws Exception {
                GroupConfigInfo groupConfig = mMipayBindListModel.queryOptionGroups(bankCardInfo);
                if (groupConfig != null) {
                    List<String> optionList = groupConfig.getContentList(null, "MIPAY_OPTION_LIST");
                    if (optionList != null && !optionList.isEmpty()) {
                        // The entry is parsed here for the adapter and parsed again in onNext for
                        // the view.
                        List<ConfigInfo.MiPayBankOptionInfo> optionLists = MiPayBindListPresenterImpl.this.handleOptionListByGson(optionList.get(0));
                        if (optionAdapter != null) {
                            optionAdapter.bindCards(optionLists, bankCardInfo);
                        }
                    }
                }
                return groupConfig;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new LoggingObserver<GroupConfigInfo>() {
            @Override
            public void onNext(GroupConfigInfo configInfo) {
                super.onNext(configInfo);
                // The view may have gone while the query ran; in that case nothing is shown and
                // nothing is cached.
                if (getView() == null) {
                    return;
                }
                if (configInfo != null) {
                    // A result without a group map counts as not ready. The options are reported
                    // as not loaded and it does not fall back to the cached options.
                    if (configInfo.getGroupConfigMap() == null) {
                        getView().showBankOptionsError();
                        return;
                    }
                    List<String> optionList = configInfo.getContentList(null, "MIPAY_OPTION_LIST");
                    if (optionList != null && !optionList.isEmpty()) {
                        // The raw entry is cached before it is parsed. An entry that parses to an
                        // empty list therefore still replaces the cached one, and a later fallback
                        // to the cache then shows the error too.
                        PreferenceUtils.putString(mContext, "MI_PAY_SHARE_PREF_OPTION", optionList.get(0));
                        List<ConfigInfo.MiPayBankOptionInfo> optionLists = handleOptionListByGson(optionList.get(0));
                        if (optionLists != null && !optionLists.isEmpty()) {
                            getView().showBankOptions(optionLists);
                        } else {
                            getView().showBankOptionsError();
                        }
                    } else {
                        getView().showBankOptionsError();
                    }
                } else {
                    // A null result falls back to the cached JSON. The empty default parses to an
                    // empty list and ends in showBankOptionsError.
                    String optionListString = PreferenceUtils.getString(mContext, "MI_PAY_SHARE_PREF_OPTION", "");
                    List<ConfigInfo.MiPayBankOptionInfo> optionLists = handleOptionListByGson(optionListString);
                    if (optionLists != null && !optionLists.isEmpty()) {
                        getView().showBankOptions(optionLists);
                    } else {
                        getView().showBankOptionsError();
                    }
                }
            }
        });
    }

    /**
     * Null or empty text gives an empty list. Otherwise the JSON array is parsed into
     * MiPayBankOptionInfo items and copied into a new list, so the caller never holds the list
     * Gson returned.
     */
    public List<ConfigInfo.MiPayBankOptionInfo> handleOptionListByGson(String optionList) {
        List result = new ArrayList();
        if (!TextUtils.isEmpty(optionList)) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            Gson gson = gsonBuilder.create();
            result.addAll((List) gson.fromJson(optionList, new TypeToken<List<ConfigInfo.MiPayBankOptionInfo>>() {
            }.getType()));
        }
        return result;
    }

    /**
     * Refreshes and returns the card set that matches the login state: signed-in users get bank
     * cards, everyone else gets QR bank cards.
     */
    public List<CardInfo> loadBankCards() {
        if (AppEnvironment.isLoggedIn()) {
            CardInfoManager.getInstance(mContext).updateCards(new BankCardInfo());
        } else {
            CardInfoManager.getInstance(mContext).updateCards(new QrBankCardInfo());
        }
        return AppEnvironment.isLoggedIn() ? CardInfoManager.getInstance(mContext).getBankCards(null) : CardInfoManager.getInstance(mContext).getQrBankCards(null);
    }

    @Override
    public void loadBankDiscount(BankCardInfo cardInfo) {
        // Both callbacks check for a view first, so a result that arrives after detach is dropped.
        mMipayBindListModel.queryBankDiscount(cardInfo, new ResultCallback<GroupConfigInfo>() {
            @Override
            public void onSuccess(GroupConfigInfo groupConfigResult) {
                if (getView() == null) {
                    return;
                }

                // No group map, or a missing or empty discount entry, reports that there is no discount
                // instead of showing a discount.
                if (groupConfigResult.getGroupConfigMap() == null) {
                    getView().onNoBankDiscount();
                    return;
                }
                List<String> bankDiscountInfoList = groupConfigResult.getContentList(null, "MIPAY_BANK_DISCOUNT");
                if (bankDiscountInfoList != null && !bankDiscountInfoList.isEmpty()) {
                    Gson gson = new Gson();
                    // Only the first entry is read, parsed as a single discount object; if that
                    // parse gives null, it also counts as no discount.
                    ConfigInfo.MiPayBankDiscountInfo discountInfo = gson.fromJson(bankDiscountInfoList.get(0), ConfigInfo.MiPayBankDiscountInfo.class);
                    if (discountInfo != null) {
                        getView().showBankDiscount(discountInfo);
                    } else {
                        getView().onNoBankDiscount();
                    }
                } else {
                    getView().onNoBankDiscount();
                }
            }

            @Override
            public void onFailed(int errorCode, String errorMessage, GroupConfigInfo groupConfigInfo) {
                if (getView() != null) {
                    // On failure, the model's code and message go straight to the view.
                    getView().showDiscountError(errorCode, errorMessage);
                }
            }
        });
    }

    @Override
    public void loadBulletin(String routeName, CardInfo bankCardInfo, Map<String, String> routeParams) {
        mMipayBindListModel.getBulletinsAsync(routeName, bankCardInfo, routeParams, new BulletinCallback() {
            @Override
            public void onSuccess(int requestId, Object... result) {
                if (getView() == null) {
                    return;
                }
                // The first result argument must be the bulletin list, and only the content of its
                // first bulletin is shown.
                List bulletins = (List) result[0];
                if (bulletins != null && !bulletins.isEmpty()) {
                    BulletinResponseInfo.BulletinInfo bulletin = (BulletinResponseInfo.BulletinInfo) bulletins.get(0);
                    getView().showBulletin(bulletin.getContent());
                } else {
                    getView().onNoBulletin();
                }
            }

            @Override
            public void onFailed(int requestId, String errorMessage, Object... extra) {
                if (getView() != null) {
                    // The requestId goes to the view as the error's first argument.
                    getView().showBulletinError(requestId, errorMessage);
                }
            }
        });
    }

    @Override
    public void loadMiPayList(final BundleCallback listCallback) {
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
        // The list is built and the callback is called on the io thread. So listCallback runs off
        // the main thread and before the view gets the list.
        mSubscription = Observable.fromCallable(new Callable<List<BankCardInfo>>() {
            @Override
            public List<BankCardInfo> call() throws Exception {
                List<BankCardInfo> bankCardList = buildBankCardInfoList();
                applyExcludeSuffixRules(bankCardList);
                if (listCallback != null) {
                    Bundle results = new Bundle();
                    // The count is taken after the suffix rules run. Because buildBankCardInfoList
                    // never returns null, this gives 0 only when there are no cards. For example,
                    // three cards put 3 under card_detail_adapter_card_count.
                    results.putInt("card_detail_adapter_card_count", CollectionUtils.isListEmpty(bankCardList) ? 0 : bankCardList.size());
                    listCallback.accept(results);
                }
                return bankCardList;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new LoggingObserver<List<BankCardInfo>>("getCardsFromNetwork complete", "getCardsFromNetwork error occurred") {
            @Override
            public void onNext(List<BankCardInfo> bankCardInfos) {
                if (getView() != null) {
                    // An empty list goes to onMiPayListEmpty and is never passed to
                    // showMiPayBankCards.
                    if (bankCardInfos.isEmpty()) {
                        getView().onMiPayListEmpty();
                    } else {
                        getView().showMiPayBankCards(bankCardInfos);
                    }
                }
            }

            @Override
            public void onError(Throwable throwable) {
                if (getView() != null) {
                    // An ApiException is mapped to a message from its code and text. Any other
                    // error shows the generic server-response string.
                    if (throwable instanceof ApiException) {
                        ApiException exception = (ApiException) throwable;
                        getView().showError(ErrorMessages.getErrorMessage(mContext, exception.mErrorCode, exception.mErrorMsg));
                    } else {
                        getView().showError(mContext.getString(R.string.error_server_response));
                    }
                }
            }
        });
    }

    /**
     * Cancels both Rx loads before releasing the model, so no later result reaches the view. The
     * model must exist, so this needs onInit to have run.
     */
    @Override
    public void release() {
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
        if (mOptionSubscription != null) {
            mOptionSubscription.unsubscribe();
        }
        mMipayBindListModel.release();
        super.release();
    }

    /**
     * subscribe and unsubscribe are protected in BaseTsmPresenter. These overrides only delegate
     * to it, and they make both methods public.
     */
    @Override
    public void subscribe(BaseModel model) {
        super.subscribe(model);
    }

    @Override
    public void unsubscribe(BaseModel model) {
        super.unsubscribe(model);
    }

    @Override
    protected void onInit() {
        super.onInit();
        // Built once per init with the presenter's context, and every load method uses it.
        mMipayBindListModel = BankCardConfigModel.create(getContext());
    }
}
