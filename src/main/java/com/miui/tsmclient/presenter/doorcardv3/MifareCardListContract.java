/*
 * Contract for a card-list screen: the presenter loads cards, and the view gets either a CardInfo
 * list or an error code with a string resource id.
 */
package com.miui.tsmclient.presenter.doorcardv3;

import com.miui.tsmclient.common.mvp.IPresenter;
import com.miui.tsmclient.common.mvp.IView;
import com.miui.dalmedor.entity.CardInfo;

import java.util.List;

public interface MifareCardListContract {
    interface Presenter extends IPresenter<View> {
        void loadMifareCardList();
    }

    interface View extends IView {
        void updateMifareCard(List<CardInfo> cards);

        void showError(int errorCode, int resId);
    }
}
