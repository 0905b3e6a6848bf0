/*
 * Sends a WeChat Pay request built from a JSON order string and maps the later errCode to the
 * shared result codes. pay registers the app id from the JSON and checks that WeChat is installed.
 * It then saves that id in preferences under key_wx_app_id and sends a PayReq filled from the
 * other JSON fields with a fixed package value. A 0 return means only that the request was sent;
 * parsePayResult turns an int errCode of 0 into 0 and anything else into -1.
 */
package com.miui.dalmedor.pay;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.dalmedor.util.ViewUtils;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WxDranoNex implements IDranoNex {
    public static final String ACTION_WXPAY_RESULT = "com.miui.dalmedor.WXPAY_RESULT";

    /**
     * This class reads the key as an int, while AliDranoNex reads the same key name as a string.
     */
    private static final String ERROR_CODE = "errCode";
    private static final int WX_PAY_RESULT_SUCCESS = 0;
    private static final String JSON_APP_ID = "appId";
    private static final String JSON_PARTNER_ID = "partnerId";
    private static final String JSON_PREPAY_ID = "prepayId";
    private static final String STATIC_PACKAGE_VALUE = "Sign=WXPay";
    private static final String JSON_NONCESTR = "nonceStr";
    private static final String JSON_TIMESTAMP = "timeStamp";
    private static final String JSON_SIGN = "sign";

    @Override
    public int getPayRequestCode() {
        return 0;
    }

    @Override
    public boolean isSupport(Context context) {
        return true;
    }

    @Override
    public int parsePayResult(Context context, CardInfo cardInfo, Bundle data) {
        int resultCode = -1;
        if (data != null) {
            // A missing errCode defaults to -1 and so is treated as failure.
            int intent = data.getInt(ERROR_CODE, -1);
            Logger.debug("WxDranoNex result: " + intent);
            if (intent == WX_PAY_RESULT_SUCCESS) {
                resultCode = 0;
            }
        }
        return resultCode;
    }

    @Override
    public int pay(Activity activity, String payExtraString, Bundle parameters) {
        Logger.debug("WxDranoNex payExtraString: " + payExtraString);
        if (TextUtils.isEmpty(payExtraString)) {
            return -2;
        }
        try {
            JSONObject paymentInfo = new JSONObject(payExtraString);
            String appId = paymentInfo.optString(JSON_APP_ID);
            IWXAPI wxPayApi = WXAPIFactory.createWXAPI(activity, appId);
            wxPayApi.registerApp(appId);
            // Registration happens before the install check, so the app id is registered even when
            // this returns -2.
            if (!wxPayApi.isWXAppInstalled()) {
                ViewUtils.showToastFromResource(activity, R.string.nextpay_card_recharge_wx_pay_recharge);
                return -2;
            }
            // Saved only after the install check passes.
            PreferenceUtils.putString(activity, "key_wx_app_id", appId);
            PayReq req = new PayReq();
            req.appId = appId;
            // Missing fields become empty strings rather than errors; only malformed JSON reaches
            // the catch below.
            req.partnerId = paymentInfo.optString(JSON_PARTNER_ID);
            req.prepayId = paymentInfo.optString(JSON_PREPAY_ID);
            req.packageValue = STATIC_PACKAGE_VALUE;
            req.nonceStr = paymentInfo.optString(JSON_NONCESTR);
            req.timeStamp = paymentInfo.optString(JSON_TIMESTAMP);
            req.sign = paymentInfo.optString(JSON_SIGN);
            wxPayApi.sendReq(req);
        } catch (JSONException e) {
            Logger.error("failed to parse pay extra for WxDranoNex", e);
            return -2;
        }
        return 0;
    }
}
