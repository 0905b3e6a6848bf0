/*
 * Header row that names a group of cards and can show a location icon. Its text and icon flag are
 * filled in through setters after construction.
 */
package com.miui.dalmedor.entity.transit;

import com.miui.dalmedor.ui.CardItemListAdapter;

public class CardItemGroupNameEntity extends CardItemEntity {
    private String mGroupName;
    private boolean isShowLocationIcon;

    /**
     * getGroupId is not overridden, so this row reports the base default, Integer.MIN_VALUE.
     */
    @Override // com.miui.dalmedor.entity.transit.CardItemEntity
    public int getViewType() {
        return CardItemListAdapter.CardViewType.GROUP_NAME.ordinal();
    }

    public void setGroupName(String groupName) {
        this.mGroupName = groupName;
    }

    public void setShowLocationIcon(boolean showLocationIcon) {
        this.isShowLocationIcon = showLocationIcon;
    }

    public String getGroupName() {
        return this.mGroupName;
    }

    public boolean isShowLocationIcon() {
        return this.isShowLocationIcon;
    }
}
