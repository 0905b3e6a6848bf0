// Stand-in for the UnionPay TSM service add-on (com.unionpay.tsmservice.mi): request of one call.
package com.unionpay.tsmservice.mi.request;

public class QueryPromotionRequestParams extends RequestParams {
}
