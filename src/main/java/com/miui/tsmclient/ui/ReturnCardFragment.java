/*
 * Lets the user pick a reason for returning a card and confirm the return. On view creation it
 * loads reasons over the network into the list and asks RefundFeeModePresenter for refund
 * channels, which arrive through showRefundChannels; the confirm button is enabled only when both
 * a reason and channels are present. Confirming shows a confirmation dialog when the first channel
 * charges no return fee, and otherwise opens an account update screen (request 1) whose reply
 * supplies the pay account. requestReturnCard then calls CardInfoManager inside a submitted task
 * and opens the result screen (request 2), whose button status ends the activity or retries.
 */
package com.miui.tsmclient.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import tracking.OneTrackHelper;

import com.google.gson.Gson;
import com.miui.tsmclient.R;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.entity.RefundChannelInfo;
import com.miui.dalmedor.entity.ReturnCardPayAccountExtra;
import com.miui.dalmedor.entity.ReturnCardReasonResponseInfo;
import com.miui.dalmedor.entity.ReturnCardResultInfo;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.presenter.RefundChannelView;
import com.miui.tsmclient.presenter.RefundFeeModePresenter;
import com.miui.dalmedor.ui.ReturnCardAccountUpdateActivity;
import com.miui.dalmedor.ui.ReturnCardReasonAdapter;
import com.miui.dalmedor.ui.ReturnCardResultActivity;
import com.miui.dalmedor.ui.ReturnCardResultFragment;
import com.miui.dalmedor.ui.widget.AlertDialogFragment;
import com.miui.dalmedor.ui.widget.TransferProgressDialog;
import com.miui.dalmedor.ui.BaseCardFragment;
import com.miui.dalmedor.util.DialogUtils;
import com.miui.dalmedor.util.LogUtil;
import com.miui.dalmedor.util.ViewUtil;

import mvp.BasePresenter;

import network.RequestManager;
import network.ResultCallback;

import java.util.List;

import tsm.request.ReturnCardReasonRequest;

public class ReturnCardFragment extends BaseCardFragment<PayableCardInfo> implements RefundChannelView {
    private TextView btnNext;
    private ReturnCardReasonAdapter adapter;
    private RecyclerView listView;
    private ReturnCardReasonResponseInfo.ReturnCardReasonInfo returnCardReasonInfo;
    /**
     * Null until set by the no-fee confirmation or by the account screen's reply; while null the
     * return is sent with no account bundle and no reason code.
     */
    private ReturnCardPayAccountExtra payAccountExtra;
    private RefundFeeModePresenter presenter;
    TransferProgressDialog loadingDialog;
    private List<RefundChannelInfo> refundChannelInfos;
    /**
     * Read from the arguments in onPostCreate; while true, each onResume starts a return without
     * user input.
     */
    private boolean autoReturn;

    private ReturnCardResultInfo buildReturnCardResult(ServiceResult result) {
        return new ReturnCardResultInfo.Builder()
                .setContentDetail(result.message)
                .setReturnCardSuccess(result.isSuccess())
                .build();
    }

    private void updateConfirmButton() {
        // Called from both setters, so the button follows whichever of the reason or the channel
        // list arrives last.
        btnNext.setEnabled(returnCardReasonInfo != null && refundChannelInfos != null);
    }

