package com.miui.dalmedor.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CouponInfo;
import com.miui.dalmedor.entity.CustomFeeInfo;
import com.miui.dalmedor.entity.FeeInfo;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.util.Logger;

import java.util.ArrayList;
import java.util.List;

import miuix.appcompat.app.AlertDialog;

/**
 * Base of the screens where the fee of a transit card is chosen before it is issued: the chosen
 * fee and coupon (feeChecker), the pay button, the content and error views. issueCard hands the
 * choice and the screen's extras back to the issue flow that opened the screen.
 */
public class BaseIssueCardFragment<T extends PayableCardInfo> extends BaseCardFragment<T> {
    protected final FeeChecker feeChecker = new FeeChecker();
    protected Button mPayButton;
    protected View mContentLayout;
    protected View mErrorLayout;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        initViewModel(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view, savedInstanceState);
        applyMargins();
        updateActionBarTitle();
    }

    protected void initViewModel(Bundle savedInstanceState) {
    }

    protected void bindViews(View root, Bundle savedInstanceState) {
    }

    protected void applyMargins() {
    }

    protected void updateActionBarTitle() {
    }

    /** Adds the screen's own values to what issueCard hands back. */
    protected void addIssueExtras(Bundle bundle) {
    }

    protected void showCardContent() {
    }

    /** A custom amount was typed in and accepted. */
    protected void onFeeConfirmed() {
    }

    protected void onDiscountChanged() {
    }

    protected void onCouponChanged() {
    }

    protected void onPayReady() {
    }

    protected void showToast(String message) {
        Logger.d("toast: " + message);
    }

    /**
     * Shows the card with its first active fee chosen; without a card or an active fee the error
     * view is shown instead.
     */
    protected void initData() {
        if (mCardInfo == null || mCardInfo.getActiveFeeInfoList().isEmpty()) {
            mContentLayout.setVisibility(View.GONE);
            mErrorLayout.setVisibility(View.VISIBLE);
            return;
        }
        feeChecker.setSelectedFee(mCardInfo.getFeeInfo(0));
        showCardContent();
        onPayReady();
    }

    /** The chosen fee changed, and with it the discount shown. */
    protected void refreshFeeDisplay() {
        onDiscountChanged();
        updatePayButton();
    }

    /** Nothing can be paid without a chosen fee. */
    protected void updatePayButton() {
        if (feeChecker.getSelectedFee() == null) {
            mPayButton.setEnabled(false);
        }
    }

    protected boolean hasCouponApplied() {
        return feeChecker.getCouponInfo() != null;
    }

    /** Asks for the amount of a custom fee, in yuan; an amount in the fee's range is taken. */
    protected void showCustomFeeDialog() {
        final FeeInfo feeInfo = feeChecker.getSelectedFee();
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.nextpay_custom_fee_fragment, null);
        final EditText input = view.findViewById(R.id.et_custom_fee);
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.nextpay_card_custom_issue_item_custom)
                .setView(view)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, (dialog, which) -> {
                    String text = input.getText().toString();
                    int fee = TextUtils.isDigitsOnly(text) && !text.isEmpty() && text.length() < 7
                            ? Integer.parseInt(text) * 100 : -1;
                    if (feeInfo instanceof CustomFeeInfo && !((CustomFeeInfo) feeInfo).isValidSection(fee)) {
                        Toast.makeText(getActivity(), R.string.nextpay_card_issue_fee_over_tip, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    feeInfo.setRechargeFee(fee);
                    onFeeConfirmed();
                })
                .create()
                .show();
    }

    /** Hands the chosen fee, the coupon and the screen's extras back to the caller. */
    protected void issueCard() {
        FeeInfo feeInfo = feeChecker.getSelectedFee();
        if (feeInfo == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable("card_info", mCardInfo);
        bundle.putParcelable("fee_info", feeInfo);
        if (hasCouponApplied()) {
            bundle.putParcelable("coupon", feeChecker.getCouponInfo());
        }
        addIssueExtras(bundle);
        setResult2(Activity.RESULT_OK, new Intent().putExtras(bundle));
        finishActivity();
    }

    /** Hands the bundle on to the flow that opened the screen, which takes the next step. */
    protected void goToNext(Bundle bundle) {
        setResult2(Activity.RESULT_OK, new Intent().putExtras(bundle));
        finishActivity();
    }

    /** The coupon screen answers with the chosen coupon under "coupon". */
    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("coupon")) {
            feeChecker.setCouponInfo(data.getParcelableExtra("coupon"));
            onCouponChanged();
        }
    }

    /** The chosen fee, the coupons offered for it and the one applied. */
    public static class FeeChecker {
        private FeeInfo selectedFee;
        private CouponInfo couponInfo;
        private final List<CouponInfo> couponList = new ArrayList<>();

        public FeeInfo getSelectedFee() {
            return selectedFee;
        }

        public void setSelectedFee(FeeInfo selectedFee) {
            this.selectedFee = selectedFee;
        }

        public CouponInfo getCouponInfo() {
            return couponInfo;
        }

        public void setCouponInfo(CouponInfo couponInfo) {
            this.couponInfo = couponInfo;
        }

        public List<CouponInfo> getCouponList() {
            return couponList;
        }
    }
}
