/*
 * Base type for every row model in the card list. Subclasses override the group id, group name and
 * view type, giving the view type as a CardItemListAdapter.CardViewType ordinal.
 */
package com.miui.dalmedor.entity.transit;

import android.content.Context;

public abstract class CardItemEntity {
    public static final int GROUP_ID_BANNER = Integer.MIN_VALUE;
    public static final int GROUP_ID_CLOUD_TRANSIT = 7;
    public static final int GROUP_ID_EMPTY = 2;
    public static final int GROUP_ID_LOCAL_TRANSPORTATION = 4;
    public static final int GROUP_ID_LOCATION_RECOMMEND = 6;
    public static final int GROUP_ID_RECOMMEND_BIG_CARD = 3;
    public static final int GROUP_ID_TRANSPORTATION_UNION = 5;

    /**
     * The default is the banner group id, which any subclass that does not override this method
     * inherits.
     */
    public int getGroupId() {
        return Integer.MIN_VALUE;
    }

    public String getGroupName(Context context) {
        return "";
    }

    public int getViewType() {
        return 0;
    }
}