    private void showReturnCardResult(final ServiceResult result) {
        if (getActivity() == null) {
            return;
        }

        // Posted to the UI thread because the submitted task in requestReturnCard calls this
        // method. isAdded is checked again inside because the fragment can detach between posting
        // and running.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                dismissLoading();
                Intent intent = new Intent(getActivity(), ReturnCardResultActivity.class);
                intent.putExtra("card_info", mCardInfo);
                intent.putExtra("return_card_result", buildReturnCardResult(result));
                // Request code 2 sends the result screen's reply through handleActivityResult to
                // handleResultButtonStatus.
                startActivityForResult(intent, 2);
            }
        });
    }

    private void handleResultButtonStatus(Intent intent) {
        ReturnCardResultFragment.ReturnButtonStatus buttonStatus = (ReturnCardResultFragment.ReturnButtonStatus)intent.getSerializableExtra("return_card_result_button_status");
        // COMPLETE and RETURN both end this activity with RESULT_OK, while RETRY submits the
        // return again.
        switch (buttonStatus) {
            case COMPLETE:
            case RETURN:
                if (getActivity() != null) {
                    setResultCode(Activity.RESULT_OK);
                    finishActivity();
                }
                break;
            case RETRY:
                // Cleared first so a later onResume does not start a second automatic return on
                // top of this retry.
                autoReturn = false;
                requestReturnCard();
                break;
            default:
                break;
        }
    }

    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismissDialog();
        }
    }


    private void initViews(View fragmentView) {
        btnNext = (TextView) fragmentView.findViewById(R.id.btn_next);
        ViewUtil.setForceDarkAllowed(btnNext,false);
        listView = (RecyclerView) fragmentView.findViewById(R.id.listView);
        listView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the first refund channel, so it relies on showRefundChannels having
                // delivered a non-empty list before the click.
                if (isNoReturnFee()) {
                    AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(1);
                    AlertDialogFragment dialog = builder
                            .setCancelable(false)
                            .setTitle(getContext().getString(R.string.good_card_return_card_confirm_title))
                            .setMessage(getContext().getString(R.string.good_card_return_card_confirm_content))
                            .build();

                    dialog.setPositiveButtonRes(R.string.good_card_return_card_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // No account details are collected in this path; the pay account
                            // carries only the first channel's name.
                            payAccountExtra = new ReturnCardPayAccountExtra(refundChannelInfos.get(0).getChannelName());
                            requestReturnCard();
                        }
                    });

                    dialog.setNegativeButtonRes(R.string.good_card_return_card_cancle, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LogUtil.info("return card cancel click ");
                        }
                    });
                    DialogUtils.showDialogAllowingStateLoss(dialog, getFragmentManager(), "miuix");

                } else {
                    Intent intent = new Intent(getActivity(), ReturnCardAccountUpdateActivity.class);
                    intent.putExtra("card_info", mCardInfo);
                    // The first channel goes to the account screen as JSON, and its reply comes
                    // back under request code 1.
                    intent.putExtra("refundChannelInfo", new Gson().toJson(refundChannelInfos.get(0)));
                    startActivityForResult(intent, 1);
                    OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
                    // The tracking event records the literal "null" when no reason or card is
                    // available.
                    eventParams.putParam("tsm_clickId", "refundConfirm")
                            .putParam("tsm_reason", returnCardReasonInfo == null ? "null" : returnCardReasonInfo.getDesc())
                            .putParam("tsm_cardName", mCardInfo == null ? "null" : mCardInfo.mCardName)
                            .putParam("tsm_screenName","refundCard");
                    OneTrackHelper.track("tsm_pageClick", eventParams);
                }
            }
        });
        adapter = new ReturnCardReasonAdapter();
        listView.setAdapter(adapter);
        // Choosing a reason stores it and re-evaluates the confirm button.
        adapter.setOnBtnClickListener(info -> setReturnCardReasonInfo(info));
    }

    private boolean isNoReturnFee() {
        // Only the first channel decides the fee mode; the list must hold at least one entry.
        return refundChannelInfos.get(0).getMode() == RefundChannelInfo.ReturnFeeMode.NONE;
    }

    private void setReturnCardReasonInfo(ReturnCardReasonResponseInfo.ReturnCardReasonInfo info) {
        returnCardReasonInfo = info;
        updateConfirmButton();
    }

    private void queryReturnCardReasons() {
        // Failure is only logged, which leaves no reasons to choose from. Success fills the
        // adapter made in initViews, so initViews must run before this request.
        ReturnCardReasonRequest request = new ReturnCardReasonRequest(new ResultCallback<ReturnCardReasonResponseInfo>() {
            @Override
            public void onFailed(int errorCode, String errorMsg, ReturnCardReasonResponseInfo response) {
                LogUtil.error("queryReturnCardReason onFail! errorCode:" + errorCode + ", errorMsg:" + errorMsg);
            }

            @Override
            public void onSuccess(ReturnCardReasonResponseInfo response) {
                LogUtil.info("queryReturnCardReason onSuccess!");
                adapter.setItems(response.getReturnCardReasonInfoList());
            }
        });

        RequestManager.getInstance(getContext()).send(request);
    }

    private void requestReturnCard() {
        // The loading dialog shown here is dismissed in showReturnCardResult once the outcome is
        // posted back.
        showLoading();
        submitTask(new Runnable() {
            @Override
            public void run() {
                Bundle payAccountInfo = null;
                if (payAccountExtra != null) {
                    payAccountInfo = payAccountExtra.toBundle();
                    // The reason code is added only inside an account bundle; with a null
                    // payAccountExtra the service gets a null bundle and no reason.
                    payAccountInfo.putString(ReturnCardPayAccountExtra.KEY_RETURN_CARD_REASON_CODE, returnCardReasonInfo != null ? returnCardReasonInfo.getCode() : null);
                }

                ServiceResult result = CardInfoManager.getInstance(getContext()).returnCard(mCardInfo, payAccountInfo);
                // Success and failure alike lead to the result screen.
                showReturnCardResult(result);
            }
        });
    }

    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new TransferProgressDialog(getActivity());
        }
        // One dialog is reused across submissions, with progress reset to 0 and cancelling turned
        // off each time.
        loadingDialog.setCancelable(false).setProgress(0).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // With the auto-return argument set, every resume submits a return until a retry clears
        // the flag.
        if (autoReturn) {
            requestReturnCard();
        }
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleActivityResult(requestCode, resultCode, data);
        // Replies other than RESULT_OK from either child screen are ignored.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 1:
                // The account screen's pay account replaces any earlier one before the return is
                // submitted.
                payAccountExtra = data.getParcelableExtra("return_card_pay_account_info");
                requestReturnCard();
                break;
            case 2:
                handleResultButtonStatus(data);
                break;
            default:
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        queryReturnCardReasons();
        // Uses the presenter built in createPresenter, which answers through showRefundChannels or
        // showError.
        presenter.queryRefundFeeMode(mCardInfo);
    }

    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // A missing key reads as false, so auto-return stays off unless the caller sets it.
            autoReturn = arguments.getBoolean("return_card_auto_return");
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.return_card_fragment, container, false);
    }

    @Override
    public void showRefundChannels(List<RefundChannelInfo> refundChannelInfos) {
        this.refundChannelInfos = refundChannelInfos;
        updateConfirmButton();
    }

    @Override
    protected BasePresenter createPresenter() {
        presenter = new RefundFeeModePresenter();
        return presenter;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        eventParams.putParam("tsm_cardName", mCardInfo == null ? "null" : mCardInfo.mCardName)
                .putParam("tsm_screenName","refundCard");
        OneTrackHelper.track("tsm_dalmeDorFragment", eventParams);
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            // The presenter is released before the loading dialog is dismissed and the base
            // teardown runs.
            presenter.release();
        }

        dismissLoading();
        super.onDestroy();
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        ViewUtil.setMarginHorizontal(btnNext, R.dimen.button_common_horizontal_margin);

        // One dimension pads both left and right, and another pads both top and bottom.
        getView().findViewById(R.id.container)
                .setPadding(
                        getResources().getDimensionPixelSize(R.dimen.good_card_return_card_padding_horizontal),
                        getResources().getDimensionPixelSize(R.dimen.good_card_return_card_padding_20),
                        getResources().getDimensionPixelSize(R.dimen.good_card_return_card_padding_horizontal),
                        getResources().getDimensionPixelSize(R.dimen.good_card_return_card_padding_20)
                );
    }

    @Override
    public void showError(String errorInfo) {
        // Presenter errors appear only as a short toast, and the confirm button state is left
        // unchanged.
        Toast.makeText(getContext(), errorInfo, Toast.LENGTH_SHORT).show();
    }
}
