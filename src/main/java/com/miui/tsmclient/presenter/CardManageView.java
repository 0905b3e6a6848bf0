/*
 * Screen callbacks for card management: a loading indicator, an ERROR_ACTION_* code with optional
 * text, the loaded card list, updated card face or art, and a bank card's bulletin, which may be
 * null.
 */
package com.miui.tsmclient.presenter;

import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.BulletinResponseInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.SwipingCardList;
import com.miui.tsmclient.ui.quick.CardItem;

import mvp.BaseView;

public interface CardManageView extends BaseView {
    void onCardFaceUpdated(CardItem cardItem);

    void onCardArtUpdated(CardInfo cardInfo);

    void hideLoading();

    void showErrorAction(int i, String resultMessage);

    void showBulletin(BankCardInfo bankCardInfo, BulletinResponseInfo.BulletinInfo bulletinInfo);

    void showLoading();

    void onCardListLoaded(SwipingCardList swipingCardList);
}
