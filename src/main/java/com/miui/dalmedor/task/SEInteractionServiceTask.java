/*
 * Base for tasks that talk to SeInteractionService: it binds through the action intent below,
 * without keep-alive, and converts the binder into the AIDL interface.
 */
package com.miui.dalmedor.task;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.miui.dalmedor.service.SeInteractionService;
import com.miui.tsmclientsdk.OnProgressUpdateListener;

public abstract class SEInteractionServiceTask extends ServiceTask<SeInteractionService> {
    protected SEInteractionServiceTask(Context context) {
        this(context, null);
    }

    protected SEInteractionServiceTask(Context context, OnProgressUpdateListener listener) {
        super(context, false, listener);
    }

    @Override
    protected SeInteractionService asInterface(IBinder proxy) {
        return SeInteractionService.Stub.asInterface(proxy);
    }

    @Override
    protected Intent getServiceIntent() {
        Intent intent = new Intent("com.miui.tsmclientsdk.action.SE_INTERACTION_SERVICE");
        // Setting the package limits the action's resolution to that one app, as Android requires
        // when binding a service from an action intent.
        intent.setPackage("com.miui.dalmedor");
        return intent;
    }

}
