/*
 * Holds the key names, bit flags and action and extra names used with the open card service. The
 * class cannot be instantiated.
 */
package com.miui.tsmclient.open;

public class OpenConstants {
    /**
     * The private constructor keeps this a holder of constants only.
     */
    private OpenConstants() {

    }

    public static final String BUSINESS_ID = "businessId";
    public static final String PRODUCT_ID = "productId";
    public static final String ISSUER_TOKEN = "issuerToken";
    public static final String SP_ID = "spId";
    public static final String SP_TOKEN = "spToken";
    public static final String CARD_TYPE = "cardType";
    public static final String DATA_TYPE = "dataType";

    /**
     * Each data type is a distinct bit, so types can be combined. For example, card number plus
     * balance is 0x01 | 0x02 = 3, and a mask is tested with (mask & DATA_TYPE_BALANCE) != 0.
     */
    public static final int DATA_TYPE_CARD_NO = 0x01;
    public static final int DATA_TYPE_BALANCE = 0x02;
    public static final int DATA_TYPE_VALIDITY_DATE = 0x04;
    public static final int DATA_TYPE_TRADE_RECORDS = 0x08;


    public static final String ACTION_UPDATE_CARD_INFO = "com.xiaomi.dalmedor.platform.action.UPDATE_CARD_INFO";
    /**
     * Key spellings differ in style, with "action_type" and "card_type" against "extraData", so
     * they must be used exactly as written.
     */
    public static final String EXTRA_ACTION_TYPE = "action_type";
    public static final String EXTRA_CARD_TYPE = "card_type";
    public static final String EXTRA_DATA = "extraData";
}
