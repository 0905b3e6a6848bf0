/*
 * Shows the detail of one card order and lets the user copy the order numbers, refund or retry.
 * The fragment is the view half of a presenter pair. Button listeners call into the presenter, and
 * the presenter answers through the OrderDetailView callbacks that fill or hide the layouts.
 * Arguments read in onPostCreate (deduct info, error code, error description) shape the status
 * text and the success result built after issuing. Refund and retry outcomes set RESULT_OK and
 * reload the detail in place, while issue outcomes open another screen and finish the activity.
 */
package app.ui.records;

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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.DeductInfo;
import com.miui.dalmedor.entity.OrderDetailInfo;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.entity.RefundInfo;
import com.miui.dalmedor.entity.ResultInfo;
import com.miui.tsmclient.presenter.OrderDetailPresenter;
import com.miui.tsmclient.presenter.OrderDetailPresenterImpl;
import com.miui.tsmclient.presenter.OrderDetailView;
import com.miui.dalmedor.ui.BaseCardFragment;
import com.miui.dalmedor.ui.CardIntroActivity;
import com.miui.dalmedor.ui.IntentFrom;
import com.miui.dalmedor.ui.TSMResultActivity;
import com.miui.dalmedor.ui.records.OrderFlowAdapter;
import com.miui.dalmedor.ui.result.TransitResultActivity;
import com.miui.dalmedor.ui.widget.AlertDialogFragment;
import com.miui.dalmedor.ui.widget.DebouncedClickListener;
import com.miui.dalmedor.util.ViewUtil;
import card.action.CardActionNavigator;
import mvp.BasePresenter;

import java.util.List;

public class CardOrderDetailFragment extends BaseCardFragment<PayableCardInfo> implements OrderDetailView{

    private ImageView statusIcon;
    private TextView statusDesc;
    private View bodyDivider;
    private View orderLayout;
    private View miOrderLayout;
    private TextView miOrderText;
    private TextView copyMiOrderButton;
    private View spOrderLayout;
    private TextView spOrderText;
    private TextView copySpOrderButton;
    private TextView tipText;
    private ListView orderFlowList;
    private View refundButton;
    private View retryButton;
    private View errorLayout;
    private View contentLayout;

