/*
 * Fetches door-card products of a given type through RequestManager, keeping at most one request
 * in the field. A new request cancels the previous one, and onDestroy cancels whichever is
 * pending.
 */
package com.miui.dalmedor.model;

import android.content.Context;

import com.miui.dalmedor.entity.DoorCardProducts;

import network.RequestManager;
import network.ResultCallback;
import tsm.request.DoorCardProductsByTypeRequest;

public class DoorCardProductsModel extends ModelBase {
    private DoorCardProductsByTypeRequest doorCardProductsRequest;

    public static DoorCardProductsModel create(Context context) {
        DoorCardProductsModel model = new DoorCardProductsModel();
        model.attach(context, null);
        return model;
    }

    @Override
    protected void onDestroy() {
        RequestManager.getInstance(getContext()).cancel(this.doorCardProductsRequest);
        super.onDestroy();
    }

    /**
     * productType goes unchanged to the request. Results arrive through callback.
     */
    public void requestDoorCardProducts(int productType, ResultCallback<DoorCardProducts> callback) {
        RequestManager.getInstance(getContext()).cancel(this.doorCardProductsRequest);
        this.doorCardProductsRequest = new DoorCardProductsByTypeRequest(productType, callback);
        RequestManager.getInstance(getContext()).submit(this.doorCardProductsRequest);
    }
}
