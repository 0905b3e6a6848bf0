/*
 * Contract between a bank card list screen and its presenter. Each load method has matching view
 * callbacks for success, empty and error; the list error carries only a message, while option,
 * discount and bulletin errors also carry a code. onCardUpdated receives card numbers as strings,
 * and onNetWorkError takes no arguments.
 */
package com.miui.tsmclient.presenter;

import com.miui.tsmclient.common.mvp.IPresenter;
import com.miui.tsmclient.common.mvp.IView;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.ConfigInfo;

import java.util.List;
import java.util.Map;

public interface MiPayCardListContract {
    interface View extends IView {
        void onRequestListSuccess(List<BankCardInfo> result);
        void onRequestListEmpty();
        void onRequestListError(String errorMsg);

        void onCardUpdated(List<String> cardNumList);
        void onRequestOptionSuccess(List<ConfigInfo.MiPayBankOptionInfo> optionInfo);
        void onRequestOptionEmpty();
        void onRequestOptionError(int errorCode, String errorMsg);

        void onRequestDiscountSuccess(ConfigInfo.MiPayBankDiscountInfo discountInfo);
        void onRequestDiscountEmpty();
        void onRequestDiscountError(int errorCode, String errorMsg);

        void onRequestBulletinSuccess(String result);
        void onRequestBulletinEmpty();
        void onRequestBulletinError(int errorCode, String errorMsg);

        void onNetWorkError();
    }

    interface Presenter extends IPresenter<View> {
        void loadMiPayList();
        void loadOptionList(BankCardInfo cardInfo);
        void loadExcludingSuffixBankList(BankCardInfo cardInfo);
        void loadBankDiscount(BankCardInfo cardInfo);
        /**
         * Unlike the other loads, this takes an extra status string and a map of parameters
         * besides the card.
         */
        void loadBulletin(String advertisementStatus, CardInfo cardInfo, Map<String, String> params);
    }
}
