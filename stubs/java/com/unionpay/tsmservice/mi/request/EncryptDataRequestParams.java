// Stand-in for the UnionPay TSM service add-on (com.unionpay.tsmservice.mi): the texts to encrypt.
package com.unionpay.tsmservice.mi.request;

import java.util.List;

public class EncryptDataRequestParams extends RequestParams {
    private List<String> data;

    public List<String> getData() {
        return data;
    }

    public void setData(List<String> data) {
        this.data = data;
    }
}
