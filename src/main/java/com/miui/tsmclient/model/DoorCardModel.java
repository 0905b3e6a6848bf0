/*
 * Requests the door-card product list for a product type through the shared HttpClient and keeps
 * the latest request in a field. Each query cancels the previous request before enqueuing a new
 * one, and onRelease cancels the last one before the base release. Instances are built through
 * create, which calls init with the context.
 */
package com.miui.tsmclient.model;

import mvp.BaseModel;

import android.content.Context;

import com.miui.tsmclient.common.net.HttpClient;
import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.dalmedor.entity.DoorCardProducts;
import com.miui.tsmclient.net.request.QueryDoorCardProductListRequest;

public class DoorCardModel extends BaseModel {
    private QueryDoorCardProductListRequest mQueryDoorCardProductListRequest;

    @Override
    protected void onRelease() {
        HttpClient.getInstance(getContext()).cancel(mQueryDoorCardProductListRequest);
        super.onRelease();
    }

    public static DoorCardModel create(Context context) {
        DoorCardModel model = new DoorCardModel();
        model.init(context, null);
        return model;
    }

    public void queryDoorCardProductList(int productType, ResponseListener<DoorCardProducts> responseListener) {
        HttpClient.getInstance(getContext()).cancel(mQueryDoorCardProductListRequest);
        mQueryDoorCardProductListRequest = new QueryDoorCardProductListRequest(productType, responseListener);
        HttpClient.getInstance(getContext()).enqueue(mQueryDoorCardProductListRequest);
    }
}