    /**
     * Created in createPresenter and used by every button listener; released in onDestroy after
     * the base teardown.
     */
    private OrderDetailPresenter presenter;
    private OrderFlowAdapter orderFlowAdapter;
    /**
     * Read from arguments; only buildSuccessResult uses it, to decide whether the success screen
     * gets its extra operation text.
     */
    private DeductInfo deductInfo;
    /**
     * Holds the flow list from the most recent showOrderDetail, which is also what the adapter
     * shows.
     */
    private List<OrderDetailInfo.OrderFlow> orderFlows;
    /**
     * Stays 0 when there are no arguments, and becomes -1 when arguments exist without the key;
     * only the value 90020 changes behaviour, in showOrderDetail.
     */
    private int errorCode;
    private String errorDesc;

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.card_order_detail_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A null bundle leaves deductInfo and errorDesc null and errorCode at 0.
        Bundle args = getArguments();
        if (args != null) {
            deductInfo = args.getParcelable("deduct_info");
            errorCode = args.getInt("error_code", -1);
            errorDesc = args.getString("error_desc");
        }
    }

    private void initViews(View view) {
        initTitle();

        errorLayout = view.findViewById(R.id.error_layout);
        // Reloads through the presenter; the debounced listener keeps rapid taps from firing
        // several requests.
        View errorLayoutBtn = errorLayout.findViewById(R.id.button_retry);
        errorLayoutBtn.setOnClickListener(
                new DebouncedClickListener() {
                    @Override
                    protected void onSafeClick(View v) {
                        presenter.getOrderDetail();
                    }
                });
        // The error and content layouts both start hidden, and stay so until the presenter calls
        // showOrderDetail or showOrderDetailEmpty.
        errorLayout.setVisibility(View.GONE);

        contentLayout = view.findViewById(R.id.card_order_detail_content);
        contentLayout.setVisibility(View.GONE);

        statusIcon = view.findViewById(R.id.status_icon_iv);
        statusDesc = view.findViewById(R.id.status_desc_tv);
        bodyDivider = view.findViewById(R.id.line_between_body);
        orderLayout = view.findViewById(R.id.order_layout);
        miOrderLayout = view.findViewById(R.id.mi_order_layout);
        spOrderLayout = view.findViewById(R.id.sp_order_layout);
        miOrderText = view.findViewById(R.id.tv_card_record_mi_order);
        spOrderText = view.findViewById(R.id.tv_card_record_sp_order);
        copyMiOrderButton = view.findViewById(R.id.copy_mi_order);
        copySpOrderButton = view.findViewById(R.id.copy_sp_order);
        refundButton = view.findViewById(R.id.refund_btn);
        // Keeps the system's forced dark mode from recolouring the refund button.
        ViewUtil.setForceDarkAllowed(refundButton, false);
        retryButton = view.findViewById(R.id.retry_btn);
        tipText = view.findViewById(R.id.tip_tv);
        orderFlowList = view.findViewById(R.id.order_flow_list);

        orderFlowAdapter =  new OrderFlowAdapter(this.getActivity());
        orderFlowList.setAdapter(orderFlowAdapter);

        // Copies whatever text the order number view currently shows, so it must run after
        // showOrderDetail has filled it.
        copyMiOrderButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cmb = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText(null, miOrderText.getText());
                cmb.setPrimaryClip(clipData);
                ViewUtil.showToastFromResource(mAppContext, R.string.card_record_copy_success);
            }
        });

        copySpOrderButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cmb = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText(null, spOrderText.getText());
                cmb.setPrimaryClip(clipData);
                ViewUtil.showToastFromResource(mAppContext, R.string.card_record_copy_success);
            }
        });

        // The presenter decides what follows, for example asking through showRefundConfirm before
        // startRefund.
        refundButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.refund();
            }
        });

        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.retry();
            }
        });
    }

    /**
     * Only buttons and layouts that are visible at call time get the margins, so the result
     * depends on showOrderDetail having already set visibility.
     */
    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        if (retryButton.getVisibility() == View.VISIBLE) {
            ViewUtil.setMarginHorizontal(retryButton, R.dimen.button_common_horizontal_margin);
        }
        if (refundButton.getVisibility() == View.VISIBLE) {
            ViewUtil.setMarginHorizontal(refundButton, R.dimen.button_common_horizontal_margin);
        }
        if (orderLayout.getVisibility() == View.VISIBLE) {
            orderLayout.setPadding(
                    getResources().getDimensionPixelSize(R.dimen.card_trade_record_recharge_content_business_info_padding_horizontal),
                    getResources().getDimensionPixelSize(R.dimen.card_trade_record_recharge_content_business_info_padding),
                    getResources().getDimensionPixelSize(R.dimen.card_trade_record_recharge_content_business_info_padding_horizontal),
                    getResources().getDimensionPixelSize(R.dimen.card_trade_record_recharge_content_business_info_padding));
        }

        // This local is the fragment root view and shadows the contentLayout field; both dividers
        // are looked up from it.
        View contentLayout = getView();
        View headerDivider = contentLayout.findViewById(R.id.line_between_head);
        ViewUtil.setMarginHorizontal(headerDivider, com.miui.dalmedor.R.dimen.divider_margin_horizontal);
        View bodyDivider = contentLayout.findViewById(R.id.line_between_body);
        ViewUtil.setMarginHorizontal(bodyDivider, R.dimen.divider_margin_horizontal);
    }

    private void initTitle() {
        ActionBar actionBar = mActivity.getAppCompatActionBar();
        if (actionBar != null) {
            // Falls back to the generic detail title when no card info is attached.
            actionBar.setTitle(mCardInfo == null ? getString(R.string.card_record_detail) : mCardInfo.mCardName);
        }
    }

    /**
     * Despite the name, the activity stays open: it marks the result OK for the caller, shows a
     * non-empty description, then reloads the detail so the new order state is displayed.
     */
    private void finishWithResult(String orderDesc) {
        getActivity().setResult(Activity.RESULT_OK);
        if (!TextUtils.isEmpty(orderDesc)) {
            ViewUtil.showToast(mAppContext, orderDesc);
        }
        presenter.getOrderDetail();
    }

    protected boolean shouldLoadOnCreate() {
        return true;
    }

    @Override
    protected BasePresenter createPresenter() {
        presenter = new OrderDetailPresenterImpl();
        return presenter;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.release();
    }

    @Override
    public void showLoading() {
        // Skips the progress UI when ViewUtil reports the host activity is no longer alive, since
        // a late callback may arrive after it closed.
        if (!ViewUtil.isActivityAlive(this)) return;
        showProgress();
    }

    @Override
    public void dismissProgressDialog() {
        // Both dialog methods act on the base class's mAlertDialog.
        ViewUtil.dismissDialog(mAlertDialog);
    }

    @Override
    public void hideLoading() {
        if (!ViewUtil.isActivityAlive(this)) return;
        hideProgress();
    }

    @Override
    public void showProgressDialog(String message, boolean cancelable) {
        ViewUtil.showDialogMessage(mAlertDialog, message);
        mAlertDialog.setCancelable(cancelable);
    }

    @Override
    public void showOrderDetail(OrderDetailInfo orderDetail) {
        orderFlows = orderDetail.getOrderFlows();

        errorLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        statusIcon.setImageResource(orderDetail.isSuccess() ? R.drawable.ic_recharge_success : R.drawable.ic_recharge_fail);
        // Error code 90020 from the arguments replaces the presenter's status text with the passed
        // description.
        if (errorCode == 90020) {
            statusDesc.setText(errorDesc);
        } else {
            statusDesc.setText(orderDetail.getStatusDesc());
        }
        orderFlowAdapter.updateData(orderFlows);
        // Either order number being present shows the divider and the order block; a missing one
        // hides only its own row. If both are empty, neither the divider nor the order block is
        // changed here.
        if (!TextUtils.isEmpty(orderDetail.getOrderId())) {
            miOrderText.setText(orderDetail.getOrderId());
            bodyDivider.setVisibility(View.VISIBLE);
            orderLayout.setVisibility(View.VISIBLE);
        } else {
            miOrderLayout.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(orderDetail.getSpOrderId())) {
            spOrderText.setText(orderDetail.getSpOrderId());
            bodyDivider.setVisibility(View.VISIBLE);
            orderLayout.setVisibility(View.VISIBLE);
        } else {
            spOrderLayout.setVisibility(View.GONE);
        }
        // A successful order never offers refund or retry. The tip is shown only for a non-empty
        // hint; an empty hint leaves its visibility unchanged.
        if (orderDetail.isSuccess()) {
            if (!TextUtils.isEmpty(orderDetail.getHint())) {
                tipText.setVisibility(View.VISIBLE);
                tipText.setText(orderDetail.getHint());
            }
            refundButton.setVisibility(View.GONE);
            retryButton.setVisibility(View.GONE);
        } else {
            tipText.setVisibility(View.GONE);
            // On failure each action button follows its own flag, so zero, one or both may appear.
            refundButton.setVisibility(orderDetail.canRefund() ? View.VISIBLE : View.GONE);
            retryButton.setVisibility(orderDetail.canRetry() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void showOrderDetailEmpty() {
        // The error layout replaces the content layout.
        errorLayout.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
    }

    @Override
    public void showRefundConfirm(String msg) {
        // Only the positive button starts the refund; cancelling does nothing further.
        AlertDialogFragment deleteConfirmDialog = new AlertDialogFragment.Builder(1)
                .setTitle(getString(R.string.alert_title_default))
                .setMessage(msg)
                .build();
        deleteConfirmDialog.setNegativeButtonRes(R.string.cancel, null);
        deleteConfirmDialog.setPositiveButtonRes(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        presenter.startRefund();
                    }
                });
        deleteConfirmDialog.show(getFragmentManager(), null);
    }

    @Override
    public void showRefundResult(RefundInfo refundResult) {
        // A refund result and a refund error are handled alike: result OK, a toast of the
        // description if any, and a reload.
        finishWithResult(refundResult.getResponseDesc());
    }

    @Override
    public void showRefundError(String orderDesc) {
        finishWithResult(orderDesc);
    }

    @Override
    public void showRetryError(String orderDesc) {
        // Same as finishWithResult except that the toast is shown even when the description is
        // empty.
        getActivity().setResult(Activity.RESULT_OK);
        ViewUtil.showToast(mAppContext, orderDesc);
        presenter.getOrderDetail();
    }

    @Override
    public void startIssue(PayableCardInfo cardInfo) {
        Intent intent = new Intent(mAppContext, CardIntroActivity.class);
        intent.putExtra("card_info", cardInfo);
        startActivity(intent);
        getActivity().setResult(Activity.RESULT_OK);
        finishActivity();
    }

    private ResultInfo buildSuccessResult(PayableCardInfo cardInfo) {
        // False when no deduct info was passed; the operation text then gets -1 instead of a
        // string resource.
        boolean supportHce = deductInfo != null && deductInfo.isServiceAvailable();
        return new ResultInfo.Builder(CardActionNavigator.class.getName())
                .setCardInfo(cardInfo)
                .setTitle(cardInfo != null ? cardInfo.mCardName : "")
                .setResultIconRes(R.drawable.paynext_result_icon_success)
                .setContentStrRes(R.string.paynext_result_issue_success_content)
                .setContentColorRes(R.color.nextpay_transit_result_success_content_color)
                .setContentDetail(getString(R.string.paynext_result_issue_success_content_detail))
                .setOpTextStrRes(supportHce ? R.string.paynext_result_issue_success_footer_op_text : -1)
                .setOpBtnTextStrRes(R.string.paynext_result_success_footer_op_btn_txt)
                .setBtnResLayoutId(R.layout.paynext_result_button)
                .build();
    }

    @Override
    public void showIssueCard(PayableCardInfo cardInfo, OrderDetailInfo orderDetail) {
        // Recharge orders open the TSM result screen with the recharge amount and broadcast a card
        // update. The broadcast is limited to one package and to receivers holding the given
        // permission. Other orders open the transit result screen with the ResultInfo built above.
        // Both paths then finish with RESULT_OK.
        if(orderDetail.isRechargeOrder()) {
            Intent intent = new Intent(mAppContext, TSMResultActivity.class);
            intent.putExtra("card_info", cardInfo);
            intent.putExtra("key_intent_from", IntentFrom.ORDER_DETAIL);
            intent.putExtra("recharge_amount", orderDetail.getRechargeAmount());
            startActivity(intent);

            Intent updateCardIntent = new Intent("com.xiaomi.dalmedor.action.UPDATE_CARD_INFO");
            updateCardIntent.setPackage("com.miui.dalmedor");
            updateCardIntent.putExtra("card_info", cardInfo);
            updateCardIntent.putExtra("action_type", 2);
            getActivity().sendBroadcast(updateCardIntent, "com.miui.dalmedor.permission.TSM_GROUP");
        } else {
            Intent intent = new Intent(mAppContext, TransitResultActivity.class);
            intent.putExtra("key_result_info", buildSuccessResult(cardInfo));
            intent.putExtra("card_info", cardInfo);
            startActivity(intent);
        }

        getActivity().setResult(Activity.RESULT_OK);
        finishActivity();
    }
}
