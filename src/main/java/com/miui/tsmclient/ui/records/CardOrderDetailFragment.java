/*
 * Shows the detail of one card order and lets the user refund or retry a failed one. The fragment
 * is the view side of a presenter built in onCreatePresenter. Buttons and the refund dialog pass
 * taps to that presenter, and it calls back here with the order detail and with refund and retry
 * outcomes. The content stays hidden until the first detail result, success or failure, arrives.
 * Any refund outcome or a failed retry sets the host activity's result to RESULT_OK and reloads
 * the detail; a successful retry or an issue call opens another screen and finishes.
 */
package com.miui.tsmclient.ui.records;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miui.tsmclient.R;
import com.miui.tsmclient.common.mvp.IPresenter;
import com.miui.dalmedor.entity.OrderDetailInfo;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.entity.RefundInfo;
import com.miui.dalmedor.entity.ResultInfo;
import com.miui.tsmclient.presenter.CardOrderDetailContract;
import com.miui.tsmclient.presenter.CardOrderDetailPresenter;
import com.miui.dalmedor.ui.BaseCardFragment;
import com.miui.dalmedor.ui.CardIntroActivity;
import com.miui.dalmedor.ui.TSMResultActivity;
import com.miui.tsmclient.ui.TSMResultFragment;
import com.miui.tsmclient.ui.result.IssueCardSuccessResultState;
import com.miui.dalmedor.ui.result.TransitResultActivity;
import com.miui.tsmclient.ui.widget.SimpleDialogFragment;
import com.miui.dalmedor.util.UiUtils;

/**
 * PayableCardInfo is the type of the inherited mCardInfo, whose mCardName becomes the action bar
 * title when it is present.
 */
