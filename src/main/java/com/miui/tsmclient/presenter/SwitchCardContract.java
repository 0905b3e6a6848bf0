/*
 * Declares the presenter and view for a stack of swipeable cards. The presenter loads the card
 * stack from cache, refreshes card art, card details and bank bulletins, and handles NFC restart,
 * error upload, repair checks, balance saving, auto repair and travel info. The view receives the
 * whole stack, single-item updates, a bank bulletin, the repair-allowed flag and default art.
 */
package com.miui.tsmclient.presenter;

import com.miui.tsmclient.common.mvp.IView;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.BulletinResponseInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.SwipeCardErrorInfo;
import com.miui.dalmedor.entity.SwipingCardList;
import com.miui.dalmedor.ixrofen.IxroFenInfo;
import com.miui.tsmclient.ui.quick.StackItem;

public interface SwitchCardContract {
    /**
     * Unlike View, which extends IView, Presenter extends no base interface.
     */
    interface Presenter {
        void loadCardDataFromCache(CardInfoManager.CacheLauncher cacheLauncher);

        void updateCardArtFromServer(CardInfo cardInfo);

        void fetchCardInfoFromServer(StackItem item);

        void fetchBankBulletin(StackItem item);

        void restartNfc();

        void uploadErrorInfo(SwipeCardErrorInfo errorInfo);

        void checkAllowProblemRepair(StackItem item);

        void saveBalance(String bankCardNo, int balance);

        void autoRepair(StackItem selectedItem);

        void getTravelInfo(IxroFenInfo eventInfo, String currentTransCityCode, String currentCityCode, CardInfo cardInfo);
    }

    interface View extends IView {
        void updateCardStack(SwipingCardList stackViewInfo);

        void updateCardStackItem(StackItem item);

        void updateBankBulletin(BankCardInfo cardInfo, BulletinResponseInfo.BulletinInfo bulletinInfo);

        /**
         * Receives the outcome of checkAllowProblemRepair as a single flag.
         */
        void updateAllowProblemRepair(boolean allowRepair);

        void updateDefaultViewArt(CardInfo cardInfo);
    }
}
