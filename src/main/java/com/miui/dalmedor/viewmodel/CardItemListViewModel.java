/*
 * Turns a flat list of card records plus two banner lists into an ordered list of display items,
 * published through LiveData. Card records arrive through setCardList or
 * setCardListWithCloudCards, and banners arrive through onBannerLoaded. Assembly runs only once
 * both banner kinds have arrived and the card list is non-empty, except in updateCardInfo, which
 * reassembles at once. Assembly splits out the location-recommend and cloud transit cards and
 * sorts the cloud cards into shown, hidden and recommended lists kept in fields. It then builds
 * the items: cards, banners, an empty placeholder and group titles. The public getters read those
 * fields back.
 */
package com.miui.dalmedor.viewmodel;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.miui.dalmedor.R;
import com.miui.tsmclient.entity.BannerEntity;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CloudTransitCardInfo;
import com.miui.dalmedor.entity.TrafficCardGroupType;
import com.miui.dalmedor.entity.transit.CardItemBannerEntity;
import com.miui.dalmedor.entity.transit.CardItemEmptyEntity;
import com.miui.dalmedor.entity.transit.CardItemEntity;
import com.miui.dalmedor.entity.transit.CardItemGroupNameEntity;
import com.miui.dalmedor.entity.transit.CardItemRecommendBigCardEntity;
import com.miui.dalmedor.entity.transit.CardItemTransportationEntity;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import tsm.request.BannerRequest;

public class CardItemListViewModel extends AndroidViewModel {
    /**
     * Holds the caller's list itself, not a copy; setCardListWithCloudCards, updateCardInfo and
     * removeCloudCard all change it in place.
     */
    private List<CardInfo> cardList;
    /**
     * These three are filled by classifyCloudCards on each assembly. They become null when the
     * card list holds no cloud transit cards, because the empty map it returns yields null for
     * every key.
     */
    private List<CardInfo> showCloudCardList;
    private List<CardInfo> unshowCloudCardList;
    /**
     * Starts empty, so setCardListWithCloudCards can append it even before any assembly has run.
     */
    private List<CardInfo> cloudTransitCardList = new ArrayList<>();
    private List<CardInfo> recommendedCloudCardList;
    private List<BannerRequest.BannerItem> bannerList;
    private List<BannerRequest.BannerItem> headBannerList;
    private boolean hasShowCloudCards;

    /**
     * Replaced on each build; the same instance is what the LiveData carries, so changing it in
     * place changes what observers already hold.
     */
    private List<CardItemEntity> cardItemList = new ArrayList<>();
    private final ControlledLiveData<List<CardItemEntity>> cardItemListLiveData = new ControlledLiveData<>();

    /**
     * Both flags must be true before setCardList, setCardListWithCloudCards or onBannerLoaded will
     * assemble, and nothing here resets them.
     */
    private AtomicBoolean headBannerLoaded = new AtomicBoolean(false);
    private AtomicBoolean bannerLoaded = new AtomicBoolean(false);

