/*
 * Door-card management operations: load the Mifare card list, report an overwritten sector, query
 * the balance, product config and two per-card URLs, and clear cached balances.
 */
package com.miui.tsmclient.presenter.doorcardv3;

import com.miui.dalmedor.ui.BundleCallback;

import mvp.BasePresenter;

public interface IDoorCardManagePresenter extends BasePresenter {
    void clearBalanceCache();

    void loadMifareCardList(BundleCallback bundleCallback);

    void noticeServerCardSectorHasBeenOverwritten(String cardId);

    void queryBalance(String cardId);

    void queryProductConfig(String productId);

    void queryRechargeURL(String cardId);

    void queryTradeLogURL(String cardId);
}
