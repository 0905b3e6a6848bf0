// Stand-in for the UnionPay TSM service add-on (com.unionpay.tsmservice.mi): the phone number to check.
package com.unionpay.tsmservice.mi.request;

public class CheckUserPhoneNumberRequestParams extends RequestParams {
    private String phoneNumber;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
