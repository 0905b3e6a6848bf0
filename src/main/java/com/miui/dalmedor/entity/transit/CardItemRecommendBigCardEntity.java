/*
 * Wraps one recommended CardInfo for the large recommendation row, plus a list of cloud transit
 * card rows passed in with it. Getters turn a missing card or missing UI info into an empty
 * string. The state getters turn empty text into a hidden visibility value.
 */
package com.miui.dalmedor.entity.transit;

import android.text.TextUtils;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.ui.CardItemListAdapter;

import java.util.List;

public class CardItemRecommendBigCardEntity extends CardItemEntity {
    private CardInfo mCardInfo;
    private List<CardItemEntity> mRecommendedCloudTransitCardList;

    public CardItemRecommendBigCardEntity(CardInfo cardInfo, List<CardItemEntity> list) {
        this.mCardInfo = cardInfo;
        this.mRecommendedCloudTransitCardList = list;
    }

    public CardInfo getCardInfo() {
        return this.mCardInfo;
    }

    public String getCardPicUrl() {
        CardInfo cardInfo = this.mCardInfo;
        // Empty when the card, its UI info or the high-definition background URL is missing.
        // Because TextUtils.isEmpty also treats null as empty, this method never returns null.
        return (cardInfo == null || cardInfo.mCardUIInfo == null || TextUtils.isEmpty(this.mCardInfo.mCardUIInfo.mCardIssuedListBgHdUrl)) ? "" : this.mCardInfo.mCardUIInfo.mCardIssuedListBgHdUrl;
    }

    public String getLabel() {
        CardInfo cardInfo = this.mCardInfo;
        return cardInfo != null ? cardInfo.getLabel() : "";
    }

    public int getLabelState() {
        // 8 and 0 are View.GONE and View.VISIBLE, so the label is hidden when it is empty.
        return TextUtils.isEmpty(getLabel()) ? 8 : 0;
    }

    public List<CardItemEntity> getRecommendedCloudTransitCardList() {
        return this.mRecommendedCloudTransitCardList;
    }

    public String getSubTitleContent() {
        CardInfo cardInfo = this.mCardInfo;
        // This can still return null when the UI info exists but mSimpleSupportAreasDesc is null.
        // getSubTitleState treats that null as empty.
        return (cardInfo == null || cardInfo.mCardUIInfo == null) ? "" : this.mCardInfo.mCardUIInfo.mSimpleSupportAreasDesc;
    }

    public int getSubTitleState() {
        return TextUtils.isEmpty(getSubTitleContent()) ? 8 : 0;
    }

    public String getTitle() {
        CardInfo cardInfo = this.mCardInfo;
        return cardInfo != null ? cardInfo.getCardName() : "";
    }

    @Override // com.miui.dalmedor.entity.transit.CardItemEntity
    public int getViewType() {
        return CardItemListAdapter.CardViewType.RECOMMEND_BIG_CARD.ordinal();
    }
}
