package com.miui.dalmedor.pay;

/**
 * Makes the pay tool of a channel: Alipay and WeChat Pay through their SDKs, the wallet's own
 * pay through the UnionPay in-app plugin, and any other channel through the entry the server
 * sent with it.
 */
public class DranoNexFactory {

    private DranoNexFactory() {
    }

    public static IDranoNex getDranoNex(PayType payType, String entryData) {
        switch (payType) {
            case AliPay:
                return new AliDranoNex();
            case WxPay:
                return new WxDranoNex();
            case Mipay:
                return new UPInAppDranoNex();
            default:
                return new EntryDranoNex(entryData);
        }
    }
}
