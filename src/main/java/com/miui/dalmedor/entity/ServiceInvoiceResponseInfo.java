/*
 * Wraps a BaseResponse whose "data" JSON object is read into a ServiceInvoiceInfo, which stays
 * null when that key is absent.
 */
package com.miui.dalmedor.entity;

import com.google.gson.annotations.SerializedName;

import response.BaseResponse;

public class ServiceInvoiceResponseInfo extends BaseResponse {
    @SerializedName("data")
    private ServiceInvoiceInfo mServiceInvoiceInfo;

    public ServiceInvoiceInfo getServiceInvoiceInfo() {
        return mServiceInvoiceInfo;
    }
}
