/*
 * Starts an Alipay payment for a card recharge and turns its status into the shared result codes.
 * pay checks the order string and that the Alipay app is installed. It then runs the blocking
 * PayTask.payV2 call on a new thread and hands the returned map to AliPayResultHandler. The
 * handler copies resultStatus into an errCode extra on a package-limited broadcast. parsePayResult
 * maps a Bundle holding that errCode to 0 on the success status and to -1 otherwise.
 */
package com.miui.dalmedor.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.tsmclient.util.AppUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.Map;

public class AliDranoNex implements IDranoNex {
    public static final String ACTION_ALIPAY_RESULT = "com.miui.dalmedor.ALIPAY_RESULT";

    private static final String ALIPAY_PACKAGE_NAME = "com.eg.android.AlipayGphone";
    /**
     * Only this resultStatus counts as success in parsePayResult; any other value, or none, yields
     * -1.
     */
    private static final String ALI_PAY_RESULT_CODE_SUCCESS = "9000";
    /**
     * The outgoing broadcast extra and the Bundle that parsePayResult reads share this key, so
     * both sides must keep the same name.
     */
    private static final String ERROR_CODE = "errCode";

    private static final int SDK_PAY_FLAG = 1;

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
        // The default -1 covers a null Bundle, a missing errCode and every non-success status.
        int resultCode = -1;
        String code = "";
        if (data != null) {
            code = data.getString(ERROR_CODE);
            Logger.debug("AliDranoNex parsePayResult code:" + code);
            if (ALI_PAY_RESULT_CODE_SUCCESS.equals(code)) {
                resultCode = 0;
            }
        }
        return resultCode;
    }

    @Override
    public int pay(final Activity activity, final String paymentExtraData, Bundle parameters) {
        Logger.info("AliDranoNex payExtraString: " + paymentExtraData);
        if (TextUtils.isEmpty(paymentExtraData)) {
            return -2;
        }

        if (!AppUtils.isPackageInstalled(activity, ALIPAY_PACKAGE_NAME)) {
            ViewUtils.showToastFromResource(activity, R.string.nextpay_card_recharge_ali_pay_recharge);
            return -2;
        }

        // The handler is built on the calling thread and holds the activity only weakly, so a
        // finished activity can be collected while payment runs.
        final AliPayResultHandler resultHandler = new AliPayResultHandler(activity);

        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask payTask = new PayTask(activity);
                // 调用支付接口，获取支付结果
                Map<String, String> result = payTask.payV2(paymentExtraData, true);
                if (result == null) {
                    Logger.debug("AliDranoNex payV2 result is empty");
                    return;
                }
                Message msg = Message.obtain();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                // handleMessage is called directly rather than posted, so it runs on this worker
                // thread; a null result returns early and sends no broadcast.
                resultHandler.handleMessage(msg);
            }
        };

        // payV2 blocks until the user finishes, so it runs off the calling thread; the 0 returned
        // below means only that the request was started.
        Thread payThread = new Thread(payRunnable);
        payThread.start();
        return 0;
    }

    private static class AliPayResultHandler extends Handler {
        private WeakReference<Activity> activityRef;

        AliPayResultHandler(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Logger.debug("AliDranoNex pay finish");

            Activity activity = activityRef.get();
            // If the activity has been collected, the result is dropped and nothing is broadcast.
            if (msg.what == SDK_PAY_FLAG && activity != null) {
                @SuppressWarnings("unchecked")
                PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                String resultStatus = payResult.getResultStatus();
                Logger.debug("AliDranoNex pay result code: " + resultStatus + " , msg: " + payResult.getMemo());
                Intent intent = new Intent(ACTION_ALIPAY_RESULT);
                // Limits delivery to receivers in this package.
                intent.setPackage("com.miui.dalmedor");
                intent.putExtra(ERROR_CODE, payResult.getResultStatus());
                activity.sendBroadcast(intent);
            }
        }
    }

    /**
     * 仅供内部使用
     */
    private static class PayResult {
        private String resultStatus;
        private String memo;
        private String result;

        /**
         * Picks the three known keys out of the SDK map and ignores any others. A null map or a
         * missing key leaves the field null, so errCode carries null and parsePayResult returns
         * -1.
         */
        public PayResult(Map<String, String> rawResult) {
            if (rawResult == null) {
                return;
            }

            for (String key : rawResult.keySet()) {
                if (TextUtils.equals(key, "resultStatus")) {
                    resultStatus = rawResult.get(key);
                } else if (TextUtils.equals(key, "result")) {
                    result = rawResult.get(key);
                } else if (TextUtils.equals(key, "memo")) {
                    memo = rawResult.get(key);
                }
            }
        }

        @Override
        public String toString() {
            return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
        }

        public String getMemo() {
            return memo;
        }

        public String getResult() {
            return result;
        }

        public String getResultStatus() {
            return resultStatus;
        }
    }
}
