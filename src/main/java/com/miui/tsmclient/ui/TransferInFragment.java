/*
 * Shows a transfer-in screen for a payable card: the balance carried over from the transfer-out
 * side, the fee to pay, and one button that is used first for payment and then for the transfer.
 * When the view is created, it queries config for the card type and attaches tip dialogs to the
 * balance and fee rows when texts come back. showContentView reads the card's transfer-in order to
 * set the fee and enable the button. Once the order is paid, or once handlePayResult gets result
 * 0, the button is rewired to startTransferIn. That method asks TransferCardModel to transfer and
 * passes the returned card to doIssue under "card_info".
 */
package com.miui.tsmclient.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.miui.tsmclient.R;
import com.miui.tsmclient.common.net.HttpClient;
import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.ConfigInfo;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.tsmclient.model.TransferCardModel;
import tsm.request.QueryConfigRequest;
import com.miui.dalmedor.pay.OrderInfo;
import com.miui.tsmclient.ui.widget.RechargeItemView;
import com.miui.tsmclient.ui.widget.SimpleDialogFragment;
import com.miui.dalmedor.util.LogUtils;
import com.miui.tsmclient.util.SpannableStringUtils;
import com.miui.dalmedor.util.UiUtils;

public class TransferInFragment extends IssueRechargeFragment<PayableCardInfo> {
    private QueryConfigRequest mConfigRequest;
    private View mLayoutTransferIn;
    private RechargeItemView mTvTransferInBalanceItem;

    private RechargeItemView mTvTransferInFeeItem;
    /**
     * Created in doCreate, so it is non-null for every later lifecycle callback that uses it.
     */
    private TransferCardModel mTransferCardModel;

    protected void doCreate(Bundle arguments) {
        super.doCreate(arguments);
        this.mTransferCardModel = new TransferCardModel();
        this.mTransferCardModel.init(this.mContext, null);
    }

    /**
     * Builds a non-cancelable dialog with only a confirm button, so the user must tap confirm to
     * close it; used for the config tip texts.
     */
    private void showDialog(String title, String text) {
        SimpleDialogFragment dialog = new SimpleDialogFragment.SimpleDialogFragmentBuilder(1)
                .setTitle(title)
                .setMessage(text)
                .create();
        dialog.setPositiveButton(getString(R.string.card_recharge_tips_confirm), null);
        dialog.setCancelable(false);
        dialog.show(getFragmentManager(), null);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        queryConfig();
    }

    /**
     * Shows a loading dialog and disables the pay button so repeated taps cannot start a second
     * transfer while one is running.
     */
    protected void startTransferIn() {
        showDialog(R.string.loading);
        this.mBtnPay.setEnabled(false);
        this.mTransferCardModel.startTransferIn(this.mCardInfo, new ResponseListener<CardInfo>() {
            public void onSuccess(CardInfo cardInfo) {
                // The callback can arrive after the fragment is gone, so every UI step is guarded
                // by isFragmentValid.
                if (TransferInFragment.this.isFragmentValid()) {
                    // The cast assumes the model returns a PayableCardInfo; the card goes to
                    // doIssue as the "card_info" argument.
                    PayableCardInfo transferCardInfo = (PayableCardInfo) cardInfo;
                    Bundle payArgument = new Bundle();
                    payArgument.putParcelable("card_info", transferCardInfo);
                    TransferInFragment.this.doIssue(payArgument);
                }
            }

            public void onFailed(int code, String message, CardInfo data) {
                if (TransferInFragment.this.isFragmentValid()) {
                    // Uses the server message when it is present; for a null or empty message it
                    // falls back to the no-transfer-order string.
                    UiUtils.showToast(TransferInFragment.this.mContext, TextUtils.isEmpty(message) ? TransferInFragment.this.mContext.getString(R.string.alert_no_transfer_card_order) : message);
                    TransferInFragment.this.dismissDialog();
                    // Re-enabled only on failure, so the user can retry.
                    TransferInFragment.this.mBtnPay.setEnabled(true);
                }
            }
        });
    }

    protected Bundle buildParams(Bundle extraParams) {
        if (extraParams == null) {
            extraParams = new Bundle();
        }
        // Copies cityId from the fragment arguments only when the arguments exist and contain it
        // and the caller has not already set one, so a caller's value takes priority.
        if (!(getArguments() == null || !getArguments().containsKey("cityId") || extraParams.containsKey("cityId"))) {
            extraParams.putInt("cityId", getArguments().getInt("cityId"));
        }
        // Requires mCardInfo to hold a transfer-in order, because its id is read directly.
        extraParams.putString("transferOrderId", this.mCardInfo.getTransferInOrder().mOrderId);
        return extraParams;
    }

    protected void handlePayResult(Intent result) {
        if (result != null) {
            // The parsed code is kept in mPayResult. Only 0 moves on to the transfer; any other
            // value leaves the screen unchanged.
            this.mPayResult = this.mPaySelector.parsePayResult(this.mContext, this.mCardInfo, result.getExtras());
            if (this.mPayResult == 0) {
                updateTransferInBtnView();
                // After payment the transfer starts right away, without another tap.
                startTransferIn();
            }
        }
    }

    /**
     * The transfer views are looked up before super.initView, so any override called during it
     * finds these fields set.
     */
    protected void initView(View view) {
        this.mLayoutTransferIn = view.findViewById(R.id.card_recharge_transfer_layout);
        this.mTvTransferInBalanceItem = (RechargeItemView) view.findViewById(R.id.card_recharge_item_transfer_in_balance);
        this.mTvTransferInFeeItem = (RechargeItemView) view.findViewById(R.id.card_recharge_item_transfer_in_fee);
        super.initView(view);
        setViewVisibility();
    }

