/*
 * Presenter for a card list screen. It loads the cards held by CardInfoManager on an IO thread and
 * delivers them on the main thread. Through MiPayBindListModel it also fetches option, bulletin,
 * discount and excluded-suffix-bank configuration and forwards each result to the attached view.
 * init must run before any other call because it sets the context and the model, and release
 * cancels a pending card load and releases the model. Each callback checks getView() first, so
 * results that arrive after detach are dropped, and the first option-list JSON string is cached in
 * preferences so a failed request can still show the last good list.
 */
package com.miui.tsmclient.presenter;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.miui.tsmclient.R;
import com.miui.tsmclient.common.mvp.IModel;
import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.tsmclient.common.task.SimpleSubscriber;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.BulletinResponseInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.ConfigInfo;
import com.miui.dalmedor.entity.GroupConfigInfo;
import com.miui.dalmedor.entity.QrBankCardInfo;
import com.miui.dalmedor.model.ErrorCode;
import com.miui.tsmclient.model.MiPayBindListModel;
import card.api.ApiException;
import com.miui.tsmclient.util.EnvironmentConfig;
import com.miui.dalmedor.util.PrefUtils;
import com.miui.tsmclientsdk.MiTsmCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MiPayCardListPresenter extends BasePresenter<MiPayCardListContract.View> implements MiPayCardListContract.Presenter {

    /**
     * Preference key under which loadOptionList stores the first option-list JSON string on
     * success and reads it back on failure.
     */
    private static final String MI_PAY_SHARE_PREF_OPTION = "MI_PAY_SHARE_PREF_OPTION";

    /**
     * Holds the in-flight card-list load; loadMiPayList cancels it before starting another, and
     * release cancels it.
     */
    protected Subscription mSubscription;
    /**
     * Created in init; release calls release on it, so calling release before init throws a
     * NullPointerException.
     */
    private MiPayBindListModel mMipayBindListModel;
    private Context mContext;

    @Override
    public void init(Context context, Bundle bundle) {
        mContext = context;
        mMipayBindListModel = MiPayBindListModel.create(context);
    }

    @Override
    public void attach(MiPayCardListContract.View view) {
        super.attach(view);
    }

    @Override
    public void detach() {
        super.detach();
    }

    @Override
    public void release() {
        // Null until loadMiPayList has run at least once.
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
        mMipayBindListModel.release();
        super.release();
    }

    @Override
    public void subscribe(IModel model) {
        super.subscribe(model);
    }

    @Override
    public void unsubscribe(IModel model) {
        super.unsubscribe(model);
    }

    @Override
    public void loadMiPayList() {
        // Cancelling the earlier load means only the newest request can reach the view, so two
        // quick reloads never deliver results out of order.
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
        // The card lookup runs on Schedulers.io() and its result is observed on the Android main
        // thread, where the view callbacks are made.
        mSubscription = Observable
                .fromCallable(new Callable<List<BankCardInfo>>() {
                    @Override
                    public List<BankCardInfo> call() throws Exception {
                        List<BankCardInfo> bankCardInfoList = getMiPayListByNetwork();
                        // A null result becomes an empty list, so onNext can call isEmpty without
                        // a null check.
                        return bankCardInfoList == null ? Collections.<BankCardInfo>emptyList() : bankCardInfoList;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SimpleSubscriber<List<BankCardInfo>>("getCardsFromNetwork complete", "getCardsFromNetwork error occurred") {
                    @Override
                    public void onNext(List<BankCardInfo> bankCardInfoList) {
                        // The view may have detached while the load was running, in which case the
                        // result is dropped.
                        if (getView() != null) {
                            if (bankCardInfoList.isEmpty()) {
                                getView().onRequestListEmpty();
                            } else {
                                getView().onRequestListSuccess(bankCardInfoList);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (getView() != null) {
                            // An ApiException's code and message are turned into display text by
                            // ErrorCode.getErrorText; any other throwable shows the generic
                            // server-error string.
                            if (e instanceof ApiException) {
                                ApiException authError = (ApiException) e;
                                getView().onRequestListError(ErrorCode.getErrorText(mContext, authError.mErrorCode, authError.mErrorMsg));
                            } else {
                                getView().onRequestListError(mContext.getString(R.string.error_server_response));
                            }
                        }
                    }

                });
    }

    /**
     * Refreshes CardInfoManager for one card type chosen by NFC support, BankCardInfo on NFC
     * devices and QrBankCardInfo otherwise, then reads back the matching list with a null filter
     * argument. loadMiPayList calls it from the IO thread.
     */
    public List<CardInfo> loadBankCards() {
        CardInfoManager.getInstance(mContext).updateCards(EnvironmentConfig.isSupportNfc() ? new BankCardInfo() : new QrBankCardInfo());
        return EnvironmentConfig.isSupportNfc() ? CardInfoManager.getInstance(mContext).getBankCards(null)
                : CardInfoManager.getInstance(mContext).getQrBankCards(null);
    }


    /**
     * Copies the CardInfo list into a BankCardInfo list; a null or empty input yields an empty
     * list, so the result is never null.
     */
    private List<BankCardInfo> getMiPayListByNetwork() {
        List<CardInfo> cardInfoList = loadBankCards();
        List<BankCardInfo> bankCardInfoList = new ArrayList<>();
        if (cardInfoList != null && !cardInfoList.isEmpty()) {
            for (CardInfo cardInfo : cardInfoList) {
                // QR cards are cast to QrBankCardInfo and all others to BankCardInfo, and both go
                // into the same list, so QrBankCardInfo must be assignable to BankCardInfo; a card
                // that is neither throws ClassCastException.
                if (cardInfo.isQrBankCard()) {
                    bankCardInfoList.add((QrBankCardInfo) cardInfo);
                } else {
                    bankCardInfoList.add((BankCardInfo) cardInfo);
                }
            }
        }
        return bankCardInfoList;
    }

    @Override
    public void loadOptionList(BankCardInfo bankCardInfo) {
        mMipayBindListModel.queryOptionGroupConfig(bankCardInfo, new ResponseListener<GroupConfigInfo>() {
            @Override
            public void onSuccess(GroupConfigInfo groupConfigInfo) {
                if (getView() == null) {
                    return;
                }
                // When groupConfigInfo itself is null, no view callback is made at all.
                if (groupConfigInfo != null) {
                    if (groupConfigInfo.getGroupConfigMap() == null) {
                        getView().onRequestOptionEmpty();
                        return;
                    }
                    // Only the first string of the MIPAY_OPTION_LIST content is used;
                    // handleOptionListByGson parses it as a JSON array of option entries.
                    List<String> optionItemInfoList = groupConfigInfo.getContentList(null, "MIPAY_OPTION_LIST");
                    if (optionItemInfoList == null || optionItemInfoList.isEmpty()) {
                        getView().onRequestOptionEmpty();
                    } else {
                        //缓存，之后不显示加载视图可显示出来
                        PrefUtils.putString(mContext, MI_PAY_SHARE_PREF_OPTION, optionItemInfoList.get(0));

                        List<ConfigInfo.MiPayBankOptionInfo> list =
                                handleOptionListByGson(optionItemInfoList.get(0));
                        if (list == null || list.isEmpty()) {
                            getView().onRequestOptionEmpty();
                        } else {
                            getView().onRequestOptionSuccess(list);
                        }
                    }
                }
            }

            /**
             * 请求服务端失败，使用缓存
             * @param errorCode 错误码
             * @param errorMsg 错误信息
             * @param groupConfigInfo
             */
            @Override
            public void onFailed(int errorCode, String errorMsg, GroupConfigInfo groupConfigInfo) {
                // The fallback is the string cached by the last successful response; with nothing
                // cached, the empty default makes handleOptionListByGson return an empty list and
                // the view gets onRequestOptionEmpty.
                if (getView() != null) {
                    String cacheInfo = PrefUtils.getString(mContext, MI_PAY_SHARE_PREF_OPTION, "");
                    List<ConfigInfo.MiPayBankOptionInfo> list =
                            handleOptionListByGson(cacheInfo);
                    if (list == null || list.isEmpty()) {
                        getView().onRequestOptionEmpty();
                    } else {
                        getView().onRequestOptionSuccess(list);
                    }
                }
            }
        });
    }

    @Override
    public void loadBulletin(String qrBankCardCpLogo, CardInfo qrBankCardInfo, Map<String, String> bulletinInfoMap) {
        // The model reports back through MiTsmCallback, and only the first bulletin's content is
        // shown.
        mMipayBindListModel.getBulletinListAsync(qrBankCardCpLogo, qrBankCardInfo, bulletinInfoMap, new MiTsmCallback() {
            @Override
            public void onSuccess(int serviceId, Object... bulletins) {
                if (getView() == null) {
                    return;
                }
                // bulletins must hold at least one element, and that element must be a list of
                // BulletinInfo or null.
                List<BulletinResponseInfo.BulletinInfo> bulletinInfoList = (List<BulletinResponseInfo.BulletinInfo>) bulletins[0];
                if (bulletinInfoList == null || bulletinInfoList.isEmpty()) {
                    getView().onRequestBulletinEmpty();
                } else {
                    getView().onRequestBulletinSuccess(bulletinInfoList.get(0).getContent());
                }
            }

            @Override
            public void onFail(int serviceId, String errorMsg, Object... objects) {
                if (getView() != null) {
                    getView().onRequestBulletinError(serviceId, errorMsg);
                }
            }
        });
    }

    @Override
    public void loadBankDiscount(BankCardInfo bankCardInfo) {
        mMipayBindListModel.queryDiscountGroupConfig(bankCardInfo, new ResponseListener<GroupConfigInfo>() {
            @Override
            public void onSuccess(GroupConfigInfo groupConfigInfo) {
                if (getView() == null) {
                    return;
                }
                // Unlike loadOptionList, this success path calls getGroupConfigMap without first
                // checking groupConfigInfo for null.
                if (groupConfigInfo.getGroupConfigMap() == null) {
                    getView().onRequestDiscountEmpty();
                    return;
                }
                List<String> bankDiscountInfoList = groupConfigInfo.getContentList(null, "MIPAY_BANK_DISCOUNT");
                if (bankDiscountInfoList == null || bankDiscountInfoList.isEmpty()) {
                    getView().onRequestDiscountEmpty();
                } else {
                    // The first MIPAY_BANK_DISCOUNT string is parsed as one MiPayBankDiscountInfo
                    // object rather than a list; if the parse yields null, the view is told the
                    // discount is empty.
                    ConfigInfo.MiPayBankDiscountInfo miPayBankDiscountInfo = new Gson().fromJson(bankDiscountInfoList.get(0), ConfigInfo.MiPayBankDiscountInfo.class);
                    if (miPayBankDiscountInfo != null) {
                        getView().onRequestDiscountSuccess(miPayBankDiscountInfo);
                    } else {
                        getView().onRequestDiscountEmpty();
                    }
                }
            }

            @Override
            public void onFailed(int i, String s, GroupConfigInfo groupConfigInfo) {
                if (getView() != null) {
                    getView().onRequestDiscountError(i, s);
                }
            }
        });
    }

    /**
     * Parses a JSON array string into option entries with Gson; a null or empty string returns an
     * empty list without parsing, and malformed JSON makes Gson throw to the caller.
     */
    public List<ConfigInfo.MiPayBankOptionInfo> handleOptionListByGson(String response)
    {
        List<ConfigInfo.MiPayBankOptionInfo> optionInfoList = new ArrayList<>();
        if(!TextUtils.isEmpty(response)) {
            Gson gson = new GsonBuilder().create();
            optionInfoList.addAll(gson.fromJson(response, new TypeToken<List<ConfigInfo.MiPayBankOptionInfo>>(){}.getType()));
        }
        return optionInfoList;
    }

    @Override
    public void loadExcludingSuffixBankList(BankCardInfo bankCardInfo) {
        mMipayBindListModel.queryExcludingSuffixBankGroupConfigList(bankCardInfo, new ResponseListener<GroupConfigInfo>() {
            @Override
            public void onSuccess(GroupConfigInfo groupConfigInfo) {
                if (getView() == null) {
                    return;
                }
                // Without a config map the method returns without any view callback, so the view
                // is not updated.
                if (groupConfigInfo.getGroupConfigMap() == null) {
                    return;
                }
                // The first content string is parsed as a JSON array of strings and passed whole
                // to onCardUpdated.
                List<String> bankIdList = groupConfigInfo.getContentList(null, "MIPAY_EXCLUDE_SUFFIX_BANK_LIST");
                if (bankIdList != null && !bankIdList.isEmpty()) {
                    List<String> bankInfoList = new Gson().fromJson(bankIdList.get(0), new TypeToken<List<String>>() {
                    }.getType());
                    getView().onCardUpdated(bankInfoList);
                }
            }

            // Failures are not passed on; the view receives no callback.
            @Override
            public void onFailed(int i, String s, GroupConfigInfo groupConfigInfo) {
            }
        });
    }
}
