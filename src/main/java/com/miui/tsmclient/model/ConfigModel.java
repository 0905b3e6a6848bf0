/*
 * Sends group-config queries through the shared HttpClient and keeps a reference to the latest
 * request so it can be cancelled. Each new query cancels the one before it. Releasing the model
 * cancels the last request and then runs the base release. Instances come from create, which calls
 * init with the given context.
 */
package com.miui.tsmclient.model;

import mvp.BaseModel;

import android.content.Context;

import com.miui.tsmclient.common.net.HttpClient;
import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.GroupConfigInfo;
import tsm.request.GroupConfigRequest;

public class ConfigModel extends BaseModel{
    private GroupConfigRequest mConfigListRequest;

    @Override
    protected void onRelease() {
        HttpClient.getInstance(getContext()).cancel(mConfigListRequest);
        super.onRelease();
    }

    public static ConfigModel create(Context context) {
        ConfigModel model = new ConfigModel();
        model.init(context, null);
        return model;
    }

    public void queryConfig(CardInfo cardInfo, String businessId, ResponseListener<GroupConfigInfo> responseListener) {
        HttpClient.getInstance(getContext()).cancel(mConfigListRequest);
        mConfigListRequest = new GroupConfigRequest(cardInfo, businessId, responseListener);
        HttpClient.getInstance(getContext()).enqueue(mConfigListRequest);
    }
}
