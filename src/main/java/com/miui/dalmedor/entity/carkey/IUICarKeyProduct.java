/*
 * The common view of one row in the car key product list, such as a group header, an OEM car
 * product or a banner, told apart by getType.
 */
package com.miui.dalmedor.entity.carkey;

import android.content.Context;
import android.os.Bundle;

public interface IUICarKeyProduct {
    int GROUP_FIRST = 0;
    int SHAREE_DETAIL = 1;

    public static final int GROUP_SECOND = 2;

    public static final int OEM_CAR = 3;

    public static final int BANNER = 4;

    public static final int ERROR = -1;

    int getType();
    String getId();
    String getTitle();
    String getDescription();
    String getLogo(Context context);
    Bundle getExtra();
    boolean isClickable();

    /**
     * The more-state defaults to false and setMore ignores its argument, so only implementations
     * that store it keep a change.
     */
    default boolean isMore() {return false; };
    default void setMore(boolean more) {}
}
