/*
 * Declares the presenter and view for a card list screen. The presenter loads cards, handles
 * unfinished orders, splits the list into recommended, more and cloud groups, updates card order,
 * finds the location and loads bulletins. The view receives updated lists, errors, the city and
 * bulletin content.
 */
package com.miui.tsmclient.presenter;

import com.miui.tsmclient.common.mvp.IPresenter;
import com.miui.tsmclient.common.mvp.IView;
import com.miui.dalmedor.entity.BulletinResponseInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.PayableCardInfo;

import java.util.List;
import java.util.Map;

public interface CardListContract {

    interface Presenter extends IPresenter<View> {

        void getCardList();

        void processUnfinishedOrder(List<CardInfo> cardList);

        /**
         * Overload for one processed order card, with a flag for whether the list should scroll.
         */
        void processUnfinishedOrder(PayableCardInfo processedOrderCard, boolean needScroll);

        List<CardInfo> findRecommendedCardList(List<CardInfo> cardList);

        List<CardInfo> findMoreCardList(List<CardInfo> cardList);

        /**
         * Returns cloud cards grouped in a map keyed by string.
         */
        Map<String, List<CardInfo>> findCloudCardList(List<CardInfo> cardList);

        void updateCardOrder(CardInfo cardInfo);

        void getMyLocation();

        void getBulletinList();

        void loadBulletin(String bulletinId);

        void updateRecommendedCards(int realCount);
    }

    interface View extends IView {
        void onCardListUpdated(List<CardInfo> latestCardList);

        /**
         * Reports a failed unfinished-order step with the card, the result code and the message.
         */
        void onProcessUnfinishedOrderError(CardInfo processedOrderCard, int result, String resultMsg);

        void onUpdateCardListCompleted();

        void onServerUnavailable(int errorCode, String errorMsg);

        void onNetworkUnavailable();

        void onProcessLocation(String city);

        void onUpdateRecommendedCardList(List<CardInfo> recommendedCardList);

        void showBulletinDialog(List<BulletinResponseInfo.BulletinInfo> bulletinContentList);

        void onRequestBulletinSuccess(String bulletinId);

        void onCardUpdated(CardInfo card);
    }
}
