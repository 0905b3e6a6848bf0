/*
 * Maps a business-status confirmation reply whose "data" object carries a status string and a
 * message, and answers whether that status is the failed or the waiting value. Every accessor
 * tolerates a missing "data" object by returning null or false.
 */
package com.miui.dalmedor.entity;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import response.BaseResponse;

public class BizStatusConfirmResponseInfo extends BaseResponse {

    /**
     * Status strings compared against bizStatus; any other value, or none, makes both isFailed and
     * needWait false.
     */
    private static final String STATUS_BIZ_RESULT_FAIL = "FAILED";

    private static final String STATUS_BIZ_RESULT_WAIT = "WAIT";

    @SerializedName("data")
    private BizStatusInfo mData;

    /**
     * Returns null when the reply had no "data" object, and TextUtils.equals treats null as
     * unequal to both status constants.
     */
    public String getBizStatus() {
        return null == mData ? null : mData.mBizStatus;
    }

    public BizStatusInfo getData() {
        return mData;
    }

    public String getMessage() {
        return null == mData ? null : mData.mMsg;
    }

    public boolean isFailed() {
        return TextUtils.equals(getBizStatus(), STATUS_BIZ_RESULT_FAIL);
    }

    public boolean needWait() {
        return TextUtils.equals(getBizStatus(), STATUS_BIZ_RESULT_WAIT);
    }

    public void setData(BizStatusInfo data) {
        mData = data;
    }

    public static class BizStatusInfo {
        @SerializedName("bizStatus")
        private String mBizStatus;

        @SerializedName("msg")
        private String mMsg;

        public String getMsg() {
            return this.mMsg;
        }

        public void setMsg(String msg) {
            this.mMsg = msg;
        }
    }
}
