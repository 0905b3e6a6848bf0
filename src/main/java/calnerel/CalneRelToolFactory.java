/*
 * Maps a PayType to a new CalneRelTool on every call and returns null for any other pay type.
 */
package calnerel;

import com.miui.dalmedor.pay.PayType;

public class CalneRelToolFactory {
    public static CalneRelTool create(PayType payType) {
        CalneRelTool calneRelTool = null;
        switch (payType) {
            case AliPay:
                calneRelTool = new AlipayCalneRelTool();
                break;
            case Mipay:
                calneRelTool = new MipayCalneRelTool();
                break;
        }
        return calneRelTool;
    }
}
