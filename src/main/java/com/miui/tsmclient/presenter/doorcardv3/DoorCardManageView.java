/*
 * View for the door-card management screen: the card list, the balance as formatted text or as a
 * raw value, the product config, the recharge and trade-log URLs, and their errors. Overwrite
 * results are reported by card id or by code and message.
 */
package com.miui.tsmclient.presenter.doorcardv3;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.DoorCardProduct;

import java.util.List;

import mvp.BaseView;

public interface DoorCardManageView extends BaseView {
    void showBalance(String balance);

    void showBalanceError(String errorMsg);

    void showBalanceValue(int balance);

    void showErrorMessage(int errorType, int messageResId);

    void showMifareCardList(List<CardInfo> list);

    void showOverwriteError(int errorCode, String errorMsg);

    void showOverwriteSuccess(String cardId);

    void showProductConfig(DoorCardProduct doorCardProduct);

    void showRechargeUrl(String url);

    void showRechargeUrlError(String errorMsg);

    void showTradeLogUrl(String url);
}
