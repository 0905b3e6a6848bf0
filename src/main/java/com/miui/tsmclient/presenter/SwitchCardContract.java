package com.miui.tsmclient.presenter;

import com.miui.tsmclient.common.mvp.IView;
import com.miui.tsmclient.entity.BankCardInfo;
import com.miui.tsmclient.entity.BulletinResponseInfo;
import com.miui.tsmclient.entity.CardInfo;
import com.miui.tsmclient.entity.CardInfoManager;
import com.miui.tsmclient.entity.SwipeCardErrorInfo;
import com.miui.tsmclient.entity.SwipingCardList;
import com.miui.tsmclient.ixrofen.IxroFenInfo;
import com.miui.tsmclient.ui.quick.StackItem;

/**
 * Contract for the card-switching screen: card stack display, bank bulletins, repair checks and
 * travel info for a card event.
 */
public interface SwitchCardContract {
    /**
     * Unlike the other contracts here, this Presenter does not extend IPresenter, so it declares
     * no view attach or detach methods.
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

    /**
     * updateCardStack replaces the whole stack. updateCardStackItem refreshes one item.
     */
    interface View extends IView {
        void updateCardStack(SwipingCardList stackViewInfo);

        void updateCardStackItem(StackItem item);

        void updateBankBulletin(BankCardInfo cardInfo, BulletinResponseInfo.BulletinInfo bulletinInfo);

        void updateAllowProblemRepair(boolean allowRepair);

        void updateDefaultViewArt(CardInfo cardInfo);
    }
}
