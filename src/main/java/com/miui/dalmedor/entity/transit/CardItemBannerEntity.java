/*
 * Holds the lists for the card list's banner row and two flags. The flags decide which of the two
 * lists is shown and whether the head banner is shown.
 */
package com.miui.dalmedor.entity.transit;

import com.miui.dalmedor.ui.CardItemListAdapter;

import java.util.List;

import tsm.request.BannerRequest;

public class CardItemBannerEntity extends CardItemEntity {
    private List<BannerRequest.BannerItem> mBannerList;
    private List<BannerRequest.BannerItem> mHeadBannerList;
    private boolean isShowBanner;
    private boolean isShowHeadBanner;

    @Override // com.miui.dalmedor.entity.transit.CardItemEntity
    public int getGroupId() {
        // Same value as GROUP_ID_BANNER and as the base class default.
        return Integer.MIN_VALUE;
    }

    @Override // com.miui.dalmedor.entity.transit.CardItemEntity
    public int getViewType() {
        return CardItemListAdapter.CardViewType.BANNER.ordinal();
    }

    public void setBannerList(List<BannerRequest.BannerItem> list) {
        this.mBannerList = list;
    }

    public void setHeadBannerList(List<BannerRequest.BannerItem> list) {
        this.mHeadBannerList = list;
    }

    public void setShowBanner(boolean showBanner) {
        this.isShowBanner = showBanner;
    }

    public void setShowHeadBanner(boolean showHeadBanner) {
        this.isShowHeadBanner = showHeadBanner;
    }

    public List<BannerRequest.BannerItem> getBannerList() {
        // Returns the main list when isShowBanner is set and the head list otherwise.
        // isShowHeadBanner is not consulted here, so callers must read that flag separately.
        return this.isShowBanner ? this.mBannerList : this.mHeadBannerList;
    }

    public boolean isShowBanner() {
        return this.isShowBanner;
    }

    public boolean isShowHeadBanner() {
        return this.isShowHeadBanner;
    }
}
