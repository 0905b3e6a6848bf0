/*
 * Pairs a presenter that starts the quick bank card list query with a view that receives either
 * the list, or an error code, a message and a fallback card list.
 */
package com.miui.tsmclient.presenter;

import com.miui.tsmclient.common.mvp.IPresenter;
import com.miui.tsmclient.common.mvp.IView;
import com.miui.dalmedor.entity.BankCardInfo;

import java.util.List;

public interface BankCardIntroContract {
    interface Presenter extends IPresenter<View> {
        void queryQuickBankCardList();
    }

    interface View extends IView {

        void onQueryQuickBankCardListResult(List<BankCardInfo> quickBankCardList);

        void onQueryQuickBankCardListError(int resultCode, String resultMsg, List<BankCardInfo> defaultBankCardList);
    }
}
