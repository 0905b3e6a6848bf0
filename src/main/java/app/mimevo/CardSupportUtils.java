/*
 * Decides whether a bank card fits a required card attribute: an empty or "00" attribute accepts
 * any card, card type 2 needs "02", and other types need "01".
 */
package app.mimevo;

import android.text.TextUtils;

import com.miui.dalmedor.entity.BankCardInfo;

public class CardSupportUtils {
    public static boolean isSupported(BankCardInfo bankCardInfo, String supPayCardAttr) {
        if (!TextUtils.isEmpty(supPayCardAttr) && !"00".equals(supPayCardAttr)) {
            if (2 == bankCardInfo.mBankCardType) {
                return "02".equals(supPayCardAttr);
            }
            return "01".equals(supPayCardAttr);
        }
        return true;
    }
}
