/*
 * Shows the details of one signed auto-recharge contract and lets the user end it. onCreate parses
 * the contract from the "signedContractInfo" argument and subscribes to the view model's
 * cancel-contract result. onViewCreated then fills the merchant and related-card rows and wires
 * the close button. That button opens a confirm dialog; confirming shows progress and asks the
 * view model to cancel, and the result returns through the observer to onResultReceived. Each
 * dialog button also sends a tap event carrying the merchant name and which button was pressed.
 */
package com.miui.dalmedor.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import tracking.OneTrackHelper;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.SignedContractInfo;
import com.miui.dalmedor.ui.widget.SingleLineItemView;
import com.miui.dalmedor.util.ViewUtil;
import com.miui.dalmedor.viewmodel.DeductViewModel;

import response.BaseResponse;

public class AutoRechargeDetailFragment extends BaseCardFragment<CardInfo> {
    /**
     * Set only when arguments exist; onViewCreated and both dialog handlers read it without a null
     * check, so the fragment must be created with the "signedContractInfo" argument.
     */
    private SignedContractInfo contractInfo;

    private DeductViewModel viewModel;
    private Button closeDeductButton;
    /**
     * Built on the first tap and reused afterwards; onDestroy clears it only when it is showing at
     * that moment.
     */
    private miuix.appcompat.app.AlertDialog confirmDialog;

    /**
     * Called by the LiveData observer registered in onCreate. On success it shows the success
     * string, sets RESULT_OK and finishes the host activity. On failure it shows the response's
     * error description and leaves the screen open.
     */
    private void onResultReceived(BaseResponse response) {
        hideProgress();
        Toast.makeText(getActivity(),
                response.isSuccess() ? getString(R.string.share_success) : response.getErrorDesc(),
                Toast.LENGTH_SHORT).show();
        if (response.isSuccess()) {
            setResultCode(Activity.RESULT_OK);
            finishActivity();
        }
    }

    private void onConfirmClick(DialogInterface dialog, int which) {
        // The progress shown here stays up until onResultReceived hides it.
        showProgress();
        viewModel.cancelContract(contractInfo.getContractId());
        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        params.putParam("tsm_screenName", "autoRechargeManagement")
                .putParam("tsm_merchant", contractInfo.getMerchantName())
                .putParam("tsm_clickId", "confirm");
        OneTrackHelper.track("tsm_tapSetting", params);
    }

    private void onCancelClick(DialogInterface dialog, int which) {
        OneTrackHelper.EventParams params = new OneTrackHelper.EventParams();
        params.putParam("tsm_screenName", "autoRechargeManagement")
                .putParam("tsm_merchant", contractInfo.getMerchantName())
                .putParam("tsm_clickId", "cancel");
        OneTrackHelper.track("tsm_tapSetting", params);
    }

    private void showCloseDeductDialog() {
        if (confirmDialog == null) {
            confirmDialog = new miuix.appcompat.app.AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.alert_tips))
                    .setMessage(getString(R.string.auto_recharge_dialog_content))
                    .setPositiveButton(R.string.confirm, this::onConfirmClick)
                    .setNegativeButton(R.string.cancel, this::onCancelClick)
                    .create();
        }
        // Skips showing on a finishing or detached screen, and repeated taps do not stack a second
        // dialog.
        if (isFragmentActive() && !confirmDialog.isShowing()) {
            confirmDialog.show();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SingleLineItemView merchantItem = view.findViewById(R.id.auto_recharge_merchant_name);
        merchantItem.setValue(contractInfo.getMerchantName());
        SingleLineItemView relateItem = view.findViewById(R.id.auto_recharge_relate_card);
        // An empty related-card list hides the row instead of showing an empty value.
        if (contractInfo.getRelatedCards().isEmpty()) {
            relateItem.setVisibility(View.GONE);
        } else {
            relateItem.setValue(contractInfo.getRelatedCards());
        }
        closeDeductButton = view.findViewById(R.id.auto_recharge_close_deduct);
        closeDeductButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCloseDeductDialog();
            }
        });
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.auto_recharge_manager_detail_fragment, container, false);
    }

    protected boolean requiresLogin() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            contractInfo = SignedContractInfo.fromJson(args.getString("signedContractInfo"));
        }
        // Scoped to this fragment, so the same view model and its pending cancel result survive a
        // configuration change.
        viewModel = new ViewModelProvider(this).get(DeductViewModel.class);
        viewModel.getCancelContractLiveData().observe(this, response -> onResultReceived(response));
    }

    @Override
    public void onDestroy() {
        // Closes a visible dialog before the fragment goes away so its window does not outlive the
        // screen.
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
        super.onDestroy();
    }

    @Override
    protected void updateHorizontalMargin() {
        super.updateHorizontalMargin();
        // The button is null until onViewCreated assigns it, so an earlier margin update only
        // adjusts the base layout.
        if (closeDeductButton != null) {
            ViewUtil.setMarginHorizontal(closeDeductButton, R.dimen.button_common_horizontal_margin);
        }
    }
}