public class CardOrderDetailFragment extends BaseCardFragment<PayableCardInfo> implements CardOrderDetailContract.View {
    private ImageView mIvStatusIcon;
    private TextView mTvStatusDesc;
    private OrderFlowAdapter mAdapter;
    private TextView mTvMiOrder;
    private TextView mTvSpOrder;
    private ListView mLvOrderFlow;
    private View mViewRefund;
    private View mViewRetry;
    private TextView mTvTip;
    private TextView mBtnCopyMiOrder;
    private TextView mBtnCopyCompanyOrder;
    private View mOrderLayout;
    private View mMiOrderLayout;
    private View mSpOrderLayout;
    /**
     * Held with the contract type so the view can call refund, retry, startRefund, getOrderDetail
     * and release. It is assigned in onCreatePresenter, so that must run before any click or
     * onDestroy uses it.
     */
    private CardOrderDetailContract.Presenter mPresenter;
    private View mLineBetweenBody;
    private View mContentLayout;

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.card_order_detail_fragment, parent, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the presenter once the fragment is destroyed.
        mPresenter.release();
    }

    @Override
    protected IPresenter onCreatePresenter() {
        mPresenter = new CardOrderDetailPresenter();
        return mPresenter;
    }

    @Override
    public void showProgressDialog(String content, boolean cancelable) {
        showDialog(content);
        // Works on mProgressDialog from the base class, so this expects showDialog to have set
        // that field before it returns.
        mProgressDialog.setCancelable(cancelable);
    }

    @Override
    public void dismissProgressDialog() {
        dismissDialog();
    }

    @Override
    public void onGetOrderDetailSuccess(OrderDetailInfo orderDetailInfo) {
        // The content container, hidden in initView, becomes visible on this path and on the
        // failure path alike.
        mContentLayout.setVisibility(View.VISIBLE);
        mIvStatusIcon.setImageResource(orderDetailInfo.isSuccess() ? R.drawable.ic_recharge_success : R.drawable.ic_recharge_fail);
        mTvStatusDesc.setText(orderDetailInfo.getStatusDesc());
        mAdapter.updateData(orderDetailInfo.getOrderFlows());
        // Each order-id row is hidden when its id is empty. The shared order container and divider
        // are made visible if either id is present; when both ids are empty, neither is made
        // visible here.
        if (!TextUtils.isEmpty(orderDetailInfo.getOrderId())) {
            mTvMiOrder.setText(orderDetailInfo.getOrderId());
            mLineBetweenBody.setVisibility(View.VISIBLE);
            mOrderLayout.setVisibility(View.VISIBLE);
        } else {
            mMiOrderLayout.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(orderDetailInfo.getSpOrderId())) {
            mTvSpOrder.setText(orderDetailInfo.getSpOrderId());
            mLineBetweenBody.setVisibility(View.VISIBLE);
            mOrderLayout.setVisibility(View.VISIBLE);
        } else {
            mSpOrderLayout.setVisibility(View.GONE);
        }
        // A successful order hides both action buttons and shows the tip only when the hint is
        // non-empty. A failed order hides the tip and shows refund and retry according to
        // canRefund and canRetry.
        if (orderDetailInfo.isSuccess()) {
            if (!TextUtils.isEmpty(orderDetailInfo.getHint())) {
                mTvTip.setVisibility(View.VISIBLE);
                mTvTip.setText(orderDetailInfo.getHint());
            }
            mViewRefund.setVisibility(View.GONE);
            mViewRetry.setVisibility(View.GONE);
        } else {
            mTvTip.setVisibility(View.GONE);
            mViewRefund.setVisibility(orderDetailInfo.canRefund() ? View.VISIBLE : View.GONE);
            mViewRetry.setVisibility(orderDetailInfo.canRetry() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onGetOrderDetailFail() {
        // Replaces the status with a fixed failure icon, title and network-error tip. The refund
        // and retry buttons keep whatever visibility they already had.
        mContentLayout.setVisibility(View.VISIBLE);
        mIvStatusIcon.setImageResource(R.drawable.ic_recharge_fail);
        mTvStatusDesc.setText(R.string.alert_operation_failed_title);
        mTvTip.setVisibility(View.VISIBLE);
        mTvTip.setText(R.string.no_network_error);
    }

    @Override
    public void showRefundDialog(String content) {
        SimpleDialogFragment messageDialog = new SimpleDialogFragment.SimpleDialogFragmentBuilder(1)
                .setTitle(getString(R.string.alert_title_default))
                .setMessage(content)
                .create();
        // Only the positive button starts the refund through the presenter; the negative button
        // has no listener.
        messageDialog.setNegativeButton(R.string.cancel, null);
        messageDialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mPresenter.startRefund();
            }
        });
        messageDialog.show(getFragmentManager(), null);
    }

    @Override
    public void onRefundSuccess(RefundInfo refundInfo) {
        // Success and failure both go through updateRefund, which toasts the message and reloads
        // the detail.
        updateRefund(refundInfo.getResponseDesc());
    }

    @Override
    public void onRefundFail(String errorMsg) {
        updateRefund(errorMsg);
    }

    @Override
    public void onRetrySuccess(PayableCardInfo cardInfo, OrderDetailInfo orderDetailInfo) {
        // A recharge order opens the generic result screen with the recharged amount and also
        // broadcasts the updated card with action_type 2. Any other order opens the transit result
        // screen with an issue-success ResultInfo. Both branches then set RESULT_OK and finish,
        // which makes the order list reload in onActivityResult.
        if (orderDetailInfo.isRechargeOrder()) {
            Intent intent = new Intent(mContext, TSMResultActivity.class);
            intent.putExtra("card_info", cardInfo);
            intent.putExtra("key_intent_from", TSMResultFragment.FROM_RECHARGE);
            intent.putExtra("recharge_amount", orderDetailInfo.getRechargeAmount());
            startActivity(intent);

            Intent i = new Intent("com.xiaomi.dalmedor.action.UPDATE_CARD_INFO");
            i.putExtra("card_info", cardInfo);
            i.putExtra("action_type", 2);
            // The broadcast is sent with a permission, so only receivers that hold that permission
            // get it.
            getActivity().sendBroadcast(i, "com.miui.tsmclient.permission.TSM_GROUP");
        } else {
            Intent intent = new Intent(mContext, TransitResultActivity.class);
            intent.putExtra("key_result_info", buildSuccessResultInfo(cardInfo));
            intent.putExtra("card_info", cardInfo);
            startActivity(intent);
        }
        getActivity().setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onRetryFail(String errorMsg) {
        // The result is set to RESULT_OK even on failure, so the list screen refreshes when this
        // one closes. The detail is reloaded here to show the new order state.
        getActivity().setResult(Activity.RESULT_OK);
        UiUtils.showToast(mContext, errorMsg);
        mPresenter.getOrderDetail();
    }

    @Override
    public void issue(PayableCardInfo cardInfo) {
        // Opens the card intro screen for the given card, then closes this screen with RESULT_OK.
        Intent intent = new Intent(mContext, CardIntroActivity.class);
        intent.putExtra("card_info", cardInfo);
        startActivity(intent);
        getActivity().setResult(Activity.RESULT_OK);
        finish();
    }

    private void initView(View rootView) {
        initActionBar();
        mContentLayout = rootView.findViewById(R.id.card_order_detail_content);
        // The content is kept hidden until onGetOrderDetailSuccess or onGetOrderDetailFail reveals
        // it.
        mContentLayout.setVisibility(View.GONE);
        mIvStatusIcon = (ImageView) rootView.findViewById(R.id.status_icon_iv);
        mTvStatusDesc = (TextView) rootView.findViewById(R.id.status_desc_tv);
        mLineBetweenBody = rootView.findViewById(R.id.line_between_body);
        mOrderLayout = rootView.findViewById(R.id.order_layout);
        mMiOrderLayout = rootView.findViewById(R.id.mi_order_layout);
        mSpOrderLayout = rootView.findViewById(R.id.sp_order_layout);
        mTvMiOrder = (TextView) rootView.findViewById(R.id.tv_card_record_mi_order);
        mTvSpOrder = (TextView) rootView.findViewById(R.id.tv_card_record_sp_order);
        mBtnCopyMiOrder = (TextView) rootView.findViewById(R.id.copy_mi_order);
        mBtnCopyCompanyOrder = (TextView) rootView.findViewById(R.id.copy_sp_order);
        mViewRefund = rootView.findViewById(R.id.refund_btn);
        mViewRetry = rootView.findViewById(R.id.retry_btn);
        mTvTip = (TextView) rootView.findViewById(R.id.tip_tv);
        mLvOrderFlow = (ListView) rootView.findViewById(R.id.order_flow_list);

        // The adapter starts empty and is filled with order flows in onGetOrderDetailSuccess.
        mAdapter = new OrderFlowAdapter(getActivity());
        mLvOrderFlow.setAdapter(mAdapter);
        // Copies whatever the order-id view shows at tap time as plain text with no label, then
        // confirms with a toast.
        mBtnCopyMiOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(null, mTvMiOrder.getText());
                clipboard.setPrimaryClip(clip);
                UiUtils.showToast(mContext, R.string.card_record_copy_success);
            }
        });
        mBtnCopyCompanyOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(null, mTvSpOrder.getText());
                clipboard.setPrimaryClip(clip);
                UiUtils.showToast(mContext, R.string.card_record_copy_success);
            }
        });
        // These handlers only forward to the presenter; the results come back through the refund
        // and retry callbacks above.
        mViewRefund.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.refund();
            }
        });
        mViewRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.retry();
            }
        });

    }

    private void initActionBar() {
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            // Uses a generic detail title when no card info was passed.
            actionBar.setTitle(mCardInfo == null ? getString(R.string.card_record_detail) : mCardInfo.mCardName);
        }
    }

    /**
     * Sets RESULT_OK first so the caller refreshes even if the reload fails. An empty or null tip
     * skips the toast, but the detail is always reloaded.
     */
    private void updateRefund(String tip) {
        getActivity().setResult(Activity.RESULT_OK);
        if (!TextUtils.isEmpty(tip)) {
            UiUtils.showToast(mContext, tip);
        }
        mPresenter.getOrderDetail();
    }

    /**
     * The ResultInfo is keyed by the IssueCardSuccessResultState class name. A null card gives an
     * empty title rather than a crash here.
     */
    private ResultInfo buildSuccessResultInfo(PayableCardInfo cardInfo) {
        return new ResultInfo.Builder(IssueCardSuccessResultState.class.getName())
                .setCardInfo(cardInfo)
                .setTitle(cardInfo != null ? cardInfo.mCardName : "")
                .setResultIconRes(R.drawable.paynext_result_icon_success)
                .setContentStrRes(R.string.paynext_result_issue_success_content)
                .setContentColorRes(R.color.nextpay_transit_result_success_content_color)
                .setContentDetail(getString(R.string.paynext_result_issue_success_content_detail))
                .setOpTextStrRes(R.string.paynext_result_issue_success_footer_op_text)
                .setOpBtnTextStrRes(R.string.paynext_result_success_footer_op_btn_txt)
                .setBtnResLayoutId(R.layout.paynext_result_button)
                .build();
    }
}
