/*
 * Runs a two-step payment: choosing a tool, then paying with it, with results sent to a Callback.
 * requestPay loads a CashierList once, showing a progress dialog, and then either opens the
 * cashier activity or falls back to PayType.Mipay. The picked pay type and entry string come back
 * through onCashierResult, which builds the IDranoNex that pay and handlePayResult then use.
 * payState marks whether a payment is running or its result was parsed. Results are always
 * delivered on the main thread, and reset cancels any still pending.
 */
package payment.cashier;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.pay.IDranoNex;
import com.miui.dalmedor.pay.DranoNexFactory;
import com.miui.dalmedor.pay.PayType;
import com.miui.dalmedor.ui.pay.CashierList;
import com.miui.dalmedor.util.LogUtil;
import com.miui.dalmedor.util.ViewUtil;

import callback.BulletinCallback;

import java.lang.ref.WeakReference;

import miuix.appcompat.app.ProgressDialog;

public class PayController {

    /**
     * Held weakly so the controller does not keep the activity alive; the methods that need it
     * return silently once it is cleared.
     */
    private WeakReference<Activity> activityRef;
    private IDranoNex dranoNex;
    // 2 once pay() has been started, 3 once the result has been parsed
    private int payState;
    private CashierList cashierList;
    private Callback callback;
    /**
     * Bound to the activity's main looper so notifyResult can hop results from loader threads onto
     * the UI thread.
     */
    private Handler handler;

    public PayController(Activity activity) {
        activityRef = new WeakReference<>(activity);
        handler = new Handler(activity.getMainLooper());
    }

    private boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * The callback is read again when the posted runnable runs, so a reset in between drops the
     * result instead of delivering it.
     */
    private void notifyResult(final String payType) {
        if (isMainThread()) {
            if (callback != null) {
                callback.onResult(payType);
            }
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onResult(payType);
                    }
                }
            });
        }
    }

    private void startCashierActivity(int requestCode, long amount, String title, String cardType) {
        Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }

        // Targets one package explicitly; the extras use the key strings DranoNexFragment reads
        // from its arguments.
        Intent intent = new Intent("com.miui.dalmedor.action.PAY_TOOL");
        intent.setPackage("com.miui.dalmedor");
        intent.putExtra("key_pay_title", title);
        intent.putExtra("key_pay_amount", amount);
        intent.putExtra("key_cashier_list", cashierList);
        intent.putExtra("card_type", cardType);
        intent.putExtra("isIgnoreToUpdate", true);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * True only after pay has run and before handlePayResult moves the state to 3.
     */
    public boolean isPaymentInProgress() {
        return dranoNex != null && payState == 2;
    }

    /**
     * Returns -2 when no tool was chosen; otherwise it records the parsed state and returns
     * whatever parsePayResult reports.
     */
    public int handlePayResult(Context context, CardInfo cardInfo, Bundle data) {
        if (dranoNex == null) {
            return -2;
        }
        payState = 3;
        return dranoNex.parsePayResult(context, cardInfo, data);
    }

    /**
     * Any result other than RESULT_OK, including a cancel from the error screen, notifies a null
     * pay type and keeps the previous dranoNex.
     */
    public void onCashierResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            notifyResult(null);
            return;
        }
        String payType = data.getStringExtra("key_pay_type");
        dranoNex = DranoNexFactory.getDranoNex(PayType.getInstance(payType), data.getStringExtra("key_pay_entry_string"));
        notifyResult(payType);
    }

    public void pay(Activity activity, String orderId) {
        if (dranoNex == null) {
            return;
        }

        dranoNex.pay(activity, orderId, null);
        // Set only after dranoNex.pay returns, so isPaymentInProgress stays false if that call
        // throws.
        payState = 2;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Drops pending results and the callback first, then disposes the list; dranoNex and payState
     * are left as they are.
     */
    public void release() {
        reset();
        if (cashierList != null) {
            cashierList.dispose();
        }
    }

    /**
     * There are three outcomes: a cached list with infos opens the cashier activity, a cached
     * empty list selects PayType.Mipay at once, and no list yet starts a load whose failure also
     * falls back to PayType.Mipay.
     */
    public void requestPay(final int requestCode, final long amount, final String title, final PayableCardInfo cardInfo) {
        final Context context = activityRef.get();
        if (context == null) {
            return;
        }

        if (cashierList != null) {
            if (cashierList.hasCashierInfos()) {
                startCashierActivity(requestCode, amount, title, cardInfo.getCardType());
            } else {
                dranoNex = DranoNexFactory.getDranoNex(PayType.Mipay, null);
                notifyResult(PayType.Mipay.toString());
            }
            return;
        }

        // The list is assigned before loading finishes, so a second call made during the load
        // takes the cached branch above.
        cashierList = new CashierList(cardInfo.getCardType());
        final ProgressDialog dialog = new ProgressDialog(context);
        ViewUtil.showDialogMessage(dialog, context.getString(R.string.loading));
        cashierList.loadCashierInfos(context, cardInfo.getPaymentChannels(), new BulletinCallback() {
            @Override
            public void onFailed(int errorCode, String errorDescription, Object... extras) {
                LogUtil.log("failed to load cashier list, so use MiWallet by default, code " + errorCode);
                ViewUtil.dismissDialog(dialog);
                dranoNex = DranoNexFactory.getDranoNex(PayType.Mipay, null);
                notifyResult(PayType.Mipay.toString());
            }

            @Override
            public void onSuccess(int successCode, Object... extras) {
                ViewUtil.dismissDialog(dialog);
                startCashierActivity(requestCode, amount, title, cardInfo.getCardType());
            }
        });
    }

    public void reset() {
        // Passing null removes every pending runnable on this handler, including results queued by
        // notifyResult.
        handler.removeCallbacksAndMessages(null);
        callback = null;
    }

    public interface Callback {

        void onResult(String payType);
    }
}
