/*
 * The common view of one entry in the car key list, whether empty, a protocol-specific key or a
 * BLE key. The defaults cover the flags that most entries do not set.
 */
package com.miui.dalmedor.entity.carkey;

import android.os.Bundle;

import com.miui.dalmedor.entity.CardInfo;

public interface IUICarKeyInfo {
    int ERROR = -1;
    int NORMAL = 0;
    /**
     * getOrder returns these ORDER values for sorting. ORDER_ICCOA_SHARED shares the value 0 with
     * NORMAL. ERROR is -1, the same order the empty entry returns.
     */
    int ORDER_CCC_SHARED = 1;
    int ORDER_BLE = 2;
    int ORDER_PROPRIETARY = 3;
    int ORDER_ICCOA_OWNER = 4;
    int ORDER_CCC_OWNER = 5;
    int ORDER_ICCOA_SHARED = 0;

    default int getType() { return NORMAL; }
    int getOrder();

    Bundle getExtra();

    String getArt();

    String getName();

    boolean isEmpty();

    boolean isCCC();

    boolean isError();

    default boolean isICCOA() {
        return false;
    }

    boolean isTraditional();

    default boolean isBLECarKey() { return false; }

    default boolean isBanner() { return false; }

    default String getErrorMsg() {return ""; }

    default CardInfo getCardInfo() { return null; }

    default String getModelName() { return ""; }

    default boolean isGroupFirstMy() { return false; }

    default boolean isGroupFirstShare() { return false; }
}
