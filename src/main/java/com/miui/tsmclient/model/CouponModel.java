/*
 * Queries a card's coupons by sending a FeeRequest through the shared HttpClient, and keeps only
 * the latest request so it can be cancelled. A new query cancels any pending one first, and
 * release cancels it as well.
 */
package com.miui.tsmclient.model;

import mvp.BaseModel;

import android.content.Context;
import android.os.Bundle;

import com.miui.tsmclient.common.net.HttpClient;
import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.FeeInfo;
import request.FeeRequest;

/**
 * Model for querying the coupons of a card
 */
public class CouponModel extends BaseModel {
    private FeeRequest mQueryCouponsRequest;

    public static CouponModel create(Context context) {
        CouponModel model = new CouponModel();
        model.init(context, null);
        return model;
    }

    /**
     * The null check skips cancelling before the first query. The context, card, quota, bundle and
     * listener are all handed straight to the request.
     */
    public void queryCoupons(CardInfo cardInfo, FeeInfo quotaInfo, Bundle bundle, ResponseListener responseListener) {
        if (mQueryCouponsRequest != null) {
            HttpClient.getInstance(getContext()).cancel(mQueryCouponsRequest);
        }
        mQueryCouponsRequest = new FeeRequest(getContext(), cardInfo, quotaInfo, bundle, responseListener);
        HttpClient.getInstance(getContext()).enqueue(mQueryCouponsRequest);
    }

    @Override
    public void release() {
        if (mQueryCouponsRequest != null) {
            HttpClient.getInstance(getContext()).cancel(mQueryCouponsRequest);
        }
    }
}
