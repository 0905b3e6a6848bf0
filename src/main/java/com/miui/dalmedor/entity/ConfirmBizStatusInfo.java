/*
 * Collects the outcome of one card operation and reports it through ConfirmBizStatusModel. The
 * constructor derives card category, order source, order and business ids and the core operation
 * name from the card and an extras Bundle. Callers then record the result with setErrorCode and
 * related setters, and upload either sends the object or skips it. The first setErrorCode call
 * fixes the result, and upload may clear the extra text, so setters should run before upload.
 */
package com.miui.dalmedor.entity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.miui.tsmclient.model.ConfirmBizStatusModel;
import com.miui.tsmclient.model.ServiceResult;

import java.util.Arrays;

import app.tsm.operation.ActionType;

public class ConfirmBizStatusInfo {
    public static final String STATUS_SUCCESS = "SUCCESS";
    public static final String STATUS_FAILED = "FAILED";

    /**
     * Successful operations are uploaded only when their core operation name is exactly one of
     * these; failures are uploaded whatever the name.
     */
    private static final String[] ALLOWED_OPERATIONS = new String[]{
            "issue", "transferIn", "transferOut", "return", "recharge", "autoRechargeRecharge",
            "autoRechargeQueryOrderByOrderId", "issueWithRecharge", "pullBusCardIssue",
            "pullBusCardTransferIn", "pullBusCardTransferOut", "pullBusCardOutReturn", "pullBusCardTopUpData",
            "pullBusCardOutInstall"
    };

    private String mResult;
    private String mSessionId;
    private String mBusinessId;
    private String mOrderId;
    private String mCardCategory;
    private String mOrderSource;
    private String mActionType;
    private String mCoreOperation;
    private int mErrorCode;
    private String mErrorDesc;
    private String mCardName;
    private String mExtra;
    private Bundle mBundle;
    private boolean isKeepExtra;

    public ConfirmBizStatusInfo(CardInfo cardInfo, Bundle extra, ActionType actionType) {
        mBundle = extra;
        // A null Bundle becomes an empty one, so every flag below reads false and the ids read
        // null.
        if (extra == null) {
            mBundle = new Bundle();
        }
        mErrorCode = -1;
        mOrderSource = mBundle.getBoolean("out_operation") ? "OUT_WALLET" : "IN_WALLET";
        // Checked in this order, so the first matching card type wins; a card matching none leaves
        // the category null.
        if (cardInfo.isTransCard()) {
            mCardCategory = "TRANSIT";
        } else if (cardInfo.isMiFareCard()) {
            mCardCategory = "DOOR";
        } else if (cardInfo.isBankCard() || cardInfo.isQrBankCard()) {
            mCardCategory = "UNION_PAY";
        }
        mBusinessId = mBundle.getString("business_id");
        mOrderId = mBundle.getString("order_id");
        // Falls back to the camelCase key when the snake_case one is missing or empty.
        if (TextUtils.isEmpty(mOrderId)) {
            mOrderId = mBundle.getString("orderId");
        }
        // An issue-and-recharge token overrides the passed action type.
        if (mBundle.getInt("extra_token_id") == ActionToken.TokenType.issueAndRecharge.getId()) {
            mActionType = ActionType.ISSUE_WITH_RECHARGE.name();
            mCoreOperation = ActionType.ISSUE_WITH_RECHARGE.getCoreOperation();
        } else {
            mActionType = actionType.name();
            mCoreOperation = actionType.getCoreOperation();
        }
        // The suffix is added before the prefix, so with both flags a core operation of issue
        // becomes preissueAsync, which is not in ALLOWED_OPERATIONS.
        if (mBundle.getBoolean("extras_key_session_not_finish")) {
            mCoreOperation = mCoreOperation + "Async";
        }
        if (mBundle.getBoolean("pre_load")) {
            mCoreOperation = "pre" + mCoreOperation;
        }
        mCardName = cardInfo.mCardType;
    }

    public String getActionType() {
        return mActionType;
    }

    public String getBusinessId() {
        return mBusinessId;
    }

    public String getCardCategory() {
        return mCardCategory;
    }

    public String getCardName() {
        return mCardName;
    }

    public String getCoreOperation() {
        return mCoreOperation;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorDesc() {
        return mErrorDesc;
    }

    public String getExtra() {
        return mExtra;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getOrderSource() {
        return mOrderSource;
    }

    public String getResult() {
        return mResult;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public boolean isResultSuccess() {
        return TextUtils.equals(mResult, STATUS_SUCCESS);
    }

    public void setActionType(String actionType) {
        mActionType = actionType;
    }

    public void setBusinessId(String businessId) {
        mBusinessId = businessId;
    }

    public void setCardCategory(String cardCategory) {
        mCardCategory = cardCategory;
    }

    public void setCardName(String cardName) {
        mCardName = cardName;
    }

    public void setCoreOperation(String coreOperation) {
        mCoreOperation = coreOperation;
    }

    public void setErrorCode(int errorCode) {
        // Only the first code counts, since -1 marks it unset; a later call is ignored unless the
        // first one passed -1 itself. Code 0 gives SUCCESS, any other code FAILED.
        if (mErrorCode == -1) {
            mErrorCode = errorCode;
            mResult = errorCode == 0 ? STATUS_SUCCESS : STATUS_FAILED;
        }
    }

    public void setErrorDesc(String errorDesc) {
        mErrorDesc = errorDesc;
    }

    public void setExtra(String extra) {
        mExtra = extra;
    }

    public void setOrderId(String orderId) {
        mOrderId = orderId;
    }

    public void setOrderSource(String orderSource) {
        mOrderSource = orderSource;
    }

    public void setResult(String result) {
        mResult = result;
    }

    public void setSessionId(String sessionId) {
        mSessionId = sessionId;
    }

    public ServiceResult upload(Context context) {
        // A success with an unlisted operation returns a result with code 0 without contacting the
        // model.
        if (mErrorCode == 0 && !Arrays.asList(ALLOWED_OPERATIONS).contains(mCoreOperation)) {
            return new ServiceResult(0);
        }
        // Extra text is dropped for codes above 1000000 unless the two-argument setExtra asked to
        // keep it; the one-argument setter leaves the keep flag as it was.
        if (mErrorCode > 1000000 && !isKeepExtra) {
            mExtra = null;
        }
        return ConfirmBizStatusModel.create(context).confirmBizStatus(this);
    }

    public void setExtra(String extra, boolean isKeepExtra) {
        this.mExtra = extra;
        this.isKeepExtra = isKeepExtra;
    }
}
