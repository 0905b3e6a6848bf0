/*
 * Runs an issue-card screen as a balance transfer-in. It shows the transfer balance and fee, and
 * hides the issue fee, the fee list and the coupon row. On view creation it requests config texts
 * and attaches tip dialogs to the two transfer rows when those texts exist. The pay button shows
 * the fee and, once the transfer order is paid, switches to a transfer action. That action submits
 * the card through PayableCardProcessor and moves on with the returned card. A payment result
 * arriving through handleIntent that returns state 0 switches the button and starts the transfer
 * at once.
 */
package com.miui.dalmedor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.ConfigInfo;
import com.miui.dalmedor.entity.FeeInfo;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.model.PayableCardProcessor;
import com.miui.dalmedor.pay.OrderInfo;
import payment.cashier.PayController;
import com.miui.dalmedor.ui.widget.AlertDialogFragment;
import com.miui.dalmedor.ui.widget.SingleLineItemView;
import com.miui.dalmedor.util.Logger;
import com.miui.tsmclient.ui.IssueCardFragment;
import com.miui.dalmedor.util.SpanUtils;
import com.miui.dalmedor.util.ViewUtils;

import network.RequestManager;
import network.ResultCallback;

import tsm.request.QueryConfigRequest;

public class TransferInFragment extends IssueCardFragment<PayableCardInfo> {
    private View transferLayout;
    private SingleLineItemView transferBalanceItem;
    private SingleLineItemView transferFeeItem;
    private PayableCardProcessor transferModel;
    private QueryConfigRequest configQuery;
    /**
     * Turns payment result extras into a state code in handleIntent. It is created in
     * initViewModel.
     */
    private PayController transferResultHelper;
    /**
     * -1 until handleIntent records a payment result.
     */
    private int transferState = -1;

    @Override
    protected void onCouponChanged() {
    }

    @Override
    protected void showCardContent() {
        // Nothing is drawn, not even the base content, until card info is loaded.
        if (mCardInfo == null) {
            return;
        }

        super.showCardContent();

        OrderInfo transferOrder = mCardInfo.getTransferInOrder();
        if (transferOrder != null) {
            String feeText;
            // Fees are in cents: a pay fee of 1250 is shown as 12.5 through the unit format. A
            // missing or zero fee shows 0 and disables the pay button, because nothing can be
            // charged.
            if (transferOrder.mNeedPay) {
                FeeInfo feeInfo = mCardInfo.getWithdrawFeeInfo();
                feeChecker.setSelectedFee(feeInfo);

                if (feeInfo == null || feeInfo.mPayFee == 0) {
                    Logger.i("transferIn init, needPay:" + transferOrder.mNeedPay + ", feeInfo is null or payFee == 0");
                    feeText = getString(R.string.card_recharge_item_unit_text, 0f);
                    mPayButton.setEnabled(false);
                } else {
                    mPayButton.setEnabled(true);
                    feeText = getString(R.string.card_recharge_item_unit_text, feeInfo.mPayFee / 100f);
                }
            } else {
                feeText = getString(R.string.card_recharge_item_unit_text, 0f);
                mPayButton.setEnabled(true);
            }

            transferFeeItem.setValue(feeText);
            // The balance to move is also in cents and is divided by 100 for display.
            transferBalanceItem.setValue(String.format(getString(R.string.card_recharge_item_unit_text),
                    mCardInfo.getTransferOutBalance() / 100f));
            mPayButton.setText(SpanUtils.applyAppearanceSpan(mActivity, feeText,
                    R.style.nextpapy_card_recharge_pay_btn_text_style));
            // A paid order no longer needs payment, so the button is changed to start the transfer
            // itself.
            if (transferOrder.isPaid()) {
                setTransferButton();
            }
        }

        // Runs even when there is no transfer order, so the base fee views are always hidden here.
        showTransferViews();
    }

    @Override
    protected void showProtocolText() {
        super.showProtocolText();
        // The base method runs first and its protocol section is then hidden.
        mProtocolsLayout.setVisibility(View.GONE);
    }

    private void queryTransferConfig() {
        // Cancels any earlier config request so only the latest one can set the tip listeners.
        if (configQuery != null) {
            RequestManager.getInstance(mAppContext).cancel(configQuery);
        }

        configQuery = new QueryConfigRequest(mCardInfo.mCardType, new ResultCallback<ConfigInfo>() {
            @Override
            public void onFailed(int resultCode, String errorDesc, ConfigInfo data) {
                Logger.e("TransferInFragment queryConfig onFail called! errorMsg:" + errorDesc);
            }

            @Override
            public void onSuccess(ConfigInfo data) {
                // The response can arrive after the fragment has left, so it stops before touching
                // views.
                if (!isFragmentActive()) {
                    return;
                }

                Logger.i("TransferInFragment queryConfig onSuccess called!");
                String transferBalanceDesc = data.getContentByConfigKey("TRANSFER_BALANCE_DESC");
                String transferFeeDesc = data.getContentByConfigKey("TRANSFER_FEE_DESC");
                // A tip dialog is attached only to rows whose config text is non-empty, so rows
                // without text get no tip action.
                if (!TextUtils.isEmpty(transferBalanceDesc)) {
                    transferBalanceItem.setTipListener((View v) ->
                            showTipDialog(getString(R.string.card_recharge_transfer_in_balance_item_left_text), transferBalanceDesc));
                }
                if (!TextUtils.isEmpty(transferFeeDesc)) {
                    transferFeeItem.setTipListener((View v) ->
                            showTipDialog(getString(R.string.card_recharge_transfer_in_fee_item_text), transferFeeDesc));
                }
            }
        });
        RequestManager.getInstance(mAppContext).enqueue(configQuery);
    }

