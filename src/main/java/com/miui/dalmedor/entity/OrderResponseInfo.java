/*
 * Response body whose data field Gson maps into an OrderInfo, added to BaseResponse's own fields.
 */
package com.miui.dalmedor.entity;

import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.pay.OrderInfo;

import response.BaseResponse;

public class OrderResponseInfo extends BaseResponse {

    @SerializedName("data")
    private OrderInfo mOrderInfo;

    public OrderInfo getOrderInfo() {
        return mOrderInfo;
    }

}
