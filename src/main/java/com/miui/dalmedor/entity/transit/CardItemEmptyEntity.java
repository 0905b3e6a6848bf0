/*
 * Empty-card row in the card list, reporting GROUP_ID_EMPTY and the adapter's EMPTY_CARD view
 * type.
 */
package com.miui.dalmedor.entity.transit;

import com.miui.dalmedor.ui.CardItemListAdapter;

public class CardItemEmptyEntity extends CardItemEntity {
    @Override // com.miui.dalmedor.entity.transit.CardItemEntity
    public int getGroupId() {
        return 2;
    }

    @Override // com.miui.dalmedor.entity.transit.CardItemEntity
    public int getViewType() {
        return CardItemListAdapter.CardViewType.EMPTY_CARD.ordinal();
    }
}
