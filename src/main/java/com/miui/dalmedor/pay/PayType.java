package com.miui.dalmedor.pay;

/**
 * The payment channels the server offers for an order, under the channel names it sends
 * (toString gives that name back). A channel name the app has no tool of its own for is an
 * entry: a payment the server describes by the entry it sends with it.
 */
public enum PayType {
    Mipay("MIPAY"),
    AliPay("ALIPAY"),
    WxPay("WXPAY"),
    Entry("ENTRY");

    private final String mChannel;

    PayType(String channel) {
        mChannel = channel;
    }

    /** The type of a channel name (in any case); Entry for a name that is none of the others. */
    public static PayType getInstance(String channel) {
        for (PayType payType : values()) {
            if (payType.mChannel.equalsIgnoreCase(channel)) {
                return payType;
            }
        }
        return Entry;
    }

    @Override
    public String toString() {
        return mChannel;
    }
}
