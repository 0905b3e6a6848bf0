package com.miui.tsmclient.presenter;

import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.ConfigInfo;

import java.util.List;

import mvp.BaseView;

public interface MiPayView extends BaseView {
    void showMiPayBankCards(List<BankCardInfo> list);

    /** The card list could not be loaded; the message says why. */
    void showError(String message);

    /** No card is bound. */
    void onMiPayListEmpty();

    void showBulletin(String bulletin);

    void showBulletinError(int err, String message);

    void onNoBulletin();

    void showBankDiscount(ConfigInfo.MiPayBankDiscountInfo miPayBankDiscountInfo);

    void showDiscountError(int err, String message);

    void onNoBankDiscount();

    void showBankOptions(List<ConfigInfo.MiPayBankOptionInfo> list);

    /** The options are not there yet (no group map, or an empty list); they are asked for again later. */
    void showBankOptionsError();
}
