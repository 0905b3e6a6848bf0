/*
 * Response envelope for a transfer-out request: Gson fills the inherited base response fields and
 * maps the JSON "data" object into the TransferOutOrderInfo held here.
 */
package com.miui.dalmedor.entity;

import com.google.gson.annotations.SerializedName;

import response.BaseResponse;

public class TransferOutResponseInfo extends BaseResponse {

    /**
     * Stays null when the response JSON has no "data" member, and the getter passes that null on.
     */
    @SerializedName("data")
    private TransferOutOrderInfo mTransferOutOrderInfo;

    public TransferOutResponseInfo() {
    }

    public TransferOutOrderInfo getTransferOutOrderInfo() {
        return mTransferOutOrderInfo;
    }

    public void setTransferOutOrderInfo(TransferOutOrderInfo transferOutOrderInfo) {
        this.mTransferOutOrderInfo = transferOutOrderInfo;
    }
}
