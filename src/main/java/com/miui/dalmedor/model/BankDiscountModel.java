/*
 * Runs group config queries asynchronously and holds only the latest request. Each new query asks
 * the manager to cancel the held request before enqueuing its replacement, and onDestroy cancels
 * whatever is still held.
 */
package com.miui.dalmedor.model;

import android.content.Context;

import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.GroupConfigInfo;

import network.RequestManager;
import network.ResultCallback;
import tsm.request.GroupConfigRequest;

public class BankDiscountModel extends ModelBase {
    private GroupConfigRequest request;

    public static BankDiscountModel create(Context context) {
        BankDiscountModel model = new BankDiscountModel();
        model.attach(context, null);
        return model;
    }

    @Override
    protected void onDestroy() {
        RequestManager.getInstance(getContext()).cancel(request);
        super.onDestroy();
    }

    /**
     * The result reaches the callback, not a return value, so callers must not expect it
     * synchronously.
     */
    public void queryGroupConfig(BankCardInfo cardInfo, String groupId, ResultCallback<GroupConfigInfo> callback) {
        RequestManager.getInstance(getContext()).cancel(request);
        request = new GroupConfigRequest(cardInfo, groupId, callback);
        RequestManager.getInstance(getContext()).enqueue(request);
    }
}