    public CardItemListViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * Prepends cloudCardList to cardInfo in place and maps each card one to one to an item. It
     * then inserts the banners, the empty placeholder and the group titles. Example: the card
     * types [recommend (local, issued), transfer, more] give insertIndex 1, so the banner sits
     * right after the recommend card.
     */
    private List<CardItemEntity> buildCardItemEntities(List<CardInfo> cardInfo, List<CardInfo> cloudCardList) {
        List<CardItemEntity> cardItemOrderedList = new ArrayList<>();
        if (cardInfo == null) {
            Logger.d("updateCardItemEntityList cardInfoList is null");
            return cardItemOrderedList;
        }

        if (!CollectionUtils.isListEmpty(cloudCardList)) {
            cardInfo.addAll(0, cloudCardList);
        }

        for (CardInfo card : cardInfo) {
            CardItemEntity cardItemEntity = toCardItemEntity(card);
            cardItemOrderedList.add(cardItemEntity);
        }

        // Stays -1 when no card qualifies, and then no banner is added; while items still map one
        // to one to cardInfo, i + 1 places the banner right after card i.
        int insertIndex = -1;
        if (!CollectionUtils.isListEmpty(bannerList) && !cardInfo.isEmpty()) {
            CardInfo firstCard = cardInfo.get(0);
            // An issued local recommend card at the top puts the banner directly after it, with no
            // scan.
            if (firstCard.mGroupType == TrafficCardGroupType.LOCATION_RECOMMEND.getId() && firstCard.isLocalCard() && firstCard.mHasIssue) {
                insertIndex = 1;
            } else {
                // Scans from the end, so the banner follows the last transfer, location-recommend
                // or MORE subgroup-2 card; for types [MORE sub 1, TRANSFER, MORE sub 1] it lands
                // at index 2.
                for (int i = cardInfo.size() - 1; i >= 0; --i) {
                    CardInfo card = cardInfo.get(i);
                    if ((card.mGroupType == TrafficCardGroupType.MORE.getId() && card.getSubGroupType() == 2)
                            || card.mGroupType == TrafficCardGroupType.TRANSFER.getId()
                            || card.mGroupType == TrafficCardGroupType.LOCATION_RECOMMEND.getId()) {
                        insertIndex = i + 1;
                        break;
                    }
                }
            }

            if (insertIndex > 0) {
                CardItemBannerEntity cardItemBannerEntity = new CardItemBannerEntity();
                cardItemBannerEntity.setShowBanner(true);
                cardItemBannerEntity.setBannerList(bannerList);
                cardItemOrderedList.add(insertIndex, cardItemBannerEntity);
            }
        }

        // Added after the lower banner has been placed, so it shifts that banner down by one
        // without changing which card it follows.
        if (!CollectionUtils.isListEmpty(headBannerList) && !cardInfo.isEmpty()) {
            CardInfo firstCard = cardInfo.get(0);
            if (firstCard.mGroupType == TrafficCardGroupType.LOCATION_RECOMMEND.getId() && !firstCard.mHasIssue && !firstCard.isLocalCard()) {
                CardItemBannerEntity cardItemBannerEntity = new CardItemBannerEntity();
                cardItemBannerEntity.setShowHeadBanner(true);
                cardItemBannerEntity.setHeadBannerList(headBannerList);
                cardItemOrderedList.add(0, cardItemBannerEntity);
            }
        }

        //没有定位推荐卡时，空卡组件插在第一位
        if (CollectionUtils.isListEmpty(cloudCardList)) {
            cardItemOrderedList.add(0, new CardItemEmptyEntity());
        }

        //插入分组标题，推荐分组标题放在最前面
        List<CardItemEntity> finalOrderedCardItemList = new ArrayList<>();
        // Recommend titles go to index 0 of the new list, ahead of anything already added, while
        // other titles go right before their own item. lastEntity is the previous item in
        // cardItemOrderedList, which may be a banner or the placeholder, so the group name is
        // compared with that item's name.
        for (int i = 0; i < cardItemOrderedList.size(); i++) {
            CardItemEntity cardItem =  cardItemOrderedList.get(i);
            if (cardItem instanceof CardItemEmptyEntity || cardItem instanceof CardItemRecommendBigCardEntity) {
                finalOrderedCardItemList.add(0, createGroupNameEntity(getApplication().getString(R.string.card_list_recommend_card_group_title), true));
            } else if (cardItem instanceof CardItemTransportationEntity) {
                CardItemTransportationEntity cardItemTransportationEntity = (CardItemTransportationEntity) cardItem;
                CardItemEntity lastEntity = null;
                if (i > 0) {
                    lastEntity = cardItemOrderedList.get(i - 1);
                }
                boolean isTheSameGroupItem = TextUtils.equals(cardItemTransportationEntity.getGroupName(getApplication()), lastEntity != null ? lastEntity.getGroupName(getApplication()) : null);
                if (cardItemTransportationEntity.isLocationRecommend()) {
                    finalOrderedCardItemList.add(0, createGroupNameEntity(getApplication().getString(R.string.card_list_recommend_card_group_title), true));
                } else if (!isTheSameGroupItem) {
                    finalOrderedCardItemList.add(createGroupNameEntity(cardItemTransportationEntity.getGroupName(getApplication()), false));
                }
            }
            // Every original item is kept in its order; titles are only added around the items.
            finalOrderedCardItemList.add(cardItem);
        }

        return finalOrderedCardItemList;
    }

