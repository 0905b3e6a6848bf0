/*
 * Extends BaseResponse with a DeductRequestInfo under data and an ErrorInfo under errInfo.
 */
package com.miui.dalmedor.entity;

import com.google.gson.annotations.SerializedName;

import response.BaseResponse;

public class DeductRequestResponseInfo extends BaseResponse {
    @SerializedName("data")
    private DeductRequestInfo mDeductRequestInfo;

    public DeductRequestInfo getDeductRequestInfo() {
        return this.mDeductRequestInfo;
    }

    @SerializedName("errInfo")
    private ErrorInfo mErrInfo;
    public ErrorInfo getErrInfo() {
        return this.mErrInfo;
    }
    private static final int AUTO_RECHARGE_SINGED_CODE = 349;

    /**
     * True only when the base error code equals 349, so it depends on the error code and not on
     * the data field.
     */
    public boolean isSigned() {
        return getErrorCode() == AUTO_RECHARGE_SINGED_CODE;
    }
}
