package com.miui.tsmclient.presenter;

import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.ConfigInfo;

import java.util.List;

import mvp.BaseView;

public interface MiPayView extends BaseView {
    void showOptionListError(int err, String message);

    void showBulletin(String bulletin);

    void showDiscountError(int err, String message);

    void showBulletinError(String message);

    void showBankDiscount(ConfigInfo.MiPayBankDiscountInfo miPayBankDiscountInfo);

    void showMiPayBankCards(List<BankCardInfo> list);

    /**
     * Pairs with showLoading. Each shown loading state expects a matching hide.
     */
    void hideLoading();

    void showLoading();

    void showBankOptions(List<ConfigInfo.MiPayBankOptionInfo> list);

    /**
     * Two separate signals: the list loading and the data loading complete independently.
     */
    void onMiPayListLoaded();

    void onMiPayDataLoaded();
}