    /**
     * Builds items from the shown cloud cards followed by the MORE-group cards, and passes the
     * location-recommend cards separately so buildCardItemEntities puts them first. Cards of any
     * other group reach the items only as shown cloud cards.
     */
    private void updateCardItems(List<CardInfo> cloudCardInfo) {
        if (CollectionUtils.isListEmpty(cardList)) {
            Logger.d("updateCardList mCardList is null");
            return;
        }

        List<CardInfo> moreList = filterMoreGroupCards(cardList);

        List<CardInfo> cloudCardInfoList = new ArrayList<>();
        if (!CollectionUtils.isListEmpty(showCloudCardList)) {
            cloudCardInfoList.addAll(showCloudCardList);
        }
        cloudCardInfoList.addAll(moreList);

        cardItemList = buildCardItemEntities(cloudCardInfoList, cloudCardInfo);
    }

    /**
     * Runs the whole pipeline and publishes the result; callers check the banner flags first,
     * except updateCardInfo.
     */
    private void assembleCardListAndBannerData() {
        if (CollectionUtils.isListEmpty(cardList)) {
            Logger.d("assembleCardListAndBannerData mCardList is null");
            return;
        }

        List<CardInfo> locationRecommendList = filterLocationRecommendCards(cardList);
        // Kept in a field so setCardListWithCloudCards can append these cards to the next list it
        // receives.
        cloudTransitCardList = filterCloudTransitCards(cardList);

        Map<String, List<CardInfo>> cloudCardListMap = classifyCloudCards(locationRecommendList, cloudTransitCardList);
        showCloudCardList = cloudCardListMap.get("showCloudCardList");
        unshowCloudCardList = cloudCardListMap.get("unshowCloudCardList");
        recommendedCloudCardList = cloudCardListMap.get("recommendedCloudCardList");

        // 有需要展示的云卡
        if (!CollectionUtils.isListEmpty(showCloudCardList)) {
            // Once true it stays true, since nothing here sets it back to false.
            hasShowCloudCards = true;
        }

        // When locationRecommendList is empty, the build adds the empty placeholder item in place
        // of recommend cards.
        updateCardItems(locationRecommendList);
        cardItemListLiveData.setValue(cardItemList);
    }

    private List<CardItemEntity> convertToTransportationEntities(List<CardInfo> cardInfoList) {
        List<CardItemEntity> cardItemEntityList = new ArrayList<>();

        if (CollectionUtils.isListEmpty(cardInfoList)) {
            Logger.d("convertCardListToCardItemEntityList cardInfoList is null");
            return cardItemEntityList;
        }

        for (CardInfo cardInfo : cardInfoList) {
            CardItemTransportationEntity cardItemTransportationEntity = new CardItemTransportationEntity(cardInfo);
            cardItemEntityList.add(cardItemTransportationEntity);
        }

        return cardItemEntityList;
    }

    /**
     * Only a location-recommend card that is local and not yet issued becomes the big card,
     * carrying the recommended cloud cards as its children; every other card becomes a plain
     * transportation item.
     */
    private CardItemEntity toCardItemEntity(CardInfo cardInfo) {
        if (cardInfo.mGroupType == TrafficCardGroupType.LOCATION_RECOMMEND.getId() && !cardInfo.mHasIssue && cardInfo.isLocalCard()) {
            return new CardItemRecommendBigCardEntity(cardInfo, getRecommendedCardItemEntities());
        }

        return new CardItemTransportationEntity(cardInfo);
    }

    private CardItemEntity createGroupNameEntity(String name, boolean showLocationIcon) {
        CardItemGroupNameEntity entity = new CardItemGroupNameEntity();
        entity.setGroupName(name);
        entity.setShowLocationIcon(showLocationIcon);

        return entity;
    }

    private List<CardInfo> filterCloudTransitCards(List<CardInfo> list) {
        if (CollectionUtils.isListEmpty(list)) {
            return new ArrayList<>();
        }

        List<CardInfo> cloudTransitList = new ArrayList<>();
        for (CardInfo card : list) {
            if (card instanceof CloudTransitCardInfo) {
                cloudTransitList.add(card);
            }
        }
        return cloudTransitList;
    }

