/*
 * Drives the settings screen for automatic card top-up. It loads the card and its existing
 * deduction contract from the fragment arguments, shows the balance threshold, top-up amount and
 * bound bank, and lets the user change them. Each edit is kept in a "current" field beside the
 * "origin" value loaded at start, and the is...Modified checks compare the two to choose between
 * opening, updating or closing the service. Binding a bank fetches a request payload, hands it to
 * an external wallet app, stores that app's reply, and then re-queries the deduction service to
 * refresh the bank row and buttons. Every network callback returns early once the fragment is no
 * longer valid, and one mCurrentDialog field holds whichever alert is showing.
 */
package com.miui.tsmclient.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.miui.tsmclient.R;
import com.miui.tsmclient.analytics.SensorsAnalyticManager;
import com.miui.tsmclient.analytics.SensorsAnalyticManager.SensorsParamsBuilder;
import com.miui.tsmclient.common.data.CommonResponseInfo;
import com.miui.tsmclient.common.net.HttpClient;
import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.tsmclient.common.net.request.SecureRequest;
import com.dalmedor.smartcard.Coder;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.DeductInfo;
import com.miui.dalmedor.entity.DeductRequestInfo;
import com.miui.dalmedor.entity.DeductRequestResponseInfo;
import com.miui.dalmedor.entity.FeeInfo;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.tsmclient.model.DeductModel;
import com.miui.dalmedor.model.ErrorCode;
import com.miui.tsmclient.net.request.SaveDeductRequest;
import com.miui.tsmclient.ui.widget.RechargeItemView;
import com.miui.dalmedor.util.LogUtils;
import com.miui.dalmedor.util.PrefUtils;
import com.miui.dalmedor.util.UiUtils;
import com.miui.tsmclientsdk.MiTsmCallback;

import java.util.Iterator;
import java.util.List;

/**
 * Fragment for a payable transit card; mCardInfo is cast to PayableCardInfo in initValues to read
 * its fee options.
 */
public class AutoRechargeSettingFragment extends BaseTransCardFragment<PayableCardInfo> {
    /**
     * Request codes for the two activities started for a result; onActivityResult dispatches on
     * them.
     */
    private static final int REQUEST_CODE_DEDUCT = 1;
    private static final int REQUEST_CODE_BALANCE_TIP = 2;

    /**
     * Extras key that holds the sign-contract reply. getResponseDataFromBundle finds it at any
     * nesting depth.
     */
    private static final String KEY_AUTO_RECHARGE_SIGN_CONTRACT = "responseData";

    /**
     * Three positional slots, filled in queryDeductRequestInfo with the URL-encoded request data,
     * merchant name and goods name in that order.
     */
    private static final String URL_MI_PAY_DEDUCT =
            "https://app.mipay.com/?id=mipay.partnerAutoPay&requestData=%1$s&merchantName=%2$s"
                    + "&goodsName=%3$s";

    /**
     * The deduct intent is limited to this package, so only that app can handle the view action.
     */
    private static final String MI_PAY_PACKAGE = "com.mipay.wallet";

    /**
     * Action types for saveDeductSetting. INSERT and UPDATE send the service as open and CLOSE
     * sends it as closed; each type also picks its own success and failure messages.
     */
    private static final int ACTION_TYPE_INSERT = 1;
    private static final int ACTION_TYPE_UPDATE = 2;
    private static final int ACTION_TYPE_CLOSE = 3;

    /**
     * The origin value comes from the "deduct_info" argument and never changes. The current value
     * stays null until queryDeductServiceByAsync returns after a bank binding.
     */
    private DeductInfo mOriginDeductInfo;
    private DeductInfo mCurDeductInfo;

    /**
     * Threshold in the units of getBalanceThreshold, shown divided by 100. mCurBalance stays 0
     * until the user picks a value, and isBalanceModified reads 0 as "not changed".
     */
    private int mOriginBalance;
    private int mCurBalance;

