package com.miui.dalmedor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.lifecycle.ViewModelProvider;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CouponInfo;
import com.miui.dalmedor.entity.CustomFeeInfo;
import com.miui.dalmedor.entity.FeeInfo;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.dalmedor.util.ViewUtils;
import com.miui.dalmedor.viewmodel.RechargeViewModel;

import java.util.List;

import miuix.appcompat.app.ProgressDialog;

import payment.cashier.PayController;

/**
 * Base of the pages that top up or set up the recharge of a transit card. The card comes as the
 * "card_info" argument; once the page's view exists it is read again from the server, and
 * onDataLoaded tells the page that the card it holds is the fresh one.
 *
 * It also carries the recharge flow of the pages that sell a top-up: the page picks a fee
 * (mFeeInfo), queryCoupons asks for the coupons of that fee (onCouponsUpdated), the page settles on
 * one (onCouponSelected), and clickRechargeBtn has the pay tool chosen at the cashier and places
 * the order through RechargeViewModel; the order is paid with that tool, and once paid the value is
 * written onto the card (or, for a card not yet on the phone, the caller issues it).
 * Request codes: 4 auto-recharge settings, 5 cashier, 6 custom fee, 7 coupon choice.
 */
public class BaseRechargeFragment<T extends PayableCardInfo> extends BaseCardProductFragment<T> {
    protected static final int REQUEST_AUTO_RECHARGE = 4;
    protected static final int REQUEST_PAY_TOOL = 5;
    protected static final int REQUEST_CUSTOM_FEE = 6;
    protected static final int REQUEST_COUPON = 7;