    /**
     * Matches by equals against non-null, non-cloud entries and returns the first hit, so cloud
     * transit cards are never replaced through updateCardInfo.
     */
    private int indexOfCardInList(CardInfo cardInfo) {
        if (cardInfo == null || CollectionUtils.isListEmpty(cardList)) {
            return -1;
        }
        for (int i = 0; i < cardList.size(); i++) {
            if (cardList.get(i) instanceof CloudTransitCardInfo) {
                continue;
            }
            if (cardList.get(i) == null) {
                continue;
            }
            if (cardInfo.equals(cardList.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The first location-recommend card decides which cloud cards count as recommended: those
     * sharing its aid while it is local and unissued. The remaining cards fill the shown list up
     * to two and then spill into the hidden list; for example, four non-matching cloud cards give
     * two shown and two hidden.
     */
    private Map<String, List<CardInfo>> classifyCloudCards(List<CardInfo> locationRecommendList, List<CardInfo> cloudTransitList) {
        if (CollectionUtils.isListEmpty(cloudTransitList)) {
            // Returns an empty map, so every get on it yields null.
            return new HashMap<>(0);
        }

        List<CardInfo> showCloudCardList = new ArrayList<>();
        List<CardInfo> unshowCloudCardList = new ArrayList<>();
        List<CardInfo> recommendedCloudCardList = new ArrayList<>();

        CardInfo recommendCard = CollectionUtils.isListEmpty(locationRecommendList) ? null : locationRecommendList.get(0);
        for (CardInfo cloudCard : cloudTransitList) {
            if (recommendCard != null && recommendCard.isLocalCard() && !recommendCard.mHasIssue && TextUtils.equals(recommendCard.mAid, cloudCard.mAid)) {
                recommendedCloudCardList.add(cloudCard);
            } else if (showCloudCardList.size() <= 1) {
                showCloudCardList.add(cloudCard);
            } else {
                unshowCloudCardList.add(cloudCard);
            }
        }

        Map<String, List<CardInfo>> cloudCardListMap = new HashMap<String, List<CardInfo>>();
        cloudCardListMap.put("showCloudCardList", showCloudCardList);
        cloudCardListMap.put("unshowCloudCardList", unshowCloudCardList);
        cloudCardListMap.put("recommendedCloudCardList", recommendedCloudCardList);

        return cloudCardListMap;
    }

    /**
     * The result may be the immutable empty list, so callers must not add to it.
     */
    private List<CardInfo> filterMoreGroupCards(List<CardInfo> cardInfoList) {
        if (cardInfoList == null || cardInfoList.isEmpty()) {
            return Collections.emptyList();
        }

        List<CardInfo> moreList = new ArrayList<>();
        for (CardInfo cardInfo : cardInfoList) {
            int groupType = cardInfo.mGroupType;
            TrafficCardGroupType trafficCardGroupType = TrafficCardGroupType.getInstance(groupType);
            if (trafficCardGroupType == TrafficCardGroupType.MORE) {
                moreList.add(cardInfo);
            }
        }
        return moreList;
    }

    /**
     * Like filterMoreGroupCards, this may return the immutable empty list; the group type is
     * resolved through TrafficCardGroupType.getInstance.
     */
    private List<CardInfo> filterLocationRecommendCards(List<CardInfo> cardInfoList) {
        if (cardInfoList == null || cardInfoList.isEmpty()) {
            return Collections.emptyList();
        }

        List<CardInfo> locationRecommendedList = new ArrayList<>();
        for (CardInfo cardInfo : cardInfoList) {
            int groupType = cardInfo.mGroupType;
            TrafficCardGroupType trafficCardGroupType = TrafficCardGroupType.getInstance(groupType);
            if (trafficCardGroupType == TrafficCardGroupType.LOCATION_RECOMMEND) {
                locationRecommendedList.add(cardInfo);
            }
        }
        return locationRecommendedList;
    }

    /**
     * get recommend group list
     */
    private List<CardItemEntity> getRecommendedCardItemEntities() {
        return convertToTransportationEntities(recommendedCloudCardList);
    }

    /**
     * If a banner is still pending, the list waits until onBannerLoaded assembles it.
     */
    public void setCardList(@NonNull List<CardInfo> cardInfoArrayList) {
        cardList = cardInfoArrayList;

        if (bannerLoaded.get() && headBannerLoaded.get()) {
            assembleCardListAndBannerData();
        }
    }

    /**
     * Appends the cloud transit cards from the last assembly, minus any removed through
     * removeCloudCard, to the caller's own list, so cloud cards survive a refresh that supplies
     * only local cards.
     */
    public void setCardListWithCloudCards(@NonNull List<CardInfo> cardInfoArrayList) {
        cardList = cardInfoArrayList;
        cardList.addAll(cloudTransitCardList);

        if (bannerLoaded.get() && headBannerLoaded.get()) {
            assembleCardListAndBannerData();
        }
    }

    /**
     * Replaces the matching entry and reassembles without checking the banner flags; a banner list
     * that has not arrived yet just yields no banner.
     */
    public void updateCardInfo(CardInfo cardInfo) {
        if (cardInfo == null) {
            return;
        }

        Logger.d("updateCardInfo:" + cardInfo.mCardName + ", id:" + cardInfo.mAid + ", hasIssue:" + cardInfo.mHasIssue + ", isReadSECorrectly:" + cardInfo.mIsReadSECorrectly + ", dateSource:" + cardInfo.mDataSource);
        int index = indexOfCardInList(cardInfo);
        if (index < 0) {
            Logger.d(String.format("can not find card info: %s on card list.", cardInfo.mCardName));
            return;
        }

        if (index < cardList.size()) {
            cardList.set(index, cardInfo);
            assembleCardListAndBannerData();
        }
    }

    /**
     * Empties the published instance in place and posts it again; does nothing when the list is
     * already empty.
     */
    public void clearCardItems() {
        if (!cardItemList.isEmpty()) {
            cardItemList.clear();
            cardItemListLiveData.setValue(cardItemList);
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<CardItemEntity> getCardItemList() {
        return cardItemList;
    }

    public LiveData<List<CardItemEntity>> getCardItemListLiveData() {
        return cardItemListLiveData;
    }

    /**
     * Returns an empty list when the card has a pending transfer-in or issue order; otherwise
     * returns the recommended cloud cards with the same aid.
     */
    public ArrayList<CardInfo> getRecommendedCloudCards(CardInfo cardInfo) {
        ArrayList<CardInfo> recommendedCloudCards = new ArrayList<>();
        if (cardInfo.hasTransferInOrder() || cardInfo.hasIssueOrder() || CollectionUtils.isListEmpty(recommendedCloudCardList)) {
            return recommendedCloudCards;
        }
        for (CardInfo recommendedCloudCard : recommendedCloudCardList) {
            if (TextUtils.equals(recommendedCloudCard.mAid, cardInfo.mAid)) {
                recommendedCloudCards.add(recommendedCloudCard);
            }
        }
        return recommendedCloudCards;
    }

    /**
     * Converts again on each call, so each call yields new item objects.
     */
    public List<CardItemEntity> getUnshowCloudCardItems() {
        return convertToTransportationEntities(unshowCloudCardList);
    }

    public List<CardInfo> getRecommendedCloudCardList() {
        return recommendedCloudCardList;
    }

    public void refreshCardItemList() {
        cardItemListLiveData.setValue(cardItemList);
    }

    /**
     * Removes only the first cloud card with the same order id, from the card list and from the
     * cloud transit cards that setCardListWithCloudCards adds back. Items are not rebuilt, so the
     * change shows at the next assembly.
     */
    public void removeCloudCard(CardInfo card) {
        if (card instanceof CloudTransitCardInfo) {
            // cardList must already be set, since a null list would throw here.
            for (Iterator<CardInfo> iterator = cardList.iterator(); iterator.hasNext();) {
                CardInfo existCard = iterator.next();
                if (existCard instanceof CloudTransitCardInfo
                        && ((CloudTransitCardInfo) existCard).getCloudCardOrderId().equals(((CloudTransitCardInfo) card).getCloudCardOrderId())) {
                    iterator.remove();
                    cloudTransitCardList = filterCloudTransitCards(cardList);
                    return;
                }
            }
        }
    }

    /**
     * A key other than the two known ones changes no state, but it can still trigger assembly when
     * both banners were loaded before. Every banner event after both have arrived reassembles the
     * list.
     */
    public void onBannerLoaded(BannerEntity bannerEntity) {
        String bannerKey = bannerEntity.getBannerKey();
        if (TextUtils.equals(bannerKey, "CARD_LIST_BANNER_KEY")) {
            bannerList = bannerEntity.getBannerConfigurationPlatformV2List();
            bannerLoaded.set(true);
        } else if (TextUtils.equals(bannerKey, "CARD_LIST_HEAD_BANNER_KEY")) {
            headBannerList = bannerEntity.getBannerConfigurationPlatformV2List();
            headBannerLoaded.set(true);
        }

        if (CollectionUtils.isListEmpty(cardList)) {
            return;
        }

        // 两种banner都返回后才组装列表
        if (!bannerLoaded.get() || !headBannerLoaded.get()) {
            return;
        }

        assembleCardListAndBannerData();
    }
}
