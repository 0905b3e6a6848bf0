/*
 * Queries a card's group configuration asynchronously; each new query cancels the previous one
 * before enqueueing, and onDestroy cancels whichever is outstanding.
 */
package com.miui.tsmclient.model;

import com.miui.dalmedor.model.ModelBase;
import android.content.Context;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.GroupConfigInfo;

import network.RequestManager;
import network.ResultCallback;
import tsm.request.GroupConfigRequest;

public class GroupConfigModel extends ModelBase {
    private GroupConfigRequest groupConfigRequest;

    public static GroupConfigModel create(Context context) {
        GroupConfigModel model = new GroupConfigModel();
        model.attach(context, null);
        return model;
    }

    @Override
    protected void onDestroy() {
        RequestManager.getInstance(getContext()).cancel(this.groupConfigRequest);
        super.onDestroy();
    }

    public void queryGroupConfig(CardInfo cardInfo, String groupId, ResultCallback<GroupConfigInfo> callback) {
        RequestManager.getInstance(getContext()).cancel(this.groupConfigRequest);
        // The callback travels with the request and receives the GroupConfigInfo result.
        this.groupConfigRequest = new GroupConfigRequest(cardInfo, groupId, callback);
        RequestManager.getInstance(getContext()).enqueue(this.groupConfigRequest);
    }
}