    protected Context mContext;
    /** Where the page was opened from ("key_intent_from"), for the page events. */
    protected String mIntentFrom;
    protected View mContentView;
    protected View mLayoutError;
    protected Button mBtnPay;
    protected ProgressDialog mProgressDialog;
    protected FeeInfo mFeeInfo;
    /** The chosen top-up in yuan. */
    protected int mAmountValue;
    protected List<CouponInfo> mCouponInfoList;
    protected CouponInfo mCouponInfo;
    protected RechargeViewModel mRechargeViewModel;
    protected PayController mPayController;
    private boolean mCardRequested;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mContext = mActivity;
        mProgressDialog = mAlertDialog;
        Bundle args = getArguments();
        if (args != null) {
            mIntentFrom = args.getString("key_intent_from");
        }
        mRechargeViewModel = new ViewModelProvider(this).get(RechargeViewModel.class);
        mRechargeViewModel.getStepLiveData().observe(this, this::onRechargeStep);
        mRechargeViewModel.getEventLiveData().observe(this, this::onRechargeStep);
        mRechargeViewModel.getDialogLiveData().observe(this, this::onRechargeStep);
        mPayController = new PayController(mActivity);
        mPayController.setCallback(this::onPayToolChosen);
    }

    /** Binds the page's views, once its layout (createContentView) is in place. */
    protected void initView(View contentView) {
    }

    /** As initView, for a page that also restores its saved state. */
    protected void initViews(View contentView, Bundle savedInstanceState) {
        initView(contentView);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view, savedInstanceState);
        if (mCardInfo != null && !mCardRequested) {
            submitCurrentCard();
        }
    }

    /** Reads the card (its fees and state) again from the server. */
    protected void queryCardProduct() {
        if (mCardInfo == null) {
            exitWithError();
            return;
        }
        mCardRequested = true;
        submitCurrentCard();
    }

    /**
     * The card read from the server replaces mCardInfo before this runs; only an accepted card
     * counts as loaded.
     */
    @Override
    protected void onCardReadyChanged(boolean ready) {
        super.onCardReadyChanged(ready);
        if (ready) {
            onDataLoaded(true);
        }
    }

    /** The card data is in place; refresh is true when it was read again from the server. */
    protected void onDataLoaded(boolean refresh) {
        showContentView();
    }

    /** Shows the page's content once the card is loaded. */
    protected void showContentView() {
        if (mContentView != null) {
            mContentView.setVisibility(View.VISIBLE);
        }
        if (mLayoutError != null) {
            mLayoutError.setVisibility(View.GONE);
        }
    }

    /** The page cannot work with the card it was given: it says so and closes as cancelled. */
    protected void exitWithError() {
        ViewUtils.showToast(mAppContext, getString(R.string.error_common));
        setResultCode(Activity.RESULT_CANCELED);
        finishActivity();
    }

    public boolean isFragmentValid() {
        return isFragmentActive();
    }

    protected void showDialog(int messageResId) {
        if (isFragmentValid() && mProgressDialog != null) {
            mProgressDialog.setMessage(getString(messageResId));
            mProgressDialog.show();
        }
    }

    protected void dismissDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /** Asks for the coupons of the chosen fee; onCouponsUpdated follows, with or without any. */
    protected void queryCoupons() {
        mRechargeViewModel.setCard(mCardInfo);
        mRechargeViewModel.setFee(mFeeInfo);
        mRechargeViewModel.queryCoupons();
    }

    /** mCouponInfoList holds the coupons of the fee (null or empty: none). */
    protected void onCouponsUpdated() {
    }

    /** The coupon (mCouponInfo, null for none) is settled; the page goes on to pay. */
    protected void onCouponSelected() {
        mRechargeViewModel.setFirstCoupon(mCouponInfo);
    }

    /** A custom amount came back from the custom fee page into mFeeInfo. */
    protected void updateCustomFeeItemView() {
    }

    /** The chosen fee is a custom one: its amount is asked for (REQUEST_CUSTOM_FEE). */
    protected void showCustomFee() {
        Intent intent = new Intent(mContext, CustomFeeActivity.class);
        intent.putExtra("custom_fee_info", (CustomFeeInfo) mFeeInfo);
        startActivityForResult(intent, REQUEST_CUSTOM_FEE);
    }

    /** The page is asked to try again after an error. */
    protected void onRechargeErrorRetry() {
    }

    /** Reads whether the card's automatic recharge can be (or is) set up. */
    protected void queryDeductService() {
    }

    /** The order could not be placed or written: the page shows why and can be used again. */
    protected void processRechargeInvalidValue(String msg) {
        resetViewToNormalStatus();
    }

    protected void resetViewToNormalStatus() {
    }

    /** Has the pay tool for mFeeInfo chosen at the cashier; onPayToolChosen places the order. */
    protected void clickRechargeBtn() {
        if (mCardInfo == null || mFeeInfo == null || !mFeeInfo.isValidRechargeFee()) {
            processRechargeInvalidValue(getString(R.string.error_common));
            return;
        }
        mRechargeViewModel.setCard(mCardInfo);
        mRechargeViewModel.setFee(mFeeInfo);
        mRechargeViewModel.setFirstCoupon(mCouponInfo);
        mRechargeViewModel.setTransactionType(mCardInfo.mHasIssue ? "RECHARGE" : "ISSUE");
        mRechargeViewModel.fetchGroupConfig();
        // The cashier answers the host, which hands its result on here.
        ((BaseActivity) mActivity).setActivityResultHandler((requestCode, resultCode, data) -> {
            if (requestCode == REQUEST_PAY_TOOL) {
                mPayController.onCashierResult(resultCode, data);
                return true;
            }
            return false;
        });
        mPayController.requestPay(REQUEST_PAY_TOOL, mFeeInfo.getDiscountPayFee(), mCardInfo.mCardName, mCardInfo);
    }

    /** The cashier's choice (null: it was left): the order is placed to be paid with that tool. */
    private void onPayToolChosen(String payType) {
        if (payType == null) {
            resetViewToNormalStatus();
            return;
        }
        mRechargeViewModel.setPayType(payType);
        mRechargeViewModel.createOrder(new Bundle());
    }

    /** The pay tool's answer: a paid order is confirmed with the server; any other stays unpaid. */
    private void onPayResult(int code) {
        if (code == 0) {
            mRechargeViewModel.queryOrderInForeground();
        } else {
            processRechargeInvalidValue(getString(R.string.pay_result_error_msg));
        }
    }

    private void onRechargeStep(Bundle bundle) {
        if (bundle == null || !isFragmentValid()) {
            return;
        }
        int step = bundle.getInt("operation: ", -1);
        if (step < 0 || step >= RechargeViewModel.RechargeStep.values().length) {
            return;
        }
        switch (RechargeViewModel.RechargeStep.values()[step]) {
            case MSG_SHOW_DIALOG:
                showDialog(bundle.getInt("msg", R.string.loading));
                break;
            case MSG_HIDE_DIALOG:
                dismissDialog();
                break;
            case MSG_RESET_VIEW:
                resetViewToNormalStatus();
                break;
            case STEP_QUERY_COUPON:
                mCouponInfoList = mRechargeViewModel.getCoupons();
                mCouponInfo = mRechargeViewModel.getFirstCoupon();
                onCouponsUpdated();
                break;
            case STEP_ORDER_PAYING:
                mPayController.pay(mActivity, mRechargeViewModel.getOrder().mOrderId);
                break;
            case STEP_ORDER_PAY_RESULT:
                onPayResult(mPayController.handlePayResult(mAppContext, mCardInfo, bundle.getBundle("extra_data")));
                break;
            case STEP_ORDER_PAID:
                if (mRechargeViewModel.getCard().mHasIssue) {
                    mRechargeViewModel.startRecharge();
                } else {
                    // A card not yet on the phone: its caller (request 1) issues it with the paid order.
                    setResult2(Activity.RESULT_OK, new Intent().putExtra("card_info", mRechargeViewModel.getCard()));
                    finishActivity();
                }
                break;
            case STEP_QUERY_OR_CREATE_ORDER_FAIL:
            case STEP_CREATE_ORDER_ERROR: {
                int code = bundle.getInt("error_code");
                String desc = bundle.getString("error_desc");
                processRechargeInvalidValue(TextUtils.isEmpty(desc)
                        ? ErrorMessages.getErrorMessage(mAppContext, code) : desc);
                break;
            }
            case STEP_RECHARGE_RESULT:
                onRechargeResult(bundle.getInt("error_code"));
                break;
            default:
                break;
        }
    }

    /** The paid order was written onto the card (code 0) or could not be. */
    private void onRechargeResult(int errorCode) {
        dismissDialog();
        if (errorCode == 0) {
            ViewUtils.showToast(mAppContext, getString(R.string.card_recharge_success));
            setResultCode(Activity.RESULT_OK);
            finishActivity();
        } else {
            processRechargeInvalidValue(ErrorMessages.getErrorMessage(mAppContext, errorCode));
        }
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_AUTO_RECHARGE) {
            queryDeductService();
        } else if (resultCode != Activity.RESULT_OK || data == null) {
            resetViewToNormalStatus();
        } else if (requestCode == REQUEST_CUSTOM_FEE) {
            CustomFeeInfo customFeeInfo = data.getParcelableExtra("custom_fee_info");
            if (customFeeInfo != null) {
                mFeeInfo = customFeeInfo;
                updateCustomFeeItemView();
            }
        } else if (requestCode == REQUEST_COUPON) {
            mCouponInfo = data.getParcelableExtra("coupon");
            onCouponSelected();
        }
    }
}
