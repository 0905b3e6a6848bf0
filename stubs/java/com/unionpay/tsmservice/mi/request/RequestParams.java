// Stand-in for the UnionPay TSM service add-on (com.unionpay.tsmservice.mi): what every request carries.
package com.unionpay.tsmservice.mi.request;

import android.os.Bundle;

public class RequestParams {
    private Bundle params;
    private String reserve;

    public Bundle getParams() {
        return params;
    }

    public void setParams(Bundle params) {
        this.params = params;
    }

    public void setReserve(String reserve) {
        this.reserve = reserve;
    }
}
