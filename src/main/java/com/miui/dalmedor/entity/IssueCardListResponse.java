/*
 * Holds the parsed body of a response whose data array lists issued cards. Gson fills mData from
 * that array, one IssuedCardExtraData per element. Callers read the entries only through getters,
 * because the class has no setters.
 */
package com.miui.dalmedor.entity;

import com.google.gson.annotations.SerializedName;

import response.BaseResponse;

import java.util.List;

public class IssueCardListResponse extends BaseResponse {

    /**
     * Stays null when the response has no data key, so callers must check before iterating; an
     * empty array gives an empty list.
     */
    @SerializedName("data")
    private List<IssuedCardExtraData> mData;

    public List<IssuedCardExtraData> getData() {
        return this.mData;
    }

    /**
     * Static nested, so Gson can build it without an enclosing response instance. Each field is
     * filled from the JSON key named in its annotation and stays null when that key is absent.
     */
    public static class IssuedCardExtraData {

        @SerializedName("aid")
        private String mAid;

        @SerializedName("cardId")
        private String mCardId;

        @SerializedName("cardName")
        private String mCardName;

        @SerializedName("cplc")
        private String mCplc;

        @SerializedName("faceNo")
        private String mFaceNO;

        @SerializedName("logicalNo")
        private String mLogicalNO;

        @SerializedName("orderId")
        private String mOrderId;

        @SerializedName("dpanCode")
        private String mPanCode;

        @SerializedName("physicalNo")
        private String mPhysicalNO;

        @SerializedName("userId")
        private String mUserId;

        /**
         * Primitive int, so a missing uwbProperties key leaves it at 0 rather than null.
         */
        @SerializedName("uwbProperties")
        private int mUwbProperties;

        public int getUwbProperties() {
            return this.mUwbProperties;
        }

        public String getPhysicalNO() {
            return this.mPhysicalNO;
        }

        public String getLogicalNO() {
            return this.mLogicalNO;
        }

        public String getUserId() {
            return this.mUserId;
        }

        public String getFaceNO() {
            return this.mFaceNO;
        }

        public String getPanCode() {
            return this.mPanCode;
        }

        public String getOrderId() {
            return this.mOrderId;
        }

        public String getCplc() {
            return this.mCplc;
        }

        public String getAid() {
            return this.mAid;
        }

        public String getCardId() {
            return this.mCardId;
        }

        public String getCardName() {
            return this.mCardName;
        }
    }
}
