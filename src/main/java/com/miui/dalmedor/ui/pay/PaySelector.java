/*
 * selectCashier loads the supported-cashier list once, then either opens the picker activity with
 * that list or falls back to Mipay. The fallback happens when the load fails or when a list loaded
 * earlier has no supported cashier. The picker's result returns through parseDranoNex, which
 * builds the IDranoNex from the returned type and entry string. Both that path and the fallback
 * report through onCashierSelected on the main thread. Callers then call pay and later
 * parsePayResult, and mPayStatus makes isWaitingForPayResult true only between those two calls.
 */
package com.miui.dalmedor.ui.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.pay.IDranoNex;
import com.miui.dalmedor.pay.DranoNexFactory;
import com.miui.dalmedor.pay.PayType;
import com.miui.dalmedor.util.LogUtils;
import com.miui.dalmedor.util.UiUtils;
import com.miui.tsmclientsdk.MiTsmCallback;

import java.lang.ref.WeakReference;
import java.util.List;

import miui.app.ProgressDialog;

/**
 * Picks a cashier for an order, then drives the chosen IDranoNex through pay and result parsing.
 * The activity is held weakly, so a pending cashier-list load does not keep it alive.
 */
public class PaySelector {

    public interface IPayCallback {

        /**
         * payType is null when the picker was cancelled; otherwise it is a PayType string.
         */
        void onCashierSelected(String payType);
    }

    private static final int PAY_STATUS_WAITING = 0;
    private static final int PAY_STATUS_DOING = 2;
    private static final int PAY_STATUS_FINISH = 3;

    private WeakReference<Activity> activityWeakReference;

    private CashierList mCashierList;
    private IDranoNex mDranoNex;

    /**
     * Starts at 0 (WAITING); pay sets it to DOING and parsePayResult sets it to FINISH.
     */
    private int mPayStatus;

    private IPayCallback mCallback;
    private Handler mHandler;

    public PaySelector(Activity activity) {
        activityWeakReference = new WeakReference<>(activity);
        // Bound to the main looper, so deliveries from other threads can be posted to it.
        mHandler = new Handler(activity.getMainLooper());
    }

    public void registerCallback(IPayCallback callback) {
        mCallback = callback;
    }

    public void unregisterCallback() {
        // Drops any posted delivery, so a removed callback is not called later.
        mHandler.removeCallbacksAndMessages(null);
        mCallback = null;
    }

    public void release() {
        unregisterCallback();
        if (mCashierList != null) {
            mCashierList.release();
        }
    }

    public void selectCashier(final int requestCode, final long payAmount, final String payTitle,
                              List<String> fidList) {
        final Activity activity = activityWeakReference.get();
        if (activity == null) {
            return;
        }

        // Later calls reuse the list from the first call. A list without supported cashiers goes
        // straight to Mipay with no picker.
        if (mCashierList != null) {
            if (mCashierList.hasSupCashier()) {
                startDranoNexActivity(requestCode, payAmount, payTitle);
            } else {
                mDranoNex = DranoNexFactory.getDranoNex(PayType.Mipay, null);
                onCashierSelected(PayType.Mipay.toString());
            }
            return;
        }

        // Created on the first call, while a progress dialog covers the load.
        mCashierList = new CashierList();
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        UiUtils.showProgressDialog(progressDialog, activity.getString(R.string.loading));
        mCashierList.loadSupportCashierList(activity, fidList, new MiTsmCallback() {
            @Override
            public void onSuccess(int stateCode, Object... responses) {
                UiUtils.dismissProgressDialog(progressDialog);
                // Opens the picker without checking the list; if no cashier is supported, the
                // picker shows its own error.
                startDranoNexActivity(requestCode, payAmount, payTitle);
            }

            @Override
            public void onFail(int statusCode, String errorDesc, Object... responses) {
                LogUtils.d("failed to load cashier list, so use MiWallet by default, code " + statusCode);
                UiUtils.dismissProgressDialog(progressDialog);
                // A failed load is not reported as a failure: Mipay is chosen with a null entry
                // string.
                mDranoNex = DranoNexFactory.getDranoNex(PayType.Mipay, null);
                onCashierSelected(PayType.Mipay.toString());
            }
        });
    }

    /**
     * Handles the result of the activity started by startDranoNexActivity. Any result other than OK
     * reports a null pay type, meaning nothing was chosen.
     */
    public void parseDranoNex(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            onCashierSelected(null);
            return;
        }
        // PayType.getInstance maps the string back to a type; the entry string comes from the
        // selected CashierInfo.
        String payType = data.getStringExtra("key_pay_type");
        mDranoNex =
                DranoNexFactory.getDranoNex(PayType.getInstance(payType),
                        data.getStringExtra("key_pay_entry_string"));
        onCashierSelected(payType);
    }

    public void pay(Activity activity, String params) {
        if (mDranoNex == null) {
            return;
        }
        mDranoNex.pay(activity, params, null);
        // Set after the pay call returns, which makes isWaitingForPayResult true.
        mPayStatus = PAY_STATUS_DOING;
    }

    public boolean isWaitingForPayResult() {
        return mDranoNex != null && mPayStatus == PAY_STATUS_DOING;
    }

    public int parsePayResult(Context context, CardInfo cardInfo, Bundle data) {
        if (mDranoNex == null) {
            // Returns -2 when no IDranoNex has been chosen.
            return -2;
        }
        // Marked finished before delegating, so isWaitingForPayResult turns false.
        mPayStatus = PAY_STATUS_FINISH;
        return mDranoNex.parsePayResult(context, cardInfo, data);
    }

    private void startDranoNexActivity(final int requestCode, final long payAmount, final String payTitle) {
        Activity activity = activityWeakReference.get();
        if (activity == null) {
            return;
        }
        Intent i = new Intent("com.miui.dalmedor.action.PAY_TOOL");
        // Limits the action to this package.
        i.setPackage("com.miui.dalmedor");
        i.putExtra("key_pay_title", payTitle);
        i.putExtra("key_pay_amount", payAmount);
        // These keys match the ones DranoNexFragment reads in doCreate. Passing the loaded list
        // lets the picker skip loading it again.
        i.putExtra("key_cashier_list", mCashierList);
        activity.startActivityForResult(i, requestCode);
    }

    private void onCashierSelected(final String payType) {
        // Delivers directly when already on the main thread; otherwise posts to mHandler.
        if (makeSureMainLooper()) {
            if (mCallback != null) {
                mCallback.onCashierSelected(payType);
            }
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again when the post runs, because unregisterCallback may have
                    // cleared the callback after it was posted.
                    if (mCallback != null) {
                        mCallback.onCashierSelected(payType);
                    }
                }
            });
        }
    }

    private boolean makeSureMainLooper() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
