// Stand-in for the UnionPay TSM service add-on (com.unionpay.tsmservice.mi): the identity to authenticate.
package com.unionpay.tsmservice.mi.request;

public class RealNameAuthenticationRequestParams extends RequestParams {
    private String userId;
    private String merchantId;
    private String rootFlag;
    private String userName;
    private String idCard;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setRootFlag(String rootFlag) {
        this.rootFlag = rootFlag;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setIDCard(String idCard) {
        this.idCard = idCard;
    }

    public String getUserId() {
        return userId;
    }

    public String getRootFlag() {
        return rootFlag;
    }
}