    /**
     * The origin fee is chosen once by getFirstValidFeeInfo; the current fee is set by the
     * single-choice dialog.
     */
    private FeeInfo mOriginSelectedFeeInfo;
    private FeeInfo mCurSelectedFeeInfo;
    private DeductRequestInfo mDeductRequestInfo;

    /**
     * Active fee options with custom-fee entries filtered out. The chooser dialog indexes straight
     * into this list.
     */
    private List<FeeInfo> mFeeInfoList;

    private RechargeItemView mRechargeItemViewCardName;

    private RechargeItemView mRechargeItemViewBalance;
    private RechargeItemView mRechargeItemViewAutoRecharge;
    private RechargeItemView mRechargeItemViewBank;
    private View mLayoutCancel;
    private Button mBtnConfirm;
    private View mLayoutUpdate;
    private View mLayoutSave;

    /**
     * Both requests are kept so they can be cancelled before they are replaced and again in
     * onDestroy.
     */
    private QueryDeductRequestDataRequest mQueryDeductRequestDataRequest;
    private SaveDeductRequest mSaveDeductRequest;

    /**
     * The alert currently shown. resetDiaLog dismisses it before any new alert is assigned here.
     */
    private Dialog mCurrentDialog;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any non-OK result, such as backing out of the wallet or the threshold picker, leaves all
        // state unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_DEDUCT:
                // This progress dialog cannot be cancelled. Only the callbacks of
                // queryDeductServiceByAsync dismiss it.
                showDialog(R.string.loading);
                mProgressDialog.setCancelable(false);
                String responseData = getResponseDataFromBundle(data.getExtras());
                // The reply is kept Base64-encoded under a key that includes the card type, so
                // each card type keeps its own copy.
                PrefUtils.putString(mContext, String.format("key_auto_recharge_sign_contract_%1$s",
                        mCardInfo.mCardType), Coder.encodeBase64NoWrap(responseData));
                LogUtils.t("responseData=" + responseData);
                queryDeductServiceByAsync();
                break;
            case REQUEST_CODE_BALANCE_TIP:
                // The picker returns whole units, which are scaled by 100 to match the stored
                // units. For example, 5 becomes 500, which is displayed as 5. A missing extra
                // gives 0, which isBalanceModified treats as unchanged.
                int balance = data.getIntExtra("balance", 0);
                mCurBalance = balance * 100;
                mRechargeItemViewBalance.setValue(getString(
                        R.string.card_detail_more_settings_balance_limit, balance));
                // The threshold is sent at once rather than waiting for the save button.
                saveBalanceSetting(mCurBalance);
                break;
        }
    }

    // Searches the bundle, including nested bundles, for the sign-contract response data.
    private String getResponseDataFromBundle(Bundle bundle) {
        if (bundle == null) {
            return null;
        }

        String responseData = null;
        // Depth-first search. A nested bundle without a match moves on to the next key, and the
        // first hit, nested or top-level, ends the loop. If several keys match, keySet iteration
        // order decides which one is returned.
        for (String key : bundle.keySet()) {
            Object object = bundle.get(key);
            if (object instanceof Bundle) {
                responseData = getResponseDataFromBundle((Bundle) object);
                if (responseData == null) {
                    continue;
                }
            } else if (KEY_AUTO_RECHARGE_SIGN_CONTRACT.equals(key)) {
                responseData = (String) object;
            } else {
                continue;
            }
            break;
        }
        return responseData;
    }

    @Override
    public View doInflateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.auto_recharge_setting_fragment, container, false);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        super.doCreate(savedInstanceState);
        // Fills the origin fields before onViewCreated runs, because showContentView reads them.
        initValues();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The views must be bound before showContentView writes into them.
        initView(view);
        showContentView();
        SensorsParamsBuilder builder = new SensorsParamsBuilder();
        // Sends the literal "null" when there is no card, so the analytics property is never
        // absent.
        builder.put("tsm_cardName", mCardInfo == null ? "null" : mCardInfo.mCardName)
                .put("tsm_screenName", "autoRecharge");
        SensorsAnalyticManager.recordEvent("tsm_dalmeDorFragment", builder);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.auto_recharge);
        }
    }

    @Override
    protected void onBackPressed() {
        // Asks for confirmation only when a contract is open and something changed. Confirm sends
        // an UPDATE, which finishes on success. Cancel finishes without setting RESULT_OK and
        // drops the edits.
        if (isAutoRechargeServiceOpen() && isContentModified()) {
            resetDiaLog();
            mCurrentDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.alert_tips)
                    .setMessage(R.string.auto_recharge_setting_update_alert_message)
                    .setPositiveButton(R.string.auto_recharge_setting_alert_confirm,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    saveDeductSetting(ACTION_TYPE_UPDATE);
                                }
                            })
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                    .create();
            mCurrentDialog.show();
        } else {
            // With nothing to save, the caller still gets RESULT_OK.
            getActivity().setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void onDestroy() {
        // Cancels the stored pending requests so their callbacks do not touch a destroyed
        // fragment.
        HttpClient.getInstance(mContext).cancel(mQueryDeductRequestDataRequest);
        HttpClient.getInstance(mContext).cancel(mSaveDeductRequest);
        resetDiaLog();
        super.onDestroy();
    }

    private void initValues() {
        Bundle arguments = getArguments();
        // Without arguments or a card the screen cannot work, so it closes right away. A missing
        // "deduct_info" below is handled the same way.
        if (arguments == null || mCardInfo == null) {
            finish();
            return;
        }

        mOriginDeductInfo = arguments.getParcelable("deduct_info");

        if (mOriginDeductInfo == null) {
            finish();
            return;
        }

        // 700 is the fallback when the contract has no valid threshold; it is displayed as 700 /
        // 100f = 7.0.
        if (mOriginDeductInfo.isBalanceValid()) {
            mOriginBalance = mOriginDeductInfo.getBalanceThreshold();
        } else {
            mOriginBalance = 700;
        }

        // Removing through the iterator avoids ConcurrentModificationException while dropping
        // custom-fee entries.
        mFeeInfoList = ((PayableCardInfo) mCardInfo).getActiveFeeInfoList();
        if (mFeeInfoList != null) {
            Iterator<FeeInfo> iterator = mFeeInfoList.iterator();
            while (iterator.hasNext()) {
                FeeInfo feeInfo = iterator.next();
                if (feeInfo.isCustomFee()) {
                    iterator.remove();
                }
            }
        }
        // Must come after the filtering and after mOriginDeductInfo is set, because
        // getFirstValidFeeInfo reads both.
        mOriginSelectedFeeInfo = getFirstValidFeeInfo();
    }

    private void initView(View contentView) {
        // The card-name row gets no listener and is display-only.
        mRechargeItemViewCardName = (RechargeItemView) contentView.findViewById(R.id.riv_card_name);

        mRechargeItemViewBalance = (RechargeItemView)
                contentView.findViewById(R.id.riv_balance);
        // The listener fields are initialised when the instance is built, so they are non-null by
        // the time initView runs.
        mRechargeItemViewBalance.setOnClickListener(mOnBalanceClickListener);

        mRechargeItemViewAutoRecharge = (RechargeItemView)
                contentView.findViewById(R.id.riv_auto_recharge);
        mRechargeItemViewAutoRecharge.setOnClickListener(mOnAutoRechargeClickListener);

        mRechargeItemViewBank = (RechargeItemView)
                contentView.findViewById(R.id.riv_card_bank);
        mRechargeItemViewBank.setOnClickListener(mOnBankClickListener);

        mLayoutUpdate = contentView.findViewById(R.id.layout_auto_recharge_update);

        mLayoutSave = contentView.findViewById(R.id.layout_auto_recharge_save);
        mLayoutSave.setOnClickListener(mOnSaveClickListener);

        mLayoutCancel = contentView.findViewById(R.id.layout_auto_recharge_cancel);
        mLayoutCancel.setOnClickListener(mOnCancelClickListener);

        mBtnConfirm = (Button) contentView.findViewById(R.id.btn_auto_recharge_confirm);
        mBtnConfirm.setOnClickListener(mOnBtnClickListener);
    }

    private void showContentView() {
        mRechargeItemViewCardName.setValue(mCardInfo != null ? mCardInfo.mCardName : "");
        // Origin values are rendered with /100f scaling. A missing fee shows as 0.
        mRechargeItemViewBalance.setValue(getString(
                R.string.auto_recharge_setting_balance_right_text,
                mOriginBalance / 100f));
        mRechargeItemViewAutoRecharge.setValue(getString(
                R.string.alert_msg_card_recharge_item_unit,
                (mOriginSelectedFeeInfo == null ? 0 : mOriginSelectedFeeInfo.mRechargeFee) / 100f));
        // A valid bank shows its short name and tail number in the normal colour; otherwise a
        // default prompt is shown in the "not selected" colour.
        if (mOriginDeductInfo != null && mOriginDeductInfo.isBankInfoValid()) {
            mRechargeItemViewBank.setValueColor(R.color.auto_recharge_setting_text_color);
            mRechargeItemViewBank.setValue(
                    getString(R.string.auto_recharge_bank,
                            mOriginDeductInfo.getBankShortName(),
                            mOriginDeductInfo.getCardTailNum()));
        } else {
            mRechargeItemViewBank.setValueColor(
                    R.color.auto_recharge_setting_bank_not_selected_color);
            mRechargeItemViewBank.setValue(getString(
                    R.string.auto_recharge_setting_bank_right_text_default));
        }

        updateButtonStatus();
    }

    private void updateButtonStatus() {
        // Confirm, which sends INSERT, needs a valid bank. A new contract shows only the confirm
        // button; an open one shows the update layout with save and cancel. Both checks prefer
        // mCurDeductInfo once it differs from the origin.
        mBtnConfirm.setEnabled(isValidBankInfo());
        mBtnConfirm.setVisibility(isAutoRechargeServiceOpen() ? View.GONE : View.VISIBLE);
        mLayoutUpdate.setVisibility(isAutoRechargeServiceOpen() ? View.VISIBLE : View.GONE);
    }

    private void queryDeductRequestInfo() {
        // Cancels any request still in flight before its field is overwritten.
        HttpClient.getInstance(mContext).cancel(mQueryDeductRequestDataRequest);
        showDialog(R.string.loading);
        mProgressDialog.setCancelable(false);
        mQueryDeductRequestDataRequest = new QueryDeductRequestDataRequest(mCardInfo,
                new ResponseListener<DeductRequestResponseInfo>() {
                    @Override
                    public void onSuccess(DeductRequestResponseInfo entity) {
                        LogUtils.d("QueryDeductRequestDataRequest onSuccess called!");
                        if (!isFragmentValid()) {
                            return;
                        }

                        dismissDialog();
                        // If the response has no request info, the dialog is simply dismissed and
                        // nothing is launched.
                        mDeductRequestInfo = entity.getDeductRequestInfo();
                        if (mDeductRequestInfo != null) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setPackage(MI_PAY_PACKAGE);
                            // Each value is passed through Uri.encode, so characters such as '&'
                            // or '=' inside them cannot split the query string.
                            intent.setData(Uri.parse(String.format(URL_MI_PAY_DEDUCT, Uri.encode(
                                    mDeductRequestInfo.getRequestData()),
                                    Uri.encode(mDeductRequestInfo.getMerchantName()),
                                    Uri.encode(mDeductRequestInfo.getGoodsName()))));
                            // The wallet's reply comes back through onActivityResult with
                            // REQUEST_CODE_DEDUCT.
                            startActivityForResult(intent, REQUEST_CODE_DEDUCT);
                        }
                    }

                    @Override
                    public void onFailed(int code, String description, DeductRequestResponseInfo entity) {
                        LogUtils.d("QueryDeductRequestDataRequest onFail called!");
                        if (!isFragmentValid()) {
                            return;
                        }
                        dismissDialog();
                        // ErrorCode builds the toast text from the code, using the server
                        // description.
                        UiUtils.showToast(mContext,
                                ErrorCode.getErrorText(mContext, code, description));
                    }
                });
        HttpClient.getInstance(mContext).enqueue(mQueryDeductRequestDataRequest);
    }

    private void saveDeductSetting(final int actionType) {
        HttpClient.getInstance(mContext).cancel(mSaveDeductRequest);
        if (mCardInfo == null) {
            LogUtils.d("SaveDeductRequest called! cardInfo is null");
            return;
        }

        // A current value is sent only if it counts as modified. For example, mCurBalance 0 falls
        // back to mOriginBalance, and an unchanged fee id sends the origin fee.
        int balance = isBalanceModified() ? mCurBalance : mOriginBalance;
        FeeInfo feeInfo = isFeeInfoModified() ? mCurSelectedFeeInfo : mOriginSelectedFeeInfo;

        // With no fee option there is nothing to send. The method returns without showing a dialog
        // or a toast.
        if (feeInfo == null) {
            LogUtils.d("SaveDeductRequest called! feeInfo is null");
            return;
        }

        // Any unknown action type is treated like CLOSE.
        boolean isAutoRechargeServiceOpen;
        switch (actionType) {
            case ACTION_TYPE_INSERT:
            case ACTION_TYPE_UPDATE:
                isAutoRechargeServiceOpen = true;
                break;
            case ACTION_TYPE_CLOSE:
                isAutoRechargeServiceOpen = false;
                break;
            default:
                isAutoRechargeServiceOpen = false;
                break;
        }

        showDialog(R.string.loading);
        mProgressDialog.setCancelable(false);
        mSaveDeductRequest = new SaveDeductRequest(mCardInfo, balance, feeInfo.mId,
                isAutoRechargeServiceOpen, new ResponseListener<CommonResponseInfo>() {
            @Override
            public void onSuccess(CommonResponseInfo entity) {
                LogUtils.d("SaveDeductRequest onSuccess called!");
                if (!isFragmentValid()) {
                    return;
                }
                dismissDialog();
                // INSERT shows a success dialog whose button finishes the screen. UPDATE and CLOSE
                // show a toast and finish with RESULT_OK at once.
                if (actionType == ACTION_TYPE_INSERT) {
                    showAutoRechargeSuccessDialog();
                } else {
                    if (actionType == ACTION_TYPE_UPDATE) {
                        UiUtils.showToast(mContext, R.string.auto_recharge_update_success);
                    } else if (actionType == ACTION_TYPE_CLOSE) {
                        UiUtils.showToast(mContext, R.string.auto_recharge_service_closed);
                    }
                    getActivity().setResult(Activity.RESULT_OK);
                    finish();
                }
            }

            @Override
            public void onFailed(int code, String description, CommonResponseInfo entity) {
                LogUtils.d("SaveDeductRequest onFail called!");
                if (!isFragmentValid()) {
                    return;
                }

                dismissDialog();
                // The server's description is preferred; the per-action fallback text is used only
                // when it is empty.
                String errorText = description;
                if (TextUtils.isEmpty(errorText)) {
                    if (actionType == ACTION_TYPE_INSERT) {
                        errorText = getString(R.string.auto_recharge_open_failed);
                    } else if (actionType == ACTION_TYPE_UPDATE) {
                        errorText = getString(R.string.auto_recharge_update_failed);
                    } else if (actionType == ACTION_TYPE_CLOSE) {
                        errorText = getString(R.string.auto_recharge_cancel_failed);
                    }
                }
                UiUtils.showToast(mContext, errorText);
            }
        });
        HttpClient.getInstance(mContext).enqueue(mSaveDeductRequest);
    }

    private void saveBalanceSetting(final int balance) {
        // Uses the UiUtils dialog helpers instead of showDialog/dismissDialog. Success only hides
        // the progress and stays on the screen.
        UiUtils.showProgressDialog(getActivity(), mProgressDialog, R.string.loading);
        mProgressDialog.setCancelable(false);
        // Sends the contract's original fee id and the present open state, not the fee picked in
        // the chooser. mOriginBalance is left as is, so the new threshold still counts as modified
        // for isContentModified.
        int feeId = mOriginDeductInfo.getFeeId();
        SaveDeductRequest request = new SaveDeductRequest(mCardInfo, balance, feeId,
                isAutoRechargeServiceOpen(), new ResponseListener<CommonResponseInfo>() {

            @Override
            public void onSuccess(CommonResponseInfo entity) {
                if (!UiUtils.isFragmentValid(AutoRechargeSettingFragment.this)) {
                    return;
                }
                UiUtils.dismissProgressDialog(mProgressDialog);
            }

            @Override
            public void onFailed(int code, String description, CommonResponseInfo entity) {
                if (!UiUtils.isFragmentValid(AutoRechargeSettingFragment.this)) {
                    return;
                }
                UiUtils.showToast(getActivity(), description);
                UiUtils.dismissProgressDialog(mProgressDialog);
            }
        });
        HttpClient.getInstance(getActivity().getApplicationContext()).enqueue(request);
    }

    private void queryDeductServiceByAsync() {
        // Called after the wallet returns, to read the contract as it now stands on the server.
        final DeductModel deductModel = DeductModel.create(mContext);
        deductModel.queryDeductServiceByAsync(mCardInfo, new MiTsmCallback() {
            @Override
            public void onSuccess(int resultCode, Object... result) {
                if (!isFragmentValid()) {
                    return;
                }

                dismissDialog();
                // The first result element becomes mCurDeductInfo. If it differs from the origin,
                // isDeductModified turns true, and the bank and open-state checks read it from
                // then on.
                mCurDeductInfo = (DeductInfo) result[0];
                if (isValidBankInfo()) {
                    mRechargeItemViewBank.setValueColor(R.color.auto_recharge_setting_text_color);
                    mRechargeItemViewBank.setValue(
                            getString(R.string.auto_recharge_bank,
                                    mCurDeductInfo.getBankShortName(),
                                    mCurDeductInfo.getCardTailNum()));
                } else {
                    mRechargeItemViewBank.setValueColor(
                            R.color.auto_recharge_setting_bank_not_selected_color);
                    mRechargeItemViewBank.setValue(getString(
                            R.string.auto_recharge_setting_bank_right_text_default));
                }
                // The bank binding may have turned the confirm button on or off.
                updateButtonStatus();
            }

            @Override
            public void onFail(int resultCode, String errorMessage, Object... result) {
                if (!isFragmentValid()) {
                    return;
                }
                // On failure the progress is dismissed and the bank row keeps its previous text.
                dismissDialog();
            }
        });
    }

    private boolean isAutoRechargeServiceOpen() {
        // isDeductModified being true guarantees mCurDeductInfo is non-null here. Before any
        // re-query, the origin decides, and a missing origin counts as closed.
        if (isDeductModified()) {
            return mCurDeductInfo.isAutoRechargeServiceOpen();
        } else {
            return mOriginDeductInfo != null && mOriginDeductInfo.isAutoRechargeServiceOpen();
        }
    }

    private boolean isValidBankInfo() {
        // Follows the same current-then-origin rule as isAutoRechargeServiceOpen.
        if (isDeductModified()) {
            return mCurDeductInfo.isBankInfoValid();
        } else {
            return mOriginDeductInfo != null && mOriginDeductInfo.isBankInfoValid();
        }
    }

    private boolean isBalanceModified() {
        // Both conditions must hold. With origin 700, a current value of 500 is a change; 700 or 0
        // is not.
        return mOriginBalance != mCurBalance && mCurBalance != 0;
    }

    private boolean isDeductModified() {
        // Change is decided by DeductInfo.equals, and both values must be non-null.
        return mOriginDeductInfo != null && mCurDeductInfo != null
                && !mOriginDeductInfo.equals(mCurDeductInfo);
    }

    private boolean isFeeInfoModified() {
        // Fees are compared by mId rather than by reference, and a missing side means no change.
        return mOriginSelectedFeeInfo != null && mCurSelectedFeeInfo != null
                && mOriginSelectedFeeInfo.mId != mCurSelectedFeeInfo.mId;
    }

    /**
     * True when any of the threshold, contract or fee differs from what was loaded. It decides
     * whether back-press prompts and whether save sends a request.
     */
    public boolean isContentModified() {
        return isBalanceModified() || isDeductModified() || isFeeInfoModified();
    }

    private void showAutoRechargeSuccessDialog() {
        resetDiaLog();
        LayoutInflater factory = LayoutInflater.from(getActivity());
        final View textEntryView = factory.inflate(R.layout.auto_recharge_success_dialog_view, null);

        // Neither the back key nor an outside touch closes this dialog, so its button, which sets
        // RESULT_OK and finishes, is the only exit.
        mCurrentDialog = new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setView(textEntryView)
                .setPositiveButton(R.string.have_finished,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().setResult(Activity.RESULT_OK);
                                finish();
                            }
                        })
                .create();
        mCurrentDialog.setCanceledOnTouchOutside(false);
        mCurrentDialog.show();
    }

    private void resetDiaLog() {
        // Dismisses only a dialog that is still showing. The field keeps the old reference until
        // the next assignment.
        if (mCurrentDialog != null && mCurrentDialog.isShowing()) {
            mCurrentDialog.dismiss();
        }
    }

    private void onFeeInfoSelected() {
        // Shows the chosen amount /100f, or 0 when none is chosen, and then refreshes the buttons.
        mRechargeItemViewAutoRecharge.setValue(getString(
                R.string.auto_recharge_setting_recharge_right_text,
                (mCurSelectedFeeInfo == null ? 0 : mCurSelectedFeeInfo.mRechargeFee) / 100f));
        updateButtonStatus();
    }

    private FeeInfo getFirstValidFeeInfo() {
        if (mFeeInfoList != null) {
            for (FeeInfo feeInfo : mFeeInfoList) {
                // When the service is open, the fee whose id matches the contract is preferred;
                // otherwise the first option is used. With ids [3, 5] and a contract fee of 5, an
                // open service gives 5 and a closed one gives 3. An empty list gives null.
                if (isAutoRechargeServiceOpen()
                        && mOriginDeductInfo != null
                        && (mOriginDeductInfo.getFeeId() == feeInfo.mId)) {
                    return feeInfo;
                }
            }
            return mFeeInfoList.isEmpty() ? null : mFeeInfoList.get(0);
        }
        return null;
    }

    /**
     * Single-choice list rows whose text is each fee's amount /100f rather than the item's
     * toString; for example, 2000 is shown as 20.0.
     */
    private class AutoRechargeAdapter extends android.widget.ArrayAdapter<FeeInfo> {
        AutoRechargeAdapter(Context context,
                            List<FeeInfo> feeInfoList) {
            super(context, miui.R.layout.select_dialog_singlechoice, android.R.id.text1, feeInfoList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            FeeInfo feeInfo = getItem(position);
            textView.setText(getContext().getString(R.string.alert_msg_card_recharge_item_unit,
                    feeInfo.mRechargeFee / 100f));
            return view;
        }
    }

    private OnClickListener mOnBalanceClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The picked threshold comes back through onActivityResult with
            // REQUEST_CODE_BALANCE_TIP.
            final Intent intent = new Intent(getActivity(), BalanceTipActivity.class);
            startActivityForResult(intent, REQUEST_CODE_BALANCE_TIP);
        }
    };

    private OnClickListener mOnAutoRechargeClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // With no fee options, tapping the row does nothing.
            if (mFeeInfoList != null && !mFeeInfoList.isEmpty()) {
                resetDiaLog();
                DialogInterface.OnClickListener recordChooserListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which indexes mFeeInfoList directly, because the adapter is
                                // built on that same list.
                                mCurSelectedFeeInfo = mFeeInfoList.get(which);
                                onFeeInfoSelected();
                                dialog.dismiss();
                            }
                        };
                mCurrentDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.auto_recharge)
                        .setSingleChoiceItems(
                                new AutoRechargeAdapter(getActivity(), mFeeInfoList),
                                mFeeInfoList.indexOf((isFeeInfoModified() ?
                                        mCurSelectedFeeInfo : mOriginSelectedFeeInfo)),
                                recordChooserListener)
                        .setNegativeButton(R.string.cancel, null)
                        .create();
                mCurrentDialog.show();
            }
        }
    };

    private OnClickListener mOnBankClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // An already bound bank needs confirmation before rebinding; with no bank the binding
            // flow starts at once.
            if (isValidBankInfo()) {
                resetDiaLog();
                mCurrentDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.alert_tips)
                        .setMessage(R.string.auto_recharge_setting_bank_update_alert_message)
                        .setPositiveButton(R.string.auto_recharge_setting_alert_confirm,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        queryDeductRequestInfo();
                                    }
                                })
                        .setNegativeButton(R.string.cancel, null)
                        .create();
                mCurrentDialog.show();
            } else {
                queryDeductRequestInfo();
            }
        }
    };

    private OnClickListener mOnSaveClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // With nothing changed, no request is sent and only a toast is shown.
            if (isContentModified()) {
                saveDeductSetting(ACTION_TYPE_UPDATE);
            } else {
                UiUtils.showToast(mContext, R.string.auto_recharge_setting_not_update);
            }
        }
    };

    private OnClickListener mOnCancelClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            resetDiaLog();
            mCurrentDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.alert_tips)
                    .setMessage(getString(R.string.auto_recharge_setting_cancel_alert_message,
                            mCardInfo != null ? mCardInfo.mCardName : ""))
                    .setPositiveButton(R.string.auto_recharge_setting_alert_confirm,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Sends CLOSE. The analytics amount is mCurBalance, which is 0
                                    // unless the threshold was picked in this session.
                                    saveDeductSetting(ACTION_TYPE_CLOSE);
                                    SensorsParamsBuilder builder = new SensorsParamsBuilder();
                                    builder.put("tsm_clickId", "cancel").put("tsm_autoAmount", mCurBalance)
                                            .put("tsm_cardName", mCardInfo == null ? "null" : mCardInfo.mCardName)
                                            .put("tsm_screenName", "autoRecharge");
                                    SensorsAnalyticManager.recordEvent("tsm_pageClick", builder);
                                }
                            })
                    .setNegativeButton(R.string.cancel,
                            null)
                    .create();
            mCurrentDialog.show();
        }
    };

    private OnClickListener mOnBtnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Sends INSERT. The analytics event is recorded right after the request is queued,
            // whatever its outcome.
            saveDeductSetting(ACTION_TYPE_INSERT);
            SensorsParamsBuilder builder = new SensorsParamsBuilder();
            builder.put("tsm_clickId", "save").put("tsm_autoAmount", mCurBalance)
                    .put("tsm_cardName", mCardInfo == null ? "null" : mCardInfo.mCardName)
                    .put("tsm_screenName", "autoRecharge");
            SensorsAnalyticManager.recordEvent("tsm_pageClick", builder);
        }
    };

    /**
     * Static nested request that sends the card name and parses a DeductRequestResponseInfo, used
     * by queryDeductRequestInfo to build the wallet intent.
     */
    private static class QueryDeductRequestDataRequest
            extends SecureRequest<DeductRequestResponseInfo> {

        QueryDeductRequestDataRequest(CardInfo cardInfo,
                                      ResponseListener<DeductRequestResponseInfo> l) {
            super(0, "api/%s/merchantDeduct/queryRequestData",
                    DeductRequestResponseInfo.class, l);
            // Dereferences cardInfo, so the caller must pass a non-null card.
            addParams("cardName", cardInfo.mCardName);
        }
    }
}
