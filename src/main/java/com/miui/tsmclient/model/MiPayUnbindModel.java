/*
 * Fetches one configuration group for a bank card and keeps at most one such request in flight.
 * The caller names the config group, each new query cancels the stored request before replacing
 * it, and onRelease cancels whatever request is stored.
 */
package com.miui.tsmclient.model;

import mvp.BaseModel;

import android.content.Context;

import com.miui.tsmclient.common.net.HttpClient;
import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.GroupConfigInfo;
import tsm.request.GroupConfigRequest;

public class MiPayUnbindModel extends BaseModel {


    private GroupConfigRequest mGuideRequest;

    @Override
    protected void onRelease() {
        HttpClient.getInstance(getContext()).cancel(mGuideRequest);
        super.onRelease();
    }

    public static MiPayUnbindModel create(Context context) {
        MiPayUnbindModel model = new MiPayUnbindModel();
        model.init(context, null);
        return model;
    }

    public void queryGuideConfig(BankCardInfo bankCardInfo, String configGroup, ResponseListener<GroupConfigInfo> listener) {
        // Cancelling before replacing means only the listener of the latest query hears back.
        HttpClient.getInstance(getContext()).cancel(mGuideRequest);
        mGuideRequest = new GroupConfigRequest(bankCardInfo, configGroup, listener);
        HttpClient.getInstance(getContext()).enqueue(mGuideRequest);
    }

}
