/*
 * Shows a card's auto-recharge deduction agreement and lets the user modify it, cancel it or turn
 * it back on. onPostCreate builds the DeductInfoModel and DeductViewModel, observes save results
 * and runs the first query. queryDeductService stores the returned DeductInfo in deductInfo, and
 * refreshViews then fills the rows and decides whether the second button opens or cancels. Open
 * and cancel both send saveDeductSetting with the stored threshold, fee id and channel, differing
 * only in the boolean. Each result reaches onAutoRechargeResult, which shows a toast and queries
 * again. Modify starts AutoRechargeSettingActivity, and an OK return queries again.
 */
package com.miui.dalmedor.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.lifecycle.ViewModelProvider;

import miuix.appcompat.app.AlertDialog;

import tracking.OneTrackHelper;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.DeductInfo;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.model.DeductInfoModel;
import com.miui.dalmedor.model.TsmErrorMessages;
import com.miui.dalmedor.ui.widget.SingleLineItemView;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.ViewUtils;
import com.miui.dalmedor.viewmodel.DeductViewModel;

import response.BaseResponse;
import callback.BulletinCallback;

public class AutoRechargeDeductSignedFragment
        extends BaseCardProductFragment<PayableCardInfo> {
    /**
     * Sends saveDeductSetting calls. Its save-setting LiveData delivers each result to
     * onAutoRechargeResult through the observer wired in onPostCreate.
     */
    private DeductViewModel viewModel5;
    /**
     * Queries the deduction agreement. It is created in onPostCreate and released in onDestroy.
     */
    private DeductInfoModel cardService;
    /**
     * Latest agreement from queryDeductService. It is null until the first query succeeds and is
     * replaced by each later success.
     */
    private DeductInfo deductInfo;
    private Button modifyButton;
    private Button cancelButton;
    private SingleLineItemView cardNameItem;
    private SingleLineItemView cardNumberItem;
    private SingleLineItemView merchantNameItem;
    private SingleLineItemView settingBalanceItem;
    private SingleLineItemView rechargeBalanceItem;
    private SingleLineItemView deductChannelItem;
    /**
     * Cancel confirmation dialog. It is kept so a second tap while it shows does nothing, and so
     * onDestroy can dismiss it.
     */
    private Dialog confirmDialog;
    private final View.OnClickListener onModifyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Passes the card and the current agreement to the settings screen so it can start
            // from the stored values.
            Intent intent = new Intent(AutoRechargeDeductSignedFragment.this.mAppContext, AutoRechargeSettingActivity.class);
            intent.putExtra("card_info", AutoRechargeDeductSignedFragment.this.mCardInfo);
            intent.putExtra("deduct_info", AutoRechargeDeductSignedFragment.getDeductInfo(AutoRechargeDeductSignedFragment.this));
            // Request code 10 is one of the two codes for which handleActivityResult reloads the
            // agreement on RESULT_OK.
            AutoRechargeDeductSignedFragment.this.startActivityForResult(intent, 10);
        }
    };
    private final View.OnClickListener onOpenClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AutoRechargeDeductSignedFragment.this.showMessageDialog(getString(R.string.loading));
            // true asks to enable auto-recharge with the stored threshold, fee id and channel,
            // with threshold and fee id sent as decimal strings. The loading dialog shown above is
            // hidden in onAutoRechargeResult.
            AutoRechargeDeductSignedFragment.this.viewModel5.saveDeductSetting(AutoRechargeDeductSignedFragment.this.mCardInfo, String.valueOf(AutoRechargeDeductSignedFragment.getDeductInfo(AutoRechargeDeductSignedFragment.this).getBalanceThreshold()), String.valueOf(AutoRechargeDeductSignedFragment.getDeductInfo(AutoRechargeDeductSignedFragment.this).getFeeId()), true, AutoRechargeDeductSignedFragment.getDeductInfo(AutoRechargeDeductSignedFragment.this).getDeductChannel());
            OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
            String string = "tsm_clickId";
            String string2 = "open";
            // tsm_cardName falls back to the literal text "null" when no card info is set.
            eventParams.putParam(string, string2).putParam("tsm_autoAmount", AutoRechargeDeductSignedFragment.getDeductInfo(AutoRechargeDeductSignedFragment.this).getDeductAmount()).putParam("tsm_cardName", AutoRechargeDeductSignedFragment.this.mCardInfo == null ? "null" : AutoRechargeDeductSignedFragment.this.mCardInfo.mCardName).putParam("tsm_screenName", "autoRecharge");
            OneTrackHelper.track("tsm_pageClick", eventParams);
        }
    };
    private final View.OnClickListener onCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Ignores the tap while a confirmation is already on screen, so two dialogs never
            // stack.
            if (AutoRechargeDeductSignedFragment.getConfirmDialog(AutoRechargeDeductSignedFragment.this) != null && AutoRechargeDeductSignedFragment.getConfirmDialog(AutoRechargeDeductSignedFragment.this).isShowing()) {
                return;
            }
            // Only the positive button acts. The negative button has no listener and just closes
            // the dialog, so the agreement stays unchanged.
            AutoRechargeDeductSignedFragment.setConfirmDialog(AutoRechargeDeductSignedFragment.this, new AlertDialog.Builder(AutoRechargeDeductSignedFragment.this.requireActivity()).setTitle(R.string.alert_tips).setMessage(R.string.auto_recharge_setting_cancel_alert_message).setPositiveButton(R.string.auto_recharge_setting_alert_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int n) {
                    AutoRechargeDeductSignedFragment.this.showMessageDialog(getString(R.string.loading));
                    // Same call as the open path but with false, which asks to turn auto-recharge
                    // off.
                    AutoRechargeDeductSignedFragment.this.viewModel5.saveDeductSetting(AutoRechargeDeductSignedFragment.this.mCardInfo, String.valueOf(AutoRechargeDeductSignedFragment.getDeductInfo(AutoRechargeDeductSignedFragment.this).getBalanceThreshold()), String.valueOf(AutoRechargeDeductSignedFragment.getDeductInfo(AutoRechargeDeductSignedFragment.this).getFeeId()), false, AutoRechargeDeductSignedFragment.getDeductInfo(AutoRechargeDeductSignedFragment.this).getDeductChannel());
                    OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
                    String string = "tsm_clickId";
                    String string2 = "cancel";
                    eventParams.putParam(string, string2).putParam("tsm_autoAmount", AutoRechargeDeductSignedFragment.getDeductInfo(AutoRechargeDeductSignedFragment.this).getDeductAmount()).putParam("tsm_cardName", AutoRechargeDeductSignedFragment.this.mCardInfo == null ? "null" : AutoRechargeDeductSignedFragment.this.mCardInfo.mCardName).putParam("tsm_screenName", "autoRecharge");
                    OneTrackHelper.track("tsm_pageClick", eventParams);
                }
            }).setNegativeButton(R.string.cancel, null).create());
            AutoRechargeDeductSignedFragment.getConfirmDialog(AutoRechargeDeductSignedFragment.this).show();
        }
    };

    /**
     * Static accessors let the anonymous listeners and callbacks read and write private fields.
     * Each one only reads or assigns its field.
     */
    static DeductInfo getDeductInfo(AutoRechargeDeductSignedFragment autoRechargeDeductSignedFragment) {
        return autoRechargeDeductSignedFragment.deductInfo;
    }

    static Dialog getConfirmDialog(AutoRechargeDeductSignedFragment autoRechargeDeductSignedFragment) {
        return autoRechargeDeductSignedFragment.confirmDialog;
    }

    static void setDeductInfo(AutoRechargeDeductSignedFragment autoRechargeDeductSignedFragment, DeductInfo deductInfo) {
        autoRechargeDeductSignedFragment.deductInfo = deductInfo;
    }

    static void setConfirmDialog(AutoRechargeDeductSignedFragment autoRechargeDeductSignedFragment, Dialog dialog) {
        autoRechargeDeductSignedFragment.confirmDialog = dialog;
    }

    /**
     * Lets the query callback redraw the rows after it has stored the new DeductInfo.
     */
    static void refreshViewsFromCallback(AutoRechargeDeductSignedFragment autoRechargeDeductSignedFragment) {
        autoRechargeDeductSignedFragment.refreshViews();
    }

    /**
     * Looks up the six item rows and both buttons in the inflated layout. Modify gets its listener
     * here. Cancel's text and listener depend on deductInfo, so they are set later.
     */
    private void bindViews(View view) {
        this.cardNameItem = (SingleLineItemView)view.findViewById(R.id.riv_card_name);
        this.cardNumberItem = (SingleLineItemView)view.findViewById(R.id.riv_card_number);
        this.merchantNameItem = (SingleLineItemView)view.findViewById(R.id.riv_merchant_name);
        this.settingBalanceItem = (SingleLineItemView)view.findViewById(R.id.riv_setting_balance);
        this.rechargeBalanceItem = (SingleLineItemView)view.findViewById(R.id.riv_recharge_balance);
        this.deductChannelItem = (SingleLineItemView)view.findViewById(R.id.riv_deduct_channel);
        this.modifyButton = (Button)view.findViewById(R.id.layout_auto_recharge_modification);
        this.modifyButton.setOnClickListener(this.onModifyClickListener);
        this.cancelButton = (Button)view.findViewById(R.id.layout_auto_recharge_cancel);
        // The cancel button starts disabled; refreshViews enables it once it has its text and
        // listener.
        ViewUtils.setViewEnabled(this.cancelButton, false);
    }

    /**
     * Handles each save result. On failure it shows the text mapped from the error code and
     * changes nothing else. On success, deductInfo still holds the state from before the save. A
     * valid agreement therefore means the save just closed it, so the button flips to open;
     * otherwise it flips to cancel. queryDeductService then reloads, and refreshViews sets the
     * button again from the new data.
     */
    private void onAutoRechargeResult(BaseResponse baseResponse) {
        this.postHideProgress();
        if (!baseResponse.isSuccess()) {
            Context context = this.mAppContext;
            Toast.makeText(context, TsmErrorMessages.getErrorMsg(context, baseResponse.getErrorCode()), Toast.LENGTH_SHORT).show();
        } else {
            if (this.deductInfo.isAutoRechargeValid()) {
                Toast.makeText(this.mAppContext, R.string.auto_recharge_is_closed, Toast.LENGTH_SHORT).show();
                this.cancelButton.setText(R.string.auto_recharge_setting_open_text);
                this.cancelButton.setOnClickListener(this.onOpenClickListener);
            } else {
                Toast.makeText(this.mAppContext, R.string.auto_recharge_is_opened, Toast.LENGTH_SHORT).show();
                this.cancelButton.setText(R.string.auto_recharge_setting_cancel_text);
                this.cancelButton.setOnClickListener(this.onCancelClickListener);
            }
            this.queryDeductService();
        }
    }

    /**
     * Shows the loading dialog and asks cardService for the agreement of mCardInfo. Both callback
     * paths hide the progress again.
     */
    private void queryDeductService() {
        this.showMessageDialog(getString(R.string.loading));
        this.cardService.queryDeductServiceAsync(this.mCardInfo, new BulletinCallback() {
            @Override
            public void onFailed(int errorCode, String finalErrorMsg, Object... params) {
                String finalErrorMsg2 = finalErrorMsg;
                Logger.error(AutoRechargeDeductSignedFragment.this.mTag, "queryDeductServiceByAsync onFail errorMsg:" + finalErrorMsg2 + " errorCode:" + errorCode);
                AutoRechargeDeductSignedFragment.this.postHideProgress();
                // A non-empty message from the service wins, and an empty or null one falls back
                // to the text mapped from errorCode. deductInfo and the rows keep their old
                // values.
                CharSequence charSequence = TextUtils.isEmpty(finalErrorMsg2) ? TsmErrorMessages.getErrorMsg(AutoRechargeDeductSignedFragment.this.mAppContext, errorCode) : finalErrorMsg2;
                Toast.makeText(AutoRechargeDeductSignedFragment.this.mAppContext, charSequence, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int n, Object ... objectArray) {
                Logger.debug(AutoRechargeDeductSignedFragment.this.mTag, "queryDeductServiceByAsync onSuccess");
                AutoRechargeDeductSignedFragment.this.postHideProgress();
                // The first callback argument is cast to DeductInfo and replaces the stored one
                // before the rows are redrawn.
                AutoRechargeDeductSignedFragment.setDeductInfo(AutoRechargeDeductSignedFragment.this, (DeductInfo)objectArray[0]);
                AutoRechargeDeductSignedFragment.refreshViewsFromCallback(AutoRechargeDeductSignedFragment.this);
            }
        });
    }

    /**
     * Fills every row from mCardInfo and deductInfo, so it must only run after deductInfo has been
     * set.
     */
    private void refreshViews() {
        this.cardNameItem.setValue(this.mCardInfo != null ? this.mCardInfo.mCardName : "");
        this.cardNumberItem.setValue(this.mCardInfo.mCardNo);
        this.merchantNameItem.setValue(this.deductInfo.getMerchantName());
        // Threshold and deduct amount are divided by 100 before they fill the format strings; for
        // example, 2000 is passed as 20.
        this.settingBalanceItem.setValue(this.getString(R.string.auto_recharge_setting_balance_right_text, new Object[]{this.deductInfo.getBalanceThreshold() / 100}));
        this.rechargeBalanceItem.setValue(this.getString(R.string.auto_recharge_amount_recharge_item_unit, new Object[]{this.deductInfo.getDeductAmount() / 100}));
        this.deductChannelItem.setValue(this.deductInfo.getDeductChannelChs());
        // A valid agreement offers cancel. Otherwise the same button offers to open it again, with
        // the matching listener.
        if (this.deductInfo.isAutoRechargeValid()) {
            this.cancelButton.setText(R.string.auto_recharge_setting_cancel_text);
            this.cancelButton.setOnClickListener(this.onCancelClickListener);
        } else {
            this.cancelButton.setText(R.string.auto_recharge_setting_open_text);
            this.cancelButton.setOnClickListener(this.onOpenClickListener);
        }
        // Enabled only here, so open and cancel can only be tapped once deductInfo holds a queried
        // agreement.
        ViewUtils.setViewEnabled(this.cancelButton, true);
    }

    @Override
    public void handleActivityResult(int request, int result, Intent data) {
        // Request 9 or 10 with RESULT_OK reloads the agreement. Every result is still passed on to
        // the base class.
        if (result == Activity.RESULT_OK && (request == 9 || request == 10)) {
            this.queryDeductService();
        }
        super.handleActivityResult(request, result, data);
    }

    @Override
    public boolean onBackPressed() {
        // Back always reports RESULT_OK to the caller.
        this.setResultCode(Activity.RESULT_OK);
        this.finishActivity();
        return true;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.bindViews(view);
        // Records a screen-view event once the views are bound, with the same "null" card-name
        // fallback as the click events.
        OneTrackHelper.EventParams eventParams = new OneTrackHelper.EventParams();
        eventParams.putParam("tsm_cardName", this.mCardInfo == null ? "null" : this.mCardInfo.mCardName).putParam("tsm_screenName", "autoRecharge");
        OneTrackHelper.track("tsm_dalmeDorFragment", eventParams);
    }

    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        // The service model uses the app context. The view model is scoped to this fragment, and
        // its observer follows the fragment's lifecycle.
        this.cardService = DeductInfoModel.create2(this.mAppContext);
        this.viewModel5 = new ViewModelProvider(this).get(DeductViewModel.class);
        this.viewModel5.getSaveSettingLiveData().observe(this, baseResponse -> this.onAutoRechargeResult(baseResponse));
        // Initial load. The rows stay empty and cancel stays disabled until this query succeeds.
        this.queryDeductService();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.auto_recharge_deduct_signed_fragment, container, false);
    }

    protected boolean shouldHandleBack() {
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title is set only when the host activity has a support action bar.
        ActionBar bar = this.mActivity.getSupportActionBar();
        if (bar != null) {
            bar.setTitle(R.string.auto_recharge_title);
        }
    }

    @Override
    public void onDestroy() {
        // Closes a confirmation still on screen so it does not outlive the fragment. The service
        // model is then released if onPostCreate created it.
        if (this.confirmDialog != null && this.confirmDialog.isShowing()) {
            this.confirmDialog.dismiss();
            this.confirmDialog = null;
        }
        if (this.cardService != null) {
            this.cardService.release();
        }
        super.onDestroy();
    }

    @Override
    protected void updateHorizontalMargin() {
        // Reapplies the common button margin to both buttons after the base margins. The null
        // checks cover a call before bindViews has run.
        super.updateHorizontalMargin();
        if (this.modifyButton != null) {
            ViewUtils.setHorizontalMargin(this.modifyButton, R.dimen.button_common_horizontal_margin);
        }
        if (this.cancelButton != null) {
            ViewUtils.setHorizontalMargin(this.cancelButton, R.dimen.button_common_horizontal_margin);
        }
    }

}