    private void setViewVisibility() {
        setViewsVisible(this.mLayoutTransferIn);
        // The issue, fee-grid and coupon views of the parent screen are hidden, because
        // transfer-in has a single fixed fee.
        setViewsGone(this.mTvIssueItem, this.mTvGridFeeTitle, this.mFeeGridView, this.mTvCouponItem);
    }

    /**
     * Left empty on purpose: the coupon row is hidden here, so coupon changes have nothing to
     * update.
     */
    protected void onCouponsUpdated() {
    }

    protected void showContentView() {
        if (this.mCardInfo != null) {
            super.showContentView();
            OrderInfo orderInfo = this.mCardInfo.getTransferInOrder();
            String fee;
            // With no transfer-in order, the fee, balance and button are left as the superclass
            // set them.
            if (orderInfo != null) {
                if (orderInfo.mNeedPay) {
                    this.mFeeInfo = this.mCardInfo.getWithdrawFeeInfo();
                    // A null fee info or a pay fee of 0 while payment is needed shows 0 and
                    // disables the button, so a free transfer cannot be paid.
                    if (this.mFeeInfo == null || this.mFeeInfo.mPayFee == 0) {
                        LogUtils.d("transferIn init, needPay:" + orderInfo.mNeedPay + ", feeInfo is null or payFee == 0");
                        fee = getString(R.string.card_recharge_item_unit_text, new Object[]{Float.valueOf(0.0f)});
                        this.mBtnPay.setEnabled(false);
                    } else {
                        this.mBtnPay.setEnabled(true);
                        // The fee is divided by 100 for display; for example, a mPayFee of 1250
                        // shows as 12.5.
                        fee = getString(R.string.card_recharge_item_unit_text, new Object[]{Float.valueOf(((float) this.mFeeInfo.mPayFee) / 100.0f)});
                    }
                } else {
                    fee = getString(R.string.card_recharge_item_unit_text, new Object[]{Float.valueOf(0.0f)});
                    this.mBtnPay.setEnabled(true);
                }
                this.mTvTransferInFeeItem.setValue(fee);
                this.mTvTransferInBalanceItem.setValue(String.format(getString(R.string.card_recharge_item_unit_text), new Object[]{Float.valueOf(((float) this.mCardInfo.getTransferOutBalance()) / 100.0f)}));
                // Before payment, the button text is the fee amount.
                this.mBtnPay.setText(SpannableStringUtils.formatTextStyle(this.mContext, fee, (int) R.style.nextpapy_card_recharge_pay_btn_text_style));
                // A paid order replaces the fee text with "transfer now" and points the click
                // handler at startTransferIn.
                if (orderInfo.isPaid()) {
                    updateTransferInBtnView();
                }
            }
            // Applied again after the content refresh so the hidden parent views stay hidden.
            setViewVisibility();
        }
    }

    private void updateTransferInBtnView() {
        this.mBtnPay.setText(R.string.transfer_now);
        this.mBtnPay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                TransferInFragment.this.startTransferIn();
            }
        });
    }

    protected void updateProtocolView() {
        super.updateProtocolView();
        // The protocol section is hidden after the superclass has updated it.
        this.mProtocolsLayout.setVisibility(View.GONE);
    }

    private void queryConfig() {
        // Any earlier request is cancelled first, so only the latest query is in flight.
        if (this.mConfigRequest != null) {
            HttpClient.getInstance(this.mContext).cancel(this.mConfigRequest);
        }
        this.mConfigRequest = new QueryConfigRequest(((PayableCardInfo) this.mCardInfo).mCardType, new ResponseListener<ConfigInfo>() {
            public void onSuccess(ConfigInfo configInfo) {
                if (TransferInFragment.this.isFragmentValid()) {
                    LogUtils.d("TransferInFragment queryConfig onSuccess called!");
                    // The tip rows get listeners only for non-empty texts; a missing key leaves
                    // that row without a tip.
                    final String transferBalanceDesc = configInfo.getContentByConfigKey("TRANSFER_BALANCE_DESC");
                    final String transferFeeDesc = configInfo.getContentByConfigKey("TRANSFER_FEE_DESC");
                    if (!TextUtils.isEmpty(transferBalanceDesc)) {
                        TransferInFragment.this.mTvTransferInBalanceItem.setTipListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                TransferInFragment.this.showDialog(TransferInFragment.this.getString(R.string.card_recharge_transfer_in_balance_item_left_text), transferBalanceDesc);
                            }
                        });
                    }
                    if (!TextUtils.isEmpty(transferFeeDesc)) {
                        TransferInFragment.this.mTvTransferInFeeItem.setTipListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                TransferInFragment.this.showDialog(TransferInFragment.this.getString(R.string.card_recharge_transfer_in_fee_item_text), transferFeeDesc);
                            }
                        });
                    }
                }
            }

            public void onFailed(int code, String message, ConfigInfo data) {
                // A failure is only logged, and the rows simply keep no tip listener.
                LogUtils.e("TransferInFragment queryConfig onFail called! errorMsg:" + message);
            }
        });
        HttpClient.getInstance(this.mContext).enqueue(this.mConfigRequest);
    }

    public void onDestroy() {
        // The pending config request is cancelled before the superclass teardown.
        if (this.mConfigRequest != null) {
            HttpClient.getInstance(this.mContext).cancel(this.mConfigRequest);
        }
        super.onDestroy();
    }

    /**
     * Skips a null array and any null entries, so views absent from the layout can be passed
     * without a check.
     */
    private void setViewsGone(View... views) {
        if (views != null && views.length > 0) {
            for (View view : views) {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
        }
    }

    private void setViewsVisible(View... views) {
        if (views != null && views.length > 0) {
            for (View view : views) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