    /**
     * Hidden fields that are still null are skipped by hideViews.
     */
    private void showTransferViews() {
        showViews(transferLayout);
        hideViews(mIssueFeeItem, mFeeListTitle, mFeeListView, mCouponItem);
    }

    private void hideViews(View... views) {
        if (views == null || views.length <= 0) {
            return;
        }

        for (View view : views) {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
    }

    private void showViews(View... views) {
        if (views == null || views.length <= 0) {
            return;
        }

        for (View view : views) {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showTipDialog(String title, String message) {
        AlertDialogFragment dialogFragment = (new AlertDialogFragment.Builder(1))
                .setTitle(title)
                .setMessage(message)
                .build();
        // The confirm button has no handler. Because the dialog cannot be cancelled, the user must
        // tap it to close the dialog.
        dialogFragment.setPositiveButtonText(getString(R.string.card_recharge_tips_confirm), null);
        dialogFragment.setCancelable(false);
        dialogFragment.show(getFragmentManager(), null);
    }

    private void setTransferButton() {
        mPayButton.setText(R.string.transfer_now);
        mPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTransferClick();
            }
        });
    }

    @Override
    public void onViewCreated(View rootView, Bundle bundle) {
        super.onViewCreated(rootView, bundle);

        // The config query starts only after the base view setup has finished.
        queryTransferConfig();
    }

    @Override
    protected void initViewModel(Bundle bundle) {
        super.initViewModel(bundle);
        transferModel = new PayableCardProcessor();
        transferModel.attach(mAppContext, null);
        transferResultHelper = new PayController(getActivity());
    }

    protected void onTransferClick() {
        showProgressMessage(getString(R.string.loading));
        // The button stays disabled while the request runs, which blocks repeated submits. It is
        // enabled again only on failure while the fragment is active.
        mPayButton.setEnabled(false);

        transferModel.submit(mCardInfo, new ResultCallback<CardInfo>() {
            @Override
            public void onFailed(int resultCode, String errorDesc, CardInfo data) {
                if (!isFragmentActive()) {
                    return;
                }

                // Result code 90020 shows its message in a dialog. Other failures show a toast and
                // fall back to a generic text when the description is empty.
                if (resultCode == 90020) {
                    showMessageDialog(errorDesc);
                } else {
                    ViewUtils.showToast(mAppContext, TextUtils.isEmpty(errorDesc) ?
                            mAppContext.getString(R.string.alert_no_transfer_card_order) :
                            errorDesc);
                }

                hideProgress();
                mPayButton.setEnabled(true);
            }

            @Override
            public void onSuccess(CardInfo data) {
                if (!isFragmentActive()) {
                    return;
                }

                // Assumes the processor returns a PayableCardInfo, which is passed to the next
                // step under "card_info".
                PayableCardInfo cardInfo = (PayableCardInfo) data;
                Bundle bundle = new Bundle();
                bundle.putParcelable("card_info", cardInfo);
                goToNext(bundle);
            }
        });
    }

    @Override
    protected void addIssueExtras(Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }

        // A cityId already in the bundle is kept. The one from the arguments is copied only when
        // the bundle has none.
        if (getArguments() != null && getArguments().containsKey("cityId") &&
                !bundle.containsKey("cityId")) {
            bundle.putInt("cityId", getArguments().getInt("cityId"));
        }

        // Requires a transfer-in order, because getTransferInOrder is dereferenced without a null
        // check.
        bundle.putString("transferOrderId", mCardInfo.getTransferInOrder().mOrderId);
    }

    @Override
    public void onDestroy() {
        // Cancels a pending config request before teardown so its callback is dropped.
        if (configQuery != null) {
            RequestManager.getInstance(mAppContext).cancel(configQuery);
        }

        super.onDestroy();
    }

    protected void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        Bundle bundle = intent.getExtras();
        // State 0 switches the button to the transfer action and starts the transfer right away.
        // Any other state leaves the screen unchanged.
        transferState = transferResultHelper.handlePayResult(mAppContext, mCardInfo, bundle);
        if (transferState == 0) {
            setTransferButton();
            onTransferClick();
        }
    }

    @Override
    protected void bindViews(View view, Bundle savedInstanceState) {
        // The transfer views are looked up before the base bindViews runs. showTransferViews runs
        // after it, so the base fee views it hides have already been bound.
        transferLayout = view.findViewById(R.id.card_recharge_transfer_layout);
        transferBalanceItem = view.findViewById(R.id.card_recharge_item_transfer_in_balance);
        transferFeeItem = view.findViewById(R.id.card_recharge_item_transfer_in_fee);

        super.bindViews(view, savedInstanceState);
        showTransferViews();
    }
}
