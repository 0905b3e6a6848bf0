package com.miui.dalmedor.ui;

/**
 * Where a result page was opened from; sent under "key_intent_from".
 */
public final class IntentFrom {
    /** A recharge order that finished from its order detail page. */
    public static final int ORDER_DETAIL = 1;

    private IntentFrom() {
    }
}
