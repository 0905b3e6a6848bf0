package com.miui.dalmedor.entity;

import com.google.gson.annotations.SerializedName;

import response.BaseResponse;

/**
 * Response that carries the QR token id inside its "data" object.
 */
public class QRTokenIdResponse extends BaseResponse {
    /**
     * Set at construction so the constructor has an object to use; may be null once parsed.
     */
    @SerializedName("data")
    private Data mData = new Data();

    public String getQRTokenId() {
        return mData == null ? null : mData.getQRTokenId();
    }

    public QRTokenIdResponse(String qrTokenId) {
        mData.setQRTokenId(qrTokenId);
    }

    private static class Data {
        @SerializedName("qrTokenId")
        private String mQRTokenId;

        String getQRTokenId() {
            return mQRTokenId;
        }

        void setQRTokenId(String qrTokenId) {
            mQRTokenId = qrTokenId;
        }
    }
}
