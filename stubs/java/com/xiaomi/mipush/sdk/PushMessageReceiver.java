// Stand-in for the push SDK (com.xiaomi.mipush.sdk): the app's receiver of push messages and command results.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

/** Receives {@link MiPushClient#ACTION_RECEIVE_MESSAGE} and hands its payload to the callbacks. */
public abstract class PushMessageReceiver extends BroadcastReceiver {
    static final String EXTRA_COMMAND = "mipush_command";
    static final String EXTRA_MESSAGE = "mipush_message";
    static final String EXTRA_MESSAGE_TYPE = "mipush_message_type";
    static final int TYPE_PASS_THROUGH = 0;
    static final int TYPE_ARRIVED = 1;
    static final int TYPE_CLICKED = 2;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !MiPushClient.ACTION_RECEIVE_MESSAGE.equals(intent.getAction())) {
            return;
        }
        Serializable command = intent.getSerializableExtra(EXTRA_COMMAND);
        if (command instanceof MiPushCommandMessage) {
            onCommandResult(context, (MiPushCommandMessage) command);
        }
        Serializable message = intent.getSerializableExtra(EXTRA_MESSAGE);
        if (message instanceof MiPushMessage) {
            switch (intent.getIntExtra(EXTRA_MESSAGE_TYPE, TYPE_PASS_THROUGH)) {
                case TYPE_ARRIVED:
                    onNotificationMessageArrived(context, (MiPushMessage) message);
                    break;
                case TYPE_CLICKED:
                    onNotificationMessageClicked(context, (MiPushMessage) message);
                    break;
                default:
                    onReceivePassThroughMessage(context, (MiPushMessage) message);
                    break;
            }
        }
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }
}
