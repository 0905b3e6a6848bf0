/*
 * Runs at most one card-key-list request at a time. queryKeyItems cancels the request still held,
 * builds a new CardKeyListRequest that carries the caller's callback, and hands it to the shared
 * RequestManager. onDestroy cancels the last request during teardown.
 */
package com.miui.dalmedor.ui.door;

import android.content.Context;

import com.miui.dalmedor.entity.KeyItems;
import com.miui.dalmedor.model.ModelBase;

import network.RequestManager;
import network.ResultCallback;

import tsm.request.CardKeyListRequest;

public class AddedKeyItemModel  extends ModelBase {
    private CardKeyListRequest activeRequest;

    /**
     * Factory method. It attaches the new model to the given context, with null as the second
     * argument, before returning it, so getContext() is ready for queryKeyItems.
     */
    public static AddedKeyItemModel newInstance(Context context) {
        AddedKeyItemModel keyItemModel = new AddedKeyItemModel();
        keyItemModel.attach(context, null);
        return keyItemModel;
    }

    @Override
    protected void onDestroy() {
        RequestManager.getInstance(getContext()).cancel(activeRequest);
        super.onDestroy();
    }

    public void queryKeyItems(String issuerId, String productId, String cardNo, ResultCallback<KeyItems> callback) {
        // Cancelling first means a later query replaces an earlier one that has not finished. On
        // the first call, the value cancelled is still null.
        RequestManager.getInstance(getContext()).cancel(activeRequest);
        activeRequest = new CardKeyListRequest(issuerId, productId, cardNo, callback);
        RequestManager.getInstance(getContext()).add(activeRequest);
    }


}
